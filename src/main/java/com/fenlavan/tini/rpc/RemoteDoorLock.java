package com.fenlavan.tini.rpc;

import com.fenlavan.onewire.adapter.DSPortAdapter;
import com.fenlavan.onewire.container.OneWireContainer;
import com.fenlavan.onewire.container.OneWireContainer12;
import com.fenlavan.onewire.container.OneWireContainer1F;
import com.fenlavan.system.Clock;

import java.util.Date;

/**
 * This is a remote door lock that uses a DS2409 to control a latching lock
 * using a DS2406 on the AUX output, with keys read from the MAIN output.
 */
public class RemoteDoorLock implements RemoteDevice
{
   /**
    * The current fields in this class. This is just treated as a static final
    * variable.
    */
   private static final String fields[] = {"address", "string", "r",
                                           "lastOpened", "string", "r",
                                           "lastKey", "string", "r",
                                           "latched", "boolean", "r",
                                           "enabled", "boolean", "rw"};

   /**
    * The One Wire Adapter on which to communicate with the DS2409.
    */
   private DSPortAdapter adapter;

   /**
    * The DS2409 to control. If this is null, the lock is disabled.
    */
   private OneWireContainer1F ds2409;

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
    * The prefix of key lookups for locating door lock address locations
    * in the configuration file.
    */
   private String keyAddress;

   /**
    * The date when the lock was last opened.
    */
   private String lastOpened = "";

   /**
    * The 1-Wire address of the last key that opened the lock.
    */
   private String lastKey = "";

   /**
    * The current state of the door. True means it is closed, false means it is
    * open.
    */
   private boolean latched = false;

   /**
    * If this is false, the lock will never be cycled open. Otherwise it will
    * be.
    */
   private boolean enabled = true;

   /**
    * Constructs a new RemoteDoorLock using a given adapter and device index
    * name.
    * @param adapter The 1-Wire adapter for searches.
    * @param dev The index name of this device, used as an identifier.
    */
   public RemoteDoorLock(DSPortAdapter adapter, String dev)
   {
      // A null name is rejected up front because StringBuffer.append would put the text "null"
      // into every property key.
      if(dev == null)
         throw new NullPointerException();

      this.adapter = adapter;
      deviceName = dev;
      // For dev "front" this gives "doorLock.index.front" and "doorLock.front.address". The index
      // key is the one getIndexByClass("doorLock") finds.
      keyIndex = new StringBuffer("doorLock.index.")
                                  .append(deviceName).toString();
      keyAddress = new StringBuffer("doorLock.")
                                     .append(deviceName).append(".address")
                                     .toString();
   }

   /**
    * Returns a String description of the 1-Wire address of the lock for
    * getFieldValue().
    * @return The 1-Wire address of the DS2409 used on the lock, or "" if no
    *         address is in the lock yet.
    */
   public String getAddress()
   {
      if(ds2409 == null)
         return "";
      else
         return ds2409.getAddressAsString();
   }

   /**
    * This retrieves a unique name of the device that doesn't interfere with
    * other devices.
    * @return String full settable name.
    */
   public String getDeviceName()
   {
      // Uses the same prefix as the property keys, e.g. "doorLock.front".
      return new StringBuffer("doorLock.").append(deviceName).toString();
   }

   /**
    * This retrieves a String array of the fields in this RemoteDevice such
    * that each triple of the String array describes a given field: the field
    * name, its type, and the access type: either "rw" or "r".
    * @return See above.
    */
   public String[] getFieldInfo()
   {
      // The static array is shared by every lock, so callers must not modify it. Entries come in
      // triples of name, type and access.
      return fields;
   }

   /**
    * This retrieves the value for a given field name.
    * @param name The name of the field to retrieve the value of.
    * @return The value of that field.
    * @exception FaultException on field access error (unknown field).
    */
   public XmlRpcValue getFieldValue(String name) throws FaultException
   {
      // name must not be null. Only "enabled" has a setter; the other values come from
      // secondTick() and getAddress().
      if(name.equals("address"))
         return (new XmlRpcValue(getAddress()));

      if(name.equals("lastOpened"))
         return (new XmlRpcValue(lastOpened));

      if(name.equals("lastKey"))
         return (new XmlRpcValue(lastKey));

      if(name.equals("latched"))
         return (new XmlRpcValue(latched));

      if(name.equals("enabled"))
         return (new XmlRpcValue(enabled));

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
      // Make sure it exists in the property table
      if((prop.get(keyIndex)) == null)
         return false;

      // Load fields
      setAddress(prop.getString(keyAddress, null));
      // If the address key is missing or empty, any DS2409 set earlier stays in place.
      return true;
   }

   /**
    * Prints a message tagged as coming from the door lock.
    * @param mesg The message to print.
    */
   private void message(String mesg)
   {
      System.out.println(new StringBuffer("[ DoorLock ] ").append(mesg).toString());
   }

   /**
    * This saves the device information to a property file.
    * @param prop The property file to save device properties to.
    */
   public void saveFields(DeviceProperties prop)
   {
      // Save fields
      prop.putString(keyIndex, deviceName);
      // With no DS2409 the address is saved as "", which setAddress() ignores on the next load.
      prop.putString(keyAddress, getAddress());
   }

