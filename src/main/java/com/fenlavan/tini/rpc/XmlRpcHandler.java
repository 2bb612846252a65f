package com.fenlavan.tini.rpc;

/** 
  * XML-RPC Request handler interface.
 */

public interface XmlRpcHandler
{
	/**
	 * Builds the response for a parsed command; a fault is returned as an XmlResponse, not thrown.
	 */
	XmlResponse execute(XmlCommand command);
}
