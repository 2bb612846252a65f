package com.fenlavan.tini.rpc;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;

/** 
  * XML-RPC Client class.
 */

class XmlRpcClient
{
	/** Default port server listens on. */
	public final static int DEFAULT_PORT = 80;		// Standard HTTP web port

	/** Constructs an XML-RPC client object for use in sending multiple commands to the server.

	*  @param  url  the server URL; host, port and file are taken from it
	*  @param  verboseMessages  flag indicates verbose debug messages, if true
	*/
	public XmlRpcClient(URL url, boolean verboseMessages)
	{
		serverHost = url.getHost();
		serverPort = url.getPort();
		serverCGI = url.getFile();

		// URL.getPort returns -1 when the URL names no port.
		if(serverPort == -1) // -1 means no port specified
		{
			serverPort = DEFAULT_PORT;
		}

		verbose = verboseMessages;
	}

	/** Executes an XML-RPC server command, returning the response as an XmlResponse object.

	*  @param  cmd  the command object to execute
	*  
	*  @return  the XmlResponse object, or null if the response could not be parsed
	  *
	  *  @exception  UnknownHostException  the server host was not found
	  *  @exception  IOException  an I/O error occurred while communicating with the server
	 */
	public XmlResponse execute(XmlCommand cmd) throws IOException, UnknownHostException
	{
		// Make a socket connection to serverHost on serverPort

		InetAddress ia = InetAddress.getByName(serverHost);
		Socket s = new Socket(ia, serverPort);
		XmlResponse response;

		// The Socket constructor either returns an object or throws, so this branch never runs.
		if(s == null)
		{
		    return null;
		}

		InputStream is = s.getInputStream();

		OutputStream os = s.getOutputStream();

		PrintWriter pw = new PrintWriter(new OutputStreamWriter(os));

		pw.println("POST " + serverCGI + " HTTP/1.0");
		pw.println("Host: " + serverHost + ":" + serverPort);

		if(formEncode)
		{
			// Form-encode the command string

			StringBuffer buf = new StringBuffer(formPrefix);

			// The command is encoded as its UTF-8 bytes, one "%XX" for each byte that is not
			// a letter or a digit.
			byte[] txt = cmd.toXmlStringSingleLine().getBytes("UTF8");

			for (int ii=0; ii < txt.length; ii++)
			{
				char c = (char)(txt[ii] & 0xff);

				if (c == ' ')
				{
					buf.append('+');
				}
				else
				if (((c >= '0') && (c <= '9')) ||
					((c >= 'A') && (c <= 'Z')) ||
					((c >= 'a') && (c <= 'z')))
				{
					buf.append(c);
				}
				else
				{
					buf.append('%');

					// For example '<' (0x3C) becomes "%3C".
					buf.append(HEX.charAt((c & 0xf0) >> 4));

					buf.append(HEX.charAt((c & 0x0f)));
				}
			}

			String encodedCmd = buf.toString();

			// The length is measured after encoding because that is the body actually sent.
			pw.println("Content-Length: " + encodedCmd.length());

			pw.println("Content-Type: application/x-www-form-urlencoded");

			pw.println();

			pw.print(encodedCmd);
		}
		else
		{
			String xml = cmd.toXmlString();

			// The length is that of the body's bytes, as the writer below encodes them.
			pw.println("Content-Length: " + xml.getBytes().length);

			pw.println();

			pw.print(xml);
		}

		pw.println();

		pw.flush();

		try
		{
		    // The response is parsed from the same socket before it is closed; a parse failure
		    // gives null rather than an exception.
		    response = new XmlResponse(is);
		}
		catch(XmlFormatException xfe)
		{
		    message("Response format error - " + xfe);

		    try
		    {
			s.close();
		    }
		    catch(IOException e)
		    {
			message("close(): " + e);
		    }

		    return null;
		}
		catch(IOException ioe)
		{
		    s.close();

		    throw ioe;
		}

		try
		{
		    s.close();
		}
		catch(IOException e)
		{
		    message("close(): " + e);
		}

		return response;
	}

	/** Writes a debug message if verbose mode is enabled. */
	private void message(String msg)
	{
		if(verbose)
		{
			System.out.println("[  Client  ]  " + msg);
		}
	}

	public void setFormEncode(boolean enabled)
	{
		formEncode = enabled;
	}

	public void setFormPrefix(String prefix)
	{
		formPrefix = prefix;
	}

	// Private data

        private String serverHost;
        private int serverPort;
        private String serverCGI;
        private boolean formEncode = false;
        private String formPrefix = "";
	private boolean verbose = false;

	private static final String HEX = "0123456789ABCDEF";
}
