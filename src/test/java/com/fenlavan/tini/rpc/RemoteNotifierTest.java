package com.fenlavan.tini.rpc;

import com.fenlavan.system.TINIOS;
import com.fenlavan.tininet.TININet;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.Writer;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * A notifier posting through XmlRpcClient to a socket that the test opens.
 */
public class RemoteNotifierTest
{
   /** The socket the notifier posts to. */
   private ServerSocket server;

   /** What the socket received, all calls one after the other. */
   private String received;

   /** What the notifier printed. */
   private ByteArrayOutputStream printed = new ByteArrayOutputStream();

   /** The standard output before the test. */
   private PrintStream stdout = System.out;

   /**
    * Opens the socket, which answers each call with true, and catches what
    * the notifier prints.
    * @exception Exception if the socket can't be opened.
    */
   @Before
   public void openServer() throws Exception
   {
      // Port 0 picks a free port.
      server = new ServerSocket(0);
      Thread thread = new Thread()
      {
         public void run()
         {
            try
            {
               for (;;)
               {
                  Socket socket = server.accept();
                  InputStream in = socket.getInputStream();
                  StringBuffer request = new StringBuffer();
                  // The head ends at the first empty line, so head() expects lines ended by "\n"
                  // alone.
                  while (request.indexOf("\n\n") == -1)
                     request.append((char)in.read());
                  int length = request.indexOf("Content-Length: ");
                  if (length == -1)
                     while (request.indexOf("</methodCall>") == -1)
                        request.append((char)in.read());
                  else
                     for (int i = Integer.parseInt(request.substring(length + 16, request.indexOf("\n", length))); i > 0; i--)
                        request.append((char)in.read());
                  // Each call is appended, so received holds every post in order.
                  received = (received == null ? "" : received) + request;
                  Writer out = new OutputStreamWriter(socket.getOutputStream());
                  out.write(new XmlResponse(new XmlRpcValue(true)).toXmlString());
                  out.flush();
                  // Closing while request bytes are unread can reset the connection and lose the
                  // answer at the client, so the output is shut and the input drained first.
                  socket.shutdownOutput();
                  while (in.read() != -1)
                     ;
                  socket.close();
               }
            }
            catch (Exception e)
            {
               // After closeServer, accept throws and the error replaces received; the test is
               // over by then.
               received = e.toString();
            }
         }
      };
      thread.setDaemon(true);
      thread.start();
      System.setOut(new PrintStream(printed));
   }

   /**
    * Closes the socket and gives the standard output back.
    * @exception Exception if the socket can't be closed.
    */
   @After
   public void closeServer() throws Exception
   {
      System.setOut(stdout);
      server.close();
   }

   /**
    * Creates a notifier that posts to the socket.
    * @param form "true" to form-encode behind the prefix "xml=".
    * @return The notifier.
    */
   private RemoteNotifier notifier(String form)
   {
      // Nothing is loaded from this file; the settings are put in directly.
      DeviceProperties props = new DeviceProperties("unused");
      props.put("notifier.index.web", "web");
      props.put("notifier.web.serverURL", "http://localhost:" + server.getLocalPort() + "/notify");
      props.put("notifier.web.interval", "1");
      props.put("notifier.web.formEncode", form);
      props.put("notifier.web.formPrefix", "xml=");
      RemoteNotifier notifier = new RemoteNotifier("web", true);
      notifier.loadFields(props);
      return notifier;
   }

   /**
    * Returns the request line and headers up to the length of the body that
    * follows them.
    * @return The HTTP request head, as XmlRpcClient sends it.
    */
   private String head()
   {
      // The length is taken from the body as received, so head() checks that Content-Length
      // matches the body actually sent.
      String body = received.substring(received.indexOf("\n\n") + 2);
      return "POST /notify HTTP/1.0\nHost: localhost:" + server.getLocalPort()
         + "\nContent-Length: " + body.length() + "\n";
   }

   /** notifyOnline posts the serial number and IP as plain XML of the length it gives, and parses the answer. */
   @Test
   public void notifyOnlinePostsSerialAndIP()
   {
      notifier("false").notifyOnline();
      assertTrue(received, received.startsWith(head() + "\n"));
      // Whitespace is removed so that the XML's layout doesn't matter.
      assertTrue(received, received.replaceAll("\\s", "").contains("<methodName>notifyOnline</methodName><params>"
         + "<param><value><string>" + TINIOS.getTINISerialNumber() + "</string></value></param>"
         + "<param><value><string>" + TININet.getIPAddress() + "</string></value></param></params>"));
      assertTrue(printed.toString(), printed.toString().contains("[ Notifier ]  response(1)"));
   }

   /** minuteTick posts each registered field that it can read, form-encoded behind the prefix left as it is, and parses the answer. */
   @Test
   public void minuteTickPostsEachRegisteredFieldFormEncoded() throws Exception
   {
      File network = File.createTempFile("network", ".txt");
      network.deleteOnExit();
      Writer file = new FileWriter(network);
      file.write("4E0000004F1A2310 temperature=21.5\n");
      file.close();
      System.setProperty("onewire.network", network.getPath());
      RemoteThermometer thermometer = new RemoteThermometer(
         com.fenlavan.onewire.OneWireAccessProvider.getDefaultAdapter(), "office");
      thermometer.setAddress("4E0000004F1A2310");
      RemoteNotifier notifier = notifier("true");
      notifier.addNotification(thermometer, "temperature");
      // An unknown field is skipped with a message, and the known one is still posted.
      notifier.addNotification(thermometer, "nope");

      notifier.minuteTick();
      String body = received.substring(received.indexOf("\n\n") + 2);
      assertTrue(received, received.startsWith(head()));
      // The prefix "xml=" stays as it is; the XML after it is encoded: "<" as %3C, "?" as %3F, "."
      // as %2E and a space as "+".
      assertTrue(body, body.startsWith("xml=%3C%3Fxml+version%3D%271%2E0%27%3F%3E%3CmethodCall%3E"));
      assertEquals("xml=<?xml version='1.0'?><methodCall><methodName>notifyField</methodName><params>"
         + "<param><value><string>" + TINIOS.getTINISerialNumber() + "</string></value></param>"
         + "<param><value><string>thermometer.office</string></value></param>"
         + "<param><value><string>temperature</string></value></param>"
         + "<param><value><double>21.5</double></value></param></params></methodCall>\n",
         URLDecoder.decode(body, "ISO-8859-1"));
      assertTrue(printed.toString(), printed.toString().contains("[ Notifier ]  response(1)"));
      assertTrue(printed.toString(), printed.toString().contains("[ Notifier ]  Unable to get field - nope"));
   }
}
