package com.fenlavan.tini.rpc;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.comm.CommPortIdentifier;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The PPP link, ticked each minute as TiniRPC's main loop does.
 */
public class RemotePPPTest
{
   /**
    * Creates the link "isp", up and down for a minute each, and loads its settings.
    * @param portName The serial port of its modem.
    * @param portSpeed The speed of the port.
    * @param verbose true to print what it does.
    * @return The link.
    */
   private RemotePPP link(String portName, String portSpeed, boolean verbose)
   {
      DeviceProperties props = new DeviceProperties("unused");
      props.put("ppp.index.isp", "isp");
      props.put("ppp.isp.phoneNumber", "5550123");
      props.put("ppp.isp.portName", portName);
      props.put("ppp.isp.portSpeed", portSpeed);
      // One minute up and one minute down.
      props.put("ppp.isp.timeUp", "1");
      props.put("ppp.isp.timeDown", "1");
      RemotePPP ppp = new RemotePPP("isp", verbose);
      assertTrue(ppp.loadFields(props));
      return ppp;
   }

   /** The link dials at the first tick, hangs up after timeUp and dials again after timeDown. */
   @Test
   public void linkDialsHangsUpAfterTimeUpAndDialsAgainAfterTimeDown()
   {
      RemotePPP ppp = link("serial1", "19200", false);

      // The sequence is: dial, stay up one minute, hang up, stay down one minute, dial again.
      ppp.minuteTick();
      assertTrue(ppp.isConnected());
      ppp.minuteTick();
      assertTrue(ppp.isConnected());
      ppp.minuteTick();
      assertFalse(ppp.isConnected());
      ppp.minuteTick();
      assertFalse(ppp.isConnected());
      ppp.minuteTick();
      assertTrue(ppp.isConnected());
   }

   /** A port that can't be opened fails the attempt, and the next one waits five minutes. */
   @Test
   public void portThatCannotBeOpenedFailsAndWaitsFiveMinutes()
   {
      // Verbose, so that each attempt to open the port is printed and can be counted.
      RemotePPP ppp = link("serial9", "19200", true);
      ByteArrayOutputStream printed = new ByteArrayOutputStream();
      PrintStream stdout = System.out;
      System.setOut(new PrintStream(printed));
      try
      {
         for (int tick = 0; tick < 6; tick++)
            ppp.minuteTick();
      }
      finally
      {
         System.setOut(stdout);
      }
      assertFalse(ppp.isConnected());
      // With six ticks, one attempt is followed by five minutes of waiting. split drops trailing
      // empty strings, so pieces minus one counts the matches only while the word is not at the
      // end.
      assertEquals(printed.toString(), 1, printed.toString().split("openSerialPort").length - 1);
   }

   /** A port whose speed is refused fails the attempt and is closed again, so it can be opened. */
   @Test
   public void portWhoseSpeedIsRefusedIsClosedAgain() throws Exception
   {
      RemotePPP ppp = link("serial2", "0", false);
      ppp.minuteTick();
      assertFalse(ppp.isConnected());
      // javax.comm open throws PortInUseException for a port that is still open.
      CommPortIdentifier.getPortIdentifier("serial2").open("test", 0).close();
   }
}
