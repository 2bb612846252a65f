// Stand-in for the board's PPP stack: an event of the link. Not the board's
// own code.
package com.fenlavan.tininet.ppp;

import java.util.EventObject;

/**
 * An event of a PPP link.
 */
public class PPPEvent extends EventObject
{
   /** The link is up. */
   public static final int UP = 1;

   /** The link is closed. */
   public static final int CLOSED = 2;

   /** The peer asks to be authenticated. */
   public static final int AUTHENTICATION_REQUEST = 3;

   /** The link could not be brought up in time. */
   public static final int TIMEOUT = 4;

   /** The link is starting. */
   public static final int STARTING = 5;

   /** The kind of event, one of the constants above. */
   private int eventType;

   /**
    * Creates an event.
    * @param source The PPP link.
    * @param eventType The kind of event.
    */
   public PPPEvent(Object source, int eventType)
   {
      super(source);
      this.eventType = eventType;
   }

   /**
    * Returns the kind of event.
    * @return One of the constants above.
    */
   public int getEventType()
   {
      return eventType;
   }
}
