package com.fenlavan.tini.weather;

/**
 * This exception is thrown by the weather station methods when a
 * data retreival or sampling error occurs.
 *
 * <p>WeatherStationException objects can be generated, thrown and caught
 * as necessary.
 *
 */
public class WeatherStationException extends Exception
{
   /**
    * Construct a <code>WeatherStationException</code> object
    * with no detail message.
    */
   public WeatherStationException()
   {
      super();
   }

   /**
    * Construct a <code>WeatherStationException</code> object
    * and pass a description in the all argument.
    *
    * @param all description of the exception
    */
   public WeatherStationException(String all)
   {
      // The text is kept as the detail message, such as the invalid direction value or which part
      // is undefined.
      super(all);
   }
}
