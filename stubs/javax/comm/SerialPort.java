// Stand-in for javax.comm, which no registry reached here serves: an open
// serial port with a Hayes modem behind it, which answers AT commands, dials
// and hangs up when DTR drops. Not a real modem or port.
package javax.comm;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * An open serial port, with a stand-in Hayes modem on the line.
 */
public class SerialPort extends CommPort
{
   /** No parity bit. */
   public static final int PARITY_NONE = 0;

   /** No flow control. */
   public static final int FLOWCONTROL_NONE = 0;

   /** The identifier that opened this port. */
   private CommPortIdentifier identifier;

   /** True once the port is closed. */
   private boolean closed = false;

   /** True while the modem holds a call. */
   private boolean carrier = false;

   /** The port settings last taken. */
   private int speed, dataBits, stopBits, parity, flowControl;

   /** The RTS line. */
   private boolean rts = true;

   /** The command line the modem is reading. */
   private StringBuffer command = new StringBuffer();

   /** What the modem has answered and nobody has read yet. */
   private StringBuffer replies = new StringBuffer();

   /**
    * Creates an open port.
    * @param identifier The identifier that opens it.
    */
   SerialPort(CommPortIdentifier identifier)
   {
      this.identifier = identifier;
   }

   /**
    * Closes the port, which drops DTR and so hangs up the modem.
    */
   public void close()
   {
      setDTR(false);
      if (!closed)
      {
         closed = true;
         identifier.closed(this);
      }
   }

   /**
    * Returns the stream of the modem's answers.
    * @return The input stream.
    * @exception IOException if the port is closed.
    */
   public InputStream getInputStream() throws IOException
   {
      if (closed)
         throw new IOException("Port closed");
      return new InputStream()
      {
         public int available()
         {
            synchronized (SerialPort.this)
            {
               return replies.length();
            }
         }

         public int read()
         {
            synchronized (SerialPort.this)
            {
               // This gives -1 when nothing waits, where javax.comm's read blocks by default.
               if (replies.length() == 0)
                  return -1;
               char c = replies.charAt(0);
               replies.deleteCharAt(0);
               return c;
            }
         }
      };
   }

   /**
    * Returns the stream of what is sent to the modem.
    * @return The output stream.
    * @exception IOException if the port is closed.
    */
   public OutputStream getOutputStream() throws IOException
   {
      if (closed)
         throw new IOException("Port closed");
      return new OutputStream()
      {
         public void write(int b)
         {
            receive((char)(b & 0xff));
         }
      };
   }

   /**
    * Tells whether the modem holds a call (its carrier detect line).
    * @return True while connected.
    */
   public synchronized boolean isCD()
   {
      return carrier;
   }

   /**
    * Takes one character sent to the modem: in command mode, a carriage
    * return ends a command line, which the modem answers; once connected,
    * the characters are data on the line.
    * @param c The character.
    */
   private synchronized void receive(char c)
   {
      // Once connected, sent bytes are dropped, where a real port sends them on.
      if (carrier)
         return;
      if (c != '\r')
      {
         command.append(c);
         return;
      }
      String line = command.toString().trim().toUpperCase();
      command.setLength(0);
      String reply = "ERROR";
      if (line.startsWith("ATDT") && (line.length() > 4))
      {
         carrier = true;
         reply = "CONNECT " + speed;
      }
      else if (line.startsWith("AT") && !line.startsWith("ATD"))
         reply = "OK";
      replies.append("\r\n").append(reply).append("\r\n");
   }

   /**
    * Sets the DTR line; dropping it hangs up the modem.
    * @param on The new state of the line.
    */
   public synchronized void setDTR(boolean on)
   {
      if (!on && carrier)
      {
         carrier = false;
         replies.append("\r\nNO CARRIER\r\n");
      }
   }

   /**
    * Sets the RTS line.
    * @param on The new state of the line.
    */
   public void setRTS(boolean on)
   {
      // The value is only stored and never read here, whereas javax.comm drives the RTS line.
      rts = on;
   }

   /**
    * Sets the flow control.
    * @param mode The flow control mode.
    * @exception UnsupportedCommOperationException never thrown here.
    */
   public void setFlowControlMode(int mode) throws UnsupportedCommOperationException
   {
      flowControl = mode;
   }

   /**
    * Sets the speed and framing of the port.
    * @param speed The bit rate.
    * @param dataBits The data bits.
    * @param stopBits The stop bits.
    * @param parity The parity.
    * @exception UnsupportedCommOperationException if the speed is 0 or less.
    */
   public void setSerialPortParams(int speed, int dataBits, int stopBits, int parity)
      throws UnsupportedCommOperationException
   {
      // Only the speed is checked here, where javax.comm also refuses bad data bits, stop bits or
      // parity.
      if (speed <= 0)
         throw new UnsupportedCommOperationException("Bad speed: " + speed);
      this.speed = speed;
      this.dataBits = dataBits;
      this.stopBits = stopBits;
      this.parity = parity;
   }
}
