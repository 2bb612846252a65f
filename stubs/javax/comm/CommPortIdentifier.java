// Stand-in for javax.comm, which no registry reached here serves: names the
// board's serial ports serial0 to serial3 and opens them.
package javax.comm;

import java.io.IOException;
import java.util.Hashtable;

/**
 * Identifies one of the board's serial ports and opens it.
 */
public class CommPortIdentifier
{
   /** The identifiers handed out so far, by port name. */
   private static Hashtable identifiers = new Hashtable();

   /** The port name, such as "serial1". */
   private String name;

   /** The port while it is open, else null. */
   private SerialPort openPort;

   /**
    * Creates the identifier of a port.
    * @param name The port name.
    */
   private CommPortIdentifier(String name)
   {
      this.name = name;
   }

   /**
    * Returns the identifier of a serial port of the board.
    * @param name The port name, serial0 to serial3.
    * @return The identifier, the same one for each call with that name.
    * @exception IOException if the board has no such port.
    */
   public static synchronized CommPortIdentifier getPortIdentifier(String name)
      throws IOException
   {
      // javax.comm throws NoSuchPortException here; this stub throws IOException.
      if (!name.matches("serial[0-3]"))
         throw new IOException("No such port: " + name);
      CommPortIdentifier identifier = (CommPortIdentifier)identifiers.get(name);
      if (identifier == null)
      {
         identifier = new CommPortIdentifier(name);
         identifiers.put(name, identifier);
      }
      return identifier;
   }

   /**
    * Opens the port, with a modem behind it.
    * @param owner The name of the program that opens it.
    * @param timeout Milliseconds to wait for the port; it is never waited for.
    * @return The open port, a SerialPort.
    * @exception IOException if the port is already open.
    */
   public synchronized CommPort open(String owner, int timeout) throws IOException
   {
      // This stub ignores the timeout, whereas javax.comm waits for it and then throws
      // PortInUseException.
      if (openPort != null)
         throw new IOException("Port in use: " + name);
      openPort = new SerialPort(this);
      return openPort;
   }

   /**
    * Frees the port once the given open port is closed.
    * @param port The port that was closed.
    */
   synchronized void closed(SerialPort port)
   {
      if (openPort == port)
         openPort = null;
   }
}
