/*
 * Serves 1-Wire sensors, switches and other devices over XML-RPC on a TINI board, keeping them all
 * in one name-to-device table that every RPC handler reads. At startup main loads the devices
 * defined in a properties file through addPermanentDevices, then scans the bus for unlisted ones
 * through updateTemporaryDevices. With the discover flag it instead prompts at the console to add
 * found devices and saves the file. Otherwise an XmlRpcServer thread passes each command to
 * execute, which dispatches by method name to the do* handlers, while mainLoop runs on the calling
 * thread and ticks the PPP link, notifiers and door locks. Addresses in permanentAddresses are
 * what keep a scanned device from being added again as a temporary one.
 */
import com.fenlavan.onewire.OneWireAccessProvider;
import com.fenlavan.onewire.OneWireException;
import com.fenlavan.onewire.adapter.DSPortAdapter;
import com.fenlavan.onewire.container.OneWireContainer;
import com.fenlavan.onewire.container.OneWireContainer10;
import com.fenlavan.onewire.container.OneWireContainer12;
import com.fenlavan.onewire.container.OneWireContainer26;
import com.fenlavan.system.TINIOS;
import com.fenlavan.tini.rpc.DeviceProperties;
import com.fenlavan.tini.rpc.FaultCode;
import com.fenlavan.tini.rpc.FaultException;
import com.fenlavan.tini.rpc.RemoteDevice;
import com.fenlavan.tini.rpc.RemoteDoorLock;
import com.fenlavan.tini.rpc.RemoteDualSwitch;
import com.fenlavan.tini.rpc.RemoteHygro;
import com.fenlavan.tini.rpc.RemoteNotifier;
import com.fenlavan.tini.rpc.RemotePPP;
import com.fenlavan.tini.rpc.RemoteThermometer;
import com.fenlavan.tini.rpc.RemoteTini;
import com.fenlavan.tini.rpc.RemoteWeather;
import com.fenlavan.tini.rpc.XmlCommand;
import com.fenlavan.tini.rpc.XmlFormatException;
import com.fenlavan.tini.rpc.XmlResponse;
import com.fenlavan.tini.rpc.XmlRpcHandler;
import com.fenlavan.tini.rpc.XmlRpcServer;
import com.fenlavan.tini.rpc.XmlRpcValue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Acts as the XmlRpcHandler given to XmlRpcServer in main; execute turns each command into an
 * XmlResponse.
 */
