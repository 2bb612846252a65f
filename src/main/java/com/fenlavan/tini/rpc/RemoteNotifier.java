package com.fenlavan.tini.rpc;

import com.fenlavan.system.TINIOS;
import com.fenlavan.tininet.TININet;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Hashtable;

/**
  *  Class to implement an Simple Notifier Web Posting Service.
  *  This class supports a single notification interface, and is used
  *  to periodically post selected measured parameters to a remote
  *  http server.
  *  <p>
  *
  **/
public class RemoteNotifier implements RemoteDevice
{

  /** Adds notification of another RemoteDevice. */
  public void addNotification(RemoteDevice rd, String fieldName)
  {
     // The key joins the device name and field name with a dot; minuteTick recovers the field from
     // the text after the last dot, so a field name containing a dot would be cut short there.
     String s = rd.getDeviceName() + "." + fieldName;

     // A duplicate registration is ignored and the first device stored for that key is kept.
     if (!deviceTable.containsKey(s))
        deviceTable.put(s, rd);
  }

  public String getDeviceName() { return "notifier." + deviceName; }
  public String[] getFieldInfo() { return fields; }

  /** Get the field whose name matches the specified string and
   *  return its value.  Return a Fault if name is not valid.
   */
  public XmlRpcValue getFieldValue(String fieldName) throws FaultException
  {
    if (fieldName.equals("interval"))
      return new XmlRpcValue(interval);
    if (fieldName.equals("serverURL"))
      return new XmlRpcValue(getServerURL());
    if (fieldName.equals("formEncode"))
      return new XmlRpcValue(formEncode);
    if (fieldName.equals("formPrefix"))
      return new XmlRpcValue(formPrefix);
    if (fieldName.equals("proxyServer"))
      return new XmlRpcValue(proxyServer);
    if (fieldName.equals("proxyPort"))
      return new XmlRpcValue(proxyPort);

    // Fault code 5 is raised for any field name not listed in the fields table.
    throw new FaultException(FaultCode.UNKNOWN_FIELD);
  }

  /** Return the value of the serverURL field. */
  public String getServerURL() { return (serverURL == null) ? "":
     serverURL.toString(); }

  /** Attempt to load the notifier settings from the
   *  given device properties table.  Inform the caller if notifier settings
   *  were successfully loaded.
   */
  public boolean loadFields(DeviceProperties dp)
  {
    // The index key marks a saved notifier; without it the current settings are left untouched and
    // false is returned.
    if (dp.get(keyIndex) == null)
       return false;

    interval = dp.getInteger(keyInterval, 0);
    // A malformed stored URL leaves the previous serverURL in place, since setServerURL only
    // assigns on success.
    setServerURL(dp.getString(keyServerURL, ""));
    formEncode = dp.getBoolean(keyFormEncode, false);
    formPrefix = dp.getString(keyFormPrefix, "");

    proxyServer = dp.getString(keyProxyServer, "");
    proxyPort   = dp.getInteger(keyProxyPort, 0);

    return true;
  }

  /** Output a message to the console. Used when debugging messages
   *  are enabled.
   */
  private void message(String s)
  {
     if (verbose)
     {
        System.out.println("[ Notifier ]  "+s);
     }
  }

