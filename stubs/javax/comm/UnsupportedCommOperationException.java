// Stand-in for javax.comm, which no registry reached here serves: the error
// for a port setting that is refused.
package javax.comm;

/**
 * Thrown when a serial port refuses a setting.
 */
public class UnsupportedCommOperationException extends Exception
{
   /**
    * Creates the exception with a description.
    * @param message What was refused.
    */
   public UnsupportedCommOperationException(String message)
   {
      super(message);
   }
}
