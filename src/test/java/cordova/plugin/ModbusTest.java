/*
 * Tests the two Modbus plugins against a local ModbusGasAnalyzer whose registers from address 0
 * hold 10, 0, 7 and 500. mdsGas is given the port and a timeout, while mdsGasReset takes only the
 * address and reaches the device on port 502. Each test creates its own device, which @After
 * closes only when one was made.
 */
package cordova.plugin;

import static org.junit.Assert.assertEquals;

import devices.ModbusGasAnalyzer;

import io.cordova.hellocordova.WebPage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** mdsGas and mdsGasReset against the Modbus gas analyzer holding registers 10, 0, 7, 500. */
@RunWith(RobolectricTestRunner.class)
public class ModbusTest {
    private ModbusGasAnalyzer device;
    private WebPage page;
    private int freePort;

    @Before
    public void startApp() throws Exception {
        page = new WebPage();
        // A free port for mdsGas's device, or for the refused connection in
        // conectarWhereNothingListens.
        freePort = WebPage.closedPort();
    }

    @After
    public void stop() {
        if (device != null) {
            device.close();
        }
    }

    @Test
    public void mdsGasReadsAndWritesRegisters() throws Exception {
        device = new ModbusGasAnalyzer(freePort, 10, 0, 7, 500);
        assertEquals("success Conectado: true Ip: 127.0.0.1", page.call("mdsGas", "conectar", "127.0.0.1", freePort, 1000).toString());
        // leer 3 lists the first three registers, each followed by a separator.
        assertEquals("success 10|0|7|", page.call("mdsGas", "leer", 3).toString());
        assertEquals("success true", page.call("mdsGas", "escribir", 1, 42).toString());
        assertEquals(42, device.register(1));
        assertEquals("success Conectado: false Ip: 127.0.0.1", page.call("mdsGas", "desconectar").toString());
    }

    @Test
    public void mdsGasResetReadsAndWritesRegistersOnPort502() throws Exception {
        // Port 502 is used because mdsGasReset's conectar is given no port.
        device = new ModbusGasAnalyzer(502, 10, 0, 7, 500);
        assertEquals("success Conectado a: 127.0.0.1", page.call("mdsGasReset", "conectar", "127.0.0.1").toString());
        assertEquals("success 10|0|7|500|", page.call("mdsGasReset", "leer", 4).toString());
        assertEquals("success Escrito: 1|42", page.call("mdsGasReset", "escribir", 1, 42).toString());
        // escribirMultiple takes address|value pairs split by semicolons: register 2 gets 5 and
        // register 3 gets 6.
        assertEquals("success true", page.call("mdsGasReset", "escribirMultiple", "2|5;3|6").toString());
        assertEquals("42 5 6", device.register(1) + " " + device.register(2) + " " + device.register(3));
        // the analyzer holds no register 99
        assertEquals(false, page.call("mdsGasReset", "escribirMultiple", "2|5;99|6").success);
        assertEquals("success Conectado: false Ip: 127.0.0.1", page.call("mdsGasReset", "desconectar").toString());
    }

    @Test
    public void conectarWhereNothingListens() throws Exception {
        // No device is created here, so both conectar calls fail, and device stays null for
        // @After.
        assertEquals(false, page.call("mdsGas", "conectar", "127.0.0.1", freePort, 1000).success);
        assertEquals(false, page.call("mdsGasReset", "conectar", "127.0.0.1").success);
    }
}
