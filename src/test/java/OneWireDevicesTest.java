import com.fenlavan.onewire.OneWireAccessProvider;
import com.fenlavan.onewire.OneWireException;
import com.fenlavan.tini.rpc.DeviceProperties;
import com.fenlavan.tini.rpc.RemoteDoorLock;
import com.fenlavan.tini.rpc.RemoteWeather;
import com.fenlavan.tini.rpc.XmlCommand;
import com.fenlavan.tini.rpc.XmlResponse;
import com.fenlavan.tini.rpc.XmlRpcValue;
import com.fenlavan.tini.weather.WeatherStationException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.Writer;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The 1-Wire devices, through TiniRPC and the Remote* classes as the program
 * joins them, on a stand-in network of the tests' own.
 */
public class OneWireDevicesTest
{
   /** The parts that every test's network holds. */
   private static final String NETWORK =
        "2B0000000A11C21F\n"
      + "730000002B5C8312 levelB=low behind=2B0000000A11C21F:1\n"
      + "510000002C11E812\n"
      + "4E0000004F1A2310 temperature=21.5\n"
      + "8F000000A1B2C326 temperature=22.0 vdd=5.0 vad=2.2\n"
      + "6A0000004F1A2410 temperature=15.0\n"
      + "3C0000002C11E912\n"
      + "E70000000112341D rate=1000\n";

   /** The direction parts of the weather station, north first. */
   private static final String[] DIRECTIONS = {"north", "northeast", "east", "southeast",
      "south", "southwest", "west", "northwest"};

   /** The network file. */
   private String network;

   /** The properties file. */
   private String properties;

   /** The program under test. */
   private TiniRPC rpc;

   /**
    * Writes the network and the properties of the five devices, and loads
    * them into a new TiniRPC.
    * @exception Exception if the files can't be written.
    */
   @Before
   public void loadDevices() throws Exception
   {
      // The extra D2 thermometer is on the net but named in no property, so it shows as an unnamed
      // part until a test rewrites the file with NETWORK alone.
      network = TiniRPCTest.write("network", NETWORK + "D20000004F1A2510 temperature=19.5\n");
      // Tests rewrite this file, and the devices read the new contents on their next read, as the
      // listDevices test shows.
      System.setProperty("onewire.network", network);
      StringBuffer weather = new StringBuffer("weather.index.roof=roof\n"
         + "weather.roof.thermometer=6A0000004F1A2410\nweather.roof.dualSwitch=3C0000002C11E912\n"
         + "weather.roof.counter=E70000000112341D\n");
      // Slot i has the address "A" + i + "0000000000A0101", the same pattern vane() writes, so the
      // network lines match these properties.
      for (int i = 0; i < 8; i++)
         weather.append("weather.roof.").append(DIRECTIONS[i]).append("=A" + i + "0000000000A0101\n");
      properties = TiniRPCTest.write("device", weather
         + "doorLock.index.front=front\ndoorLock.front.address=2B0000000A11C21F\n"
         + "dualSwitch.index.lights=lights\ndualSwitch.lights.address=510000002C11E812\n"
         + "thermometer.index.office=office\nthermometer.office.address=4E0000004F1A2310\n"
         + "hygro.index.cellar=cellar\nhygro.cellar.address=8F000000A1B2C326\n");
      rpc = load();
   }

   /**
    * Reads the properties file.
    * @return The properties.
    */
   private DeviceProperties props()
   {
      DeviceProperties props = new DeviceProperties(properties);
      props.loadFromFile();
      return props;
   }

   /**
    * Starts a TiniRPC on the properties file, as main does.
    * @return The program.
    */
   private TiniRPC load()
   {
      TiniRPC loaded = new TiniRPC();
      // Named devices go in first; updateTemporaryDevices then adds the parts on the net that no
      // property names.
      loaded.addPermanentDevices(props());
      loaded.updateTemporaryDevices();
      return loaded;
   }

   /**
    * Rewrites the network file.
    * @param text The parts.
    * @exception Exception if it can't be written.
    */
   private void rewrite(String text) throws Exception
   {
      // FileWriter truncates the file, so the file then holds exactly the given text and no
      // earlier parts.
      Writer out = new FileWriter(network);
      out.write(text);
      out.close();
   }

