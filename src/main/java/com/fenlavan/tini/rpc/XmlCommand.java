package com.fenlavan.tini.rpc;

import java.io.IOException;
import java.io.InputStream;

/** 
  * XML-RPC Command class.
 */

// RPC command format: <methodCall> <methodName>ServerName.commandString</methodName> <params> parameter list </params> </methodCall>
// Example: <methodCall><methodName>ServerName.commandString</methodName><params><param>value</param>...<param>value</param></params></methodCall>

public class XmlCommand
{
	/** No-arg constructor used to create empty commands for later parsing.
	  *
	  *  @see #XmlCommand(InputStream)
	 */
	public XmlCommand()
	{
		// Parameters start as an empty array so toString and toXmlString work before setParamCount
		// is called.
		methodName = "none";
		parameters = new XmlRpcValue[0];
	}

	/** Constructor used to create a command object from the specified XML-RPC character stream.
	  *
	  *  @param  in character input stream to parse to create this object
	  *
	  *  @exception  XmlFormatException  thrown if any data in the character stream violates XML-RPC format rules
	  *  @exception  IOException  thrown if an IO error occurs
	 */
	public XmlCommand(InputStream in)
	throws XmlFormatException,IOException
	{
		int index;

		// The tokenizer is static and shared, so parsing two commands at the same time on
		// different threads would mix their tokens.
		xrct.process(in);

		int tokenCount = xrct.getTokenCount();
		byte tokenTypes[] = xrct.getTokenTypes();
		String tokenValues[] = xrct.getTokenValues();

		if(tokenCount == 0)
		{
			throw new XmlFormatException("No tokens found");
		}

		if(tokenTypes[0] != XmlRpcCommandTokenizer.T_METHODNAME)
		{
			// Every parameter token is read only after a method name token, so a stream that
			// starts elsewhere is rejected whole.
			throw new XmlFormatException("First token is not methodName");
		}

		methodName = tokenValues[0];

		// The array is sized to leave out the method name token; for example 4 tokens give 3
		// parameters.
		parameters = new XmlRpcValue[tokenCount - 1];

		for(int i = 1; i < tokenCount; i++)
		{
			index = i - 1;

			// These token type numbers belong to the command tokenizer and are not the P_ type
			// constants of XmlRpcValue.
			switch(tokenTypes[i])
			{
				case XmlRpcCommandTokenizer.T_INTEGER:
					// The token text is stored as is; its format is checked only when the value is
					// read or validated.
					parameters[index] = new XmlRpcValue(XmlRpcValue.P_INTEGER, tokenValues[i]);
					break;

				case XmlRpcCommandTokenizer.T_BOOLEAN:
					parameters[index] = new XmlRpcValue(XmlRpcValue.P_BOOLEAN, tokenValues[i]);
					break;

				case XmlRpcCommandTokenizer.T_DOUBLE:
					parameters[index] = new XmlRpcValue(XmlRpcValue.P_DOUBLE, tokenValues[i]);
					break;

				case XmlRpcCommandTokenizer.T_STRING:
					parameters[index] = new XmlRpcValue(tokenValues[i]);
					break;

				default:
					throw new XmlFormatException("Unknown token type " + tokenTypes[i]);
			}
		}
	}

	/** Gets the remote method name for this command. */
	public String getMethodName()
	{
		return methodName;
	}

	/** Gets the selected parameter, of type XmlRpcValue.
	  *
	  *  @param  index  the parameter index, starting at 0.
	  *  
	  *  @exception  ArrayIndexOutOfBoundsException  thrown when the specified index is out of range
	  * 
	  *  @see #getParamCount()
	 */
	public XmlRpcValue getParam(int index)
	{
		return parameters[index];
	}

	/** Gets the number of parameters. */
	public int getParamCount()
	{
		return parameters.length;
	}

	/** Sets the remote method name, which can contain a dot '.' separated path, i.e. "myMethodName" or "a.b.c.myMethodName".
	  *
	  *  param  newMethodName  the new remote method name
	 */
	public void setMethodName(String newMethodName)
	{
		if(newMethodName != null)
		{
			methodName = newMethodName;
		}
	}

	/** Sets the selected parameter.
	  *
	  *  @param  index  the parameter index, starting at 0.
	  *  
	  *  @exception  ArrayIndexOutOfBoundsException  thrown when the specified index is out of range
	  * 
	  *  @see #getParamCount()
	 */
	public void setParam(int index, XmlRpcValue newValue)
	{
		parameters[index] = newValue;
	}

	/** Sets (or resets) the number of parameters in this command. This method must be called to initialize the parameter array with storage allocation. */
	public void setParamCount(int count)
	{
		// Any parameters set before are lost, and every slot is null until setParam fills it.
		parameters = new XmlRpcValue[count];
	}

	/** Converts this object to a terse command metatoken string. */
	public String toString()
	{
		StringBuffer buf = new StringBuffer();

		buf.append(methodName);

		buf.append("(");

		if(parameters.length > 0)
		{
			for(int i = 0; i < parameters.length; i++)
			{
				if(i > 0)
				{
					buf.append(", ");
				}

				// A slot left null by setParamCount makes this throw a NullPointerException.
				buf.append(parameters[i].toString());
			}
		}

		buf.append(")");

		return buf.toString();
	}

	/** Converts this object to a multi-line formatted XML-RPC string. */
	public String toXmlString()
	{
		StringBuffer buf = new StringBuffer();

		buf.append("<?xml version=\"1.0\"?>\n");

		buf.append("<methodCall>\n");

		buf.append("   <methodName>");
		buf.append(methodName);
		buf.append("</methodName>\n");

		if(parameters.length > 0)
		{
			buf.append("   <params>\n");

			for(int i = 0; i < parameters.length; i++)
			{
				buf.append("      <param>");
				buf.append(parameters[i].toXmlString());
				buf.append("</param>\n");
			}
			buf.append("   </params>\n");
		}

		buf.append("</methodCall>\n");

		return buf.toString();
	}

	/** Converts this object to a single-line formatted XML-RPC string. */
	public String toXmlStringSingleLine()
	{
		StringBuffer buf = new StringBuffer();

		// The single-line form ends in a newline, unlike toXmlString, which ends after the closing
		// tag.
		buf.append("<?xml version='1.0'?>");

		buf.append("<methodCall>");

		buf.append("<methodName>");
		buf.append(methodName);
		buf.append("</methodName>");

		if(parameters.length > 0)
		{
			buf.append("<params>");

			for(int i = 0; i < parameters.length; i++)
			{
				buf.append("<param>");
				buf.append(parameters[i].toXmlString());
				buf.append("</param>");
			}
			buf.append("</params>");
		}

		buf.append("</methodCall>");

		buf.append("\n");

		return buf.toString();
	}

	// Private data

	private String methodName = null;
	private XmlRpcValue parameters[] = null;
	private boolean multiLine = true;

	// Shared tokenizer, reused for every parsed command.

	private static XmlRpcCommandTokenizer xrct = new XmlRpcCommandTokenizer();
}
