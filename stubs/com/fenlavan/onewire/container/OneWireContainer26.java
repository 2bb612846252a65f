// Stand-in for the 1-Wire network: a DS2438 battery monitor (family 26), as
// on a hygrometer, which gives the temperature and the A/D voltages of its
// line in the network file. Not the maker's code.
package com.fenlavan.onewire.container;

import com.fenlavan.onewire.OneWireException;
import com.fenlavan.onewire.adapter.DSPortAdapter;

/**
 * A DS2438 with a thermometer and two A/D channels: 0 reads Vdd, 1 Vad.
 */
public class OneWireContainer26 extends OneWireContainer
{
   /**
    * Creates the container of a part.
    * @param adapter The adapter of the network.
    * @param address The address of the part.
    */
   public OneWireContainer26(DSPortAdapter adapter, String address)
   {
      super(adapter, address);
   }

   /**
    * Samples the temperature into the state.
    * @param state The state.
    * @exception OneWireException if the part is not on the net.
    */
   public void doTemperatureConvert(byte[] state) throws OneWireException
   {
      sample("temperature", 0, state);
   }

   /**
    * Samples the voltage of an A/D channel into the state.
    * @param channel 0 for Vdd, 1 for Vad.
    * @param state The state.
    * @exception OneWireException if the part is not on the net.
    */
   public void doADConvert(int channel, byte[] state) throws OneWireException
   {
      sample((channel == 0) ? "vdd" : "vad", 8 + 8 * channel, state);
   }

   /**
    * Reads the sampled temperature from a state.
    * @param state The state.
    * @return The temperature in degrees Celsius.
    */
   public double getTemperature(byte[] state)
   {
      return getSample(0, state);
   }

   /**
    * Reads the sampled voltage of an A/D channel from a state.
    * @param channel 0 for Vdd, 1 for Vad.
    * @param state The state.
    * @return The voltage.
    */
   public double getADVoltage(int channel, byte[] state)
   {
      return getSample(8 + 8 * channel, state);
   }
}
