// Stand-in for javax.comm, which no registry reached here serves: a port
// opened through CommPortIdentifier.
package javax.comm;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * An open communications port.
 */
public abstract class CommPort
{
   /**
    * Closes the port; closing it again does nothing.
    */
   public abstract void close();

   /**
    * Returns the stream of what arrives on the port.
    * @return The input stream.
    * @exception IOException if the port is closed.
    */
   public abstract InputStream getInputStream() throws IOException;

   /**
    * Returns the stream that sends on the port.
    * @return The output stream.
    * @exception IOException if the port is closed.
    */
   public abstract OutputStream getOutputStream() throws IOException;
}
