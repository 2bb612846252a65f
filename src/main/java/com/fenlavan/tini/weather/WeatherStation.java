package com.fenlavan.tini.weather;

import com.fenlavan.onewire.OneWireException;
import com.fenlavan.onewire.adapter.DSPortAdapter;
import com.fenlavan.onewire.container.OneWireContainer01;
import com.fenlavan.onewire.container.OneWireContainer10;
import com.fenlavan.onewire.container.OneWireContainer12;
import com.fenlavan.onewire.container.OneWireContainer1D;
import com.fenlavan.system.TINIOS;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Reads temperature, wind speed and wind direction from a 1-Wire weather station
 * built from a thermometer, a dual switch, a counter and eight direction parts.
 *
 * <p>Direction values are sixteenths of the compass, counted clockwise from north:
 * 0 is north, 1 is "north/northeast", 2 is "northeast", and so on up to 15 at
 * "north/northwest". Direction adjustment offsets use the same units.
 */
public class WeatherStation
{
   /**
    * Even values each have their own direction part. Odd values are reported when the two
    * neighbouring even parts both respond.
    */
   public static final int NORTH = 0;

   public static final int NORTH_BY_NORTHEAST = 1;

   public static final int NORTHEAST = 2;

   public static final int EAST_BY_NORTHEAST = 3;

   public static final int EAST = 4;

   public static final int EAST_BY_SOUTHEAST = 5;

   public static final int SOUTHEAST = 6;

   public static final int SOUTH_BY_SOUTHEAST = 7;

   public static final int SOUTH = 8;

   public static final int SOUTH_BY_SOUTHWEST = 9;

   public static final int SOUTHWEST = 10;

   public static final int WEST_BY_SOUTHWEST = 11;

   public static final int WEST = 12;

   public static final int WEST_BY_NORTHWEST = 13;

   public static final int NORTHWEST = 14;

   public static final int NORTH_BY_NORTHWEST = 15;

   /** String names for each direction */
   private static final String[] directionNames =
   {
      "north", "north/northeast", "northeast", "east/northeast", "east", "east/southeast",
      "southeast", "south/southeast", "south", "south/southwest", "southwest",
      "west/southwest", "west", "west/northwest", "northwest", "north/northwest"
   };

   /** Masks for each direction */
   private static final int[] directionMasks =
   {
      0x01,  0x03,  0x02,  0x06,  0x04,  0x0C,  0x08,  0x18,
      0x10,  0x30,  0x20,  0x60,  0x40,  0xC0,  0x80,  0x81
   };

   private static final int COUNTER_PAGE = 0x0F;
   /**
    * Slot k holds the part for direction 2k, so the eight slots cover the even directions 0, 2,
    * ... 14.
    */
   private OneWireContainer01 direction[] = new OneWireContainer01[8];
   private OneWireContainer10 thermometer;
   private OneWireContainer12 dualSwitch;
   private OneWireContainer1D counter;
   private DSPortAdapter adapter;
   /**
    * When false, temperature is in Fahrenheit and wind speed in miles per hour.
    */
   private boolean metric = false;
   /**
    * Kept within -15..15 by setNorthOffset and readSetupEntry, so a single wrap of 16 in
    * getWindDirection is enough.
    */
   private int northOffset = 0;

   public WeatherStation(DSPortAdapter dspa)
   {
      // Checked here because every container built by the setters uses this adapter.
      if (dspa == null)
         throw new NullPointerException("DSPortAdapter adapter is null");

      adapter = dspa;
   }

   /**
    * Retreive, as a hexadecimal string in MSB order, the address of the temperature
    * sensor part.
    *
    * @return String containing the hexadecimal address of the sensor
    */
   public String getThermometerAddress()
   {
      if (thermometer == null)
         return "";

      return thermometer.getAddressAsString();
   }

   /**
    * Set, as a hexadecimal string in MSB order, the address of the temperature
    * sensor part.
    *
    * @param addrHexString String containing the hexadecimal MSB order address
    */
   public void setThermometerAddress(String addrHexString)
   {
      // Null or empty leaves the existing thermometer in place rather than clearing it.
      if ((addrHexString != null) && !addrHexString.equals(""))
         thermometer = new OneWireContainer10(adapter, addrHexString);
   }

   /**
    * Retreive, as a hexadecimal string in MSB order, the address of the dual switch
    * part.
    *
    * @return String containing the hexadecimal address of the switch
    */
   public String getDualSwitchAddress()
   {
      if (dualSwitch == null)
         return "";

      return dualSwitch.getAddressAsString();
   }