  /** Called once per minute.  When the interval has elapsed, each
   *  registered field value is sent to the server as a "notifyField"
   *  command.  The response is logged, but otherwise ignored.
   */
  public void minuteTick()
  {
    XmlRpcValue value = null;

    // An interval of zero or less skips the countdown, so a notification goes out on every tick.
    if (interval > 0) {
      // With interval 3 the countdown runs 3, 2, 1, and the post happens on the tick where it
      // reaches zero, so every third minute.
      minutesRemaining--;
      if (minutesRemaining > 0) {
        return; // wait for next interval
      }
    }

    // reset interval countdown
    minutesRemaining = interval;

    // Both a host name and a nonzero port are required; the proxy settings are global to TININet
    // and stay set after this call.
    if (!proxyServer.equals("") && (proxyPort != 0)) {
      TININet.setProxyServer(proxyServer);
      TININet.setProxyPort(proxyPort);
    }

    // step through each RemoteDevice in the notification table, and
    // retrieve each field value to be delivered in the push to the
    // server
    //
    // this allows multiple devices to have attached notifiers, and
    // all of the notifications are sent via this notifier

    for (Enumeration scan = deviceTable.keys(); scan.hasMoreElements();) {

      String key = (String) scan.nextElement();
      RemoteDevice device = (RemoteDevice) deviceTable.get(key);
      // Everything after the last dot is taken as the field name, matching the key built in
      // addNotification.
      String field = key.substring(key.lastIndexOf('.') + 1);

      try {
        // If this fails, nothing is sent for this field.
        value = device.getFieldValue(field);
      } catch (FaultException fe) {
        message("Unable to get field - " + field);
        continue;
      }

      XmlCommand xmlCommand = new XmlCommand();
      xmlCommand.setMethodName("notifyField");
      xmlCommand.setParamCount(4);
      xmlCommand.setParam(0, new XmlRpcValue(TINIOS.getTINISerialNumber()));
      xmlCommand.setParam(1, new XmlRpcValue(device.getDeviceName()));
      xmlCommand.setParam(2, new XmlRpcValue(field));
      xmlCommand.setParam(3, value);

      // A fresh client is built for every field, so each notification is a separate request.
      XmlRpcClient xrc = new XmlRpcClient(serverURL, verbose);
      xrc.setFormEncode(formEncode);
      xrc.setFormPrefix(formPrefix);
      try {
        XmlResponse xmlResponse = xrc.execute(xmlCommand);
	// A null response stops the whole scan, so the remaining devices are skipped until the next
	// interval.
	if (xmlResponse == null)
	  break;

	message(xmlResponse.toString());

      }
      catch (UnknownHostException uhe){
         message("Unknown host - " + serverURL);
      }
      catch (IOException ioe) {
          message( "IOException: " + ioe );
      }
    } // end for
  }

  /** Notification that this TINI Device is now online. */
  public void notifyOnline()
  {
    // Same proxy rule as in minuteTick: both host and port must be set.
    if (!proxyServer.equals("") && (proxyPort != 0)) {
      TININet.setProxyServer(proxyServer);
      TININet.setProxyPort(proxyPort);
    }

    XmlCommand xmlCommand = new XmlCommand();
    xmlCommand.setMethodName("notifyOnline");
    xmlCommand.setParamCount(2);
    xmlCommand.setParam(0, new XmlRpcValue(TINIOS.getTINISerialNumber()));
    // The online message carries only the serial number and current IP address.
    xmlCommand.setParam(1, new XmlRpcValue(TININet.getIPAddress()));

    XmlRpcClient xrc = new XmlRpcClient(serverURL, verbose);
    xrc.setFormEncode(formEncode);
    xrc.setFormPrefix(formPrefix);
    try {
      XmlResponse xmlResponse = xrc.execute(xmlCommand);
      if (xmlResponse == null)
        return;
      message(xmlResponse.toString());
    }
    catch (UnknownHostException uhe){
       message("Unknown host - " + serverURL);
    }
    catch (IOException ioe) {
      message("IOException: " + ioe);
    }
  }

  /** Removes notification of a RemoteDevice. */
  public void removeNotification(RemoteDevice rd, String fieldName)
  {
    String s = rd.getDeviceName() + "." + fieldName;
    // The key must be built exactly as in addNotification for the entry to be found.
    deviceTable.remove(s);
  }

  /** Save the current Notifier fields to the associated Device Properties.
   *
   */
  public void saveFields(DeviceProperties dp)
  {
    dp.putString(keyIndex, deviceName);
    dp.putInteger(keyInterval, interval);
    dp.putString( keyServerURL, getServerURL() );
    dp.putBoolean(keyFormEncode, formEncode);
    dp.putString(keyFormPrefix, formPrefix);
    dp.putString(keyProxyServer, proxyServer);
    dp.putInteger(keyProxyPort, proxyPort);
  }

