// Stand-in for the 1-Wire network: the error of a 1-Wire operation. Not the
// maker's code.
package com.fenlavan.onewire;

/**
 * Thrown when the 1-Wire network or one of its parts can't be reached.
 */
public class OneWireException extends Exception
{
   /**
    * Creates the exception with a description.
    * @param message What went wrong.
    */
   public OneWireException(String message)
   {
      super(message);
   }
}
