package com.fenlavan.tini.rpc;

import com.fenlavan.onewire.OneWireException;
import com.fenlavan.onewire.adapter.DSPortAdapter;
import com.fenlavan.onewire.container.OneWireContainer26;

/**
 * This is a remote hygrometer device that is just a simple DS2438 and a
 * name to access it. There are two read-only public fields, humidity and
 * temperature, that return the current readings of the DS2438 on request.
 */
public class RemoteHygro implements RemoteDevice
{
   /**
    * The current fields in this class.
    */
   private static final String fields[] = {"address", "string", "r",
                                           "humidity", "double", "r",
                                           "temperature", "double", "r" };

   /**
    * The One Wire Adapter on which to communicate with the DS2438.
    */
   private DSPortAdapter adapter;

   /**
    * The DS2438 packaged as OneWireContainer26 for I/O.
    */
   private OneWireContainer26 ds2438;

   /**
    * The name for this device (not the full name).
    */
   private String deviceName;

   /**
    * The prefix of key lookups for locating index locations in the
    * configuration file.
    */
   private String keyIndex;

   /**
    * The prefix of key lookups for locating hygro address locations
    * in the configuration file.
    */
   private String keyAddress;

   /**
    * Constructs a new RemoteHygro using a given adapter. The address stays
    * unset until setAddress() is called.
    * @param adapter The 1-Wire adapter used to talk to the DS2438.
    * @param dev The index name of this device, used as an identifier.
    */
   public RemoteHygro(DSPortAdapter adapter, String dev)
   {
      // Null is rejected because it would become "null" in the keys. For dev "attic" the keys are
      // "hygro.index.attic" and "hygro.attic.address".
      if(dev == null)
         throw new NullPointerException();

      this.adapter = adapter;
      deviceName = dev;
      keyIndex = new StringBuffer("hygro.index.")
                                  .append(deviceName).toString();
      keyAddress = new StringBuffer("hygro.")
                                     .append(deviceName).append(".address")
                                     .toString();
   }

   /**
    * Returns a String description of the 1-Wire address of the hygrometer
    * for getFieldValue().
    * @return The 1-Wire address of the DS2438 used on the hygrometer, or ""
    *         if no address is set yet.
    */
   public String getAddress()
   {
      if(ds2438 == null)
         return "";
      else
         return ds2438.getAddressAsString();
   }

   /**
    * This retrieves a unique name of the device that doesn't interfere with
    * other devices.
    * @return String full settable name.
    */
   public String getDeviceName()
   {
      return new StringBuffer("hygro.").append(deviceName).toString();
   }

   /**
    * This retrieves a String array of the fields in this RemoteDevice such
    * that each triple of the String array describes a given field: the field
    * name, its type, and the access type: either "rw" or "r".
    * @return See above.
    */
   public String[] getFieldInfo()
   {
      // The static array is shared by every hygrometer, so callers must not modify it.
      return fields;
   }