  /** All notifier fields are read-only, so a Fault is always
   *  thrown; a known field name gives a read-only Fault.
   */
  public XmlRpcValue setFieldValue(String fieldName, XmlRpcValue value)
               throws FaultException
  {
    // Every known field answers with read-only fault 6; unknown names fall through to fault 5.
    if (fieldName.equals("interval"))
      throw new FaultException(FaultCode.READ_ONLY);
    if (fieldName.equals("serverURL"))
      throw new FaultException(FaultCode.READ_ONLY);
    if (fieldName.equals("formEncode"))
      throw new FaultException(FaultCode.READ_ONLY);
    if (fieldName.equals("formPrefix"))
      throw new FaultException(FaultCode.READ_ONLY);
    if (fieldName.equals("proxyServer"))
      throw new FaultException(FaultCode.READ_ONLY);
    if (fieldName.equals("proxyPort"))
      throw new FaultException(FaultCode.READ_ONLY);

    throw new FaultException(FaultCode.UNKNOWN_FIELD);
  }

  /** Sets the URL of the remote server to which notifications are sent. */
  public void setServerURL(String _url)
  {
     // check the new URL for format.
    try {
      // On a malformed URL serverURL keeps its previous value, which may still be null.
      serverURL = new URL(_url);
    }
    catch(MalformedURLException murle) {
      message("Invalid URL - " + _url);
    }
  }

  /** Creates a new Web Posting Service object.  The <b>deviceName</b> is
   *  used as part of the key to uniquely identify this instance of the
   *  notifier in the device properties table.
   */
  public RemoteNotifier(String _deviceName, boolean _verbose)
  {
    //  Issue a special exception when deviceName is null, since we
    //  truly need a value for the _deviceName field.
    if ( _deviceName == null )
       throw new NullPointerException();

    // The device name is fixed at construction, since every property key below is derived from it.
    deviceName = _deviceName;

    // The index key uses a different layout from the field keys; loadFields tests this key alone
    // to decide whether settings exist.
    keyIndex       = "notifier.index." + deviceName;
    keyInterval    = "notifier." + deviceName + ".interval";
    keyServerURL   = "notifier." + deviceName + ".serverURL";
    keyFormEncode  = "notifier." + deviceName + ".formEncode";
    keyFormPrefix  = "notifier." + deviceName + ".formPrefix";
    keyProxyServer = "notifier." + deviceName + ".proxyServer";
    keyProxyPort   = "notifier." + deviceName + ".proxyPort";

    // allocate the device table
    deviceTable = new Hashtable();
    verbose = _verbose;
  }

  /** The description of the field names, types, and read/write status. */
  private static final String[] fields = { "interval",   "int",    "r",
                                           "serverURL",  "string", "r",
                                           "formEncode", "boolean", "r",
                                           "formPrefix", "string", "r",
                                           "proxyServer", "string", "r",
                                           "proxyPort", "int", "r" };

  /** Flag indicating debugging output in effect. */
  private boolean verbose = false;

  /** The device name of this notifier.  Allows multiple instances. */
  private String deviceName;

  /** Number of minutes before sending each notification. */
  private int interval = 0;

  /** The server url to contact for notification. */
  private URL serverURL = null;

  /** Flag set if the notification is to be form encoded. */
  private boolean formEncode = false;

  /** Prefix used for the form field names. */
  private String formPrefix = "";

  /** IP address of a proxy server */
  private String proxyServer = "";

  /** Port number of a proxy server */
  private int proxyPort = 0;

  /** Number of minutes remaining before time to notify. */
  private int minutesRemaining = 0;

  /** Defines the key field for a given notifier instance. */
  private String keyIndex;

  /** Defines the interval field key for a given notifier instance. */
  private String keyInterval;

  /** Defines the serverURL field key for a given notifier instance. */
  private String keyServerURL;

  /** Defines the formEncode field key for a given notifier instance. */
  private String keyFormEncode;

  /** Defines the formPrefix field key for a given notifier instance. */
  private String keyFormPrefix;

  /** Defines the proxyServer field key for a given notifier instance. */
  private String keyProxyServer;

  /** Defines the proxyPort field key for a given notifier instance. */
  private String keyProxyPort;

  /** Hash table which contains RemoteDevice to be notified. */
  private Hashtable deviceTable;
}
