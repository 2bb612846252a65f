// Stand-in for the 1-Wire network: a DS2406 dual switch (family 12), whose
// latches the program writes and whose input levels its line in the network
// file gives. Not the maker's code.
package com.fenlavan.onewire.container;

import com.fenlavan.onewire.OneWireException;
import com.fenlavan.onewire.adapter.DSPortAdapter;

import java.util.Properties;

/**
 * A DS2406 dual switch. In its state, byte k is the latch of channel k and
 * byte 2 + k the level of its input.
 */
public class OneWireContainer12 extends OneWireContainer
{
   /**
    * Creates the container of a part.
    * @param adapter The adapter of the network.
    * @param address The address of the part.
    */
   public OneWireContainer12(DSPortAdapter adapter, String address)
   {
      super(adapter, address);
   }

   /**
    * Reads the latches last written and the input levels: a channel is low
    * while its latch is on, else at the level of the network file, high
    * where it gives none.
    * @return The state.
    * @exception OneWireException if the part is not on the net.
    */
   public byte[] readDevice() throws OneWireException
   {
      byte[] state = super.readDevice();
      Properties part = getPart();
      for (int channel = 0; channel < 2; channel++)
      {
         String level = part.getProperty((channel == 0) ? "levelA" : "levelB", "high");
         state[2 + channel] = (byte)(((state[channel] == 0) && !level.equals("low")) ? 1 : 0);
      }
      return state;
   }

   /**
    * Sets the latch of a channel in the state; writeDevice applies it.
    * @param channel 0 for A, 1 for B.
    * @param on True to turn the latch on.
    * @param doSmart Not used by a DS2406.
    * @param state The state.
    */
   public void setLatchState(int channel, boolean on, boolean doSmart, byte[] state)
   {
      state[channel] = (byte)(on ? 1 : 0);
   }

   /**
    * Reads the latch of a channel from a state.
    * @param channel 0 for A, 1 for B.
    * @param state The state.
    * @return True if the latch is on.
    */
   public boolean getLatchState(int channel, byte[] state)
   {
      return state[channel] != 0;
   }

   /**
    * Reads the input level of a channel from a state.
    * @param channel 0 for A, 1 for B.
    * @param state The state.
    * @return True if the level is high.
    */
   public boolean getLevel(int channel, byte[] state)
   {
      return state[2 + channel] != 0;
   }
}