   /**
    * Returns the network's lines for the weather's direction parts that are
    * present, behind its switch's channel B.
    * @param slots The slots of the present parts, 0 north to 7 northwest.
    * @return The lines.
    */
   private static String vane(int... slots)
   {
      StringBuffer lines = new StringBuffer();
      for (int i = 0; i < slots.length; i++)
         lines.append("A" + slots[i] + "0000000000A0101 behind=3C0000002C11E912:1\n");
      return lines.toString();
   }

   /**
    * Calls a method of the program as the server does, on a parsed command.
    * @param method The method name.
    * @param params The parameters, each the inside of a value element.
    * @return The answer.
    * @exception Exception if the command doesn't parse.
    */
   private XmlResponse call(String method, String... params) throws Exception
   {
      StringBuffer xml = new StringBuffer("<?xml version=\"1.0\"?><methodCall><methodName>")
         .append(method).append("</methodName><params>");
      for (int i = 0; i < params.length; i++)
         xml.append("<param><value>").append(params[i]).append("</value></param>");
      xml.append("</params></methodCall>");
      return rpc.execute(new XmlCommand(new ByteArrayInputStream(xml.toString().getBytes())));
   }

   /**
    * Returns the single value of an answer as text.
    * @param method The method name.
    * @param params The parameters.
    * @return The value, as XmlRpcValue.toString gives it, or the fault.
    * @exception Exception if the command doesn't parse.
    */
   private String value(String method, String... params) throws Exception
   {
      XmlResponse response = call(method, params);
      // Faults read as "fault(code, 'message')"; values read with strings quoted, doubles prefixed
      // "#" and booleans as 1 or 0.
      return response.isFaultResponse() ? response.toString() : response.getValue(0).toString();
   }

   /** listDevices lists the named devices and an unnamed thermometer until it leaves the net. */
   @Test
   public void listDevicesListsUnnamedPartsWhileTheyAreOnTheNet() throws Exception
   {
      String devices = call("listDevices").toString();
      String[] expected = {"'tini'", "'doorLock.front'", "'dualSwitch.lights'", "'thermometer.office'",
         "'hygro.cellar'", "'weather.roof'", "'thermometer.D20000004F1A2510'"};
      for (int i = 0; i < expected.length; i++)
         assertTrue(devices, devices.contains(expected[i]));
      rewrite(NETWORK);
      // Once D2 leaves the net, it is no longer listed.
      assertFalse(call("listDevices").toString().contains("thermometer.D2"));
   }

   /** A thermometer gives the Celsius temperature of its part, also one that Java writes with an exponent. */
   @Test
   public void thermometerGivesTheTemperatureOfItsPart() throws Exception
   {
      assertEquals("#21.5", value("getField", "thermometer.office", "temperature"));
      // Java writes 0.0004 as "4.0E-4", so this checks the parsed double, not the text.
      rewrite(NETWORK.replace("temperature=21.5", "temperature=0.0004"));
      assertEquals(0.0004, call("getField", "thermometer.office", "temperature").getValue(0).getDouble(), 0);
   }

   /** A hygrometer gives Fahrenheit and the temperature-compensated humidity. */
   @Test
   public void hygroGivesFahrenheitAndCompensatedHumidity() throws Exception
   {
      // 22.0 C gives 22.0 * 1.8 + 32 = 71.6 F.
      assertEquals(22.0 * 1.8 + 32, call("getField", "hygro.cellar", "temperature").getValue(0).getDouble(), 1e-9);
      // The Celsius value compensates the humidity: (0.44 - 0.16) / 0.0062 = 45.16, then / (1.0546
      // - 0.04752) gives about 44.84.
      assertEquals(((2.2 / 5.0 - 0.16) / 0.0062) / (1.0546 - 0.00216 * 22.0),
         call("getField", "hygro.cellar", "humidity").getValue(0).getDouble(), 1e-9);
   }

   /** A dual switch channel set on and off reads back as set. */
   @Test
   public void dualSwitchChannelIsSetAndReadBack() throws Exception
   {
      // setField answers with the value it set.
      assertEquals("1", value("setField", "dualSwitch.lights", "channelA", "<boolean>1</boolean>"));
      assertEquals("1", value("getField", "dualSwitch.lights", "channelA"));
      assertEquals("0", value("setField", "dualSwitch.lights", "channelA", "<boolean>0</boolean>"));
      assertEquals("0", value("getField", "dualSwitch.lights", "channelA"));
   }

