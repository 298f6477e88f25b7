/*
 * Tests the two captor plugins over TCP against a local Captor device. Each test starts a Captor
 * that feeds the given rpm and temperature lines, connects the plugin to it through WebPage, then
 * checks the text of the leer, desconectar and conectar answers. The device field is shared
 * between connect and the @After hook, so the @After hook closes each test's last device. Tests
 * that switch devices close the earlier one themselves first.
 */
package cordova.plugin;

import static org.junit.Assert.assertEquals;

import devices.Captor;

import io.cordova.hellocordova.WebPage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** captadorBrainBee and captadorCapelec against captors sending their rpm and temperature lines. */
@RunWith(RobolectricTestRunner.class)
public class CaptorTest {
    private Captor device;
    private WebPage page;

    @Before
    public void startApp() {
        page = new WebPage();
    }

    @After
    public void stop() throws Exception {
        device.close();
    }

    private void connect(String service, String model, String rpm, String tmp) throws Exception {
        // Port 0 lets the system pick a free port, which port() reads back.
        device = new Captor(model, 0, rpm, tmp);
        device.start();
        // conectar must answer success true before any leer is sent; the port goes in the JSON
        // args as a number.
        assertEquals("success true", page.call(service, "conectar", "127.0.0.1", device.port()).toString());
    }

    @Test
    public void brainBeeLeerReadsOneLine() throws Exception {
        connect("captadorBrainBee", "brainbee", "800", "85");
        // The BrainBee line +00800T85 comes back as rpm 00800, temperature 85 and a last field of
        // 1, where the dashed rpm below gives 0.
        assertEquals("success 00800|85|1", page.call("captadorBrainBee", "leer").toString());
    }

    @Test
    public void brainBeeDashedRpmIsZeroAndAShortLineNoReading() throws Exception {
        connect("captadorBrainBee", "brainbee", "-", "85");
        assertEquals("success 0|85|0", page.call("captadorBrainBee", "leer").toString());
        device.close();
        // Capelec's lines "800" and "T85" are too short for a BrainBee rpm
        connect("captadorBrainBee", "capelec", "800", "85");
        assertEquals("success ", page.call("captadorBrainBee", "leer").toString());
    }

    @Test
    public void leerAnswersTheTimeoutWhenNoLineComesAndTheClosedConnection() throws Exception {
        for (String service : new String[] {"captadorBrainBee", "captadorCapelec"}) {
            // With null readings the Captor sends nothing, so leer waits out its read timeout;
            // after close, the next leer reports the closed connection, still as a success answer.
            connect(service, "brainbee", null, null);
            assertEquals("success Read timed out", page.call(service, "leer").toString());
            device.close();
            assertEquals("success Connection closed", page.call(service, "leer").toString());
        }
    }

    @Test
    public void capelecLeerKeepsTheLatestRpmAndTemperature() throws Exception {
        connect("captadorCapelec", "capelec", "800", "85");
        // leer is repeated because the rpm and T lines arrive 100 ms apart, so an early answer may
        // not yet hold both.
        assertEquals("800|85|1", page.callUntil("800|85|1", "captadorCapelec", "leer").text);
        device.close();
        // zero rpm, here with a decimal point, reads as not connected
        connect("captadorCapelec", "capelec", "0.0", "90");
        assertEquals("0.0|90|0", page.callUntil("0.0|90|0", "captadorCapelec", "leer").text);
    }

    @Test
    public void desconectarAndConectarWhereNothingListens() throws Exception {
        // closedPort gives a port the system just handed out and released, with no listener, so
        // conectar there should fail.
        int closed = WebPage.closedPort();
        for (String service : new String[] {"captadorBrainBee", "captadorCapelec"}) {
            connect(service, "capelec", "800", "85");
            assertEquals("success true", page.call(service, "desconectar").toString());
            // After desconectar, conectar to a port with no listener answers an error.
            assertEquals(false, page.call(service, "conectar", "127.0.0.1", closed).success);
            device.close();
        }
    }
}
