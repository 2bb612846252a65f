package com.fenlavan.tini.rpc;

import java.io.IOException;
import java.io.InputStream;

/** XML-RPC Response class.

 *  @see XmlCommand

*/

public class XmlResponse
{
	/** Constructs an XML-RPC response error object.

	*  @param  faultCode  the fault code for this response

	 */
	public XmlResponse(int faultCode)
	{
		fault = faultCode;
		// The fault string comes from the code table, so this constructor needs a known code to
		// give a useful message.
		faultString = FaultCode.getCodeString(faultCode);
		resultValues = new XmlRpcValue[0];
		arrayMode = false;
	}

	/** Constructs an XML-RPC response error object.

	*  @param  faultException  the FaultException object representing the Fault Code and/or String
	  *
	  *  @see com.fenlavan.tini.rpc.FaultCode
	  *  @see com.fenlavan.tini.rpc.FaultException
	 */
	public XmlResponse(FaultException faultException)
	{
		fault = faultException.getCode();
		faultString = faultException.getReason();
		resultValues = new XmlRpcValue[0];
		arrayMode = false;
	}

	/** Constructs an XML-RPC single item response object.

	*  @param  singleResultValue  the response value for this object
	 */
	public XmlResponse(XmlRpcValue singleResultValue)
	{
		fault = FaultCode.SUCCESS;
		faultString = "Success";
		resultValues = new XmlRpcValue[1];
		arrayMode = false;
		resultValues[0] = singleResultValue;
	}

	/** Constructs an XML-RPC response object by parsing a character stream in XML-RPC format.

	*  @param  in  the character stream to parse for constructing this object.
	*  
	*  @exception  XmlFormatException  thrown if any data in the character stream violates XML-RPC format rules
	*  @exception  IOException  thrown if an IO error occurs
	 */
	public XmlResponse(InputStream in)
	throws XmlFormatException,IOException
	{
		fault = FaultCode.SUCCESS;
		faultString = "";
		resultValues = new XmlRpcValue[0];
		arrayMode = false;

		// The tokenizer is static and shared, so two responses must not be parsed at the same time
		// on different threads.
		xrrt.process(in);

		int tokenCount = xrrt.getTokenCount();
		byte tokenTypes[] = xrrt.getTokenTypes();
		String tokenValues[] = xrrt.getTokenValues();

		if(tokenCount == 0)
		{
			throw new XmlFormatException("No tokens found");
		}

		if(tokenTypes[0] != XmlRpcResponseTokenizer.T_FAULTCODE)
		{
			int offset;

			// A single token other than an array is taken as a lone value; otherwise the tokens
			// must start with an array token, which is then skipped.
			if((tokenCount == 1) && (tokenTypes[0] != XmlRpcResponseTokenizer.T_ARRAY))
			{
				// Single valued response

				offset = 0;
				resultValues = new XmlRpcValue[1];
			}
			else
			{
				// Expect an array - check for it and set offset to skip over it

				if(tokenTypes[0] != XmlRpcResponseTokenizer.T_ARRAY)
				{
					throw new XmlFormatException("Array token not found in response");
				}

				offset = 1;
				// The array token is left out of the values; for example 4 tokens give 3 values.
				resultValues = new XmlRpcValue[tokenCount - 1];
				arrayMode = true;
			}

			for(int i = 0; i < tokenCount - offset; i++)
			{
				switch(tokenTypes[i + offset])
				{
					case XmlRpcResponseTokenizer.T_BOOLEAN:
						resultValues[i] = new XmlRpcValue(XmlRpcValue.P_BOOLEAN, tokenValues[i + offset]);
						break;

					case XmlRpcResponseTokenizer.T_DOUBLE:
						resultValues[i] = new XmlRpcValue(XmlRpcValue.P_DOUBLE, tokenValues[i + offset]);
						break;

					case XmlRpcResponseTokenizer.T_INTEGER:
						resultValues[i] = new XmlRpcValue(XmlRpcValue.P_INTEGER, tokenValues[i + offset]);
						break;

					case XmlRpcResponseTokenizer.T_STRING:
						resultValues[i] = new XmlRpcValue(tokenValues[i + offset]);
						break;

					default:
						throw new XmlFormatException("Unknown token type " + tokenTypes[i + offset]);
				}
			}
		}
		else
		{
			// We have a fault situation. The faultCode/Value/integer/intValue is
			// expected first and the faultCode/Value/string/stringContent is next.

			if(tokenCount != 2)
			{
				throw new XmlFormatException("Invalid token count for faultCode: " + tokenCount);
			}

			try
			{
				fault = XmlRpcValue.getIntFromString(tokenValues[0]);
			}
			catch(XmlFormatException xfe)
			{
				// This replaces the parser message so the caller can tell the fault code itself
				// was bad.
				throw new XmlFormatException("Cannot parse faultCode integer");
			}

			if(tokenTypes[1] != XmlRpcResponseTokenizer.T_FAULTSTRING)
			{
				throw new XmlFormatException("Missing faultString token in response");
			}
			else
			{
				faultString = tokenValues[1];
			}
		}
	}

	/** Constructs an XML-RPC array response object.

	*  @param  arrayResultValues  the array response values for this object
	 */
	public XmlResponse(XmlRpcValue [] arrayResultValues)
	{
		fault = FaultCode.SUCCESS;
		faultString = "Success";
		resultValues = arrayResultValues;
		arrayMode = true;
	}

	public int getFaultCode()
	{
		return fault;
	}

