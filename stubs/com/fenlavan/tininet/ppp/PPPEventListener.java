// Stand-in for the board's PPP stack: the listener of its events. Not the
// board's own code.
package com.fenlavan.tininet.ppp;

/**
 * Receives the events of a PPP link.
 */
public interface PPPEventListener
{
   /**
    * Called for each event of the link.
    * @param event The event.
    */
   public void pppEvent(PPPEvent event);
}