   /**
    * Called once every second (or about that), checks the information and
    * cycles the lock if there is a new key present.
    */
   public void secondTick()
   {
      // Disabled?
      if(ds2409 == null)
         return;

      // Any exception ends this tick with a printed message. latched keeps its last value and the
      // next tick tries again.
      try
      {
         // Temporaries
         byte state[] = null;
         OneWireContainer newDevice = null;

         // Select the MAIN branch, searching for keys
         adapter.setSearchAllDevices();
         // Limits the MAIN search to family code 0x01 devices; any one of them counts as a key.
         adapter.targetFamily(0x01);
         // Set before the branch is switched, so the search that follows does not begin with a
         // 1-Wire reset.
         adapter.setNoResetSearch();
         // Read, modify and write back, so the other bits of the DS2409 state keep their current
         // values.
         state = ds2409.readDevice();
         if(state == null)
         {
            message("Unable to read DS2409");
            return;
         }
         // Channel 0 selects MAIN and channel 1 selects AUX, as the messages show.
         ds2409.setLatchState(0, true, true, state);
         ds2409.writeDevice(state);
         message("Selected DS2409 MAIN branch");

         // See if there is anything there
         newDevice = adapter.getFirstDeviceContainer();
         // Only the first device found is used as the key.
         if(newDevice == null)
            message("No devices found on MAIN");
         else
            message(new StringBuffer("First device on MAIN: ")
                              .append(newDevice.getAddressAsString()).toString());

         // Select the AUX branch
         adapter.setSearchAllDevices();
         // The cast to OneWireContainer12 below relies on this filter. A container of another type
         // throws ClassCastException into the outer catch.
         adapter.targetFamily(0x12);
         adapter.setNoResetSearch();
         state = ds2409.readDevice();
         ds2409.setLatchState(1, true, true, state);
         ds2409.writeDevice(state);
         message("Selected DS2409 AUX branch");

         // Look for a DS2406 to control the lock
         OneWireContainer12 ds2406 =
            (OneWireContainer12)adapter.getFirstDeviceContainer();
         // Without a DS2406 the tick ends before latched is updated.
         if(ds2406 == null)
         {
            message("No devices on AUX");
            return;
         }
         else
            message(new StringBuffer("DS2406 on AUX: ").append(ds2406.getAddressAsString()).toString());

         // Check the door state and cycle the lock if a key is on MAIN
         state = ds2406.readDevice();
         // DS2406 channel 1 is read as the door sensor and channel 0 drives the latch. A high
         // level on channel 1 means the door is open.
         if(ds2406.getLevel(1, state))
         {
            message("Door is NOT latched");
            latched = false;
         }
         else
         {
            message("Door is latched");
            latched = true;
         }
         // Cycles only when the door is latched, a key was seen and enabled is true. A key left on
         // MAIN cycles the lock again on each tick while the door reads latched.
         if(latched && (newDevice != null) && enabled)
         {
            Clock c = new Clock();
            c.getRTC();

            // Record data
            lastKey = newDevice.getAddressAsString();
            // Date takes the tick count as milliseconds since the epoch.
            lastOpened = (new Date(c.getTickCount())).toString();

            // Cycle the latch open
            message("Cycling lock OPEN");
            // The latch is held on for 2000 ms, so this call blocks for 2 seconds and delays the
            // next tick.
            ds2406.setLatchState(0, true, false, state);
            ds2406.writeDevice(state);
            // An interrupted sleep still falls through to the close step.
            try
            {
               Thread.sleep(2000);
            }
            catch (Exception e) {}

            // Cycle the lock closed
            message("Cycling lock CLOSED");
            ds2406.setLatchState(0, false, false, state);
            ds2406.writeDevice(state);
         }
      }
      catch (Exception e)
      {
         System.out.println("Exception in lock main loop: " + e);
      }
   }

   /**
    * Sets the 1-Wire address of the door lock's DS2409. Called by
    * loadFields().
    * @param newAd The new 1-Wire network address of the DS2409 used
    *              for the DoorLock. Constructs a new DS2409 using that
    *              address; null or empty changes nothing.
    */
   public void setAddress(String newAd)
   {
      // Null or empty keeps the current DS2409, so an empty address cannot disable a lock once an
      // address has been set.
      if((newAd != null) && !newAd.equals(""))
         ds2409 = new OneWireContainer1F(adapter, newAd);
   }

   /**
    * This sets the value of a field. The only field that can be changed
    * is the enabled field, and it needs to be a boolean object in order
    * for the parse to succeed.
    * @param name The name of the field.
    * @param toSet The value to set the field to.
    * @return What the value is after changing it.
    * @exception FaultException on field access error (read-only or unknown).
    */
   public XmlRpcValue setFieldValue(String name, XmlRpcValue toSet)
    throws FaultException
   {
      // Various field checks
      if(name.equals("address") || name.equals("lastOpened") || name.equals("lastKey")
         || name.equals("latched"))
         throw new FaultException(FaultCode.READ_ONLY);

      // Only enabled is writable. The read-only names are checked first, so they report READ_ONLY
      // rather than UNKNOWN_FIELD.
      if(name.equals("enabled"))
      {
         boolean boolVal = false;
         try
         {
            boolVal = toSet.getBoolean();
         }
         catch (XmlFormatException e)
         {
            // A non-boolean value leaves enabled unchanged.
            throw new FaultException(FaultCode.INVALID_PARAMS);
         }
         enabled = boolVal;
         // Returns the parsed request as stored; nothing is read back from hardware.
         return (new XmlRpcValue(boolVal));
      }

      // We didn't match any fields
      throw new FaultException(FaultCode.UNKNOWN_FIELD);
   }
}
