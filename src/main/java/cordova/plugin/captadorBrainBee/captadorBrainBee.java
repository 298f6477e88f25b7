/*
 * Connects to a device over a plain TCP socket and turns its text lines into rpm and temperature
 * readings for a Cordova app. "conectar" must come first: it opens the static socket and the
 * reader that "leer" uses, and "desconectar" closes the socket. Each "leer" call reads one line on
 * its own thread and reports "rpm|temperature|state" through the callback. The class lock
 * serializes reads, because they share the reader and the static result fields.
 */
package cordova.plugin.captadorBrainBee;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Arrays;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class captadorBrainBee extends CordovaPlugin {
    static Socket socket=null;
    BufferedReader reader = null;
    /**
     * These hold the results of the last read. rpm and tmp are set to empty after each reported
     * reading, so a line without a temperature reports an empty one.
     */
    static String rpm,tmp, conectado;
    Thread newThread = null;

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {

        int  tiempoEspera=1; // read timeout in seconds
        if (action.equals("conectar")) {
            String ip = args.getString(0);
            int port = args.getInt(1);

            // A connection still open is closed before the new one takes its place.
            try {  if (socket != null) { socket.close(); }
                socket = new Socket(ip, port);
                InputStream inputStream = socket.getInputStream();
                reader = new BufferedReader(new InputStreamReader(inputStream));
                // setSoTimeout takes milliseconds, so this is 1000 ms. A read that waits longer
                // fails with a timeout.
                socket.setSoTimeout(1000*tiempoEspera);
                callbackContext.success("true");

            } catch (UnknownHostException e) {
                callbackContext.error(e.getMessage());

            } catch (IOException e) {
                callbackContext.error(e.getMessage());
            }
            // Results arrive later through the callback. An unknown action, or "leer" or
            // "desconectar" while the socket is not connected, ends in return false.
            return true;

        } else if (action.equals("leer") && socket.isConnected()) {

            // One read at a time: reads share the reader and the static fields.
            newThread = new Thread(() -> { synchronized (captadorBrainBee.class) {
                try {
                    conectado="0";
                    String linea = reader.readLine();
                    // readLine gives null once the device has closed the connection.
                    if (linea == null) { throw new EOFException("Connection closed"); }
                    // line format: <rpm>T<temperature>
                    String valores[] = (linea.split("T"));
                    // A line with no "T" is padded to two entries, the second null, so valores[1]
                    // can be tested. Parts after a second "T" are dropped.
                    valores = Arrays.copyOf(valores, 2);
                if (valores.length > 0){
                    // split("") yields one element per character, so this needs at least six
                    // characters: a leading character, then the five-character rpm field.
                    if (valores[0].split("").length > 5){
                      // Example: "+01500T85" gives rpm "01500" and tmp "85", reported as
                      // "01500|85|1".
                      if (valores[0] != null){  rpm = valores[0].substring(1,6); }
                      if ("-----".equals(rpm)||"".equals(rpm) ) { rpm="0";}

                        if ("0".equals(rpm) ) {conectado="0";} else {conectado="1";}
                      if (valores[1] != null){  tmp = valores[1];    }

                      callbackContext.success(rpm+"|"+tmp+"|"+conectado);
                        rpm="";tmp="";

                    } else {
                        // A line too short to hold an rpm gives no reading.
                        callbackContext.success("");
                    }}

                } catch (IOException e) {
                    // Read failures, including the timeout, go through success with the exception
                    // message, not through error.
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

    private void coolMethod(String message, CallbackContext callbackContext) {
        if (message != null && message.length() > 0) {
            callbackContext.success(message);
        } else {
            callbackContext.error("Expected one non-empty string argument.");
        }
    }




    private static void sleep(int mls,CallbackContext cb) {
        try {
            Thread.sleep(mls);
        } catch (InterruptedException e) {cb.error(e.getMessage());}
    }
}
