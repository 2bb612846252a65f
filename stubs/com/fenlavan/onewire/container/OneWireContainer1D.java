// Stand-in for the 1-Wire network: a DS2423 counter (family 1D), as on a
// weather station's anemometer, which counts at the rate of its line in the
// network file. Not the maker's code.
package com.fenlavan.onewire.container;

import com.fenlavan.onewire.OneWireException;
import com.fenlavan.onewire.adapter.DSPortAdapter;

/**
 * A DS2423 counter.
 */
public class OneWireContainer1D extends OneWireContainer
{
   /**
    * Creates the container of a part.
    * @param adapter The adapter of the network.
    * @param address The address of the part.
    */
   public OneWireContainer1D(DSPortAdapter adapter, String address)
   {
      super(adapter, address);
   }

   /**
    * Reads the counter, which grows with the time at the file's rate.
    * @param page The memory page of the counter.
    * @return The count.
    * @exception OneWireException if the part is not on the net.
    */
   public long readCounter(int page) throws OneWireException
   {
      // The page is ignored, unlike the real DS2423, which keeps a separate counter for each page.
      return (long)(Double.parseDouble(getValue("rate", "0")) * System.currentTimeMillis() / 1000.0);
   }
}
