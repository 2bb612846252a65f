// Stand-in for the 1-Wire network: a DS1990A key or a weather vane's
// direction part (family 01), which is only there or not. Not the maker's
// code.
package com.fenlavan.onewire.container;

import com.fenlavan.onewire.adapter.DSPortAdapter;

/**
 * A part of family 01, whose presence is all it tells.
 */
public class OneWireContainer01 extends OneWireContainer
{
   /**
    * Creates the container of a part.
    * @param adapter The adapter of the network.
    * @param address The address of the part.
    */
   public OneWireContainer01(DSPortAdapter adapter, String address)
   {
      super(adapter, address);
   }
}
