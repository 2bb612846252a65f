// Stand-in for the 1-Wire network: a part on the net, reached through the
// stand-in adapter. Not the maker's code.
package com.fenlavan.onewire.container;

import com.fenlavan.onewire.OneWireException;
import com.fenlavan.onewire.adapter.DSPortAdapter;

import java.nio.ByteBuffer;
import java.util.Properties;

/**
 * A part of the 1-Wire network. Its state is a block of 24 bytes that
 * readDevice reads and writeDevice writes.
 */
public class OneWireContainer
{
   /** The adapter of the network. */
   private DSPortAdapter adapter;

   /** The address, 16 hex digits with the family code last. */
   private String address;

   /**
    * Creates the container of a part.
    * @param adapter The adapter of the network.
    * @param address The address of the part.
    */
   public OneWireContainer(DSPortAdapter adapter, String address)
   {
      this.adapter = adapter;
      this.address = address.toUpperCase();
   }

   /**
    * Returns the address.
    * @return The address as 16 hex digits.
    */
   public String getAddressAsString()
   {
      return address;
   }

   /**
    * Tells whether the part is on the net now.
    * @return True if it is.
    * @exception OneWireException if the network can't be read.
    */
   public boolean isPresent() throws OneWireException
   {
      return adapter.findPart(address) != null;
   }

   /**
    * Returns the line of the part in the network file.
    * @return The values of the line.
    * @exception OneWireException if the part is not on the net.
    */
   protected Properties getPart() throws OneWireException
   {
      Properties part = adapter.findPart(address);
      if (part == null)
         throw new OneWireException("Device not present: " + address);
      return part;
   }

   /**
    * Returns a value that the part senses, from the network file.
    * @param name The name of the value.
    * @param defaultValue The value where the file gives none.
    * @return The value.
    * @exception OneWireException if the part is not on the net.
    */
   protected String getValue(String name, String defaultValue) throws OneWireException
   {
      return getPart().getProperty(name, defaultValue);
   }

   /**
    * Samples a value that the part senses into its state.
    * @param name The name of the value.
    * @param offset Where the value goes in the state.
    * @param state The state, kept as written.
    * @exception OneWireException if the part is not on the net.
    */
   protected void sample(String name, int offset, byte[] state) throws OneWireException
   {
      ByteBuffer.wrap(state).putDouble(offset, Double.parseDouble(getValue(name, "0")));
      writeDevice(state);
   }

   /**
    * Reads a sampled value from a state.
    * @param offset Where the value is in the state.
    * @param state The state.
    * @return The value.
    */
   protected static double getSample(int offset, byte[] state)
   {
      return ByteBuffer.wrap(state).getDouble(offset);
   }

   /**
    * Reads the state of the part: what was last written to it.
    * @return The state.
    * @exception OneWireException if the part is not on the net.
    */
   public byte[] readDevice() throws OneWireException
   {
      getPart();
      byte[] state = adapter.getState(address);
      return (state == null) ? new byte[24] : state;
   }

   /**
    * Writes the state of the part.
    * @param state The state.
    * @exception OneWireException if the part is not on the net.
    */
   public void writeDevice(byte[] state) throws OneWireException
   {
      getPart();
      adapter.setState(address, state);
   }
}