   /** A key on the main branch opens a closed, enabled lock; a disabled lock ignores keys. */
   @Test
   public void doorLockOpensForAKeyOnlyWhileEnabled() throws Exception
   {
      RemoteDoorLock lock = new RemoteDoorLock(OneWireAccessProvider.getDefaultAdapter(), "front");
      lock.loadFields(props());
      // A key behind the lock's channel 0 is on the main branch.
      rewrite(NETWORK + "9C000000173A4D01 behind=2B0000000A11C21F:0\n");
      lock.secondTick();
      assertEquals("'9C000000173A4D01'", lock.getFieldValue("lastKey").toString());
      assertEquals("1", lock.getFieldValue("latched").toString());
      assertFalse(lock.getFieldValue("lastOpened").toString().equals("''"));

      lock.setFieldValue("enabled", new XmlRpcValue(false));
      // The disabled lock must ignore this different key, so lastKey keeps the first one.
      rewrite(NETWORK + "9D000000173A4D01 behind=2B0000000A11C21F:0\n");
      lock.secondTick();
      assertEquals("'9C000000173A4D01'", lock.getFieldValue("lastKey").toString());
   }

   /** The weather station gives Fahrenheit, wind speed from the counter and direction from the vane, as a string. */
   @Test
   public void weatherGivesTemperatureWindSpeedAndDirection() throws Exception
   {
      rewrite(NETWORK + vane(2));
      assertTrue(call("listFields", "weather.roof").toString().contains("'windDirection', 'string', 'r'"));
      // 15.0 C on the roof thermometer gives 15 * 1.8 + 32 = 59.0 F.
      assertEquals("#59.0", value("getField", "weather.roof", "temperature"));
      // The counter rate of 1000 gives 1000 / 2 * 2.453 = 1226.5; the tolerance of 120 covers
      // rounding to an int and timing.
      assertEquals(1000 / 2 * 2.453, call("getField", "weather.roof", "windSpeed").getValue(0).getInteger(), 120);
      assertEquals("'east'", value("getField", "weather.roof", "windDirection"));
      rewrite(NETWORK + vane(2, 3));
      // Two adjacent parts read as the direction between them.
      assertEquals("'east/southeast'", value("getField", "weather.roof", "windDirection"));
   }

   /** Discover mode saves an unnamed part under the name typed, and the next start lists it so; loads and saves leave no file open. */
   @Test
   public void discoverSavesANewPartUnderTheGivenName() throws Exception
   {
      // The office thermometer is named, so the only part left for discover mode is D2.
      rewrite("4E0000004F1A2310 temperature=21.5\nD20000004F1A2510 temperature=19.5\n");
      InputStream stdin = System.in;
      PrintStream stdout = System.out;
      // These are the answers main reads from its prompts; the prompts themselves are discarded.
      System.setIn(new ByteArrayInputStream("y\nspare\nn\n".getBytes()));
      System.setOut(new PrintStream(new ByteArrayOutputStream()));
      try
      {
         TiniRPC.main(new String[] {"-p", properties, "-d"});
      }
      finally
      {
         // Restored in finally so that a failing main leaves the later tests the real streams.
         System.setIn(stdin);
         System.setOut(stdout);
      }
      assertEquals("D20000004F1A2510", props().getString("thermometer.spare.address", null));
      // /proc/self/fd lists the open descriptors of this process (Linux). Twenty saves that each
      // leaked a file would pass the margin of 10.
      int open = new File("/proc/self/fd").list().length;
      for (int i = 0; i < 20; i++)
         props().saveToFile();
      assertTrue(new File("/proc/self/fd").list().length < open + 10);
      rpc = load();
      String devices = call("listDevices").toString();
      assertTrue(devices, devices.contains("'thermometer.spare'"));
      // Once named, D2 is listed only as thermometer.spare.
      assertFalse(devices, devices.contains("thermometer.D2"));
   }

