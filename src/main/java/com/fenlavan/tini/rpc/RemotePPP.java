package com.fenlavan.tini.rpc;

import com.fenlavan.system.TINIOS;
import com.fenlavan.tininet.ppp.PPP;
import com.fenlavan.tininet.ppp.PPPEvent;
import com.fenlavan.tininet.ppp.PPPEventListener;

import java.io.InputStream;
import java.io.OutputStream;

import javax.comm.CommPortIdentifier;
import javax.comm.SerialPort;
import javax.comm.UnsupportedCommOperationException;

/**
  *  Class to implement an external PPP connectivity device.
  *
  **/
public class RemotePPP implements RemoteDevice, PPPEventListener {

  /** Executes the given AT command by sending the command to the modem
   *  and waiting in a loop for either a given response or for a specific
   *  time-out, whichever occurs first.
   *  @param cmdLine  AT Command (including any terminating CR)
   *  @param cmdPrompt  Expected response
   *  @param timeout  Number of seconds to wait (approximate)
   */
  private boolean atCommand(String cmdLine, String cmdPrompt, int timeout) {
    // Returns true only if cmdPrompt appears somewhere in the text gathered since the command was
    // written.
    boolean matchResult = false;
    int charCount = 0;
    int scanCount;
    String resultsBuffer = new String();

    // because each cycle has a 0.5 second sleep, multiply maxCount by 2
    // to ensure 1 second actual resolution

    int maxCount = timeout * 2;

    // write the command to the port, then enter an input scanning loop

    message("command - " + cmdLine);
    // Any exception in the read loop, including an interrupt during sleep, ends the wait and
    // returns false unless a match was already found.
    try {
      try {
        outputStream.write(cmdLine.getBytes());
      } catch (Exception ex) {
        message("atCommand write " + ex.toString());
        return (false);
      }

      boolean stopFlag = false;
      while (!stopFlag) {
        // Each pass waits half a second, so timeout 5 allows about 10 idle passes.
        Thread.sleep(500);
        charCount = inputStream.available();
        if (charCount > 0) {
          byte[] scanBuffer = new byte[charCount];
          scanCount = inputStream.read(scanBuffer, 0, charCount);
          // Input is accumulated across passes so a response split over several reads still
          // matches.
          resultsBuffer = resultsBuffer.concat(new String(scanBuffer, 0, scanCount));

          // check for match
          if (resultsBuffer.indexOf(cmdPrompt) != -1) {
            matchResult = true;
            stopFlag = true;
          }
        } else { // check for timed-out as we roll around

          // The counter only decreases on passes with no input; steady incoming data without the
          // prompt keeps the loop running. A timeout of 0 never expires.
          if (maxCount > 0) {
            maxCount--;
            if (maxCount == 0) {
              matchResult = false;
              stopFlag = true;
            }
          }
        }
      }
    } catch (Exception ex) {
      message("atCommand all " + ex.toString() );
    }
    return (matchResult);
  }

  /** Closes the serial port used for the modem. */
  private void closeSerialPort() {
    serialPort.close();
  }

  /** Dial out the PPP connection link.  Wait in a synchronous loop
   *  for the outcome of this connection.
   */
  public boolean connect() {
    boolean result;

    message("connect()");

    // A port that can't be opened fails the attempt at once.
    if (!openSerialPort())
      return (false);

    /** send AT prompt
      * wait for "OK" reponse or timeout after 5 seconds
     **/
    result = atCommand("AT\r", "OK", 5);
    if (result == false) {
      closeSerialPort();
      return (false);
    }

    /** send ATZ
      * wait for "OK" response or timeout after 5 seconds
      */
    result = atCommand("ATZ\r", "OK", 5);
    if (result == false) {
      closeSerialPort();
      return (false);
    }

    /** send ATM1L2
      * wait for "OK" response or timeout after 5 seconds
      */
    result = atCommand("ATM1L2\r", "OK", 5);
    if (result == false) {
      closeSerialPort();
      return (false);
    }

    /** send ATD
      * wait for "CONNECT" reponse or timeout after 45 seconds;
      * the outcome is not checked
      */
    atCommand("ATDT" + phoneNumber + "\r", "CONNECT", 45);

    /** Create a PPP instance. */
    if (ppp == null) {
      // The PPP instance is created once and reused on later connects.
      ppp = new PPP();
    }
    /** Register this object as a PPP event listener. */
    try {
      // The listener is added on every connect; the closed event removes it again.
      ppp.addEventListener(this);
    } catch (Exception ex) {
      message("addEventListener: "+ex.toString());
    }
    /** Set PPP username and password */
    try {
      ppp.setUsername(userName);
      ppp.setPassword(password);
    } catch (Exception ex) {
      message("setUsername/Password: "+ex.toString());
    }
    /**
     * Configure PPP object
     */
    ppp.setACCM(0);      // do not escape any characters (ever)
    // The link becomes the default route once it comes up.
    ppp.setDefaultInterface(true); // make the default route on up
    ppp.setAuthenticate(false); // do not authenticate we are a client

    ppp.setPassive(false); // PPP leads initiation procedure

    // server assigned, must be non-null
    ppp.setLocalAddress(new byte[4]);
    ppp.setRemoteAddress(new byte[4]);

    // clear any time-out left from an earlier attempt
    timeout = false;

    /** Establish the previously open serial communications port. */
    ppp.open();

    // loop waiting for connection or timeout

    while ( !connected && !timeout ) {
      try {
        Thread.sleep(50);
      } catch (Exception ex) {
      }
    }

    if (connected) {
      return (true);
    } else {
      return (false);
    }
  }

