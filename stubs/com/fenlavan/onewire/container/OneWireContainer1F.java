// Stand-in for the 1-Wire network: a DS2409 coupler (family 1F), which puts
// the parts of one branch on the net at a time: main (0) or aux (1). Not the
// maker's code.
package com.fenlavan.onewire.container;

import com.fenlavan.onewire.adapter.DSPortAdapter;

/**
 * A DS2409 coupler. In its state, byte k is on while branch k is selected.
 */
public class OneWireContainer1F extends OneWireContainer
{
   /**
    * Creates the container of a part.
    * @param adapter The adapter of the network.
    * @param address The address of the part.
    */
   public OneWireContainer1F(DSPortAdapter adapter, String address)
   {
      super(adapter, address);
   }

   /**
    * Selects or drops a branch in the state; writeDevice applies it.
    * Selecting one branch drops the other.
    * @param channel 0 for main, 1 for aux.
    * @param on True to select the branch.
    * @param doSmart True to reset the branch as it is selected.
    * @param state The state.
    */
   public void setLatchState(int channel, boolean on, boolean doSmart, byte[] state)
   {
      // doSmart is ignored here, unlike the real DS2409, which resets the branch as it is
      // selected.
      state[channel] = (byte)(on ? 1 : 0);
      if (on)
         state[1 - channel] = 0;
   }
}