   /**
    * Set, as a hexadecimal string in MSB order, the address of the dual switch
    * part.
    *
    * @param addrHexString String containing the hexadecimal MSB order address
    */
   public void setDualSwitchAddress(String addrHexString)
   {
      if ((addrHexString != null) && !addrHexString.equals(""))
         dualSwitch = new OneWireContainer12(adapter, addrHexString);
   }

   /**
    * Retreive, as a hexadecimal string in MSB order, the address of the revolution
    * counter part.
    *
    * @return String containing the hexadecimal address of the counter
    */
   public String getCounterAddress()
   {
      if (counter == null)
         return "";

      return counter.getAddressAsString();
   }

   /**
    * Set, as a hexadecimal string in MSB order, the address of the revolution
    * counter part.
    *
    * @param addrHexString String containing the hexadecimal MSB order address
    */
   public void setCounterAddress(String addrHexString)
   {
      // Null or empty leaves the existing counter in place rather than clearing it.
      if ((addrHexString != null) && !addrHexString.equals(""))
         counter = new OneWireContainer1D(adapter, addrHexString);
   }

   /**
    * Retreive, as a hexadecimal string in MSB order, the address of the wind
    * direction switch part for the indicated direction.
    *
    * @param dir The direction for which to retreive the address
    *
    * @return String containing the hexadecimal address of the part for the direction
    *
    * @throws WeatherStationException If the direction is invalid
    */
   public String getDirectionAddress(int dir)
      throws WeatherStationException
   {
      // Accept only the legal angles and complain about the rest,
      // dividing the result to compensate for the loss of in-between angles
      if ((dir < 0) || (dir > 14) || ((dir % 2) == 1))
         throw new WeatherStationException("Invalid direction value: " + dir);

      // The direction is halved to pick its slot, e.g. east (4) uses slot 2.
      if (direction[dir >> 1] == null)
         return "";

      return direction[dir >> 1].getAddressAsString();
   }

   /**
    * Set, as a hexadecimal string in MSB order, the address of the wind direction
    * switch part for the indicated direction.
    *
    * @param dir The direction for which to set the address
    * @param addrHexString String containing the hexadecimal MSB order address
    *
    * @throws WeatherStationException If the direction is invalid
    */
   public void setDirectionAddress(int dir, String addrHexString)
      throws WeatherStationException
   {
      // Accept only the legal angles and complain about the rest,
      // dividing the result to compensate for the loss of in-between angles
      if ((dir < 0) || (dir > 14) || ((dir % 2) == 1))
         throw new WeatherStationException("Invalid direction value: " + dir);

      if ((addrHexString != null) && !addrHexString.equals(""))
         direction[dir >> 1] = new OneWireContainer01(adapter, addrHexString);
   }

   /**
    * Return an array of strings representing the recognized station names in the setup table
    *
    * @param setup A Hastable in which the setup of this weather station will be found
    *
    * @return An array of strings of the station names from the setup table
    */
   public static String[] listSetupEntries(Hashtable setup)
   {
      Enumeration e;
      String key, name;
      Vector vec = new Vector();

      // Check for any entries first so that the rest of the function can just ignore nulls
      if (setup.isEmpty())
         return new String[0];

      // Find all entries starting with the prefix "weather.index."
      for (e = setup.keys(); e.hasMoreElements(); )
      {
         // Every key in the table must be a String, or this cast fails.
         key = (String)e.nextElement();
         if (key.startsWith("weather.index."))
         {
            // The value is the station name as stored by writeSetupEntry. The names come back in
            // Hashtable enumeration order, not sorted.
            name = (String)setup.get(key);
            vec.addElement(name);
         }
      }

      String[] entries = new String[vec.size()];
      vec.copyInto(entries);

      return entries;
   }

   /**
    * Write the weather station data for a given name to a given
    * setup hashtable.
    *
    * @param name The weather station name whose details are to be written
    * @param setup A Hastable into which the setup of this weather station will be written
    */
   public void writeSetupEntry(Hashtable setup, String name)
   {
      // Per-station keys have the form "weather.<name>.<item>" and must match the prefix built in
      // readSetupEntry.
      String pre = new StringBuffer("weather.").append(name).append(".").toString();
      int i;

      // This index entry is what listSetupEntries finds and what readSetupEntry requires before
      // loading anything.
      setup.put("weather.index." + name, name);
      if (thermometer != null)
         setup.put(pre + "thermometer", thermometer.getAddressAsString());
      if (dualSwitch != null)
         setup.put(pre + "dualSwitch", dualSwitch.getAddressAsString());
      if (counter != null)
         setup.put(pre + "counter", counter.getAddressAsString());
      // Parts that are not set write no key, so any older key for them already in the table stays
      // as it was.
      for (i = 0; i < 8; i++)
      {
         if (direction[i] != null)
            setup.put(pre + directionNames[i<<1], direction[i].getAddressAsString());
      }
      // Always written, even when zero.
      setup.put(pre + "northOffset", Integer.toString(northOffset));
   }

