/*
 * Tests the two gas analyzer plugins against local GasAnalyzer devices that stream readings
 * frames. Before each test both devices start on system-chosen ports and both plugins connect;
 * after each test both devices are closed. The tests check the text that leer builds from the
 * frames, the command bytes that escribir sends, the answer from a silent analyzer, and conectar
 * to a port where nothing listens.
 */
package cordova.plugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import devices.GasAnalyzer;

import io.cordova.hellocordova.WebPage;

import java.net.ServerSocket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * analizadorCapelec and analizadorSensor against analyzers reading co 1.25 %, co2 14.5 %, o2 0.5 %,
 * hc 120 ppm, 800 rpm, wu 95 %.
 */
@RunWith(RobolectricTestRunner.class)
public class GasAnalyzerTest {
    private GasAnalyzer capelec;
    private GasAnalyzer sensor;
    private WebPage page;

    @Before
    public void connect() throws Exception {
        capelec = new GasAnalyzer("capelec", 0, 1.25f, 14.5f, 0.5f, 120, 800, 85.0f, 101.3f, 5.0f, 3, 95, "AB123");
        // Capelec takes temperature, pressure and flow as floats scaled by ten, while Sensor sends
        // them as whole numbers, with flow only as on or off.
        sensor = new GasAnalyzer("sensor", 0, 1.25f, 14.5f, 0.5f, 120, 800, 85, 1013, 1, 0, 95, "123456");
        capelec.start();
        sensor.start();
        page = new WebPage();
        assertEquals("success true", page.call("analizadorCapelec", "conectar", "127.0.0.1", capelec.port()).toString());
        assertEquals("success true", page.call("analizadorSensor", "conectar", "127.0.0.1", sensor.port()).toString());
    }

    @After
    public void stop() throws Exception {
        capelec.close();
        sensor.close();
    }

    @Test
    public void leerAnswersGasPressureAndSerial() throws Exception {
        // co bytes 0,125 give 1.25; Capelec's flow 50 gives 5 in whole tenths, its temperature 850 gives 85.0
        String readings = "1.25|14.5|0.5|120.0|800|85.0*101.3|5|3|95*AB123";
        // The analyzer sends gas, pressure and serial frames in random order, so leer is repeated
        // until one answer holds all three parts.
        assertEquals(readings, page.callUntil(readings, "analizadorCapelec", "leer", "9").text);
        // Sensor: flow on gives 1, and wu is 100 less the byte sent
        readings = "1.25|14.5|0.5|120|800|85*1013|1|95*123456";
        assertEquals(readings, page.callUntil(readings, "analizadorSensor", "leer", "0").text);
    }

    @Test
    public void sensorLeerOnASilentAnalyzerAnswersNoReadings() throws Exception {
        try (ServerSocket silent = new ServerSocket(0)) {
            assertEquals("success true", page.call("analizadorSensor", "conectar", "127.0.0.1", silent.getLocalPort()).toString());
            // A listener that never writes leaves every field empty, so only the separators
            // remain.
            assertEquals("|*", page.callUntil("|*", "analizadorSensor", "leer", "0").text);
        }
    }

    @Test
    public void escribirSendsCommandFrames() throws Exception {
        for (int n : new int[] {1, 2, 3, 4, 5, 7}) {
            assertEquals("success true", page.call("analizadorCapelec", "escribir", n).toString());
        }
        // Frames for commands 1 to 5 and 7 in the order sent; each frame's bytes sum to zero
        // modulo 256, e.g. 79 + 1 + 128 + 48 = 256 and 90 + 0 + 166 = 256.
        byte[] expected = {79, 1, (byte) 128, 48, 79, 1, (byte) 192, (byte) 240, 79, 1, 96, 80,
                79, 1, 80, 96, 90, 0, (byte) 166, 79, 1, 0, (byte) 176};
        long end = System.currentTimeMillis() + WebPage.WAIT_MS;
        // Bytes can reach the device after escribir has answered, so the test waits, bounded by
        // WAIT_MS, until all 23 have arrived.
        while (capelec.received().length < expected.length && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertArrayEquals(expected, capelec.received());
        // For Sensor's escribir, only the answer is checked.
        assertEquals("success true", page.call("analizadorSensor", "escribir", 1).toString());
    }

    @Test
    public void desconectarAndConectarWhereNothingListens() throws Exception {
        int closed = WebPage.closedPort();
        for (String service : new String[] {"analizadorCapelec", "analizadorSensor"}) {
            assertEquals("success true", page.call(service, "desconectar").toString());
            assertEquals(false, page.call(service, "conectar", "127.0.0.1", closed).success);
        }
    }
}