  /** Disconnect the PPP link by toggling DTR and RTS, closing the PPP
   *  link and then the serial port.
   */
  public int disconnect() {
    // Dropping DTR and RTS for two seconds signals the modem to hang up before PPP is closed.
    serialPort.setDTR(false);
    serialPort.setRTS(false);
    try {
      Thread.sleep(2000);
    } catch (Exception ex) {
    }
    serialPort.setDTR(true);
    serialPort.setRTS(true);

    ppp.close();

    // loop waiting for the link to go down
    while (connected) {
      try {
        Thread.sleep(50);
      } catch (Exception ex) {
      }
    }

    // The port may already be closed by the closed event before this call.
    closeSerialPort();

    return (0);
  }

  public String getDeviceName() { return ("ppp." + deviceName);  }
  public String[] getFieldInfo() { return (fields);  }

  /** Return the value of the specified field.
   *  @param fieldName  String name matching one of the available field names.
   *  @exception FaultException  Flagged when the field name is unknown/unsupported.
   **/
  public XmlRpcValue getFieldValue(String fieldName)
               throws FaultException {

    if (fieldName.equals("timeUp"))
      return new XmlRpcValue(timeUp);
    if (fieldName.equals("timeDown"))
      return new XmlRpcValue(timeDown);
    if (fieldName.equals("phoneNumber"))
      return new XmlRpcValue(phoneNumber);

    throw new FaultException(FaultCode.UNKNOWN_FIELD);
  }

  /** Returns the current connection status of the PPP link. */
  public boolean isConnected() {
    return (connected);
  }

  /** Attempt to load the current PPP connection settings from the
   *  given device property table.
   * @return TRUE/FALSE flag indicating success.
   */
  public boolean loadFields(DeviceProperties dp) {

    // Without the index key the stored settings are not loaded and false is returned.
    if (dp.get(keyIndex) == null) {
      return (false);
    }

    timeUp      = dp.getInteger(keyTimeUp, 0);
    timeDown    = dp.getInteger(keyTimeDown, 0);
    phoneNumber = dp.getString(keyPhoneNumber, "");
    userName    = dp.getString(keyUserName, "");
    password    = dp.getString(keyPassword, "");
    portName    = dp.getString(keyPortName, "");
    portSpeed   = dp.getInteger(keyPortSpeed, 0);

    /*
       Set up the port appropriately.
    */

    if ( portName.equals("serial0") ) {
      try {
        if ( TINIOS.setRTSCTSFlowControlEnable(0, true) == false )
           message("Error: RTS/CTS for serial 0 not supported");
      }
      catch ( UnsupportedCommOperationException uoex ) {
        message("Error: Failed serial 0 init - " + uoex);
      }
    }

    // Ports 2 and 3 must be enabled explicitly before they can be opened.
    if ( portName.equals("serial2") )
      TINIOS.setExternalSerialPortEnable(2, true);

    if ( portName.equals("serial3") )
      TINIOS.setExternalSerialPortEnable(3, true);

    return (true);
  }

  /** Helper method to send a message to the console when debugging mode
   *  is enabled.
   *  @param s String containing the data to send.
   */
  private void message(String s) {
     if(verbose) {
          System.out.println("[ PPP Link ]  "+s);
     }
  }