   /** Adjacent parts give the direction between them, the north offset turns it, and bad masks, offsets and a missing part are refused. */
   @Test
   public void windDirectionFollowsTheMasksAndTheNorthOffset() throws Exception
   {
      DeviceProperties props = props();
      RemoteWeather weather = new RemoteWeather(OneWireAccessProvider.getDefaultAdapter(), "roof");
      weather.loadFields(props);
      // Slots 0 and 7 are adjacent across the wrap.
      rewrite(NETWORK + vane(0, 7));
      assertEquals("north/northwest", weather.getWindDirectionAsString());
      rewrite(NETWORK + vane(2));
      // The offset counts sixteenths of a turn. East is 4, and 4 + 2 = 6 gives southeast. Below, 4
      // - 5 = -1 wraps to 15, between north and northwest.
      weather.setNorthOffset(2);
      assertEquals("southeast", weather.getWindDirectionAsString());
      weather.setNorthOffset(-5);
      assertEquals("north/northwest", weather.getWindDirectionAsString());
      rewrite(NETWORK + vane(0, 4));
      // Parts that are not adjacent give no direction.
      assertEquals("fault(7, 'Remote device error')", value("getField", "weather.roof", "windDirection"));
      try
      {
         weather.setNorthOffset(16);
         fail("offset 16 taken");
      }
      catch (WeatherStationException e)
      {
      }
      rewrite(NETWORK + vane(2));
      // An offset of 16 loaded from the properties raises no exception and reads as offset 0
      // would.
      props.put("weather.roof.northOffset", "16");
      weather.loadFields(props);
      assertEquals("east", weather.getWindDirectionAsString());
      props.remove("weather.roof.north");
      weather = new RemoteWeather(OneWireAccessProvider.getDefaultAdapter(), "roof");
      weather.loadFields(props);
      try
      {
         // Without the north part the read must throw rather than give a direction.
         weather.getWindDirection();
         fail("direction read without the north part");
      }
      catch (OneWireException e)
      {
      }
   }

   /** Unknown fields, read-only writes, bad values and absent parts give their faults; an unset or empty address leaves the part unread, and names are escaped. */
   @Test
   public void fieldsRefuseUnknownNamesReadOnlyWritesAndBadValues() throws Exception
   {
      // Fault codes: 5 unknown field, 6 read-only, 3 bad value, 7 part not readable.
      assertEquals("fault(5, 'Unknown field')", value("getField", "thermometer.office", "nope"));
      String[][] readOnly = {{"thermometer.office", "temperature"}, {"hygro.cellar", "humidity"},
         {"weather.roof", "windSpeed"}, {"dualSwitch.lights", "address"}};
      for (int i = 0; i < readOnly.length; i++)
         assertEquals("fault(6, 'Field is read-only')",
            value("setField", readOnly[i][0], readOnly[i][1], "x"));
      assertEquals("fault(3, 'Invalid params')", value("setField", "dualSwitch.lights", "channelA", "on"));
      assertEquals("fault(3, 'Invalid params')", value("setField", "doorLock.front", "enabled", "on"));
      // The regex drops the office thermometer's whole line, so its part is absent.
      rewrite(NETWORK.replaceAll("4E0000004F1A2310.*\n", ""));
      assertEquals("fault(7, 'Remote device error')", value("getField", "thermometer.office", "temperature"));
      properties = TiniRPCTest.write("device", "thermometer.index.porch=porch\n"
         + "thermometer.index.R&D=R&D\ndoorLock.index.back=back\ndoorLock.back.address=\n");
      rpc = load();
      assertEquals("''", value("getField", "thermometer.porch", "address"));
      assertEquals("fault(7, 'Remote device error')", value("getField", "thermometer.porch", "temperature"));
      // toXmlString escapes "&" as "&amp;".
      assertTrue(call("listDevices").toXmlString().contains("<string>thermometer.R&amp;D</string>"));
      RemoteDoorLock lock = new RemoteDoorLock(OneWireAccessProvider.getDefaultAdapter(), "back");
      lock.loadFields(props());
      PrintStream stdout = System.out;
      ByteArrayOutputStream printed = new ByteArrayOutputStream();
      System.setOut(new PrintStream(printed));
      try
      {
         lock.secondTick();
      }
      finally
      {
         System.setOut(stdout);
      }
      // A tick on a lock with an empty address must print nothing.
      assertEquals("", printed.toString());
   }
}
