package com.fenlavan.tini.rpc;

import java.math.BigDecimal;

/** 
  * XML-RPC container class for parameters and values.

 * <h2>Valid XML-RPC Value Types (Minimum Required)</h2>
 * <h3>Integer</h3>
 *	- signed 32-bit number
 * <h3>Double/Float (8-byte double)</h3>
 *	- signed 64-bit IEEE 754 floating point number
 * <h3>String</h3>
 *	- contains any characters, including '\0'
 * <h3>Boolean</h3>
 *	- Integer TRUE/FALSE values (0=false, 1=true)

 * <H2>Optional</H2>
 * <h3>Base64 (byte[])</h3>
 *	- encoded binary data
 * <h3>DateTime</h3>
 *	- fixed point format CCYYMMDDTHH:MM:SS
 * <h3>Array</h3>
 *	- variable length list of values  (single-dimension storage only)
 * <h3>Struct</h3>
 *	- fixed length list of name/value mappings; name=.String, value=XmlRpcValue

 * <H2>Server Return Value Representation (Required)</h2>
 *		<value>
 *		  <struct>
 *		    <member>
 *			<name>faultCode</name>
 *			<value><int>faultValue</int></value>
 *		    </member>
 *		    <member>
 *			<name>faultString</name>
 *			<value><string>message</string></value>
 *		    </member>
 *		  </struct>
 *		</value>
*/

public class XmlRpcValue
{
	/** Signed integer class type. */
	public final static int P_INTEGER = 0x01;

	/** Boolean class type. */
	public final static int P_BOOLEAN = 0x02;

	/** String class type. */
	public final static int P_STRING = 0x03;

	/** Signed floating point class type. */
	public final static int P_DOUBLE = 0x04;

	/** Optional date type. Format: CCYYMMDDTHH:MM:SS */
	public final static int P_DATETIME = 0x05;

	/** Optional base64 binary data class type. */
	public final static int P_BASE64 = 0x06;


	/** Constructs an XML-RPC integer value object using the specified value.

	*  @param  n  the int value
	  *  
	  *  @see #P_INTEGER
	 */
	public XmlRpcValue(int n)
	{
		type = P_INTEGER;
		value = getStringFromInt(n);
	}
	
	/** Constructs an XML-RPC value object using a specified type/value pair.

	*  @param  type  the value type
	*  @param  value  the pre-converted string value
	  *  
	  *  @see #P_INTEGER
	  *  @see #P_DOUBLE
	  *  @see #P_BOOLEAN
	 */
	public XmlRpcValue(int type, String value)
	{
		// The string is not checked here; call validate to confirm it matches the type.
		this.type = type;
		this.value = value;
	}

	/** Constructs an XML-RPC double precision floating point value object using the specified value.

	*  @param  n  the double value
	  *  
	  *  @see #P_DOUBLE
	 */
	public XmlRpcValue(double n)
	{
		type = P_DOUBLE;
		value = getStringFromDouble(n);
	}

	/** Constructs an XML-RPC string value object using the specified value.

	*  @param  s  the String value
	  *  
	  *  @see #P_STRING
	 */
	public XmlRpcValue(String s)
	{
		type = P_STRING;
		value = s;
	}

	/** Constructs an XML-RPC boolean value object using the specified value.

	*  @param  b  the boolean value
	  *
	  *  @see #P_BOOLEAN
	 */
	public XmlRpcValue(boolean b)
	{
		type = P_BOOLEAN;
		value = getStringFromBoolean(b);
	}

	/** Returns the boolean value.

	*  @exception  XmlFormatException  thrown if the boolean data is invalid or of the wrong type.
	  *  
	  *  @return  the boolean value
	 */
	public boolean getBoolean()
	throws XmlFormatException
	{
		if(type != P_BOOLEAN)
		{
			throw new XmlFormatException("Not boolean type: " + value);
		}
		else
		{
			return getBooleanFromString(value);
		}
	}

	public static boolean getBooleanFromString(String s)
	throws XmlFormatException
	{
		// Both the digits 0 and 1 and the words true and false, in any case, are accepted.
		if(s.equals("0"))
		{
			return false;
		}
		else
		if(s.equals("1"))
		{
			return true;
		}
		else
		if(s.equalsIgnoreCase("false"))
		{
			return false;
		}
		else
		if(s.equalsIgnoreCase("true"))
		{
			return true;
		}
		else
		{
			throw new XmlFormatException("Can't convert to boolean: " + s);
		}
	}

	/** Returns the double value.
	  *
	  * @exception XmlFormatException thrown if the double data is invalid or not of the specified type.
	  *  
	  * @return the double value
	 */

	public double getDouble()
	throws XmlFormatException
	{
		if(type != P_DOUBLE)
		{
			throw new XmlFormatException("Not double type: " + value);
		}
		else
		{
			return getDoubleFromString(value);
		}
	}

