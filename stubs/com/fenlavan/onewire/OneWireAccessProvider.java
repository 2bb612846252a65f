// Stand-in for the 1-Wire network: hands out the adapter of the network that
// the file named by the system property onewire.network describes. Not the
// maker's code.
package com.fenlavan.onewire;

import com.fenlavan.onewire.adapter.DSPortAdapter;

/**
 * Hands out the adapter of the 1-Wire network.
 */
public class OneWireAccessProvider
{
   /**
    * Returns an adapter of the network described by the file that the
    * system property onewire.network names.
    * @return The adapter.
    * @exception OneWireException if the file can't be read.
    */
   public static DSPortAdapter getDefaultAdapter() throws OneWireException
   {
      DSPortAdapter adapter = new DSPortAdapter(System.getProperty("onewire.network"));
      adapter.readNetwork();
      return adapter;
   }
}
