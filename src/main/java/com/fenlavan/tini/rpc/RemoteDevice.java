package com.fenlavan.tini.rpc;

/**
 * This is an interface that makes it easier to access methods on various
 * subdevices, and a guideline as to what kind of methods a RemoteDevice
 * should implement.
 */
public interface RemoteDevice
{
   /**
    * This retrieves a unique name of the device that doesn't interfere with
    * other devices.
    * @return String method name identifier.
    */
   public String getDeviceName();

   /**
    * This retrieves a String array of the fields in this RemoteDevice such
    * that each triple of the String array describes a given field: the field
    * name, its type, and the access type: either "rw" or "r". For instance,
    * the returned String array may look like this:
    * {"address", "string", "r", "enabled", "boolean", "rw"}.
    * @return See above.
    */
   public String[] getFieldInfo();

   /**
    * This retrieves the value for a given field name.
    * @param name The name of the field to retrieve the value of.
    * @return The value of that field.
    * @exception FaultException on field access error (unknown field).
    */
   public XmlRpcValue getFieldValue(String name) throws FaultException;

   /**
    * This loads the device information from a property file.
    * @param prop The property file to load device properties from.
    * @return false if the device should be deleted and shouldn't appear in
    *         the device table.
    */
   public boolean loadFields(DeviceProperties prop);

   /**
    * This saves the device information to a property file.
    * @param prop The property file to save device properties to.
    */
   public void saveFields(DeviceProperties prop);

   /**
    * This sets the value of a field. The method should return the value of
    * the field after setting it; callers may ignore it.
    * @param name The name of the field.
    * @param toSet The value to set the field to.
    * @return What the value is after changing it.
    * @exception FaultException on field access error (read-only or unknown).
    */
   public XmlRpcValue setFieldValue(String name, XmlRpcValue toSet)
    throws FaultException;
}