public class TiniRPC implements XmlRpcHandler
{
   /**
    * Maps each device name to its RemoteDevice. The load, discovery and scan methods fill it, and
    * every handler looks devices up here, answering UNKNOWN_DEVICE on a miss.
    */
   private Hashtable devices = new Hashtable();
   /**
    * Holds the names, not the objects, of devices added by the last bus scan, so the next scan can
    * remove exactly those entries from devices before rebuilding them.
    */
   private Vector temporaryDevices = new Vector();
   /**
    * Address strings of configured devices; a scanned device whose address is here is skipped as
    * temporary. A weather device contributes three addresses.
    */
   private Vector permanentAddresses = new Vector();
   private boolean verbose = false;
   private Object lock = new Object();
   /**
    * Notifiers loaded from properties, walked by mainLoop each minute while notifying is allowed.
    */
   private Vector notifiers = new Vector();
   private boolean notifiedOnline = false;
   /**
    * Holds only the first ppp definition, and only if it loads; null means there is no link
    * control, and mainLoop then allows notification from the start.
    */
   private RemotePPP ppp = null;
  	/**
  	 * Door locks loaded from properties; mainLoop ticks each one every five seconds.
  	 */
  	private Vector doorLocks = new Vector();
   /**
    * One console reader shared by the continueSearch and getNewDeviceName prompts.
    */
   private BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in));

   /**
    * mainLoop keeps cycling while this stays true.
    */
   private boolean running = true;

   public TiniRPC()
   {
   }

   /**
    * Builds the permanent devices: the "tini" entry first, then every definition of each class
    * found in props, in the order doorLock, dualSwitch, notifier, ppp, thermometer, hygro,
    * weather. A definition whose loadFields returns false is dropped without a message. If the
    * default 1-Wire adapter cannot be opened, the method returns right after the tini entry, so no
    * property-defined device is loaded, including notifiers and ppp, which don't use the adapter.
    */
   public void addPermanentDevices(DeviceProperties props)
   {
      // First, look at all the permanent devices that can be loaded
      RemoteTini RTini = new RemoteTini();
      // Keyed by the literal "tini"; because put overwrites, a configured device whose name is
      // "tini" would replace this entry.
      devices.put("tini",RTini);
      message("Added " + RTini.getDeviceName());

      // Get the adapter for 1-Wire access
      DSPortAdapter adapter;
      try
      {
         adapter = OneWireAccessProvider.getDefaultAdapter();
      } catch (OneWireException e)
      {
         System.out.println("Unable to open 1-wire adapter: " + e);
         return;
      }

      // And we look at all the devices referenced in the properties file.

      // Any device classes may have multiple definitions in the properties file.

      // First, we do all the door lock instances.
      String[] names = props.getIndexByClass("doorLock");

      for (int index = 0; index < names.length; index++)
      {
         RemoteDoorLock device = new RemoteDoorLock(adapter, names[index]);
         // Only a successful load registers the device and records its address, which is what
         // excludes that address from temporary scanning.
         if (device.loadFields(props))
         {
  	  			devices.put(device.getDeviceName(), device);
  				message("Loaded " + device.getDeviceName());
  				permanentAddresses.addElement(device.getAddress());
          // Door locks are also kept in their own list because mainLoop ticks only these.
          doorLocks.addElement(device);
  			} // if()
  		} // for()

      // Next we do all the dualSwitch instances.
      names = props.getIndexByClass("dualSwitch");

      for (int index = 0; index < names.length; index++)
      {
         RemoteDualSwitch device = new RemoteDualSwitch(adapter, names[index]);
         if (device.loadFields(props))
         {
  	  			devices.put(device.getDeviceName(), device);
  				message("Loaded " + device.getDeviceName());
  				permanentAddresses.addElement(device.getAddress());
  			} // if()
  		} // for()

      // Next we do all the notifier instances.
      names = props.getIndexByClass("notifier");

      for (int index = 0; index < names.length; index++)
      {
         // Notifiers take no adapter and add nothing to permanentAddresses; they are kept in
         // notifiers for mainLoop.
         RemoteNotifier device = new RemoteNotifier(names[index],verbose);
         if (device.loadFields(props))
         {
  	  			devices.put(device.getDeviceName(), device);
  				message("Loaded " + device.getDeviceName());
          notifiers.addElement(device);
  			} // if()
  		} // for()

      // Only the first ppp definition is used.
      names = props.getIndexByClass("ppp");

      for (int index = 0; index < names.length; index++)
      {
         // Only index 0 is tried. If its load fails, ppp goes back to null and later definitions
         // are still ignored; for example, names {"a","b"} with "a" failing leaves no PPP device.
         if (index == 0)
         {
            ppp = new RemotePPP(names[index],verbose);
            if (ppp.loadFields(props))
            {
     	  			devices.put(ppp.getDeviceName(), ppp);
     				message("Loaded " + ppp.getDeviceName());
     			} // if()
            else ppp = null;
        }
        else
           message("Ignoring additional definition - ppp."+names[index]);
  		} // for()

      // Next we do all the thermometer instances.
      names = props.getIndexByClass("thermometer");

      for (int index = 0; index < names.length; index++)
      {
         RemoteThermometer device = new RemoteThermometer(adapter, names[index]);
         if (device.loadFields(props))
         {
  	  			devices.put(device.getDeviceName(), device);
  				message("Loaded " + device.getDeviceName());
  				permanentAddresses.addElement(device.getAddress());
  			} // if()
  		} // for()

      // Next we do all the hygro instances.
      names = props.getIndexByClass("hygro");

      for (int index = 0; index < names.length; index++)
      {
         RemoteHygro device = new RemoteHygro(adapter, names[index]);
         if (device.loadFields(props))
         {
  	  			devices.put(device.getDeviceName(), device);
  				message("Loaded " + device.getDeviceName());
  				permanentAddresses.addElement(device.getAddress());
  			} // if()
  		} // for()

      // Next we do all the weather instances.
      names = props.getIndexByClass("weather");

      for (int index = 0; index < names.length; index++)
      {
         RemoteWeather device = new RemoteWeather(adapter, names[index]);
         if (device.loadFields(props))
         {
  	  			devices.put(device.getDeviceName(), device);
  				message("Loaded " + device.getDeviceName());
          // A weather device spans three 1-Wire parts, and all three addresses are marked
          // permanent so none of them reappears as a separate temporary device.
          permanentAddresses.addElement(device.getThermometerAddress());
          permanentAddresses.addElement(device.getDualSwitchAddress());
          permanentAddresses.addElement(device.getCounterAddress());
  			} // if()
  		} // for()

   }

   /**
    * Asks whether to repeat the bus search. Only an answer starting with y or Y continues; a read
    * error or end of input (null) counts as no.
    */
   private boolean continueSearch()
   {
   		String response = null;
   		System.out.print("Do you want to search the 1-Wire network again? (y/n) ");
   		System.out.flush();
   		try { response = stdin.readLine(); }
   		catch (IOException e) { return false; }
   		if (response == null) return false;
   		if (response.startsWith("y") || response.startsWith("Y")) return true;
   		else return false;
   }

   /**
    * Handles addNotification(notifierName, deviceName, notify). The first name must be a
    * RemoteNotifier, the second may be any known device, and the third string is passed to the
    * notifier together with that device. Returns true on success; a wrong param count or a
    * non-string param gives INVALID_PARAMS, and an unknown name gives UNKNOWN_DEVICE.
    */
   public XmlResponse doAddNotification( XmlCommand command )
   {
      if (command.getParamCount() != 3)
      {
         return new XmlResponse(FaultCode.INVALID_PARAMS);
      }
      String deviceName, deviceName2, notify;

      // Get the device name.

      try { deviceName = command.getParam(0).getString(); }
      catch (XmlFormatException e)  { return new XmlResponse(FaultCode.INVALID_PARAMS); }

      if (!devices.containsKey(deviceName)) return new XmlResponse(FaultCode.UNKNOWN_DEVICE);

      RemoteDevice localDevice = (RemoteDevice)devices.get(deviceName);

      // A known device that is not a notifier is reported as INVALID_PARAMS, not UNKNOWN_DEVICE.
      if (!(localDevice instanceof RemoteNotifier))
      {
         return new XmlResponse(FaultCode.INVALID_PARAMS);
      }

      RemoteNotifier notifier = (RemoteNotifier)localDevice;

      try { deviceName2 = command.getParam(1).getString(); }
      catch (XmlFormatException e)  { return new XmlResponse(FaultCode.INVALID_PARAMS); }

      if (!devices.containsKey(deviceName2)) return new XmlResponse(FaultCode.UNKNOWN_DEVICE);

      RemoteDevice localDevice2 = (RemoteDevice)devices.get(deviceName2);

      try { notify = command.getParam(2).getString(); }
      catch (XmlFormatException e)  { return new XmlResponse(FaultCode.INVALID_PARAMS); }

      notifier.addNotification(localDevice2,notify);

      return new XmlResponse(new XmlRpcValue(true));
   }

   /**
    * Handles getField(deviceName, field). The device's getFieldValue result is returned as is, and
    * any FaultException it throws becomes the fault response.
    */
   public XmlResponse doGetField( XmlCommand command )
   {
      if (command.getParamCount() != 2) return new XmlResponse(FaultCode.INVALID_PARAMS);
      String deviceName, field;
      XmlRpcValue result;

      // Get the device name.

      try { deviceName = command.getParam(0).getString(); }
      catch (XmlFormatException e)  { return new XmlResponse(FaultCode.INVALID_PARAMS); }

      if (!devices.containsKey(deviceName)) return new XmlResponse(FaultCode.UNKNOWN_DEVICE);

      RemoteDevice localDevice = (RemoteDevice)devices.get(deviceName);

      // Now get the field we're supposed to get

      try { field = command.getParam(1).getString(); }
      catch (XmlFormatException e)  { return new XmlResponse(FaultCode.INVALID_PARAMS); }

      try { result = localDevice.getFieldValue(field); }
      catch (FaultException e) { return new XmlResponse(e);
      }

      return new XmlResponse(result);

   }

   /**
    * Rescans the bus first so the list reflects the devices attached right now, then returns every
    * key of devices as an array of strings, in Hashtable enumeration order.
    */
   public XmlResponse doListDevices()
   {
      updateTemporaryDevices();

      // Sized after the rescan so it matches the table exactly; for example, tini plus two
      // configured devices and one scanned device gives four entries.
      XmlRpcValue[] list = new XmlRpcValue[devices.size()];

      Enumeration e = devices.keys();
      int index = 0;
      while (e.hasMoreElements())
      {
         list[index++] = new XmlRpcValue((String)e.nextElement());
      }
      return new XmlResponse(list);
   }

   /**
    * Handles listFields(deviceName), returning each string from getFieldInfo as one array element.
    */
   public XmlResponse doListFields(	XmlCommand command )
   {
      if (command.getParamCount() != 1) return new XmlResponse(FaultCode.INVALID_PARAMS);
      XmlRpcValue device = command.getParam(0);

      String deviceName;

      try { deviceName = device.getString(); }
      catch (XmlFormatException e)  { return new XmlResponse(FaultCode.INVALID_PARAMS); }

      if (!devices.containsKey(deviceName)) return new XmlResponse(FaultCode.UNKNOWN_DEVICE);

      RemoteDevice localDevice = (RemoteDevice)devices.get(deviceName);

      String[] Info = localDevice.getFieldInfo();

      XmlRpcValue[] list = new XmlRpcValue[Info.length];

      for (int index = 0; index < list.length; index++)
         list[index] = new XmlRpcValue(Info[index]);

      return new XmlResponse(list);

   }

   /**
    * Mirrors doAddNotification, with the same parameter checks and fault codes, but calls
    * removeNotification instead; it answers true once that call returns.
    */
   public XmlResponse doRemoveNotification( XmlCommand command )
   {
      if (command.getParamCount() != 3)
      {
         return new XmlResponse(FaultCode.INVALID_PARAMS);
      }
      String deviceName, deviceName2, notify;

      // Get the device name.

      try { deviceName = command.getParam(0).getString(); }
      catch (XmlFormatException e)  { return new XmlResponse(FaultCode.INVALID_PARAMS); }

      if (!devices.containsKey(deviceName)) return new XmlResponse(FaultCode.UNKNOWN_DEVICE);

      RemoteDevice localDevice = (RemoteDevice)devices.get(deviceName);

      if (!(localDevice instanceof RemoteNotifier))
      {
         return new XmlResponse(FaultCode.INVALID_PARAMS);
      }

      RemoteNotifier notifier = (RemoteNotifier)localDevice;

      try { deviceName2 = command.getParam(1).getString(); }
      catch (XmlFormatException e)  { return new XmlResponse(FaultCode.INVALID_PARAMS); }

      if (!devices.containsKey(deviceName2)) return new XmlResponse(FaultCode.UNKNOWN_DEVICE);

      RemoteDevice localDevice2 = (RemoteDevice)devices.get(deviceName2);

      try { notify = command.getParam(2).getString(); }
      catch (XmlFormatException e)  { return new XmlResponse(FaultCode.INVALID_PARAMS); }

      notifier.removeNotification(localDevice2,notify);

      return new XmlResponse(new XmlRpcValue(true));
   }

   /**
    * Handles setField(deviceName, field, value). The value param is passed through unconverted, so
    * any type checking is left to the device's setFieldValue, whose return value becomes the
    * response.
    */
   public XmlResponse doSetField( XmlCommand command )
   {
      if (command.getParamCount() != 3) return new XmlResponse(FaultCode.INVALID_PARAMS);
      String deviceName, field;
      XmlRpcValue param;
      XmlRpcValue result;

      // Get the device name.

      try { deviceName = command.getParam(0).getString(); }
      catch (XmlFormatException e)  { return new XmlResponse(FaultCode.INVALID_PARAMS); }

      if (!devices.containsKey(deviceName)) return new XmlResponse(FaultCode.UNKNOWN_DEVICE);

      RemoteDevice localDevice = (RemoteDevice)devices.get(deviceName);

      // Now get the field we're supposed to set

      try { field = command.getParam(1).getString(); }
      catch (XmlFormatException e)  { return new XmlResponse(FaultCode.INVALID_PARAMS); }

      // Now, set the field

      param = command.getParam(2);

      try { result = localDevice.setFieldValue(field, param); }
      catch (FaultException e) { return new XmlResponse(e);
      }

      return new XmlResponse(result);

   }

   /**
    * Dispatches on the exact, case-sensitive method name, and any other name yields
    * UNKNOWN_METHOD. The command and the response are logged when verbose.
    */
   public XmlResponse execute( XmlCommand Command )
   {
      XmlResponse Response;

	   String methodName = Command.getMethodName();

      message(Command.toString());
      // listDevices is the only method that ignores the command's parameters.
      if (methodName.equals("listDevices"))
            Response = doListDevices();
      else if (methodName.equals("listFields"))
            Response = doListFields(Command);
      else if (methodName.equals("getField"))
            Response = doGetField(Command);
      else if (methodName.equals("setField"))
            Response = doSetField(Command);
      else if (methodName.equals("addNotification"))
            Response = doAddNotification(Command);
      else if (methodName.equals("removeNotification"))
            Response = doRemoveNotification(Command);
      else Response = new XmlResponse(FaultCode.UNKNOWN_METHOD);
      message(Response.toString());
      return Response;
   }

   /**
    * Runs interactive discovery. It scans the bus and offers each device of a supported type whose
    * address isn't already permanent; each accepted device is registered, its address is marked
    * permanent, and its fields are written into props. The scan repeats while the user answers
    * yes. main writes props to disk afterwards.
    */
   public void findPermanentDevices(DeviceProperties props)
   {
      OneWireContainer oc = null;

      // Get the adapter for 1-Wire access
      DSPortAdapter adapter;
      try
      {
         adapter = OneWireAccessProvider.getDefaultAdapter();
      } catch (OneWireException e)
      {
         System.out.println("Unable to open 1-wire adapter: " + e);
         return;
      }

      do
      {

   		System.out.println("Searching for 1-Wire devices...");
   		System.out.flush();

         try
         {
            Enumeration oce = adapter.getAllDeviceContainers();
            while (oce.hasMoreElements())
            {
               oc = (OneWireContainer)oce.nextElement();
               // For each supported device type not already known, ask whether
               // to add it and prompt for its name. Accepted devices go into our
               // list of devices and are saved to the properties file.

               String deviceAddress = oc.getAddressAsString();

               // Because accepted addresses are added to permanentAddresses, a later pass of the
               // do-while does not offer the same device again.
               if (!permanentAddresses.contains(deviceAddress))
               {
                  // Each container type maps to one device class; the label passed to
                  // getNewDeviceName appears only in the prompt.
                  if (oc instanceof OneWireContainer12)
                  {
                     String deviceName = getNewDeviceName("DS2406", deviceAddress, "dualSwitch");
                     if (deviceName != null)
                     {
                        RemoteDualSwitch localDevice = new RemoteDualSwitch(adapter, deviceName);
                        localDevice.setAddress(deviceAddress);
                      	devices.put(localDevice.getDeviceName(), localDevice);
                      	permanentAddresses.addElement(deviceAddress);
                      	System.out.println("Added " + localDevice.getDeviceName());
                        localDevice.saveFields(props);
                     }
                  }

                  if (oc instanceof OneWireContainer10)
                  {
                     String deviceName = getNewDeviceName("DS1920", deviceAddress, "thermometer");
                     if (deviceName != null)
                     {
                        RemoteThermometer localDevice = new RemoteThermometer(adapter, deviceName);
                        localDevice.setAddress(deviceAddress);
                      	devices.put(localDevice.getDeviceName(), localDevice);
                      	permanentAddresses.addElement(deviceAddress);
                      	System.out.println("Added " + localDevice.getDeviceName());
                        localDevice.saveFields(props);
                     }
                  }

                  if (oc instanceof OneWireContainer26)
                  {
                     String deviceName = getNewDeviceName("DS1910", deviceAddress, "hygro");
                     if (deviceName != null)
                     {
                        RemoteHygro localDevice = new RemoteHygro(adapter, deviceName);
                        localDevice.setAddress(deviceAddress);
                      	devices.put(localDevice.getDeviceName(), localDevice);
                      	permanentAddresses.addElement(deviceAddress);
                      	System.out.println("Added " + localDevice.getDeviceName());
                        localDevice.saveFields(props);
                     }
                  }
               }
            }
         } catch (OneWireException e)
         {
            // A search failure ends only this pass; the user is still asked whether to search
            // again.
            System.out.println("Exception while searching: " + e);
         }

   		System.out.println("1-Wire search completed");

      } while (continueSearch());

   }

   /**
    * Returns the name the user chose, or null when the user declines, input ends or reading fails.
    * It loops until it gets a non-empty name whose key classType + "." + name is not already in
    * devices; for example, "thermometer" and "attic" are checked as "thermometer.attic".
    */
   private String getNewDeviceName(String type, String address, String classType)
   {
   		String response = null;
   		System.out.print("Do you wish to add "+type+ " ("+address+") ");
         System.out.print("as a "+classType+" device? (y/n)");
   		System.out.flush();
   		try { response = stdin.readLine(); }
   		catch (IOException e) { return null; }
   		if (response == null) return null;
   		// Any answer not starting with y or Y, including an empty line, declines.
   		if (response.startsWith("y") || response.startsWith("Y")) { }
   		else return null;

      // Prompt for name

      response = null;
   	while (true)
      {
     		System.out.print("Enter the name for the new device: ");
      	System.out.flush();
      	try { response = stdin.readLine(); }
      	catch (IOException e) { return null; }
       	if (response == null) return null;

         if (response.equals("")) System.out.println("Please enter a non-empty device name.");
         else if (devices.containsKey(classType+"."+response))
           System.out.println("That name is already in use.");
         else return response;
    	}
   }

   /**
    * Parses the options, loads props and builds the server with its devices. It then either runs
    * discovery and saves the file, or starts the RPC server thread and runs mainLoop. An unknown
    * option, or a -p with no file after it, prints usage and exits.
    */
   public static void main(String argv[])
   {
      String propertyFile = "device.properties";
      boolean verbose = false;
      boolean discoverFlag = false;

      for (int counter = 0; counter < argv.length; counter++)
      {
         if ((argv[counter].equals("-p")) || (argv[counter].equals("-properties")))
         {
            // The pre-increment consumes the file argument, so with "-p my.props -v" the file is
            // set and the loop resumes at -v.
            if (++counter >= argv.length)
            {
               usage();
               return;
            }
            propertyFile = argv[counter];
         } else
         if ((argv[counter].equals("-v")) || (argv[counter].equals("-verbose")))
         {
            verbose = true;
         } else
         if ((argv[counter].equals("-d")) || (argv[counter].equals("-discover")))
         {
            discoverFlag = true;
         } else
         {
            usage();
            return;
         }
      }

      /*****TINI-only*****/
      System.out.println("");
      System.out.println("Tini-RPC Server v0.1 Alpha, Station Address "
         +TINIOS.getTINISerialNumber());
      /*****TINI-only*****/

      // First, read all the device properties
      DeviceProperties props = new DeviceProperties(propertyFile);
      props.loadFromFile();

      //Create the Server
      TiniRPC server = new TiniRPC();
      // Set before addPermanentDevices because notifiers and ppp receive the verbose flag when
      // they are constructed.
      server.setVerbose(verbose);
      server.addPermanentDevices(props);
      // Adds unlisted bus devices before either mode. Their addresses are not permanent, so in
      // discover mode they are still offered for naming.
      server.updateTemporaryDevices();

      if (discoverFlag)
      {
        //  Look for new devices
        server.findPermanentDevices(props);

        System.out.println("Updating "+propertyFile+"...");
        props.saveToFile();
        // Discover mode ends here without starting the RPC server.
        return;
      }

      XmlRpcServer rpcserver = new XmlRpcServer(server);
      rpcserver.setVerbose(verbose);
      try
      {
         // The RPC server runs on its own thread, leaving this thread free for mainLoop.
         Thread myThread = new Thread(rpcserver);
         myThread.start();
      } catch (Exception e)
      {  // catch exception we may cause by creating thread.
         System.out.println("Unable to start XmlRpcServer - " + e);
         return;
      }
      server.mainLoop();

      System.out.println("Exiting...");
   }

   /**
    * Runs roughly once a minute. It ticks the PPP link, then either tells each notifier that the
    * station is online or ticks it, then spends the rest of the minute ticking the door locks
    * every five seconds. Only the PPP and notifier part sits in the try, so exceptions there are
    * logged and the loop continues, while an exception from secondTick is not caught here.
    */
   public void mainLoop()
   {
      boolean pppAllowsNotify = false;
      boolean alreadyNotified = false;
      Enumeration e;
      RemoteNotifier notifier = null;
      RemoteDoorLock doorLock = null;

      // If there is no PPP device at all, we automatically notify.
      if (ppp == null) pppAllowsNotify = true;

      // Start a continuous loop, where we cycle the PPP device and any notifiers
      while (running)
      {
         try
         {
            // Every minute, we tick the PPP, and see if we can attempt to
            // notify any notifiers.
            if (ppp != null)
            {
               ppp.minuteTick();
               // pppAllowsNotify follows the link's connected state. When the link goes from
               // disconnected to connected, alreadyNotified is cleared so notifiers announce again
               // after each reconnect; connected, dropped, then connected again gives notifyOnline
               // twice.
               if (pppAllowsNotify)
               {
                  if (!ppp.isConnected()) pppAllowsNotify = false;
               } else
               {
                  if (ppp.isConnected())
                  {
                     alreadyNotified = false;
                     pppAllowsNotify = true;
                  }
               }
            }
            // The first allowed pass calls notifyOnline on every notifier. Later passes call
            // minuteTick instead, until a reconnect clears alreadyNotified.
            if (pppAllowsNotify)
            {
               e = notifiers.elements();
               while (e.hasMoreElements())
               {
                  notifier = ((RemoteNotifier)e.nextElement());
                  if (!alreadyNotified)
                  {
                     message("Notifying "+notifier.getServerURL());
                     notifier.notifyOnline();
                  } else
                  {
                     message("Running "+notifier.getDeviceName());
                     notifier.minuteTick();
                  }
               }
               if (!alreadyNotified) alreadyNotified = true;
            }
         } catch(Exception ex)
         {
            message("main loop exception: "+ex);
         }

            // Cycle through the doorlocks every five seconds.
            for (int second = 0; second < 12; second++)
            {
               // Twelve five-second sleeps make about one minute per outer pass, and every door
               // lock's secondTick runs after each sleep. An interrupted sleep is ignored.
               try { Thread.sleep(5000); } catch(Exception exc) { }
               e = doorLocks.elements();
               while (e.hasMoreElements())
               {
                  doorLock = ((RemoteDoorLock)e.nextElement());
                  doorLock.secondTick();
               }
            }
      }
   }

   /**
    * Prints only in verbose mode, with a fixed prefix.
    */
   public void message(String pMessage)
   {
      if (verbose)
      {
         System.out.println("[ Tini-Rpc ]  "+pMessage);
      }
   }

   public void setVerbose(boolean value)
   {
      verbose = value;
   }

   /**
    * Replaces the previous scan's temporary devices with a fresh set. Entries named in
    * temporaryDevices are removed from devices, then each supported container whose address isn't
    * permanent is added with its address string as its name. Errors go only through message, so
    * they are silent unless verbose.
    */
   public void updateTemporaryDevices()
   {
      OneWireContainer oc = null;

      if (temporaryDevices.size() != 0)
      {
         for (int index = 0; index < temporaryDevices.size(); index++)
         {
            String deviceName = (String)temporaryDevices.elementAt(index);
            if (devices.containsKey(deviceName))
            {
               message("Removing " + deviceName);
               devices.remove(deviceName);
            }
         }
      }
      // The list is reset even if the adapter can't be opened below, so a failed open leaves no
      // temporary devices at all.
      temporaryDevices = new Vector();

      // Get the adapter for 1-Wire access
      DSPortAdapter adapter;
      try
      {
         adapter = OneWireAccessProvider.getDefaultAdapter();
      } catch (OneWireException e)
      {
         message("Unable to open 1-wire adapter: " + e);
         return;
      }

      try
      {
         Enumeration oce = adapter.getAllDeviceContainers();
         while (oce.hasMoreElements())
         {
            oc = (OneWireContainer)oce.nextElement();
            message("Scanning " + oc.getAddressAsString());
            // Each device is registered under getDeviceName of an object created with the address
            // as its name, and that same name is recorded for removal on the next scan.
            if (!permanentAddresses.contains(oc.getAddressAsString()))
            {
               if (oc instanceof OneWireContainer12)
               {
                  RemoteDualSwitch localDevice = new RemoteDualSwitch(adapter,
                  oc.getAddressAsString());
                  localDevice.setAddress(oc.getAddressAsString());
                  devices.put(localDevice.getDeviceName(), localDevice);
                  temporaryDevices.addElement(localDevice.getDeviceName());
                  message("Added " + localDevice.getDeviceName());
               }
               if (oc instanceof OneWireContainer10)
               {
                  RemoteThermometer localDevice = new RemoteThermometer(adapter,
                  oc.getAddressAsString());
                  localDevice.setAddress(oc.getAddressAsString());
                  devices.put(localDevice.getDeviceName(), localDevice);
                  temporaryDevices.addElement(localDevice.getDeviceName());
                  message("Added " + localDevice.getDeviceName());
               }
               if (oc instanceof OneWireContainer26)
               {
                  RemoteHygro localDevice = new RemoteHygro(adapter,
                  oc.getAddressAsString());
                  localDevice.setAddress(oc.getAddressAsString());
                  devices.put(localDevice.getDeviceName(), localDevice);
                  temporaryDevices.addElement(localDevice.getDeviceName());
                  message("Added " + localDevice.getDeviceName());
               }
            }
         }
      } catch (OneWireException e)
      {
         message("updateTemporaryDevices: "+e);
      }
   }

   /**
    * Printed for unknown options. It shows only the long forms, though main also accepts -p, -v
    * and -d.
    */
   public static void usage()
   {
      System.out.println("usage: TiniRPC.tini (options)");
      System.out.println("   -verbose            Output debugging information");
      System.out.println("   -properties [file]  Indicate the properties file to use");
      System.out.println("   -discover           Add new 1-Wire devices to list and stop");
   }

}