   /**
    * Read the weather station data for a given name from a given
    * setup hashtable.
    *
    * @param name The weather station name whose details are to be read
    * @param setup A Hastable from which the setup of this weather station will be read
    *
    * @return True if the setup was loaded OK, false otherwise.
    */
   public boolean readSetupEntry(Hashtable setup, String name)
   {
      String pre = new StringBuffer("weather.").append(name).append(".").toString();
      String si;
      int i;

      // Without the index entry nothing is changed and false is returned.
      if (setup.get("weather.index." + name) == null)
         return false;

      // A missing key gives null, which the setters ignore, so the part already set is kept.
      setThermometerAddress((String)setup.get(pre + "thermometer"));
      setDualSwitchAddress((String)setup.get(pre + "dualSwitch"));
      setCounterAddress((String)setup.get(pre + "counter"));
      for (i = 0; i < 16; i += 2)
      {
         try
         {
            setDirectionAddress(i, (String)setup.get(pre + directionNames[i]));
         }
         catch(WeatherStationException wse)
         {
            return false;
         }
      }

      // Read the north offset, falling back to 0 if it is unusable
      if ((si = (String)setup.get(pre + "northOffset")) != null)
      {
         try
         {
            northOffset = Integer.parseInt(si);
         }
         catch(NumberFormatException nfe)
         {
            northOffset = 0;
         }
         // A value outside the range is treated like an unparsable one. A missing key keeps the
         // current offset.
         if ((northOffset < -15) || (northOffset > 15))
         {
            northOffset = 0;
         }
      }
      return true;
   }

   /**
    * Choose English or metric mode
    *
    * @param flag True for metric mode, false for English mode
    */
   public void setMetricMode(boolean flag)
   {
      metric = flag;
   }

   /**
    * Set a standard offset to be added or subtracted from the measured direction.
    *
    * @param offset The amount to set the offset to
    *
    * @throws WeatherStationException If the absolute value of the offset is more than 15
    */
   public void setNorthOffset(int offset)
      throws WeatherStationException
   {
      if ((offset < -15) || (offset > 15))
         throw new WeatherStationException("Offset out of range (-15 .. +15)");

      northOffset = offset;
   }

   /**
    * Get the ambient temperature according to the registered thermometer sensor
    *
    * @return The temperature in whatever units currently set for the station
    *
    * @throws WeatherStationException If the sensor address is undefined
    * @throws OneWireException If a 1-Wire error occurs
    */
   public double getTemperature()
      throws WeatherStationException, OneWireException
   {
      byte[] state;
      double tempCelsius;

      if (thermometer == null)
         throw new WeatherStationException("Thermometer address undefined");

      if (metric)
      {
         // The state is read again after the conversion because the temperature has to come from
         // state read after it.
         state = thermometer.readDevice();
         thermometer.doTemperatureConvert(state);
         state = thermometer.readDevice();
         return thermometer.getTemperature(state);
      }
      else
      {
         state = thermometer.readDevice();
         thermometer.doTemperatureConvert(state);
         state = thermometer.readDevice();
         tempCelsius = thermometer.getTemperature(state);
         return OneWireContainer10.convertToFahrenheit(tempCelsius);
      }
   }


