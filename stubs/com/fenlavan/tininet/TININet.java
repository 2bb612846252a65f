// Stand-in for the board's network settings (TININet), answered from this
// machine. Not the board's own code.
package com.fenlavan.tininet;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;

/**
 * Stand-in for the board's network settings: its IP address and its HTTP
 * proxy.
 */
public class TININet
{
   /** The proxy host last set. */
   private static String proxyServer = "";

   /** The proxy port last set. */
   private static int proxyPort = 0;

   /**
    * Returns this machine's IP address as text: the first IPv4 address of
    * an interface that is up and not the loopback, else the address of the
    * host name.
    * @return The address in dotted form.
    */
   public static String getIPAddress()
   {
      try
      {
         Enumeration interfaces = NetworkInterface.getNetworkInterfaces();
         while (interfaces.hasMoreElements())
         {
            NetworkInterface nic = (NetworkInterface)interfaces.nextElement();
            Enumeration addresses = nic.getInetAddresses();
            while (nic.isUp() && !nic.isLoopback() && addresses.hasMoreElements())
            {
               InetAddress address = (InetAddress)addresses.nextElement();
               if (address instanceof Inet4Address)
                  return address.getHostAddress();
            }
         }
         return InetAddress.getLocalHost().getHostAddress();
      }
      catch (IOException e)
      {
         return InetAddress.getLoopbackAddress().getHostAddress();
      }
   }

   /**
    * Keeps the proxy host.
    * @param server The proxy host name.
    */
   public static void setProxyServer(String server)
   {
      // Only recorded; unlike the real board, no HTTP connection uses this proxy.
      proxyServer = server;
   }

   /**
    * Keeps the proxy port.
    * @param port The proxy port.
    */
   public static void setProxyPort(int port)
   {
      proxyPort = port;
   }
}
