package com.fenlavan.tini.rpc;

import com.fenlavan.onewire.OneWireException;
import com.fenlavan.onewire.adapter.DSPortAdapter;
import com.fenlavan.onewire.container.OneWireContainer10;

/** Class to monitor an active 1-wire temperature device */
public class RemoteThermometer implements RemoteDevice {

  public String getAddress() {
      // Returns an empty string until an address has been set.
      return ((ds1920 == null) ? "" : ds1920.getAddressAsString());
  }

  public String getDeviceName() { return ("thermometer." + deviceName); }
  public String[] getFieldInfo() { return (fields); }

  /** Return the value of the specified field.
   *  @param fieldName  String name matching one of the available field names.
   *  @exception FaultException  Flagged when the field name is unknown.
   **/
  public XmlRpcValue getFieldValue(String fieldName) throws FaultException {
    // Gives an empty string if no address has been set.
    if (fieldName.equals("address"))
      return new XmlRpcValue(getAddress());
    if (fieldName.equals("temperature")) {
      try {
        // A thermometer with no address can't be read.
        if (ds1920 == null) throw new FaultException(FaultCode.DEVICE_ERROR);

        // request a temperature sample
        byte[] state = ds1920.readDevice();
        ds1920.doTemperatureConvert(state);
        // read back the sample
        state = ds1920.readDevice();
        return (new XmlRpcValue(ds1920.getTemperature(state)));
      } catch (OneWireException owe) {
        // A 1-Wire error is reported as fault code 7.
        throw new FaultException(FaultCode.DEVICE_ERROR);
      }
    }

    throw new FaultException(FaultCode.UNKNOWN_FIELD);
  }

 /** Attempt to load the current device fields from the given device
   *  properties table. */
  public boolean loadFields(DeviceProperties dp) {

    if (dp.get(keyIndex) == null) return false;
    // A missing or empty address key leaves the current device unchanged.
    setAddress( dp.getString( keyAddress, null ) );

    return true;
  }

  /** Save the current device fields to the specified device properties object. */
  public void saveFields(DeviceProperties dp) {
    dp.putString(keyIndex, deviceName);
    // Saves an empty string when no address is set; on reload setAddress ignores it.
    dp.putString(keyAddress, getAddress());
  }

  public void setAddress(String _address) {
    if ((_address != null) && !_address.equals("")) {
      // A null or empty address is ignored; any other value replaces the monitored device.
      ds1920 = new OneWireContainer10(adapter, _address);
    }
  }
  public XmlRpcValue setFieldValue(String fieldName, XmlRpcValue value) throws FaultException {

    if (fieldName.equals("address"))
      throw new FaultException(FaultCode.READ_ONLY);
    if (fieldName.equals("temperature"))
      throw new FaultException(FaultCode.READ_ONLY);

    throw new FaultException(FaultCode.UNKNOWN_FIELD);
  }

  /** Creates a thermometer device with the given logical name. */
  public RemoteThermometer(DSPortAdapter _adapter, String _deviceName) {
    // Create a special exception when _deviceName is null, since we
    // really need a good value for that field.

    if ( _deviceName == null )
       throw new NullPointerException();

    adapter    = _adapter;
    deviceName = _deviceName;

    keyIndex   = "thermometer.index."   + deviceName;
    keyAddress = "thermometer." + deviceName + ".address";
  }

  /** The field names and types that are supported:
        address string, r
        temperature double, r   */
  private static final String[] fields = { "address",     "string", "r",
                                           "temperature", "double", "r" };

  /** The device name of this remote device. */
  private String deviceName;

  /** The DS1920 being monitored. */
  private OneWireContainer10 ds1920;

  /** 1-Wire adapter container for access to the HW. */
  private DSPortAdapter adapter;

  /** Defines the key field for a given RemoteThermometer instance
   */
  private String keyIndex;

  /** Defines the address field key for a given RemoteThermometer instance
   */
  private String keyAddress;

}