   /**
    * Get the wind speed according to the registered dual counter sensor.
    * Sample the counters for 100 ms to get an average count rate.
    *
    * @return The wind speed, in miles per hour (metric == false) or
    * kilometers per hour (metric == true).
    *
    * @throws WeatherStationException If the sensor address is undefined
    * @throws OneWireException If a 1-Wire error occurs
    */
   public double getWindSpeed()
      throws WeatherStationException, OneWireException
   {
      long startTime;
      long startCount;
      long endCount;
      long endTime;
      double windSpeed;

      if (counter == null)
         throw new WeatherStationException("Counter address undefined");

      // Each timestamp is taken just before its counter read, so both ends of the interval are
      // measured the same way.
      startTime  = TINIOS.uptimeMillis();
      startCount = counter.readCounter(COUNTER_PAGE);
      try
      {
         Thread.sleep(100);
      }
      catch(Exception ignored)
      {
      }
      // The real elapsed time is used rather than 100 ms, since the sleep may run longer or end
      // early when interrupted.
      endTime = TINIOS.uptimeMillis();
      endCount = counter.readCounter(COUNTER_PAGE);

      // Counts per second over the sampling interval
      windSpeed= (endCount - startCount) * 1000.0 / (endTime - startTime);

      // Halve the count rate
      windSpeed = windSpeed / 2.0;

      // Scale to miles per hour
      windSpeed = windSpeed * 2.453;

      // For example, 2 counts over 100 ms give 20 per second, halved to 10, times 2.453 = 24.53
      // mph, or about 39.48 km/h.
      if (metric)
         windSpeed = windSpeed * 1.609344;

      return windSpeed;
   }

   /**
    * Get the wind direction according to the registered dual switch sensor.
    *
    * @return The wind direction in terms of the constants such as NORTH, NNE, NE, etc.
    *
    * @throws WeatherStationException If the sensor address is undefined
    * @throws OneWireException If a 1-Wire error occurs
    */
   public int getWindDirection()
      throws WeatherStationException, OneWireException
   {
      byte[] state;
      boolean done;
      boolean gotit;
      int tries;
      int dir = -1;
      int mask = 0;
      int bit = 1;
      int i;

      // A dual switch must be defined
      if (dualSwitch == null)
         throw new OneWireException("Dual switch address undefined");

      // Sensor addresses must be defined
      for (i = 0; i < 8; i++)
         if (direction[i] == null)
            throw new OneWireException("Direction addresses undefined");

      // Latch 1 is written on before the direction parts are probed. The buffer is then set to
      // latch off but not written until after the probe.
      state = dualSwitch.readDevice();
      dualSwitch.setLatchState(1, true, false, state);
      dualSwitch.writeDevice(state);
      dualSwitch.setLatchState(1, false, false, state);

      // Bit k of the mask is set when the part in slot k answers, e.g. north is 0x01.
      for (i = 0; i < 8; i++)
      {
         gotit = direction[i].isPresent();
         if (gotit)
            mask = mask | bit;
         bit = (bit << 1);
      }

      // Translate the bitstring to direction angle
      for (i = 0; i < directionMasks.length; i++)
      {
         // One bit alone means an even direction. Two adjacent bits mean the odd direction between
         // them, e.g. 0x03 is north/northeast and 0x81 (bits 7 and 0) is north/northwest. Any
         // other pattern throws.
         if (mask == directionMasks[i])
         {
            dir = i;
            break;
         }
      }

      if (dir == -1)
         throw new WeatherStationException("Unable to translate direction: " + mask);

      // Assume failure until the write succeeds
      done = false;
      // Up to 10 tries with a 100 ms pause after each failure, so about one second of waiting at
      // most.
      for (tries = 0; (tries < 10) && !done; tries++)
      {
         try
         {
            // Set state back to open for the 1-Wire bus
            dualSwitch.writeDevice(state);

            // We're done
            done = true;
         }
         catch(OneWireException bus)
         {
            // Give 'em a little time to recover and try again
            try
            {
               Thread.sleep(100);
            }
            catch(Exception ignored)
            {
            }
            continue;
         }
      }

      // If there's a problem writing to the dual switch, report it
      if (!done)
         throw new WeatherStationException("Unable to open internal dual switch");

      // Adjust the direction by the offset (modulo 16)
      dir += northOffset;
      // The sum lies in -15..30, so one add or subtract of 16 is enough, e.g. 1 with offset -3
      // gives -2, which becomes 14.
      if (dir < 0)
         dir += 16;
      if (dir > 15)
         dir -= 16;

      // Return the direction index
      if ((dir < 0) || (dir > 15))
          throw new WeatherStationException("Offset direction is invalid: " + dir);
      return dir;
   }

   /**
    * Return the wind direction as a string such as "north/northeast" etc.
    *
    * @return The wind direction as an English string
    *
    * @throws WeatherStationException If the sensor address is undefined
    * @throws OneWireException If a 1-Wire error occurs
    */
   public String getWindDirectionAsString()
      throws WeatherStationException, OneWireException
   {
       int dir;

       dir = getWindDirection();
       // The direction is always 0..15 here, so the index is within the 16 names.
       return directionNames[dir];
   }
}
