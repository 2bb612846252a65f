// Stand-in for the board's real-time clock (Clock), read from this machine's
// clock. Not the board's own code.
package com.fenlavan.system;

/**
 * Stand-in for the board's real-time clock.
 */
public class Clock
{
   /** The last reading, in milliseconds since 1970. */
   private long tickCount;

   /**
    * Reads the clock of this machine.
    */
   public void getRTC()
   {
      tickCount = System.currentTimeMillis();
   }

   /**
    * Returns the last reading of getRTC().
    * @return Milliseconds since 1970.
    */
   public long getTickCount()
   {
      return tickCount;
   }
}
