package com.fenlavan.tini.rpc;

import com.fenlavan.onewire.adapter.DSPortAdapter;
import com.fenlavan.onewire.container.OneWireContainer12;

/**
 * This is a remote dual channel switch device that is just a simple DS2406
 * and a name to access it. Each channel uses DS2406 channel A or B. There are
 * two public fields, channelA and channelB that get and set the on or off
 * state of each channel.
 */
public class RemoteDualSwitch implements RemoteDevice
{
   /**
    * The current fields in this class.
    */
   private static final String fields[] = {"address", "string", "r",
                                           "channelA", "boolean", "rw",
                                           "channelB", "boolean", "rw" };

   /**
    * The One Wire Adapter on which to communicate with the DS2406.
    */
   private DSPortAdapter adapter;

   /**
    * The DS2406 packaged as OneWireContainer12 for I/O.
    */
   private OneWireContainer12 ds2406;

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
    * The prefix of key lookups for locating switch address locations
    * in the configuration file.
    */
   private String keyAddress;

   /**
    * Constructs a new RemoteDualSwitch using a given adapter. The address
    * stays unset until setAddress() is called.
    * @param adapter The 1-Wire adapter used to talk to the DS2406.
    * @param dev The index name of this device, used as an identifier.
    */
   public RemoteDualSwitch(DSPortAdapter adapter, String dev)
   {
      // Null is rejected because it would become "null" in the keys. For dev "porch" the keys are
      // "dualSwitch.index.porch" and "dualSwitch.porch.address".
      if(dev == null)
         throw new NullPointerException();

      this.adapter = adapter;
      deviceName = dev;
      keyIndex = new StringBuffer("dualSwitch.index.")
                                  .append(deviceName).toString();
      keyAddress = new StringBuffer("dualSwitch.")
                                     .append(deviceName).append(".address")
                                     .toString();
   }

   /**
    * Returns a String description of the 1-Wire address of the switch for
    * getFieldValue().
    * @return The 1-Wire address of the DS2406 used on the switch, or "" if no
    *         address is in the switch yet.
    */
   public String getAddress()
   {
      if(ds2406 == null)
         return "";
      else
         return ds2406.getAddressAsString();
   }

   /**
    * This retrieves a unique name of the device that doesn't interfere with
    * other devices.
    * @return String full settable name.
    */
   public String getDeviceName()
   {
      // Matches the property key prefix, e.g. "dualSwitch.porch".
      return new StringBuffer("dualSwitch.").append(deviceName).toString();
   }

   /**
    * This retrieves a String array of the fields in this RemoteDevice such
    * that each triple of the String array describes a given field: the field
    * name, its type, and the access type: either "rw" or "r".
    * @return See above.
    */
   public String[] getFieldInfo()
   {
      // The static array is shared by every switch, so callers must not modify it.
      return fields;
   }

   /**
    * This retrieves the address or the latch state of a channel of the DS2406.
    * @param name The name of the field.
    * @return The value of that field.
    * @exception FaultException on field access error (unknown field) or
    *            device error.
    */
   public XmlRpcValue getFieldValue(String name) throws FaultException
   {
      if(name.equals("address"))
         return (new XmlRpcValue(getAddress()));
      // channelA is DS2406 channel 0 and channelB is channel 1. The latch state is returned, not
      // the pin level.
      if(name.equals("channelA"))
      {
         byte[] switchData = null;
         try
         {
            // With no address set, ds2406 is null. The NullPointerException is caught below and
            // also reported as DEVICE_ERROR.
            switchData = ds2406.readDevice();
            return (new XmlRpcValue(ds2406.getLatchState(0, switchData)));
         }
         catch (Exception e) // Ignore all exceptions, assume a FaultCode.DEVICE_ERROR
         {
            // Every failure maps to DEVICE_ERROR and the cause is dropped.
            throw new FaultException(FaultCode.DEVICE_ERROR);
         }
      }
      if(name.equals("channelB"))
      {
         byte[] switchData = null;
         try
         {
            switchData = ds2406.readDevice();
            return (new XmlRpcValue(ds2406.getLatchState(1, switchData)));
         }
         catch (Exception e) // Ignore all exceptions, assume a FaultCode.DEVICE_ERROR
         {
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

      // An absent or empty address keeps any DS2406 set earlier.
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
      // With no DS2406 the address is saved as "", which setAddress() ignores when loaded.
      prop.putString(keyAddress, getAddress());
   }

   /**
    * Sets the 1-Wire address of the switch. Called by loadFields().
    * @param newAd The new 1-Wire network address of the DS2406.
    *              Constructs a new DS2406 using that address; null or
    *              empty changes nothing.
    */
   public void setAddress(String newAd)
   {
      // Null or empty keeps the current DS2406, so an address cannot be cleared this way.
      if((newAd != null) && !newAd.equals(""))
         ds2406 = new OneWireContainer12(adapter, newAd);
   }

   /**
    * This sets the value of a field. Only the channel fields can be set;
    * other fields throw a FaultException instead.
    * @param name The name of the field.
    * @param toSet The value to set the field to.
    * @return What the value is after changing it.
    * @exception FaultException on field access error (read-only or unknown),
    *            invalid value or device error.
    */
   public XmlRpcValue setFieldValue(String name, XmlRpcValue toSet) 
    throws FaultException
   {
      // Various field checks
      if(name.equals("address"))
         throw new FaultException(FaultCode.READ_ONLY);

      // The value is parsed before the device is touched, so a non-boolean gives INVALID_PARAMS
      // with no I/O.
      if(name.equals("channelA"))
      {
         boolean boolVal = false;
         try
         {
            boolVal = toSet.getBoolean();
         }
         catch (XmlFormatException e)
         {
            throw new FaultException(FaultCode.INVALID_PARAMS);
         }
         byte[] switchData = null;
         try
         {
            // Read, modify and write back, so channel B keeps its latch state.
            switchData = ds2406.readDevice();
            ds2406.setLatchState(0, boolVal, false, switchData);
            ds2406.writeDevice(switchData);
            // Read back to return the actual state
            switchData = ds2406.readDevice();
            boolVal = ds2406.getLatchState(0, switchData);
            return (new XmlRpcValue(boolVal));
         }
         catch (Exception e) // Ignore all exceptions, assume a FaultCode.DEVICE_ERROR
         {
            throw new FaultException(FaultCode.DEVICE_ERROR);
         }
      }
      if(name.equals("channelB"))
      {
         boolean boolVal = false;
         try
         {
            boolVal = toSet.getBoolean();
         }
         catch (XmlFormatException e)
         {
            throw new FaultException(FaultCode.INVALID_PARAMS);
         }
         byte[] switchData = null;
         try
         {
            // Same steps as channelA, on channel 1; channel A keeps its latch state.
            switchData = ds2406.readDevice();
            ds2406.setLatchState(1, boolVal, false, switchData);
            ds2406.writeDevice(switchData);
            // Read back to return the actual state
            switchData = ds2406.readDevice();
            boolVal = ds2406.getLatchState(1, switchData);
            return (new XmlRpcValue(boolVal));
         }
         catch (Exception e) // Ignore all exceptions, assume a FaultCode.DEVICE_ERROR
         {
            throw new FaultException(FaultCode.DEVICE_ERROR);
         }
      }
      // Names not listed above fall through to UNKNOWN_FIELD.
      throw new FaultException(FaultCode.UNKNOWN_FIELD);
   }
}