   /**
    * This retrieves the address, the temperature (in Fahrenheit) or the
    * humidity reading from the DS2438.
    * @param name The name of the field.
    * @return The value of that field.
    * @exception FaultException on field access error (unknown field) or
    *            device error.
    */
   public XmlRpcValue getFieldValue(String name) throws FaultException
   {
      // name must not be null. Readings are taken from the device on each call; nothing is cached.
      if(name.equals("address"))
         return (new XmlRpcValue(getAddress()));
      if(name.equals("temperature"))
      {
         byte[] tmpData = null;
         double tmpTemp;
         // A hygrometer with no address can't be read.
         if(ds2438 == null) throw new FaultException(FaultCode.DEVICE_ERROR);
         try
         {
            // Read device, perform temperature conversion, and read result
            tmpData = ds2438.readDevice();
            ds2438.doTemperatureConvert(tmpData);
            // Read again after the conversion, so getTemperature() sees the new result.
            tmpData = ds2438.readDevice();
            tmpTemp = ds2438.getTemperature(tmpData); // This is in Celsius
            // For example 25 °C gives 25 * 1.8 + 32 = 77 °F.
            return (new XmlRpcValue(tmpTemp * 1.8 + 32)); // Convert to Fahrenheit
         }
         catch (OneWireException e)
         {
            throw new FaultException(FaultCode.DEVICE_ERROR);
         }
      }
      if(name.equals("humidity"))
      {
         byte[] tmpData = null;
         double tmpTemp;
         // Same check as for temperature: no address means DEVICE_ERROR.
         if(ds2438 == null) throw new FaultException(FaultCode.DEVICE_ERROR);
         try
         {
            // Read device and perform temperature conversion for compensation
            tmpData = ds2438.readDevice();
            ds2438.doTemperatureConvert(tmpData);
            // The compensation below uses this Celsius value, not the Fahrenheit value returned
            // for temperature.
            tmpTemp = ds2438.getTemperature(tmpData); // This is in Celsius
            // A/D channel 1 is the sensor output and channel 0 the supply. Dividing one by the
            // other takes the supply voltage out of the result.
            ds2438.doADConvert(1, tmpData);
            double Vad = ds2438.getADVoltage(1, tmpData);
            ds2438.doADConvert(0, tmpData);
            double Vdd = ds2438.getADVoltage(0, tmpData);
            // For example, Vad 2.0 V and Vdd 5.0 V give 0.4, so at 25 °C the result is (0.4 -
            // 0.16) / 0.0062 / (1.0546 - 0.054) ≈ 38.7. The result is not clamped: Vr below 0.16
            // gives a negative value, and a Vdd of 0 gives infinity or NaN rather than an
            // exception.
            double Vr = Vad / Vdd;
            // Sensor ratio to relative humidity, temperature compensated
            return (new XmlRpcValue(((Vr - 0.16) / 0.0062) / (1.0546 - 0.00216 * tmpTemp)));
         }
         catch (OneWireException e)
         {
            // Only OneWireException becomes DEVICE_ERROR; other runtime exceptions reach the
            // caller.
            throw new FaultException(FaultCode.DEVICE_ERROR);
         }
      }

      throw new FaultException(FaultCode.UNKNOWN_FIELD);
   }

   /**
    * This loads the device information from a property file.
    * @param prop The property file to load device properties from.
    * @return false if the device should be deleted and shouldn't appear in
    *         the device table.
    */
   public boolean loadFields(DeviceProperties prop)
   {
      if((prop.get(keyIndex)) == null) // Make sure it exists in the property
         return false;

      // An absent or empty address keeps any DS2438 set earlier.
      setAddress(prop.getString(keyAddress, null)); // Load fields

      return true;
   }

   /**
    * This saves the device information to a property file.
    * @param prop The property file to save device properties to.
    */
   public void saveFields(DeviceProperties prop)
   {
      prop.putString(keyIndex, deviceName); // Save fields
      // Without a DS2438, "" is saved, which setAddress() ignores when loaded.
      prop.putString(keyAddress, getAddress());
   }

   /**
    * Sets the 1-Wire address of the hygrometer. Called by loadFields().
    * @param newAd The new 1-Wire network address of the DS2438.
    *              Constructs a new DS2438 using that address; null or
    *              empty changes nothing.
    */
   public void setAddress(String newAd)
   {
      // Null or empty keeps the current DS2438.
      if((newAd != null) && !newAd.equals(""))
         ds2438 = new OneWireContainer26(adapter, newAd);
   }

   /**
    * This sets the value of a field. All fields are read-only, so this
    * always throws a FaultException. It has the correct prototype however.
    * @param name The name of the field.
    * @param toSet The value to set the field to.
    * @return Never returns normally.
    * @exception FaultException on field access error (read-only or unknown).
    */
   public XmlRpcValue setFieldValue(String name, XmlRpcValue toSet) 
    throws FaultException
   {
      // Known names give READ_ONLY and all others give UNKNOWN_FIELD. toSet is never read.
      if(name.equals("address")) // Various field checks
         throw new FaultException(FaultCode.READ_ONLY);
      if(name.equals("temperature"))
         throw new FaultException(FaultCode.READ_ONLY);
      if(name.equals("humidity"))
         throw new FaultException(FaultCode.READ_ONLY);

      // We didn't match any fields
      throw new FaultException(FaultCode.UNKNOWN_FIELD);
   }
}
