/*
 * Bridges JavaScript calls to a Modbus TCP device through one shared client. The conectar action
 * must succeed first, because each other action runs only while that client reports a live
 * connection. Replies are plain strings sent back through the Cordova callback.
 */
package cordova.plugin.mdsGasReset;

import de.re.easymodbus.exceptions.ModbusException;
import de.re.easymodbus.modbusclient.ModbusClient;

import java.io.IOException;
import java.net.InetAddress;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class mdsGasReset extends CordovaPlugin {

    /**
     * Static, so all plugin instances share one connection, and each successful conectar replaces
     * it.
     */
    static ModbusClient modbusClient;
    Thread newThread = null;
    Thread newThread2 = null;
    Thread newThread3 = null;

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {

        if (action.equals("conectar")) {
            String ip = args.getString(0);
            try {
                // A reachability probe of up to 1000 ms runs before any Modbus connect, so an
                // unreachable host gets an error and leaves the existing client untouched.
                boolean verificaServer = InetAddress.getByName(ip).isReachable(1000);
                if (verificaServer) {
                    // The old client is disconnected before it is replaced, so its socket is not
                    // left open when the reference is overwritten.
                    if (modbusClient != null) {

                        if (modbusClient.isConnected()) {
                            modbusClient.Disconnect();
                        }
                    }

                    modbusClient = new ModbusClient(ip, 502);
                    modbusClient.setConnectionTimeout(1000);
                    modbusClient.Connect();

                    callbackContext.success("Conectado a: " + ip);
                } else {
                    callbackContext.error("No se puede conectar al host: " + ip);

                }
            } catch (IOException e) {
                callbackContext.error(e.getMessage());
            }
            return true;
        }
        // When no connected client exists, this and the later action checks fail, and execute ends
        // with false, which Cordova treats as an unknown action.
        if (action.equals("leer") && modbusClient != null && modbusClient.isConnected()) {
            try {
                // lectura de registros holding desde la direccion 0
                int nregistros = args.getInt(0);
                // Reading always starts at register 0; for registers 5, 0 and 12 the reply is
                // "5|0|12|", with a trailing separator after the last value.
                int[] buscar = modbusClient.ReadHoldingRegisters(0, nregistros);
                String myString = "";
                for (int i = 0; i < buscar.length; i++) {
                    myString = myString +  String.valueOf(buscar[i]) + "|";

                }
                callbackContext.success(myString);
            } catch (ModbusException |IOException e) {
                callbackContext.error(e.getMessage());
            }
             return true;
            }

        if (action.equals("escribir")&& modbusClient != null && modbusClient.isConnected()) {
            int ModBusDir = args.getInt(0);
            int ModBusValor = args.getInt(1);
            try {

                modbusClient.WriteSingleRegister(ModBusDir, ModBusValor); // escribir valor a un registro
                Thread.sleep(100);
                callbackContext.success("Escrito: " + ModBusDir + "|" + ModBusValor);
            } catch (InterruptedException | ModbusException |IOException e) {
                callbackContext.error(e.getMessage());
            }
            return true;
        }
        if (action.equals("desconectar")&& modbusClient != null && modbusClient.isConnected()) {

            try {

                modbusClient.Disconnect();
                // This runs after Disconnect, so the message carries the client's state and
                // address as they are once the connection is closed.
                callbackContext.success("Conectado: " + modbusClient.isConnected() + " Ip: " + modbusClient.getipAddress());
            } catch (IOException e) {
                callbackContext.error(e.getMessage());
            }
            return true;
        }

        // formato de entrada: "direccion|valor;direccion|valor;..."
        if (action.equals("escribirMultiple") && modbusClient != null && modbusClient.isConnected() ){
            String valores = args.getString(0);
            String[] entradas = valores.split(";");

            // Entries are written in order, each as its own single-register write; "10|1;11|0"
            // writes 1 to register 10 and then 0 to register 11.
            for(String s:entradas) {
                String[] vals = s.split("\\|");
                int addr = Integer.parseInt(vals[0]);
                int val = Integer.parseInt(vals[1]);
                try {
                    modbusClient.WriteSingleRegister(addr, val);
                } catch (ModbusException |IOException e) {
                    // A Cordova callback delivers only its first result, so the first failure is
                    // the one reported.
                    callbackContext.error(e.getMessage());
                }
            }
            // Writes that succeeded before a failing entry stay written, and later entries are
            // still attempted.
            callbackContext.success("true");
            return true ;
        }

        return false;
    }


}
