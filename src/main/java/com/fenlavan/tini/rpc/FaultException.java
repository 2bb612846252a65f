package com.fenlavan.tini.rpc;

/**
 * This exception carries a fault code (see FaultCode) when a fault is
 * triggered during an RPC call.
 */
public class FaultException extends Exception
{
   /**
    * The code for this fault.
    */
   private int code;

   /**
    * This creates a new fault with a given code.
    * @param code The fault code to use.
    */
   public FaultException(int code)
   {
      // The code is not checked, so a value missing from FaultCode gives the reason "Unknown".
      this.code = code;
   }

   /**
    * Returns the code stored in the exception.
    * @return The value of the code.
    */
   public int getCode()
   {
      return code;
   }

   /**
    * This returns a reason string for the code.
    * @return The String version for the reason.
    */
   public String getReason()
   {
      // Derived from the stored code on each call.
      return FaultCode.getCodeString(code);
   }
}
