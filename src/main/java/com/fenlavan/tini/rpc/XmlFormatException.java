package com.fenlavan.tini.rpc;

/** 
  * XML-RPC format exception class.
 */


public class XmlFormatException
extends java.lang.Exception
{

	public XmlFormatException()
	{
		// Creates an exception with no description.
		super();
	}

	/** Construct a new XmlFormatException with the specified error description String. */
	public XmlFormatException(String s)
	{
		super(s);
	}
}
