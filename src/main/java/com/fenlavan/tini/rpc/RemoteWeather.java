package com.fenlavan.tini.rpc;

import com.fenlavan.onewire.adapter.DSPortAdapter;
import com.fenlavan.tini.weather.WeatherStation;

/** <p> RPC Interface to a Weather Station.
  * <P> The RPC API exports the following fields for the weather station objects:
  * <ul>
  * <li> address - the device address as a string</li>
  * <li> temperature - a floating point value, in Fahrenheit degrees</li>
  * <li> windDirection - the wind direction as a string</li>
  * <li> windSpeed - the wind speed as an integer</li>
  * </ul>
  */
public class RemoteWeather
extends WeatherStation
implements com.fenlavan.tini.rpc.RemoteDevice
{
	/** Creates a remote-accessible RPC interface to a WeatherStation object, using the specified name. */
	public RemoteWeather(DSPortAdapter adapter, String name)
	{
		super(adapter);

		// A null name would otherwise yield keys like "weather.index.null", so it is rejected
		// before any key is built.
		if (name == null)
		    throw new NullPointerException();

		deviceName = name;

		// The stored name has no prefix; the "weather." prefix is added only by getDeviceName.
		keyIndex = "weather.index." + deviceName;
	}

	/** Gets the device name, i.e. "weather.weatherName". */
	public String getDeviceName()
	{
		return "weather." + deviceName;
	}

	/** Gets the field info.
	  * <P> Returns an array of Strings describing each remote field, consisting of the following:<ul>
	  * <li> field name
          * <li> XML-RPC datatype, e.g. "integer", "double" or "string"
	  * <li> access rights: any combination of "r" and "w"</ul>
	  */
	public String[] getFieldInfo()
	{
		return fields;
	}

	/** Handle remote get field value command. */
	public XmlRpcValue getFieldValue(String fieldName)
	throws FaultException
	{
		if (fieldName.equals("address"))
		{
			return new XmlRpcValue(getDualSwitchAddress());
		}
		else
		if (fieldName.equals("temperature"))
		{
			try {
				// Metric mode is cleared before every read so temperature is reported in
				// Fahrenheit and wind speed in non-metric units, whatever an earlier caller set.
				this.setMetricMode(false);
				return new XmlRpcValue(getTemperature());
			}
			catch (Exception e) {
				// Any failure reading the station becomes fault code 7, so the caller never sees
				// the underlying exception.
				throw new FaultException(FaultCode.DEVICE_ERROR);
			}
		}
		else
		if (fieldName.equals("windDirection"))
		{
			try {
				this.setMetricMode(false);
				return new XmlRpcValue(getWindDirectionAsString());
			}
			catch (Exception e) {
				throw new FaultException(FaultCode.DEVICE_ERROR);
			}
		}
		else
		if (fieldName.equals("windSpeed"))
		{
			try {
				this.setMetricMode(false);
				// The speed is truncated to an int to match the "integer" type in the field table;
				// for example 12.9 is sent as 12.
				return new XmlRpcValue((int)getWindSpeed());
			}
			catch (Exception e) {
				throw new FaultException(FaultCode.DEVICE_ERROR);
			}
		}
		else
		{
			// Unknown field names give fault code 5, while known read-only fields give code 6 in
			// setFieldValue.
			throw new FaultException(FaultCode.UNKNOWN_FIELD);
		}
	}

	/** Handle remote set field value command; all fields are read-only. */
	public XmlRpcValue setFieldValue(String fieldName, XmlRpcValue newValue)
	throws FaultException
	{
		if (fieldName.equals("address"))
		{
			throw new FaultException(FaultCode.READ_ONLY);
		}
		else
		if (fieldName.equals("windSpeed"))
		{
			throw new FaultException(FaultCode.READ_ONLY);
		}
		else
		if (fieldName.equals("windDirection"))
		{
			throw new FaultException(FaultCode.READ_ONLY);
		}
		else
		if (fieldName.equals("temperature"))
		{
			throw new FaultException(FaultCode.READ_ONLY);
		}
		else
		{
			throw new FaultException(FaultCode.UNKNOWN_FIELD);
		}
	}

	/** Loads device configuration.
	  * @return true iff the device was present
	  */
	public boolean loadFields(DeviceProperties setup)
	{
		// The lookup uses the bare device name, not the "weather." prefixed form.
		return readSetupEntry(setup, deviceName);
	}

	/** Saves device configuration. */
	public void saveFields(DeviceProperties setup)
	{
		writeSetupEntry(setup, deviceName);
	}

	// Private data

	private static final String [] fields = {
		"address",		"string",	"r",	// 0
		"temperature",		"double",	"r",	// 1
		"windDirection",	"string",	"r",	// 2
		"windSpeed",		"integer",	"r"	// 3
	};

	private String	deviceName;
	private String	keyIndex;
}
