/*
 * Reads rpm and temperature from a device over a TCP socket for a Cordova app. Each line carries
 * either a number for the rpm or "T" followed by the temperature. "conectar" opens the static
 * socket and reader, each "leer" reads one line on its own thread under the class lock, and
 * "desconectar" closes the socket. rpm, tmp and conectado are static, so each report combines the
 * newest line with values kept from earlier lines.
 */
package cordova.plugin.captadorCapelec;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.Socket;
import java.net.UnknownHostException;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class captadorCapelec extends CordovaPlugin {
    static Socket socket=null;
    BufferedReader reader = null;
    /**
     * These are never reset, so they persist across reads and reconnects. Until a value has been
     * set, string concatenation prints it as "null".
     */
    static String rpm,tmp, conectado;
    Thread newThread = null;

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {

      if (action.equals("conectar")) {
            String ip = args.getString(0);
            int port = args.getInt(1);

            // A connection still open is closed before the new one takes its place.
            try {  if (socket != null) { socket.close(); }
                socket = new Socket(ip, port);
                InputStream inputStream = socket.getInputStream();
                reader = new BufferedReader(new InputStreamReader(inputStream));
                // A read that waits more than 1000 ms for a line fails with a timeout, which the
                // leer branch reports.
                socket.setSoTimeout(1000);
                callbackContext.success("true");

            } catch (UnknownHostException e) {
                callbackContext.error(e.getMessage());

            } catch (IOException e) {
                callbackContext.error(e.getMessage());
            }
            return true;

        } else if (action.equals("leer") && socket.isConnected()) {

            // One read at a time: reads share the reader and the static fields.
            newThread = new Thread(() -> { synchronized (captadorCapelec.class) {
                try {

                    String x = reader.readLine();
                    // readLine gives null once the device has closed the connection.
                    if (x == null) { throw new EOFException("Connection closed"); }

                    // numeric lines carry the rpm, lines starting with "T" the temperature
                    if (isNumeric(x)){
                        // Example: "1500" sets rpm to 1500 and the state to "1". A following "T82"
                        // keeps both and reports "1500|82|1".
                        rpm = x.trim();
                        // The comparison is numeric, so "0.0" or "000" also gives state "0".
                        if(Double.parseDouble(rpm) == 0){
                            conectado = "0";
                        }else{
                            conectado = "1";
                        }
                    } else if(x.length()>0){
                        if("T".equals(x.substring(0,1))){
                            tmp = x.substring(1);
                        }

                    }

                    // A report goes out for every line, including lines that match neither case,
                    // which repeat the last values.
                    callbackContext.success(rpm+"|"+tmp+"|"+conectado);

                } catch (IOException e) {
                    // Read errors, including the timeout, are reported through success with the
                    // message.
                    callbackContext.success(e.getMessage());
                }}});
            if (!newThread.isAlive()) { newThread.start(); }

            return true;
        } else if (action.equals("desconectar") && socket.isConnected()) {

            try {do { socket.close(); } while (!socket.isClosed()); callbackContext.success("true");

            } catch (UnknownHostException e) {
                callbackContext.error(e.getMessage());
            } catch (IOException e) {callbackContext.error(e.getMessage());}

            return true;
        } else  {return false;}
    }

    /**
     * strNum must not be null: parseDouble throws NullPointerException for it, which is not caught.
     */
    public static boolean isNumeric(String strNum) {
        // parseDouble ignores leading and trailing whitespace, so " 1500 " counts as numeric. The
        // caller trims before storing.
        try {
            double d = Double.parseDouble(strNum);
        } catch (NumberFormatException nfe) {
            return false;
        }
        return true;
    }

}
