// Stand-in for the 1-Wire network: a DS1920 thermometer (family 10), which
// gives the temperature of its line in the network file. Not the maker's
// code.
package com.fenlavan.onewire.container;

import com.fenlavan.onewire.OneWireException;
import com.fenlavan.onewire.adapter.DSPortAdapter;

/**
 * A DS1920 thermometer.
 */
public class OneWireContainer10 extends OneWireContainer
{
   /**
    * Creates the container of a part.
    * @param adapter The adapter of the network.
    * @param address The address of the part.
    */
   public OneWireContainer10(DSPortAdapter adapter, String address)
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
    * Reads the sampled temperature from a state.
    * @param state The state.
    * @return The temperature in degrees Celsius.
    */
   public double getTemperature(byte[] state)
   {
      return getSample(0, state);
   }

   /**
    * Converts degrees Celsius to Fahrenheit.
    * @param celsius The temperature in Celsius.
    * @return The temperature in Fahrenheit.
    */
   public static double convertToFahrenheit(double celsius)
   {
      return celsius * 9.0 / 5.0 + 32.0;
   }
}
