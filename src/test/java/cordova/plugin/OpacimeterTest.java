/*
 * Runs the same tests on both opacimeter plugins, each paired with one model of the local
 * Opacimeter device and with the second leer answer expected from it. Each test starts a device
 * reading opacity 30.0 with gas 45 and tube 60, connects the plugin, and closes the device
 * afterwards. The tests check that leer gives the two replies in turn, that getSerial and escribir
 * answer after the device does, that commands give up on a silent device, and how desconectar and
 * conectar behave.
 */
package cordova.plugin;

import static org.junit.Assert.assertEquals;

import devices.Opacimeter;

import io.cordova.hellocordova.WebPage;

import java.net.ServerSocket;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;

/** opacimetroCapelec and opacimetroSensor against an opacimeter reading 30.0 %, gas 45, tube 60. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class OpacimeterTest {

    /**
     * The run name shows the service; the third column is the expected second leer answer.
     */
    @Parameters(name = "{0}")
    public static List<Object[]> plugins() {
        return Arrays.asList(
                // corrected opacity 1 - sqrt(1 - 0.3) rounded up; warm-up 1.25 x 60
                new Object[] {"opacimetroCapelec", "capelec", "117|16.4|45|60|75"},
                // corrected opacity as sent; power 60 x 100 / 75
                new Object[] {"opacimetroSensor", "sensor", "117|30.0|45|60|80.0"});
    }

    private final String service;
    private final String model;
    private final String corrected;
    private Opacimeter device;
    private WebPage page;

    public OpacimeterTest(String service, String model, String corrected) {
        this.service = service;
        this.model = model;
        this.corrected = corrected;
    }

    @Before
    public void connect() throws Exception {
        // Port 0 lets the system choose the port, which the tests read back with port().
        device = new Opacimeter(model, 0, 30.0f, 45, 60, "ABC123");
        device.start();
        page = new WebPage();
        assertEquals("success true", page.call(service, "conectar", "127.0.0.1", device.port()).toString());
    }

    @After
    public void stop() throws Exception {
        device.close();
    }

    @Test
    public void leerAnswersBothReadingsInTurn() throws Exception {
        // opacity bytes 1,44 give 30.0 %, and k = -ln(0.7) / 0.43 rounded up gives 0.9
        assertEquals("139|30.0|0.9", page.callUntil("139|30.0|0.9", service, "leer", "80").text);
        // The second reply differs by model, as listed in plugins().
        assertEquals(corrected, page.callUntil(corrected, service, "leer", "80").text);
    }

    @Test
    public void getSerialAndEscribirAnswerAfterTheDevice() throws Exception {
        assertEquals("success ABC123", page.call(service, "getSerial").toString());
        // Each escribir answer names the command the device confirmed; later, a six-character
        // serial replaces the one getSerial returns.
        assertEquals("success true_zero", page.call(service, "escribir", "Z", "").toString());
        assertEquals("success true_led_on", page.call(service, "escribir", "LED_ON", "").toString());
        assertEquals("success true_led_off", page.call(service, "escribir", "LED_OFF", "").toString());
        assertEquals("success serial_write", page.call(service, "escribir", "SERIAL", "XYZ789").toString());
        assertEquals("success XYZ789", page.call(service, "getSerial").toString());
        // A two-character serial answers an error, and leer still gets the full reading
        // afterwards.
        assertEquals("error El serial debe tener seis caracteres", page.call(service, "escribir", "SERIAL", "AB").toString());
        assertEquals("139|30.0|0.9", page.callUntil("139|30.0|0.9", service, "leer", "80").text);
    }

    @Test
    public void commandsGiveUpOnASilentDevice() throws Exception {
        try (ServerSocket silent = new ServerSocket(0)) {
            assertEquals("success true", page.call(service, "conectar", "127.0.0.1", silent.getLocalPort()).toString());
            // A listener that never writes makes each command answer an error after waiting.
            assertEquals("error Sin respuesta del equipo", page.call(service, "getSerial").toString());
            assertEquals("error Sin respuesta del equipo", page.call(service, "escribir", "Z", "").toString());
            // a poll while a command holds the socket answers that it has no reading
            page.callJson(service, "getSerial", "[]", 0);
            assertEquals("success ", page.call(service, "leer", "80").toString());
            assertEquals("success true", page.call(service, "desconectar").toString());
        }
    }

    @Test
    public void leerAnswersEmptyWhenTheReplyGivesNoReading() throws Exception {
        // a cold tube gives warm-up and power 0, which the 117 reply does not report
        try (Opacimeter cold = new Opacimeter(model, 0, 30.0f, 45, 0, "ABC123")) {
            cold.start();
            assertEquals("success true", page.call(service, "conectar", "127.0.0.1", cold.port()).toString());
            assertEquals("139|30.0|0.9", page.callUntil("139|30.0|0.9", service, "leer", "80").text);
            // After the 139 reply, the next leer finds no reading and answers empty.
            assertEquals("success ", page.call(service, "leer", "80").toString());
        }
    }

    @Test
    public void desconectarAndConectarWhereNothingListens() throws Exception {
        assertEquals("success true", page.call(service, "desconectar").toString());
        // a command on the closed socket fails, and polling goes on after the next conectar
        assertEquals("success Socket closed", page.call(service, "escribir", "Z", "").toString());
        assertEquals("success true", page.call(service, "conectar", "127.0.0.1", device.port()).toString());
        assertEquals("139|30.0|0.9", page.callUntil("139|30.0|0.9", service, "leer", "80").text);
        int closed = WebPage.closedPort();
        // conectar to a port with no listener answers an error.
        assertEquals(false, page.call(service, "conectar", "127.0.0.1", closed).success);
    }
}
