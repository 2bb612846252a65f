package com.fenlavan.tini.rpc;

/**
 * Contains static codes for possible faults when calling a RPC method.
 */
public class FaultCode
{
   /**
    * Success! There was no error.
    */
   public static final int SUCCESS = 0;

   /**
    * Syntax error in the request.
    */
   public static final int SYNTAX_ERROR = 1;
   /**
    * Unknown method call.
    */
   public static final int UNKNOWN_METHOD = 2;
   /**
    * Method call with invalid params.
    */
   public static final int INVALID_PARAMS = 3;
   /**
    * Method call with invalid device name.
    */
   public static final int UNKNOWN_DEVICE = 4;
   /**
    * Field access with invalid field name.
    */
   public static final int UNKNOWN_FIELD = 5;
   /**
    * Attempt to set field value for read-only field.
    */
   public static final int READ_ONLY = 6;
   /**
    * Generic device error, such as a communication failure.
    */
   public static final int DEVICE_ERROR = 7;

   /**
    * This returns a reason string for a given code.
    * @param code The value code to retrieve the reason of.
    * @return The String version for the reason.
    */
   public static String getCodeString(int code)
   {
      // Each code declared above has its own fixed reason text. The text is for display; the int
      // code is what identifies the fault.
      switch(code)
      {
         case SUCCESS:
            return "Success";
         case SYNTAX_ERROR:
            return "Syntax error";
         case UNKNOWN_METHOD:
            return "Unknown method";
         case INVALID_PARAMS:
            return "Invalid params";
         case UNKNOWN_DEVICE:
            return "Unknown device";
         case UNKNOWN_FIELD:
            return "Unknown field";
         case READ_ONLY:
            return "Field is read-only";
         case DEVICE_ERROR:
            return "Remote device error";
         // Any other value, negatives included, gets "Unknown" instead of an exception. A code
         // added above needs its own case here.
         default:
            return "Unknown";
      }
   }
}
