package com.fenlavan.tini.rpc;

import com.fenlavan.system.TINIOS;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;

/** 
  * XML-RPC Server class.
 */

public class XmlRpcServer
implements Runnable
{
	/** Default port the server listens on. */
	private final static int DEFAULT_PORT = 8001;

	/** Constructs an XML-RPC server object, listening on a specified port.

	*  @param  port  the port number
	  *  @param  handler  the command handler callback interface for this server
	  *  
	*/
	public XmlRpcServer(int port, XmlRpcHandler handler)
	{
		serverPort = port;
		this.handler = handler;
	}

	/** Constructs an XML-RPC server object, listening on the default port.

	  * @param  handler  the command handler callback interface for this server
	  *  
	  * @see #DEFAULT_PORT
	 */

	public XmlRpcServer(XmlRpcHandler handler)
	{
		this(DEFAULT_PORT, handler);
	}

	/** Writes a debug message if verbose mode is enabled. */
	private void message(String msg)
	{
		if(verbose)
		{
			System.out.println("[  Server  ]  " + msg);
		}
	}

	/** Handles a client connection context. Parses the XmlCommand object from
	  * the InputStream and delegates to a user-specified handler.

	  * @see XmlRpcHandler
	  */
	public void handleConnection(InputStream in, PrintWriter out)
	throws IOException
	{
		XmlResponse resp;
		XmlCommand cmd;

		try
		{
		    cmd = new XmlCommand(in);
		    // A handler that returns null makes resp.toXmlString throw a NullPointerException,
		    // which run logs before it closes the connection.
		    resp = handler.execute(cmd);
		}
		catch(XmlFormatException xfe)
		{
		    // Build a failed blank response to return

		    resp = new XmlResponse(FaultCode.SYNTAX_ERROR);

		    message("Unable to parse command - " + xfe);
		}

		// No HTTP status line or headers are written, only the XML body.
		out.write(resp.toXmlString());
		out.println();
		out.flush();
	}

	/** Starts the server, listening for client connections to process commands. */
        public void run()
        {
        ServerSocket server;

		 try
		 {
			server = new ServerSocket(serverPort);
		 }
		 catch(IOException ioe)
		 {
			System.out.println("XmlRpcServer: Exception opening server socket - " + ioe);
			return;
		 }

		 message("Listening on port " + server.getLocalPort());

		 while (true)
		 {
		     Socket socket = null;

		     try
		     {
			long start;
			long elapsed;
			InputStream is;
			PrintWriter os;

			message("Waiting for connections...");

			// Connections are handled one at a time on this thread, so a slow client holds up
			// every other one.
			socket = server.accept();

			message("Client connected from " + socket.getInetAddress().toString());

			start = TINIOS.uptimeMillis();

			// Set up input and output stream handles

			is = socket.getInputStream();
			os = new PrintWriter(new OutputStreamWriter(socket.getOutputStream()));

			// Handle the connection processing

			handleConnection(is, os);

			// All done close connection

			is.close();
			os.close();
			socket.close();

			elapsed = TINIOS.uptimeMillis() - start;

			message("Connection time - " + elapsed);
		     }
		     catch(Exception e)
		     {
			     // I/O errors and failures of the handler are logged only when verbose mode is
			     // on, and the loop keeps accepting.
			     message(e.toString());
		     }
		     finally
		     {
			     // The connection is closed even when its handling failed.
			     try
			     {
				     if(socket != null) socket.close();
			     }
			     catch(IOException e)
			     {
			     }
		     }
		 }
        }

	public void setVerbose(boolean on)
	{
		verbose = on;
	}

	// Private data

	private int serverPort;
	private boolean verbose = false;
	private XmlRpcHandler handler;
}
