import com.fenlavan.system.TINIOS;
import com.fenlavan.tini.rpc.DeviceProperties;
import com.fenlavan.tini.rpc.XmlResponse;
import com.fenlavan.tini.rpc.XmlRpcHandler;
import com.fenlavan.tini.rpc.XmlRpcServer;
import com.fenlavan.tini.rpc.XmlRpcValue;
import com.fenlavan.tininet.TININet;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.Writer;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The board's own device and the server, driven over a socket as main joins
 * TiniRPC and XmlRpcServer.
 */
public class TiniRPCTest
{
   /** The port of the server under test. */
   private static int port;

   /**
    * Starts a server on a free port with one thermometer in its properties.
    * @exception IOException if the files can't be written.
    */
   @BeforeClass
   public static void startServer() throws IOException
   {
      // The board's address field gives this serial number.
      System.setProperty("tini.serial", "TEST42");
      System.setProperty("onewire.network",
         write("network", "4E0000004F1A2310 temperature=21.5\n"));
      DeviceProperties props = new DeviceProperties(write("device",
         "thermometer.index.office=office\nthermometer.office.address=4E0000004F1A2310\n"));
      props.loadFromFile();
      TiniRPC server = new TiniRPC();
      server.addPermanentDevices(props);
      // Unlike load() in OneWireDevicesTest, no temporary devices are added here.
      port = serve(server);
   }

   /**
    * Starts a server on a free port.
    * @param handler What answers its calls.
    * @return The port.
    * @exception IOException if no port is free.
    */
   private static int serve(XmlRpcHandler handler) throws IOException
   {
      // Binding port 0 picks a free port; it is closed again so that the server can bind it.
      ServerSocket probe = new ServerSocket(0);
      int free = probe.getLocalPort();
      probe.close();
      Thread thread = new Thread(new XmlRpcServer(free, handler));
      // A daemon thread does not keep the JVM alive once the tests end.
      thread.setDaemon(true);
      thread.start();
      return free;
   }

   /**
    * Writes a temporary file.
    * @param name The start of its name.
    * @param text What it holds.
    * @return Its path.
    * @exception IOException if it can't be written.
    */
   static String write(String name, String text) throws IOException
   {
      File file = File.createTempFile(name, ".txt");
      file.deleteOnExit();
      Writer out = new FileWriter(file);
      out.write(text);
      out.close();
      return file.getPath();
   }

   /**
    * Sends a call to the server and parses its answer.
    * @param method The method name.
    * @param params The string parameters.
    * @return The answer.
    * @exception Exception if the server can't be reached.
    */
   private static XmlResponse call(String method, String... params) throws Exception
   {
      Socket socket = send(port, method, params);
      // The answer is parsed before the socket is closed.
      XmlResponse response = new XmlResponse(socket.getInputStream());
      socket.close();
      return response;
   }

   /**
    * Connects to a server and sends it a call.
    * @param port The server's port.
    * @param method The method name.
    * @param params The string parameters.
    * @return The connection, to read the answer from.
    * @exception Exception if the server can't be reached.
    */
   private static Socket send(int port, String method, String... params) throws Exception
   {
      StringBuffer xml = new StringBuffer("<?xml version=\"1.0\"?><methodCall><methodName>")
         .append(method).append("</methodName><params>");
      for (int i = 0; i < params.length; i++)
         xml.append("<param><value><string>").append(params[i]).append("</string></value></param>");
      xml.append("</params></methodCall>\n");
      Socket socket = null;
      // The server thread may not be listening yet. Attempts 0 to 50 give 51 tries, 100 ms apart,
      // about 5 s in all, before the error is thrown.
      for (int tries = 0; socket == null; tries++)
      {
         try
         {
            socket = new Socket("localhost", port);
         }
         catch (IOException e)
         {
            if (tries == 50)
               throw e;
            Thread.sleep(100);
         }
      }
      Writer out = new OutputStreamWriter(socket.getOutputStream());
      out.write(xml.toString());
      out.flush();
      // A server that never answers then fails the read after 5 s instead of hanging the test.
      socket.setSoTimeout(5000);
      return socket;
   }

