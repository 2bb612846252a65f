// Stand-in for the 1-Wire network: the adapter searches a network described
// by a text file, read again at each search, one part a line:
//   address [name=value ...]
// with the 16-hex-digit address (family code in the last two digits) and
// what the part senses: temperature (degrees C), vdd and vad (volts of A/D
// channels 0 and 1), levelA and levelB (high or low), rate (counts per
// second), and behind=<address>:<channel> for a part that is on the net only
// while that channel of a DS2409 coupler or DS2406 switch is on. What the
// program writes to the parts is kept by address for the run. Not the
// maker's code.
package com.fenlavan.onewire.adapter;

import com.fenlavan.onewire.OneWireException;
import com.fenlavan.onewire.container.OneWireContainer;
import com.fenlavan.onewire.container.OneWireContainer01;
import com.fenlavan.onewire.container.OneWireContainer10;
import com.fenlavan.onewire.container.OneWireContainer12;
import com.fenlavan.onewire.container.OneWireContainer1D;
import com.fenlavan.onewire.container.OneWireContainer1F;
import com.fenlavan.onewire.container.OneWireContainer26;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * The adapter of the stand-in 1-Wire network.
 */
public class DSPortAdapter
{
   /** What was last written to each part, by address. */
   private static Hashtable states = new Hashtable();

   /** The file that describes the network. */
   private String fileName;

   /** The family that getFirstDeviceContainer looks for, or -1 for any. */
   private int family = -1;

   /**
    * Creates the adapter of the network described by a file.
    * @param fileName The name of the file.
    */
   public DSPortAdapter(String fileName)
   {
      this.fileName = fileName;
   }

   /**
    * Reads the file: every part it lists, in its order, each as the values
    * of its line with its address under "address".
    * @return The parts.
    * @exception OneWireException if the file can't be read.
    */
   public Vector readNetwork() throws OneWireException
   {
      Vector parts = new Vector();
      try
      {
         if (fileName == null)
            throw new IOException("no network file: set onewire.network");
         BufferedReader in = new BufferedReader(new FileReader(fileName));
         try
         {
            String line;
            while ((line = in.readLine()) != null)
            {
               if (line.indexOf('#') != -1)
                  line = line.substring(0, line.indexOf('#'));
               StringTokenizer words = new StringTokenizer(line);
               if (!words.hasMoreTokens())
                  continue;
               Properties part = new Properties();
               part.put("address", words.nextToken().toUpperCase());
               while (words.hasMoreTokens())
               {
                  String word = words.nextToken();
                  int equals = word.indexOf('=');
                  part.put(word.substring(0, equals), word.substring(equals + 1));
               }
               parts.addElement(part);
            }
         }
         finally
         {
            in.close();
         }
      }
      catch (Exception e)
      {
         throw new OneWireException("Unable to read 1-Wire network " + fileName + ": " + e);
      }
      return parts;
   }

   /**
    * Returns the part of an address if it is on the net now.
    * @param address The address.
    * @return The values of the part, or null if it is not on the net.
    * @exception OneWireException if the file can't be read.
    */
   public Properties findPart(String address) throws OneWireException
   {
      Vector parts = readNetwork();
      Properties part = find(parts, address);
      return ((part != null) && isOnNet(parts, part)) ? part : null;
   }

   /**
    * Looks a part up by its address.
    * @param parts The parts of the network.
    * @param address The address.
    * @return The part, or null if the network has none with that address.
    */
   private static Properties find(Vector parts, String address)
   {
      for (int i = 0; i < parts.size(); i++)
         if (((Properties)parts.elementAt(i)).get("address").equals(address))
            return (Properties)parts.elementAt(i);
      return null;
   }

   /**
    * Tells whether a part is on the net: it is behind no channel, or the
    * channel it is behind is on and that part is on the net.
    * @param parts The parts of the network.
    * @param part The part.
    * @return True if it is on the net.
    */
   private static boolean isOnNet(Vector parts, Properties part)
   {
      String behind = part.getProperty("behind");
      if (behind == null)
         return true;
      int colon = behind.indexOf(':');
      String switchAddress = behind.substring(0, colon).toUpperCase();
      Properties switchPart = find(parts, switchAddress);
      byte[] state = (byte[])states.get(switchAddress);
      return (switchPart != null) && isOnNet(parts, switchPart) && (state != null)
         && (state[Integer.parseInt(behind.substring(colon + 1))] != 0);
   }

   /**
    * Returns what was last written to a part.
    * @param address The address of the part.
    * @return A copy of the state, or null if nothing was written.
    */
   public byte[] getState(String address)
   {
      byte[] state = (byte[])states.get(address);
      return (state == null) ? null : (byte[])state.clone();
   }

   /**
    * Keeps what is written to a part for the run.
    * @param address The address of the part.
    * @param state The state written; channel k of a switch is on while
    *              byte k is not 0.
    */
   public void setState(String address, byte[] state)
   {
      states.put(address, state.clone());
   }

   /**
    * Returns every part on the net now, each as the container of its family.
    * @return An enumeration of OneWireContainer.
    * @exception OneWireException if the file can't be read.
    */
   public Enumeration getAllDeviceContainers() throws OneWireException
   {
      // Unlike the real adapter, this ignores targetFamily and lists every part on the net; only
      // getFirstDeviceContainer filters by family here.
      Vector parts = readNetwork();
      Vector containers = new Vector();
      for (int i = 0; i < parts.size(); i++)
      {
         Properties part = (Properties)parts.elementAt(i);
         if (isOnNet(parts, part))
            containers.addElement(newContainer((String)part.get("address")));
      }
      return containers.elements();
   }

   /**
    * Creates the container of a part's family.
    * @param address The address of the part.
    * @return The container.
    */
   private OneWireContainer newContainer(String address)
   {
      switch (getFamily(address))
      {
         case 0x01: return new OneWireContainer01(this, address);
         case 0x10: return new OneWireContainer10(this, address);
         case 0x12: return new OneWireContainer12(this, address);
         case 0x1D: return new OneWireContainer1D(this, address);
         case 0x1F: return new OneWireContainer1F(this, address);
         case 0x26: return new OneWireContainer26(this, address);
         default: return new OneWireContainer(this, address);
      }
   }

   /**
    * Returns the family code of an address, its last two hex digits.
    * @param address The address.
    * @return The family code.
    */
   private static int getFamily(String address)
   {
      return Integer.parseInt(address.substring(address.length() - 2), 16);
   }

   /**
    * Searches all parts, not only those that raise an alarm; every search
    * does so here.
    */
   public void setSearchAllDevices()
   {
   }

   /**
    * Searches without a reset first; the stand-in net needs no reset.
    */
   public void setNoResetSearch()
   {
   }

   /**
    * Limits getFirstDeviceContainer to one family.
    * @param family The family code.
    */
   public void targetFamily(int family)
   {
      this.family = family;
   }

   /**
    * Returns the first part on the net of the target family.
    * @return Its container, or null if there is none.
    * @exception OneWireException if the file can't be read.
    */
   public OneWireContainer getFirstDeviceContainer() throws OneWireException
   {
      Enumeration containers = getAllDeviceContainers();
      while (containers.hasMoreElements())
      {
         OneWireContainer container = (OneWireContainer)containers.nextElement();
         if ((family == -1) || (getFamily(container.getAddressAsString()) == family))
            return container;
      }
      return null;
   }
}