	/** Returns a text with '&amp;', '&lt;' and '&gt;' written as the XML entities of
	  * those characters, so that it can stand in an XML element.
	  *
	  * @param  s  the text; null gives "null", as StringBuffer.append does
	  *
	  * @return  the escaped text
	 */
	static String escape(String s)
	{
		String text = String.valueOf(s);
		StringBuffer buf = new StringBuffer();

		for(int i = 0; i < text.length(); i++)
		{
			char c = text.charAt(i);

			if(c == '&')
			{
				buf.append("&amp;");
			}
			else
			if(c == '<')
			{
				buf.append("&lt;");
			}
			else
			if(c == '>')
			{
				buf.append("&gt;");
			}
			else
			{
				buf.append(c);
			}
		}

		return buf.toString();
	}

	/** Converts a double's string representation to its double value. */
	public static double getDoubleFromString(String s)
	throws XmlFormatException
	{
		try
		{
			// Parsing relies on the number format rules of Double.valueOf.
			return (Double.valueOf(s)).doubleValue();
		}
		catch(NumberFormatException nfe)
		{
			throw new XmlFormatException("Can't convert to double: " + s);
		}
	}

	/** Converts an integer's string representation to its int value. */
	public static int getIntFromString(String s)
	throws XmlFormatException
	{
		try
		{
			return Integer.parseInt(s);
		}
		catch(NumberFormatException nfe)
		{
			throw new XmlFormatException("Can't convert to int: " + s);
		}
	}

	/** Returns the integer value.
	  *
	  * @exception XmlFormatException thrown if the integer data is invalid or not of the specified type.
	  *  
	  * @return the integer value
	 */

	public int getInteger()
	throws XmlFormatException
	{
		if(type != P_INTEGER)
		{
			throw new XmlFormatException("Not integer type: " + value);
		}
		else
		{
			return getIntFromString(value);
		}
	}

	/** Returns the String value.
	  *
	  * @exception XmlFormatException thrown if the value is not of the String type.
	  *  
	  * @return the String value
	 */

	public String getString()
	throws XmlFormatException
	{
		if(type != P_STRING)
		{
			throw new XmlFormatException("Not string type: " + value);
		}
		else
		{
			return value;
		}
	}

	public static String getStringFromBoolean(boolean b)
	{
		if(b)
		{
			return "1";
		}
		else
		{
			return "0";
		}
	}

	/** Converts a double to a string in decimal notation, with no exponent. */
	public static String getStringFromDouble(double dd)
	{
		String s = Double.toString(dd);

		// Any value in exponent notation is written out in full: 1.5E-5 becomes "0.000015", and
		// 1.0E10 becomes "10000000000".
		if(s.indexOf('E') != -1)
		{
			s = new BigDecimal(s).toPlainString();
		}

		return s;
	}

	public static String getStringFromInt(int i)
	{
		return Integer.toString(i);
	}

	public int getType()
	{
		return type;
	}

	/** Converts this object to a string, possibly prepended with a valid
	  * metatoken character indicating its data type.
	*/
	public String toString()
	{
		StringBuffer buf = new StringBuffer();

		switch(type)
		{
			case P_INTEGER:
				buf.append("&");
				buf.append(value);
				break;

			case P_BOOLEAN:
				// Booleans get no marker, so in this text form "1" cannot be told apart from other
				// plain values.
				buf.append(value);
				break;

			case P_DOUBLE:
				buf.append("#");
				buf.append(value);
				break;

			case P_STRING:
				buf.append("'");
				buf.append(value);
				buf.append("'");
				break;

			default:
				buf.append("?");
				buf.append(value);
				break;
		}

		return buf.toString();
	}

	/** Converts this object to an XML-RPC fragment string, prepended with the
	  * appropriate XML tags.
	 */
	public String toXmlString()
	{
		StringBuffer buf = new StringBuffer();

		buf.append("<value>");

		switch(type)
		{
			case P_INTEGER:
				buf.append("<int>");
				buf.append(value);
				buf.append("</int>");
				break;

			case P_BOOLEAN:
				buf.append("<boolean>");
				buf.append(value);
				buf.append("</boolean>");
				break;

			case P_DOUBLE:
				buf.append("<double>");
				buf.append(value);
				buf.append("</double>");
				break;

			case P_STRING:
				buf.append("<string>");
				buf.append(escape(value));
				buf.append("</string>");
				break;

			default:
				buf.append("<unknown>");
				buf.append(value);
				buf.append("</unknown>");
				break;
		}

		buf.append("</value>");

		return buf.toString();
	}

	/** Validates the current object data, throwing an XmlFormatException if there is an error.
	  *
	  * @exception XmlFormatException thrown if the data is not valid for the specified type.
	  */
	public void validate()
	throws XmlFormatException
	{
		switch(type)
		{
                        case P_BOOLEAN:
                                getBooleanFromString(value);
                                break;

                        case P_DOUBLE:
                                getDoubleFromString(value);
                                break;

			case P_INTEGER:
                                getIntFromString(value);
                                break;

			case P_STRING:
                                // All values are ok
                                break;

			// P_DATETIME and P_BASE64 are declared but fail validation here.
			default:
				throw new XmlFormatException("Unknown type: " + type);
		}
	}

	// Private data

	private int type;
	private String value;
}
