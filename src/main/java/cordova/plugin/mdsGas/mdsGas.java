/*
 * Talks to a Modbus TCP device from a Cordova app through one static EasyModbus client. "conectar"
 * builds and connects the client, replacing and disconnecting any previous one. "leer" and
 * "escribir" then run holding-register reads and single-register writes on new threads, and
 * "desconectar" closes the link. Results and errors go back through the callback passed with each
 * action.
 */
package cordova.plugin.mdsGas;

import de.re.easymodbus.exceptions.ModbusException;
import de.re.easymodbus.modbusclient.ModbusClient;

import java.io.IOException;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class mdsGas extends CordovaPlugin {
    static ModbusClient modbusClient;
    static boolean wCmd;
    Thread newThread = null;
    Thread newThread2 = null;
    Thread newThread3 = null;

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {

        if (action.equals("conectar")) {

            String ip = args.getString(0);
            int port = args.getInt(1);
            int timeout = args.getInt(2);
            // A client still connected is disconnected before the new one takes its place.
            ModbusClient anterior = modbusClient;
            modbusClient = new ModbusClient(ip, port);
            modbusClient.setConnectionTimeout(timeout);
            try {
                // The new client is installed before the old one is disconnected, so a failed
                // Connect leaves the new, unconnected client in place.
                if (anterior != null && anterior.isConnected()) { anterior.Disconnect(); }
                modbusClient.Connect();
                callbackContext.success("Conectado: " + modbusClient.isConnected() + " Ip: " + modbusClient.getipAddress());
            } catch (IOException e) {
                callbackContext.error(e.getMessage());
            }
            return true;

        } else if (action.equals("leer") && modbusClient.isConnected()){

            // This is the number of holding registers to read, starting at address 0. If the
            // client is not connected, the chain ends in return false instead.
            int leer = args.getInt(0);
            
            newThread = new Thread(() -> {
                try {

                    int[] registers = modbusClient.ReadHoldingRegisters(0,leer);
                    String resp = "";
                    for (int i = 0; i < registers.length; i++) {

                        // Each value is followed by "|", so registers 12, 0 and 300 give
                        // "12|0|300|", and zero registers give an empty string.
                        resp = resp + String.valueOf(registers[i])+"|";

                    }
                    callbackContext.success(resp);
                } catch (ModbusException | IOException e) {
                    callbackContext.error(e.getMessage());
                }});
            if (!newThread.isAlive()) { newThread.start(); }

            return true;
        } else if (action.equals("escribir")&& modbusClient.isConnected()) {

            // These are the register address and value for a single-register write. Success
            // reports "true" once the write returns.
            int dir = args.getInt(0);
            int valor = args.getInt(1);

            newThread2 = new Thread(() -> {
                try {
                    modbusClient.WriteSingleRegister(dir, valor);
                    callbackContext.success("true");
                } catch (ModbusException | IOException e) {
                    callbackContext.error(e.getMessage());
                }});
            if (!newThread2.isAlive()) { newThread2.start(); }

            return true;
        } else if (action.equals("desconectar")) {
            try {
                // The message reads isConnected after the disconnect, so a completed disconnect
                // shows "Conectado: false".
                modbusClient.Disconnect();
                callbackContext.success("Conectado: " + modbusClient.isConnected() + " Ip: " + modbusClient.getipAddress());
            } catch (IOException e) {
                callbackContext.error(e.getMessage());
            }
            return true;
        } else  {return false;}
    }



}
