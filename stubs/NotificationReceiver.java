// Stand-in for the notification server: the web server that the notifiers
// (RemoteNotifier) post to. It prints each notifyOnline and notifyField call
// it receives and answers true. Not a web server.
import com.fenlavan.tini.rpc.XmlCommand;
import com.fenlavan.tini.rpc.XmlResponse;
import com.fenlavan.tini.rpc.XmlRpcValue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;

/**
 * Receives the calls of the notifiers on a port given on the command line.
 */
public class NotificationReceiver
{
   /**
    * Listens on the port and prints each call received.
    * @param argv The port.
    * @exception IOException if the port can't be listened on.
    */
   public static void main(String argv[]) throws IOException
   {
      if (argv.length != 1)
      {
         System.out.println("usage: NotificationReceiver port");
         return;
      }
      ServerSocket server = new ServerSocket(Integer.parseInt(argv[0]));
      System.out.println("Receiving notifications on port " + server.getLocalPort());
      while (true)
      {
         Socket socket = server.accept();
         try
         {
            receive(socket);
         }
         catch (Exception e)
         {
            System.out.println("Bad request: " + e);
         }
         socket.close();
      }
   }

   /**
    * Reads one call as XmlRpcClient sends it: a "POST path HTTP/1.0" line,
    * headers, then a body of the Content-Length, form-encoded if the
    * Content-Type says so, else the XML itself. Prints the call and answers
    * true.
    * @param socket The connection.
    * @exception Exception if the call can't be read.
    */
   private static void receive(Socket socket) throws Exception
   {
      InputStream in = socket.getInputStream();
      String path = readLine(in);
      int length = 0;
      String line, type = "";
      while (!(line = readLine(in)).equals(""))
         if (line.startsWith("Content-Length:"))
            length = Integer.parseInt(line.substring(15).trim());
         else if (line.startsWith("Content-Type:"))
            type = line;
      byte[] body = new byte[length];
      new DataInputStream(in).readFully(body);
      in = new ByteArrayInputStream(body);
      if (type.endsWith("x-www-form-urlencoded"))
      {
         String form = URLDecoder.decode(new String(body, "ISO-8859-1"), "UTF-8");
         in = new ByteArrayInputStream(form.substring(form.indexOf('<')).getBytes("UTF-8"));
      }
      System.out.println(path + ": " + new XmlCommand(in));
      Writer out = new OutputStreamWriter(socket.getOutputStream());
      out.write(new XmlResponse(new XmlRpcValue(true)).toXmlString());
      out.flush();
      // Let the client read the answer before the rest of its request is dropped.
      socket.shutdownOutput();
      while (socket.getInputStream().read() != -1)
         ;
   }

   /**
    * Reads a line, without its line end.
    * @param in The stream.
    * @return The line, empty at the end of the stream.
    * @exception IOException if the stream fails.
    */
   private static String readLine(InputStream in) throws IOException
   {
      StringBuffer line = new StringBuffer();
      int c;
      while (((c = in.read()) != -1) && (c != '\n'))
         if (c != '\r')
            line.append((char)c);
      return line.toString();
   }
}