  /** Called when a minute has expired.  The PPP link is then down counted
   *  to start connection (if appropriate).
   */
  public void minuteTick() {
    message("minuteTick");

    if (connected == false) {
      // Retries stop after four straight failures, since failures must stay at 3 or less; a timeUp
      // of 0 disables dialing.
      if ((timeUp != 0) && (failures<=3)) {

        // if there are still minutes remaining, use this tick to
        // get us closer to zero.  When we hit zero, process the
        // network connect.

        message("time to connect: "  + minutesRemaining);
        // The connect happens on the tick after minutesRemaining reaches zero, so it starts at
        // zero on the first tick.
        if (minutesRemaining > 0) {
          minutesRemaining--;
        } else {

          // connect

          if (connect()) {
            connected = true;
            failures = 0;
            // connected is also set by the established event; setting it here keeps the count in
            // step with this result.
            minutesRemaining = timeUp;  // time until disconnect
          } else {
            failures++;
            // A failed attempt waits 5 minutes before retrying.
            minutesRemaining = 5;  // 5 minutes until next attempt
          }
        }
      }
    } else {

      /** disconnect */
      if (timeDown > 0) {
        message("time to disconnect: " + minutesRemaining);

        // if there are still minutes remaining, use this tick to
        // make another step toward zero minutes remaining.

        if (minutesRemaining > 0) {
          minutesRemaining--;
        } else {
          disconnect();
          // minutesRemaining is reloaded from timeDown, so the next connect waits that many
          // minutes.
          connected = false;
          minutesRemaining = timeDown;  // time until next connect
        }
      }
    }
  }

  /** Opens the serial port for a PPP connection.
   *  @return  TRUE if the port could be opened. */
  private boolean openSerialPort() {
    try {
      CommPortIdentifier portId = CommPortIdentifier.getPortIdentifier(portName);
      // The open timeout is 0 milliseconds, so a port already owned fails at once.
      serialPort = (SerialPort)portId.open("ppp", 0);
      // Port speed comes from loaded settings; the initial 0 would be passed as is if nothing was
      // loaded.
      serialPort.setSerialPortParams(portSpeed, 8, 1, SerialPort.PARITY_NONE);
      serialPort.setFlowControlMode(SerialPort.FLOWCONTROL_NONE);
      inputStream = serialPort.getInputStream();
      outputStream = serialPort.getOutputStream();

      /** flush the input buffer */
      long baCount = inputStream.available();
      // Stale bytes are discarded so they cannot be mistaken for a reply to the first AT command.
      if (baCount > 0) {
        inputStream.skip(baCount);
      }
      outputStream.flush();

      /** reset modem */
      try {
        // DTR and RTS are dropped for two seconds to reset the modem before the AT commands.
        serialPort.setDTR(false);
        serialPort.setRTS(false);
        Thread.sleep(2000);
        serialPort.setDTR(true);
        serialPort.setRTS(true);
      } catch (Exception ex) {
        message("reset modem: " + ex.toString());
      }
    } catch (Exception ex) {
      message("openSerialPort: " + ex.toString());
      // A port opened before the failure is closed again, so a later attempt can open it.
      if (serialPort != null) closeSerialPort();

      return (false);
    }
    return (true);

  }

  /** Process the various PPP events. */
  public void pppEvent(PPPEvent event) {
    switch (event.getEventType()) {
    case 1:

      message("Connection established");
      ppp.addInterface("ppp");
      // Records that the interface was added, so it is removed only once when the link closes.
      removeInterface = true;
      connected = true;
      break;

    case 4:
      message("Timed out");
      // A timeout closes the link and sets the flag that ends the wait loop in connect.
      ppp.close();
      connected = false;
      timeout = true;
      break;

    case 2:
      message("Connection closed");
      ppp.down();
      ppp.removeEventListener(this);
      // The port is closed here as well as in disconnect.
      closeSerialPort();
      if( removeInterface == true ) {
        removeInterface = false;
        ppp.removeInterface("ppp");
      }
      connected = false;
      break;
    case 3:
      message("Received authentication request");
      ppp.authenticate(true);
      break;
    case 5:
      message("Starting connection");
      // Event 5 starts the link on the serial port opened by connect.
      ppp.up(serialPort);
      break;
    default:
      break;
    }
  }