	public String getFaultString()
	{
		return faultString;
	}

	/** Gets the selected response value, of type XmlRpcValue.
	  *
	  *  @param  index  the response value index, starting at 0.
	  *  
	  *  @exception  IndexOutOfBoundsException  thrown when the specified index is out of range
	  * 
	  *  @see #getValueCount()
	 */
	public XmlRpcValue getValue(int index)
	{
		return resultValues[index];
	}

	/** Gets the number of values in this response.
	  * @see #getValue(int)
	 */
	public int getValueCount()
	{
		return resultValues.length;
	}

	/** Gets the array mode flag for this request. Returns true if the
	  * flag is set indicating the response value(s) are an array, or
	  * false otherwise.
	  *
	  * @see XmlRpcValue
	  */
	public boolean isArray()
	{
		return arrayMode;
	}
	
	/** Returns true if this response is a fault response.*/
	public boolean isFaultResponse()
	{
		// Any nonzero code counts as a fault, so code 0 is kept for success.
		if(fault == FaultCode.SUCCESS)
		{
			return false;
		}
		else
		{
			return true;
		}
	}

	/** Sets the array response flag.

	*  @param  newArrayMode true=array or false=single item response
	 */
	public void setArrayMode(boolean newArrayMode)
	{
		arrayMode = newArrayMode;
	}

	/** Sets the fault code for this object.

	*  @param  newFaultCode the fault code.
	 */
	public void setFaultCode(int newFaultCode)
	{
		fault = newFaultCode;
	}

	/** Sets the fault string for this object.

	*  @param  newFaultString the fault string description.
	 */
	public void setFaultString(String newFaultString)
	{
		faultString = newFaultString;
	}

	/** Sets the selected response value.

	*  @param  index  the response value index, starting at 0.
	*  
	*  @exception  IndexOutOfBoundsException  thrown when the specified index is out of range
	  * 
	  *  @see #getValueCount()
	 */
	public void setValue(int index, XmlRpcValue newValue)
	{
		resultValues[index] = newValue;
	}

	/** Sets/resets the number of response values in this object.
	  * This call must be made to allocate storage before any setValue(index,value) calls are
	  * made.
	  *
	  * @see #setValue(int,XmlRpcValue)
	  */
	public void setValueCount(int count)
	{
		// Any values set before are lost, and every slot is null until setValue fills it.
		resultValues = new XmlRpcValue[count];
	}

	/** Converts this object to a concise metatoken string. */
	public String toString()
	{
		StringBuffer buf = new StringBuffer();

		if(fault == FaultCode.SUCCESS)
		{
			buf.append("response(");

			// An empty result is written as an empty array, because there is no single value to
			// write.
			if(arrayMode || (resultValues.length == 0))
			{
				for(int i = 0; i < resultValues.length; i++)
				{
					if(i > 0)
					{
						buf.append(", ");
					}

					buf.append(resultValues[i].toString());
				}
			}
			else
			{
				buf.append(resultValues[0].toString());
			}

			buf.append(")");
		}
		else
		{
			buf.append("fault(" + fault + ", '" + faultString + "')");
		}

		return buf.toString();
	}

	/** Converts this object to a multi-line formatted XML-RPC string. */
	public String toXmlString()
	{
		StringBuffer buf = new StringBuffer();

		buf.append("<?xml version=\"1.0\"?>\n");

		buf.append("<methodResponse>\n");

		if(fault == FaultCode.SUCCESS)
		{
			// Successful response so we'll have one or more responses

			buf.append("   <params>\n");

			buf.append("      <param>\n");

			// Without array mode only the first value is written and the rest are dropped.
			if(arrayMode || (resultValues.length == 0))
			{
				buf.append("         <value>\n");

				buf.append("            <array>\n");

				buf.append("               <data>\n");

				for(int i = 0; i < resultValues.length; i++)
				{
					buf.append("                  ");

					buf.append(resultValues[i].toXmlString());

					buf.append("\n");
				}

				buf.append("               </data>\n");

				buf.append("            </array>\n");

				buf.append("         </value>\n");
			}
			else
			{
				buf.append("         ");
				buf.append(resultValues[0].toXmlString());
				buf.append("\n");
			}

			buf.append("      </param>\n");

			buf.append("   </params>\n");

		}
		else
		{
			// A fault was generated during this command so a fault element is needed
			// with faultCode and faultString results.

			buf.append("   <fault>\n");
			buf.append("      <value>\n");
			buf.append("         <struct>\n");
			buf.append("            <member>\n");
			buf.append("               <name>faultCode</name>\n");
			buf.append("               <value><int>");
			buf.append(fault);
			buf.append("</int></value>\n");
			buf.append("            </member>\n");
			buf.append("            <member>\n");
			buf.append("               <name>faultString</name>\n");
			buf.append("               <value><string>");
			buf.append(XmlRpcValue.escape(faultString));
			buf.append("</string></value>\n");
			buf.append("            </member>\n");
			buf.append("         </struct>\n");
			buf.append("      </value>\n");
			buf.append("   </fault>\n");
		}

		buf.append("</methodResponse>");

		return buf.toString();
	}

	// Private data

	private int fault = FaultCode.SUCCESS;
	private String faultString = null;
	private XmlRpcValue resultValues[] = null;
	private boolean arrayMode = false;

	// Shared tokenizer, reused for every parsed response.

	private static XmlRpcResponseTokenizer xrrt = new XmlRpcResponseTokenizer();
}