   /**
    * Returns the values of an answer as text.
    * @param response The answer.
    * @return Its values, as XmlRpcValue.toString gives them.
    */
   private static String values(XmlResponse response)
   {
      StringBuffer text = new StringBuffer();
      for (int i = 0; i < response.getValueCount(); i++)
         text.append(response.getValue(i)).append(' ');
      return text.toString();
   }

   /** listDevices holds tini and the devices of the properties. */
   @Test
   public void listDevicesHoldsTheBoardAndThePropertiesDevices() throws Exception
   {
      String devices = values(call("listDevices"));
      assertTrue(devices, devices.contains("'tini'"));
      assertTrue(devices, devices.contains("'thermometer.office'"));
   }

   /** listFields of tini gives name, type and access of each field. */
   @Test
   public void listFieldsOfTheBoardGivesItsTriples() throws Exception
   {
      // The fields come in this order, as name, type and access triples.
      assertEquals("'address' 'string' 'r' 'clock' 'string' 'r' 'IP' 'string' 'r' "
         + "'upTime' 'int' 'r' ", values(call("listFields", "tini")));
   }

   /** The board gives the time, its uptime in minutes, its IP and its serial number. */
   @Test
   public void boardFieldsGiveClockUptimeAddressAndIP() throws Exception
   {
      String clock = call("getField", "tini", "clock").getValue(0).getString();
      // This is the Date.toString layout; the clock must be within 5 s of this JVM's.
      Date date = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US).parse(clock);
      assertTrue(clock, Math.abs(date.getTime() - System.currentTimeMillis()) < 5000);
      // Whole minutes: 125000 ms gives 2.
      assertEquals((int)(TINIOS.uptimeMillis() / 60000),
         call("getField", "tini", "upTime").getValue(0).getInteger());
      assertEquals(TININet.getIPAddress(), call("getField", "tini", "IP").getValue(0).getString());
      assertEquals("TEST42", call("getField", "tini", "address").getValue(0).getString());
   }

   /** Each kind of bad call gives its fault code. */
   @Test
   public void faultsTellWhatIsWrong() throws Exception
   {
      assertEquals(5, call("getField", "tini", "nope").getFaultCode());
      assertEquals(6, call("setField", "tini", "clock", "x").getFaultCode());
      assertEquals(4, call("getField", "nosuch", "x").getFaultCode());
      // getField with only a device name gives 3.
      assertEquals(3, call("getField", "tini").getFaultCode());
      assertEquals(2, call("reboot").getFaultCode());
   }

   /** A call that can't be parsed, or that its handler fails on, has its connection closed, and the server goes on. */
   @Test
   public void failedCallsAreClosedAndTheServerGoesOn() throws Exception
   {
      Socket socket = send(port, "<listDevices>");
      // -1 means the connection was closed with no answer.
      assertEquals(-1, socket.getInputStream().read());
      socket.close();
      // Returning null for "fail" makes the handler fail; any other method answers true.
      int failing = serve(command -> command.getMethodName().equals("fail") ? null : new XmlResponse(new XmlRpcValue(true)));
      socket = send(failing, "fail");
      assertEquals(-1, socket.getInputStream().read());
      socket.close();
      socket = send(failing, "listDevices");
      assertEquals("response(1)", new XmlResponse(socket.getInputStream()).toString());
      socket.close();
   }

   /** An unknown option prints the usage and stops before the banner. */
   @Test
   public void badOptionPrintsTheUsage()
   {
      PrintStream stdout = System.out;
      ByteArrayOutputStream printed = new ByteArrayOutputStream();
      System.setOut(new PrintStream(printed));
      try
      {
         TiniRPC.main(new String[] {"-x"});
      }
      finally
      {
         System.setOut(stdout);
      }
      assertTrue(printed.toString(), printed.toString().startsWith("usage: "));
      assertFalse(printed.toString().contains("Tini-RPC Server"));
   }
}