  /** Save the current device fields to the specified device properties object.
   */
  public void saveFields(DeviceProperties dp) {

    dp.putString(keyIndex, deviceName);
    dp.putInteger(keyTimeUp, timeUp);
    dp.putInteger(keyTimeDown, timeDown);
    dp.putString(keyPhoneNumber, phoneNumber);
    dp.putString(keyUserName, userName);
    dp.putString(keyPassword, password);
    dp.putString(keyPortName, portName);
    dp.putInteger(keyPortSpeed, portSpeed);

  }
  public XmlRpcValue setFieldValue(String fieldName, XmlRpcValue value)
               throws FaultException {
    // Every known field answers with read-only fault 6; unknown names give fault 5.
    if (fieldName.equals("timeUp"))
      throw new FaultException(FaultCode.READ_ONLY);
    if (fieldName.equals("timeDown"))
      throw new FaultException(FaultCode.READ_ONLY);
    if (fieldName.equals("phoneNumber"))
      throw new FaultException(FaultCode.READ_ONLY);

    throw new FaultException(FaultCode.UNKNOWN_FIELD);
  }

  /** Creates instance of the PPP Link device.
   *
   *  @param _deviceName  String containing the device name.
   *  @param _verbose  Flag indicating debugging messages are enabled.
   */
  public RemotePPP(String _deviceName, boolean _verbose) {
    // Issue a special exception when deviceName is null, since we
    // truly need a value for the _deviceName field.

    if ( _deviceName == null ) {
      throw new NullPointerException();
    }
    deviceName = _deviceName;

    // The index key's presence is what loadFields tests for saved settings.
    keyIndex       = "ppp.index." + deviceName;
    keyTimeUp      = "ppp." + deviceName + ".timeUp";
    keyTimeDown    = "ppp." + deviceName + ".timeDown";
    keyPhoneNumber = "ppp." + deviceName + ".phoneNumber";
    keyUserName    = "ppp." + deviceName + ".userName";
    keyPassword    = "ppp." + deviceName + ".password";
    keyPortName    = "ppp." + deviceName + ".portName";
    keyPortSpeed   = "ppp." + deviceName + ".portSpeed";
    verbose = _verbose;
  }

  /** The field names and types that are supported:
      timeUp      integer, r
      timeDown    integer, r
      phoneNumber string,  r

      NOTE - No method exists to update userName or password !!!
   */

  /** String array containing the field names, types and read/write status */
  private static final String[] fields = { "timeUp",      "int",    "r",
                                           "timeDown",    "int",    "r",
                                           "phoneNumber", "string", "r" };

  /** Flag indicating debugging output in effect. */
  private boolean verbose = false;

  /** The device name of this remote device. */
  private String deviceName;

  /** Minutes to keep the link up once connected. */
  private int timeUp = 0;

  /** Minutes to keep the link down once disconnected. */
  private int timeDown = 0;

  /** The phone number to dial for the connection. */
  private String phoneNumber = "";

  /** The logon user name. */
  private String userName = "";

  /** The logon password. */
  private String password = "";

  /** Time remaining until event. */
  private int minutesRemaining = 0;

  /** Defines the key field for a given PPP instance. */
  private String keyIndex;

  /** Defines the up time field key for a given PPP instance. */
  private String keyTimeUp;

  /** Defines the down time field key for a given PPP instance. */
  private String keyTimeDown;

  /** Defines the phone number field key for a given PPP instance. */
  private String keyPhoneNumber;

  /** Defines the userName field key for a given PPP instance. */
  private String keyUserName;

  /** Defines the password field key for a given PPP instance. */
  private String keyPassword;

  /** Defines the serial port name for the modem interface. */
  private String keyPortName;

  /** Defines the serial port bit rate for the modem interface. */
  private String keyPortSpeed;

  /** Flag set when connection is established. */
  private volatile boolean connected = false;

  /** Flag set if successive failures occur. */
  private int failures = 0;

  /** The name of the serial port associated with the modem. */
  private String portName = "";

  /** Connection speed (default bit rate). */
  private int portSpeed = 0;

  /** Flag set when the PPP connection times out. */
  private volatile boolean timeout = false;

  /** Serial port instance. */
  private SerialPort serialPort = null;

  /** Serial port input data stream. */
  private InputStream inputStream;

  /** Serial port output data stream. */
  private OutputStream outputStream;

  /** Access to the common PPP connect and disconnect methods. */
  private PPP ppp;

  /** Flag to cause the use of the network interface to be removed when the
      connection is dropped. */
  private boolean removeInterface = false;

}
