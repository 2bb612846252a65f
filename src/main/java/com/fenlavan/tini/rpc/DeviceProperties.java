package com.fenlavan.tini.rpc;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

/**
 * This is a subclass of Properties that is just a light wrapper around load()
 * and save(), to make it easier to load and save under error conditions, and
 * allow properties to be loaded and saved for devices that come and go.
 */
public class DeviceProperties extends Properties
{
   /**
    * The file name to access for loading or saving.
    */
   private String fileName;

   /**
    * Creates a new DeviceProperties object with the given name. Nothing is
    * read until loadFromFile() is called.
    * @param fileName The name of the file to read/write properties from/to.
    */
   public DeviceProperties(String fileName)
   {
      this.fileName = fileName;
   }

   /**
    * Retrieve the boolean value for a given key, or return a given default
    * if the key cannot be found.
    * @param key The key to search.
    * @param defaultValue The default value if the key cannot be found.
    * @return The value from the table, or the default.
    */
   public boolean getBoolean(String key, boolean defaultValue)
   {
      // A value stored through plain put() as a non-String would make this cast throw
      // ClassCastException. Values read by load() are strings.
      String value = (String)get(key);
      if(value != null)
         try
         {
            // A value that fails to parse is treated like a missing key and yields the default.
            return XmlRpcValue.getBooleanFromString(value);
         }
         catch (XmlFormatException e) {}

      return defaultValue;
   }

   /**
    * Retrieve the double value for a given key, or return a given default
    * if the key cannot be found.
    * @param key The key to search.
    * @param defaultValue The default value if the key cannot be found.
    * @return The value from the table, or the default.
    */
   public double getDouble(String key, double defaultValue)
   {
      String value = (String)get(key);
      if(value != null)
         try
         {
            return XmlRpcValue.getDoubleFromString(value);
         }
         catch (XmlFormatException e) {}

      return defaultValue;
   }

   /**
    * Returns all of the values associated with a given class in the index,
    * i.e. the values of all keys starting with the class name followed by
    * ".index.". If there are no matches, this returns an empty list.
    * @param className The position in the index (i.e. class) to search for.
    * @return Array of the values associated with the class's index.
    */
   public String[] getIndexByClass(String className)
   {
      Vector indexVec = new Vector();
      // For "hygro" this matches keys such as "hygro.index.kitchen". The trailing dot keeps a key
      // like "hygro.indexed" out.
      String indexString = className + ".index.";

      if(isEmpty())
         return new String[0];
      // Results come in hash table order, not file order or sorted order. Only keys in this table
      // are seen, not those in a defaults table.
      Enumeration keyEnum = keys();
      while(keyEnum.hasMoreElements())
      {
         String key = (String)keyEnum.nextElement();
         if(key.startsWith(indexString))
            indexVec.addElement(get(key));
      }

      String[] returnValue = new String[indexVec.size()];
      indexVec.copyInto(returnValue);
      return returnValue;
   }

   /**
    * Retrieve the integer value for a given key, or return a given default
    * if the key cannot be found.
    * @param key The key to search.
    * @param defaultValue The default value if the key cannot be found.
    * @return The value from the table, or the default.
    */
   public int getInteger(String key, int defaultValue)
   {
      String value = (String)get(key);
      if(value != null)
         try
         {
            return XmlRpcValue.getIntFromString(value);
         }
         catch (XmlFormatException e) {}

      return defaultValue;
   }

   /**
    * Retrieve the string value for a given key, or return a given default
    * if the key cannot be found.
    * @param key The key to search.
    * @param defaultValue The default value if the key cannot be found.
    * @return The value from the table, or the default.
    */
   public String getString(String key, String defaultValue)
   {
      String value = (String)get(key);
      if(value != null)
         return value;
      else
         return defaultValue;
   }

   /**
    * Loads the properties from the current properties file. Clears the table
    * if the given file cannot be found.
    */
   public void loadFromFile()
   {
      try
      {
         // A missing file clears the table, so nothing from an earlier load remains. Any other
         // read error is ignored, and the table keeps whatever load() had added.
         FileInputStream in = new FileInputStream(fileName);
         try
         {
            // load() adds to the existing entries, so keys absent from the file keep their old
            // values.
            load(in);
         }
         finally
         {
            // Closed in finally so the file is released even when load() fails.
            in.close();
         }
      }
      catch (FileNotFoundException e)
      {
         clear();
      }
      catch (IOException e){}
   }

   /**
    * Add a given boolean value to the given key.
    * @param key The key to associate the value with.
    * @param value The value to store in the table.
    */
   public void putBoolean(String key, boolean value)
   {
      put(key, XmlRpcValue.getStringFromBoolean(value));
   }

   /**
    * Add a given double value to the given key.
    * @param key The key to associate the value with.
    * @param value The value to store in the table.
    */
   public void putDouble(String key, double value)
   {
      put(key, XmlRpcValue.getStringFromDouble(value));
   }

   /**
    * Add a given integer value to the given key.
    * @param key The key to associate the value with.
    * @param value The value to store in the table.
    */
   public void putInteger(String key, int value)
   {
      put(key, XmlRpcValue.getStringFromInt(value));
   }

   /**
    * Add a given string value to the given key. A null value is stored as "".
    * @param key The key to associate the value with.
    * @param value The value to store in the table.
    */
   public void putString(String key, String value)
   {
      // Hashtable rejects null values, so null is stored as "". The devices' setAddress() treats
      // "" as no address.
      if(value == null)
         put(key, "");
      else
         put(key, value);
   }

   /**
    * Saves the properties from the table to the current properties file.
    */
   public void saveToFile()
   {
      try
      {
         // Opening the stream truncates the file before anything is written. Any I/O error is
         // ignored and the caller is not told.
         FileOutputStream out = new FileOutputStream(fileName);
         try
         {
            // "TiniRPC" is written as the header comment line of the file.
            save(out, "TiniRPC");
         }
         finally
         {
            out.close();
         }
      }
      catch (IOException e){}
   }
}
