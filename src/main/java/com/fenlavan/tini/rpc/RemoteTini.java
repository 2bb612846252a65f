package com.fenlavan.tini.rpc;

import com.fenlavan.system.Clock;
import com.fenlavan.system.TINIOS;
import com.fenlavan.tininet.TININet;

import java.util.Date;

/**
  *  Class to implement the TINI hardware-specific interface.
  *  This class defines all TINI hardware status information, along
  *  with whatever methods are deemed appropriate to managing the
  *  hardware interface.
  * @see RemoteDevice
  **/
public class RemoteTini implements RemoteDevice {

  /**
   * Always "tini", with no instance suffix, since it describes the board this runs on.
   */
  public String getDeviceName() { return ("tini"); }
  public String[] getFieldInfo() { return (fields); }

  /** Return the value of the specified field.
   *  @param fieldName  String name matching one of the available field names.
   *  @exception FaultException  Flagged when the field name is unknown/unsupported.
   **/
  public XmlRpcValue getFieldValue(String fieldName) throws FaultException {

    if (fieldName.equals("address"))
      return new XmlRpcValue(TINIOS.getTINISerialNumber());
    if (fieldName.equals("clock")) {
      Clock theClock = new Clock();
      theClock.getRTC();
      // The tick count from the real-time clock is used as milliseconds for Date.
      return new XmlRpcValue(new Date(theClock.getTickCount()).toString());
    }
    if (fieldName.equals("IP"))
      return new XmlRpcValue(TININet.getIPAddress());

    if (fieldName.equals("upTime"))
      return new XmlRpcValue((int)(TINIOS.uptimeMillis() / (1000L * 60L)));

    throw new FaultException(FaultCode.UNKNOWN_FIELD);
  }

  /** Attempt to load the current device fields from the given device
   *  properties table. */
  public boolean loadFields(DeviceProperties dp) {

    // nothing to load for the device we're executing on

    return true;
  }

  /** Save the current device fields to the specified device properties object. */
  public void saveFields(DeviceProperties dp) {

    // never saved since it is the device we're executing on
  }
  public XmlRpcValue setFieldValue(String fieldName, XmlRpcValue value)
               throws FaultException {
    // Every known field answers with read-only fault 6; unknown names give fault 5.
    if (fieldName.equals("address"))
      throw new FaultException(FaultCode.READ_ONLY);
    if (fieldName.equals("clock"))
      throw new FaultException(FaultCode.READ_ONLY);
    if (fieldName.equals("IP"))
      throw new FaultException(FaultCode.READ_ONLY);
    if (fieldName.equals("upTime"))
      throw new FaultException(FaultCode.READ_ONLY);

    throw new FaultException(FaultCode.UNKNOWN_FIELD);
  }

  /** The field names and types that are supported:
        address    string, r
        clock      string, r
        IP         string, r
        upTime     int,    r
   */
  private static final String[] fields = { "address",     "string", "r",
                                           "clock",       "string", "r",
                                           "IP",          "string", "r",
                                           "upTime",      "int",    "r" };
}
