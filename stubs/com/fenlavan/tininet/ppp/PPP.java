// Stand-in for the board's PPP stack: brings a link up over a serial port
// whose modem holds a call, and tells its listeners. No packets are carried.
// Not the board's own code.
package com.fenlavan.tininet.ppp;

import java.util.Enumeration;
import java.util.Vector;

import javax.comm.SerialPort;

/**
 * A PPP link over a serial port.
 */
public class PPP
{
   /** The listeners of the link's events. */
   private Vector listeners = new Vector();

   /** The settings of the link, as last set. */
   private String username, password;
   private int accm;
   private boolean defaultInterface, authenticate, passive;
   private byte[] localAddress, remoteAddress;

   /** The network interface added for the link, or null. */
   private String interfaceName;

   /** Whether the peer was last accepted. */
   private boolean authenticated;

   /** True while the link is up. */
   private boolean up;

   /**
    * Adds a listener of the link's events.
    * @param listener The listener.
    */
   public void addEventListener(PPPEventListener listener)
   {
      listeners.addElement(listener);
   }

   /**
    * Removes a listener of the link's events.
    * @param listener The listener.
    */
   public void removeEventListener(PPPEventListener listener)
   {
      listeners.removeElement(listener);
   }

   /**
    * Tells every listener of an event; a listener may remove itself meanwhile.
    * @param eventType The kind of event.
    */
   private void fire(int eventType)
   {
      Enumeration e = ((Vector)listeners.clone()).elements();
      while (e.hasMoreElements())
         ((PPPEventListener)e.nextElement()).pppEvent(new PPPEvent(this, eventType));
   }

   /**
    * Starts the link: the listeners are told STARTING.
    */
   public void open()
   {
      fire(PPPEvent.STARTING);
   }

   /**
    * Brings the link up over a port: UP if its modem holds a call, else
    * TIMEOUT.
    * @param port The serial port of the modem.
    */
   public void up(SerialPort port)
   {
      // Unlike the real stack, which negotiates on its own thread, this fires UP or TIMEOUT at
      // once on the caller's thread.
      up = port.isCD();
      fire(up ? PPPEvent.UP : PPPEvent.TIMEOUT);
   }

   /**
    * Takes the link down.
    */
   public void down()
   {
      up = false;
   }

   /**
    * Closes the link: the listeners are told CLOSED.
    */
   public void close()
   {
      up = false;
      fire(PPPEvent.CLOSED);
   }

   /**
    * Adds the network interface of the link.
    * @param name The interface name.
    */
   public void addInterface(String name)
   {
      interfaceName = name;
   }

   /**
    * Removes the network interface of the link.
    * @param name The interface name.
    */
   public void removeInterface(String name)
   {
      interfaceName = null;
   }

   /**
    * Answers an authentication request of the peer.
    * @param accept True to accept the peer.
    */
   public void authenticate(boolean accept)
   {
      // No authentication request is ever fired here, unlike the real stack; the answer is only
      // recorded.
      authenticated = accept;
   }

   /**
    * Sets the user name to log on with.
    * @param username The user name.
    */
   public void setUsername(String username)
   {
      this.username = username;
   }

   /**
    * Sets the password to log on with.
    * @param password The password.
    */
   public void setPassword(String password)
   {
      this.password = password;
   }

   /**
    * Sets the map of characters to escape.
    * @param accm The map.
    */
   public void setACCM(int accm)
   {
      this.accm = accm;
   }

   /**
    * Sets whether the link becomes the default route.
    * @param on True for the default route.
    */
   public void setDefaultInterface(boolean on)
   {
      defaultInterface = on;
   }

   /**
    * Sets whether the peer must authenticate.
    * @param on True to ask the peer to authenticate.
    */
   public void setAuthenticate(boolean on)
   {
      authenticate = on;
   }

   /**
    * Sets whether the link waits for the peer to begin.
    * @param on True to wait.
    */
   public void setPassive(boolean on)
   {
      passive = on;
   }

   /**
    * Sets the local address of the link.
    * @param address The address.
    */
   public void setLocalAddress(byte[] address)
   {
      localAddress = address;
   }

   /**
    * Sets the remote address of the link.
    * @param address The address.
    */
   public void setRemoteAddress(byte[] address)
   {
      remoteAddress = address;
   }
}
