// Stand-in for the board's operating system calls (TINIOS), so that the
// program runs on an ordinary machine. Not the board's own code.
package com.fenlavan.system;

import java.net.InetAddress;
import java.net.UnknownHostException;

import javax.comm.UnsupportedCommOperationException;

/**
 * Stand-in for the board's system calls: its serial number, its uptime and
 * the settings of its serial ports.
 */
public class TINIOS
{
   /** When the program started, in milliseconds since 1970. */
   private static final long START = System.currentTimeMillis();

   /** RTS/CTS flow control of each serial port, as last set. */
   private static boolean[] flowControl = new boolean[4];

   /** Whether each external serial port is enabled, as last set. */
   private static boolean[] externalPort = new boolean[4];

   /**
    * Returns the board's serial number: the system property tini.serial,
    * else this machine's host name.
    * @return The serial number as text.
    */
   public static String getTINISerialNumber()
   {
      String serial = System.getProperty("tini.serial");
      if (serial != null)
         return serial;
      try
      {
         return InetAddress.getLocalHost().getHostName();
      }
      catch (UnknownHostException e)
      {
         return "unknown";
      }
   }

   /**
    * Returns the milliseconds since the program started.
    * @return The uptime in milliseconds.
    */
   public static long uptimeMillis()
   {
      return System.currentTimeMillis() - START;
   }

   /**
    * Keeps the RTS/CTS flow control setting of a serial port.
    * @param port The serial port number.
    * @param enable True to enable flow control.
    * @return True, since the setting is always taken.
    * @exception UnsupportedCommOperationException never thrown here.
    */
   public static boolean setRTSCTSFlowControlEnable(int port, boolean enable)
      throws UnsupportedCommOperationException
   {
      // Always accepted here; the real call may throw where the port can't take flow control.
      flowControl[port] = enable;
      return true;
   }

   /**
    * Keeps whether an external serial port is enabled.
    * @param port The serial port number.
    * @param enable True to enable the port.
    * @return True, since the setting is always taken.
    */
   public static boolean setExternalSerialPortEnable(int port, boolean enable)
   {
      externalPort[port] = enable;
      return true;
   }
}
