/*
 * Drives a measuring device over a raw TCP socket using short binary frames. conectar opens the
 * socket and caches its streams. Each leer starts a thread running datos, which alternates between
 * two request frames and turns the reply bytes into readings. getSerial and escribir run command
 * helpers on threads that hold the class lock; each helper resends its frame every 200 ms, for up
 * to 10 tries, until the expected reply arrives. Static flags are shared between polls and
 * commands: inCmd stops polls from writing while a command owns the socket, and cmd139 picks the
 * next poll frame. Many failures come back as success results that carry the exception message.
 */
package cordova.plugin.opacimetroCapelec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.Socket;
import java.net.UnknownHostException;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class opacimetroCapelec extends CordovaPlugin {

    /**
     * Readings are kept as strings in static fields, so each one holds its last computed value
     * between polls.
     */
    static String opaK,opaCru,opaBee,opaCorr,tempGas,wu,tempTubo,buffer;
    static Socket socket;
    InputStream input = null;
    OutputStream output = null;

    Thread newThread=null;
    Thread newThread2=null;

    /**
     * attenuation is the constant in the k formula used by datos: k = -(1/0.43)·ln(1 - N/100).
     */
    static float toeAttenuation = 0.215f, attenuation = 0.43f;

    /**
     * cmd139 chooses the frame for the next poll, leido records whether the last poll received any
     * bytes, and inCmd is true while a command helper owns the socket.
     */
    static boolean cmd139 = true, leer139 = false, leido = false, inCmd = false;
    /**
     * These count consecutive polls with no reply to the first and second frame, and reset to 0
     * once bytes arrive.
     */
    static int cCmd1, cCmd2;
    static int callCount=0;
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {


        if (action.equals("conectar")) {
            String ip = args.getString(0);
            int puerto = args.getInt(1);

            try {
                // A connection still open is closed before the new one takes its place.
                if (socket != null) { socket.close(); }
                socket = new Socket(ip, puerto);
                // With a 500 ms read timeout, a blocking read fails with SocketTimeoutException,
                // an IOException, rather than hanging; the readers here only call read after
                // available() reports bytes.
                socket.setSoTimeout(500);

                input = socket.getInputStream();
                output = socket.getOutputStream();
                callbackContext.success("true");
            } catch (final UnknownHostException e) {
                callbackContext.error(e.getMessage());
            } catch (final IOException e) {
                callbackContext.error(e.getMessage());
            }

            return true;
        }

        if (action.equals("leer") && socket.isConnected() ) {
            float temperatura =  Float.parseFloat(args.getString(0));

            // Each poll runs on its own thread, so execute returns at once and the result arrives
            // later through the same callback.
            newThread =new Thread(() -> {
                try {
                    // While a command loop is running, this poll sends nothing.
                    if(!inCmd) {
                        datos(output, input, temperatura, callbackContext);
                    }
                    // An empty success reports that this poll gave no reading.
                    if(!callbackContext.isFinished()){
                        callbackContext.success("");
                    }
                } catch(Exception ex){
                    callbackContext.success(ex.getMessage());
                }
            });
            newThread.start();
            return true;

        }
        if (action.equals("getSerial") && socket.isConnected() ) {

            // One command at a time: commands share the socket and inCmd.
            newThread =new Thread(() -> { synchronized (opacimetroCapelec.class) {
                try {
                    getSerial(output,input,callbackContext);

                } catch(Exception ex){
                    callbackContext.success(ex.getMessage());
                }
            }});
            newThread.start();
            return true;

        }
        if (action.equals("escribir")  && socket.isConnected() ) {

           String comando = args.getString(0);
           String serial = args.getString(1);


            newThread2 =new Thread(() -> { synchronized (opacimetroCapelec.class) {

                // A comando other than these four runs nothing and sends no result.
                switch (comando) {
                    case "Z":
                        zero(output,input,callbackContext);
                        // This fixed string reaches JavaScript only if zero has not already
                        // finished the callback with its error after ten failed tries.
                        callbackContext.success("true_zero");
                        break;
                    case "LED_ON":
                        led_on(output,input,callbackContext);
                        callbackContext.success("true_led_on");
                        break;
                    case "LED_OFF":
                        led_off(output,input,callbackContext);
                        callbackContext.success("true_led_off");
                        break;
                    case "SERIAL":
                        setSerial(output,input,serial,callbackContext);
                        callbackContext.success("serial_write");
                        break;
                }
            }});

            // newThread2 has just been created and never started, so this check always passes; a
            // command still running makes it wait on the class lock.
            if (!newThread2.isAlive()) {
                newThread2.start();
            }
            return true;
        }
        if (action.equals("desconectar")  && socket.isConnected() ) {
            try {
                // close is repeated until isClosed reports true.
                do {
                    socket.close();
                } while (!socket.isClosed());
                callbackContext.success("true");

            } catch (final UnknownHostException e) {

                callbackContext.success(e.getMessage());
            } catch (final IOException e) {

                callbackContext.success(e.getMessage());
            }
            return true;
        }

        return false;
    }

    private static void datos(OutputStream output, InputStream input,float temperatura, CallbackContext callbackContext) {

        try {
            callCount++;

            byte[] msg = new byte[2];
            int readed, charbuffer[], i;
            // Polls alternate: with cmd139 true, this poll sends the first frame and clears the
            // flag, and the next poll sends the second frame and sets it again, so two polls are
            // needed to refresh every reading.
            if (cmd139) {
                leido = false;
                cmd139 = false;

                msg[0] = (byte) 0x8b;
                msg[1] = 0x75;
                output.write(msg);
                // After 25 ms, only bytes already buffered are read; a later reply counts as
                // missing here, and its bytes stay in the stream until a later read.
                sleep(25,callbackContext);

                if (input.available() != 0) {
                    cCmd1 = 0;
                    leido = true;
                    i = 0;
                    // A new int array starts zero-filled, so += simply stores each byte (0 to
                    // 255). Up to 100 bytes are taken, and slots that are never filled stay 0.
                    charbuffer = new int[100];
                    do {
                        readed = input.read();
                        charbuffer[i] += readed;
                        i++;
                    } while (input.available() > 0 && i < charbuffer.length);

                    // The reply must begin with 139, the value of the first byte sent, and hold at
                    // least three bytes.
                    if ((charbuffer[0] == 139) && (i > 2)) {
                        try {
                            // For example, bytes 2 and 38 give 2*256+38 = 550, which becomes 55.0.
                            opaCru = String.valueOf((charbuffer[1] * 256) + charbuffer[2]);
                            opaCru = String.valueOf(Float.parseFloat(opaCru) / 10);
                            // With 55.0, k = -(1/0.43)·ln(0.45) ≈ 1.857; setScale with
                            // RoundingMode.UP rounds away from zero, giving 1.9.
                            opaK = String.valueOf(-(1.0f / attenuation) * Math.log(1.0f - Float.parseFloat(opaCru) / 100.0f));
                            opaK = String.valueOf(BigDecimal.valueOf(Double.valueOf(opaK)).setScale(1, RoundingMode.UP));
                            callbackContext.success("139|" + opaCru + "|" + opaK);
                        } catch (NumberFormatException  e) {
                            callbackContext.success(e.getMessage());


                        }
                    }
                } else {cCmd1++;}

            } else {
                cmd139 = true;
                msg[0] = 0x75;
                msg[1] = (byte) 0x8b;
                output.write(msg);
                sleep(25,callbackContext);

                if (input.available() != 0) {
                    leido = true;
                    cCmd2 = 0;
                    i = 0;
                    charbuffer = new int[100];
                    do {
                        readed = input.read();
                        charbuffer[i] += readed;
                        i++;
                    } while (input.available() > 0 && i < charbuffer.length);
                    // The reply must begin with 117 and hold at least four bytes; with exactly
                    // four, charbuffer[4] is still 0 from the fresh array.
                    if ((charbuffer[0] == 117) && (i > 3)) {
                        try {
                            opaCorr = String.valueOf((charbuffer[1] * 256) + charbuffer[2]);
                            opaCorr = String.valueOf(Float.parseFloat(opaCorr) / 10);
                            // For example, 36.0 gives 1 - sqrt(1 - 0.36) = 0.2, so the result is
                            // 20.0.
                            opaCorr = String.valueOf(BigDecimal.valueOf((1.0 - Math.pow((1 - (Float.parseFloat(opaCorr) / 100)), 0.5)) * 100)
                                    .setScale(1, RoundingMode.UP));

                            // Values above 90 are scaled by 102.3/96.9; for example, 95.0 becomes
                            // 100.294, which rounds up to 100.3.
                            if (Float.parseFloat(opaCorr) > 90.0f) {
                                opaCorr = String.valueOf(BigDecimal.valueOf((Float.parseFloat(opaCorr) * 102.3) / 96.9)
                                        .setScale(1, RoundingMode.UP));
                            }

                            tempGas = String.valueOf(charbuffer[3]);
                            tempTubo = String.valueOf(charbuffer[4]);
                            // wu is 1.25 times the tube temperature and is fixed at 100 above 80;
                            // 40 gives 50, and 80 already gives 100.
                            if (Float.parseFloat(tempTubo) > 80.0f) {
                                wu = "100";
                            } else {
                                wu = String.valueOf(Math.round((1.25 * Float.parseFloat(tempTubo))));
                            }
                        } catch (NumberFormatException e) {
                            callbackContext.success(e.getMessage());
                        }

                        // A result is sent only when wu is above 0; a tube temperature of 0 sends
                        // no 117 result, and leer then finishes with an empty string.
                        if (Float.parseFloat(wu) > 0f) {
                            callbackContext.success("117|" + opaCorr + "|" + tempGas + "|" + tempTubo + "|" + wu);
                        }
                    }
                }else{ cCmd2++; }

            }
        } catch (IOException e) {
           // An I/O failure comes back as success with the exception text, so JavaScript has to
           // tell it apart by content.
           callbackContext.success(e.getMessage());
        }

    }

    /**
     * Retries the zero command every 200 ms until the device echoes 108, 148, and gives up with an
     * error after 10 attempts. On success it hands the socket back to polling, starting with the
     * 139 frame.
     */
    private static void zero(OutputStream output, InputStream input,CallbackContext callbackContext) {
        // inCmd is set before the first write, so polls that start meanwhile skip sending.
        inCmd=true;
        int charbuffer[], i,  readed;
        boolean pending = true;
        int retries = 0;
        byte[] msg = new byte[2];
        msg[0] = (byte) 0x6c;
        // The two frame bytes add up to 256, the same rule checksum builds into computed frames.
        msg[1] = (byte) 0x94;
        try {


            do {

                output.write(msg);

                sleep(200,callbackContext);
                if (input.available() != 0) {
                    i = 0;
                    charbuffer = new int[100];

                    do {
                        readed = input.read();
                        charbuffer[i] += readed;
                        i++;
                    } while (input.available() > 0 && i < charbuffer.length);
                    if (charbuffer[0] == 108 && charbuffer[1] == 148) {
                        pending = false;
                        inCmd = false;
                        cmd139 = true;

                    }
                }

            } while (pending && ++retries < 10);
            if (pending) {
                inCmd = false;
                callbackContext.error("Sin respuesta del equipo");
            }
        } catch (IOException e) {
            // inCmd is cleared on every exit path; if it stayed true, every later poll would skip
            // sending.
            inCmd = false;
            callbackContext.success(e.getMessage());
        }

    }

    /**
     * Follows the same retry shape as zero: a fixed 4-byte frame whose bytes sum to 256, accepted
     * when the reply begins 99, 157.
     */
    private static void led_on(OutputStream output, InputStream input,CallbackContext callbackContext) {
        inCmd=true;

        int charbuffer[], i, readed;
        boolean pending = true;
        int retries = 0;
        byte[] msg = new byte[4];
        msg[0] = (byte) 0x63;
        msg[1] = (byte) 0x00;
        msg[2] = (byte) 0x64;
        msg[3] = (byte) 0x39;
        try {


            do {
                output.write(msg);
                sleep(200,callbackContext);
                if (input.available() != 0) {
                    i = 0;
                    charbuffer = new int[100];
                    do {
                        readed = input.read();
                        charbuffer[i] += readed;
                        i++;
                    } while (input.available() > 0 && i < charbuffer.length);
                    if (charbuffer[0] == 99 && charbuffer[1] == 157) {
                        pending = false;
                        inCmd = false;
                        cmd139 = true;
                    }
                }
            } while (pending && ++retries < 10);
            if (pending) {
                inCmd = false;
                callbackContext.error("Sin respuesta del equipo");
            }
        } catch (IOException e) {
            inCmd = false;
            callbackContext.success(e.getMessage());
        }

    }
    /**
     * Differs from led_on only in its third and last bytes, which still sum to 256, and it waits
     * for the same 99, 157 reply.
     */
    private static void led_off(OutputStream output, InputStream input,CallbackContext callbackContext) {
        inCmd=true;

        int charbuffer[], i, readed;
        boolean pending = true;
        int retries = 0;
        byte[] msg = new byte[4];
        msg[0] = (byte) 0x63;
        msg[1] = (byte) 0x00;
        msg[2] = (byte) 0x00;
        msg[3] = (byte) 0x9D;

        try {


            do {
                output.write(msg);

                sleep(200,callbackContext);
                if (input.available() != 0) {
                    i = 0;
                    charbuffer = new int[100];
                    do {
                        readed = input.read();
                        charbuffer[i] += readed;
                        i++;
                    } while (input.available() > 0 && i < charbuffer.length);

                    if (charbuffer[0] == 99 && charbuffer[1] == 157) {
                        pending = false;
                        inCmd = false;
                        cmd139 = true;
                    }
                }

            } while (pending && ++retries < 10);
            if (pending) {
                inCmd = false;
                callbackContext.error("Sin respuesta del equipo");
            }
        } catch (IOException e) {
            inCmd = false;
            callbackContext.success(e.getMessage());
        }

    }

    private static void getSerial(OutputStream output, InputStream input,CallbackContext callbackContext) {
        inCmd = true;
        int charbuffer[], i;
        boolean pending=true;
        int retries = 0;
        int readed;
        byte[] msg = new byte[4];

        msg[0] = (byte) 0x6D;
        msg[1] = (byte) 0x16;
        msg[2] = 0x06;
        // The checksum of 109 + 22 + 6 = 137 is (4096 - 137) % 256 = 119, so the four bytes total
        // 256.
        msg[3] = checksum(msg);

        try {


            do {
                output.write(msg);
                sleep(200,callbackContext);

                if ((input.available() != 0)) {
                    i = 0;
                    charbuffer = new int[100];

                    do {
                        readed = input.read();
                        charbuffer[i] += readed;
                        i++;
                    } while (input.available() > 0 && i < charbuffer.length);

                    // Only the first reply byte is checked; the next six are read as characters,
                    // and slots that never arrived give char 0.
                    if (charbuffer[0] == 109) {
                        pending = false;
                        inCmd = false;
                        cmd139=true;
                        String serial = "" + (char) charbuffer[1] + (char) charbuffer[2] + (char) charbuffer[3]
                                + (char) charbuffer[4] + (char) charbuffer[5] + (char) charbuffer[6];

                        // The success is sent here, so the caller in execute adds nothing after
                        // getSerial.
                        callbackContext.success(serial);
                    }
                }

            } while (pending && ++retries < 10);
            if (pending) {
                inCmd = false;
                callbackContext.error("Sin respuesta del equipo");
            }
        } catch (IOException e) {
            inCmd = false;
            callbackContext.success(e.getMessage());
        }
    }

    private static void setSerial(OutputStream output, InputStream input,String  val, CallbackContext callbackContext) {
        // Values shorter than six characters are rejected before inCmd is set; longer values use
        // only their first six characters.
        if (val.length() < 6) {
            callbackContext.error("El serial debe tener seis caracteres");
            return;
        }
        inCmd = true;
        int charbuffer[], i;
        boolean pending=true;
        int retries = 0;
        int readed;
        byte[] msg = new byte[10];

        msg[0] = (byte) 0x6e;
        msg[1] = (byte) 0x16;
        msg[2] = 0x06;
        // Casting a char to byte keeps only its low 8 bits.
        msg[3] = (byte) val.charAt(0);
        msg[4] = (byte) val.charAt(1);
        msg[5] = (byte) val.charAt(2);
        msg[6] = (byte) val.charAt(3);
        msg[7] = (byte) val.charAt(4);
        msg[8] = (byte) val.charAt(5);

        msg[9] = checksum(msg);

        try {


            do {
                output.write(msg);
                sleep(200,callbackContext);

                if ((input.available() != 0)) {
                    i = 0;
                    charbuffer = new int[100];

                    do {
                        readed = input.read();
                        charbuffer[i] += readed;
                        i++;
                    } while (input.available() > 0 && i < charbuffer.length);

                    if (charbuffer[0] == 110 && charbuffer[1] == 146) {
                        pending = false;
                        inCmd = false;
                            cmd139 = true;


                    }
                }

            } while (pending && ++retries < 10);
            if (pending) {
                inCmd = false;
                callbackContext.error("Sin respuesta del equipo");
            }
        } catch (IOException e) {
            inCmd = false;
            callbackContext.success(e.getMessage());
        }
    }

    private static void sleep(int ms,CallbackContext callbackContext) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // An interrupt cuts the wait short and is reported as success carrying the message.
            callbackContext.success(e.getMessage());
        }
    }

    // checksum over all bytes except the last one (which holds the checksum)
    private static byte checksum(byte[] msg) {
        int i = 0, total = 0;
        int size = msg.length;

        for (i = 0; i < size - 1; i++) {
            // Adding 256 and taking % 256 maps a signed byte from -128..127 to 0..255.
            total += ((msg[i] + 256) % 256);

        }
        // The result makes every byte of the frame add up to a multiple of 256; adding 4096 keeps
        // the difference non-negative for any total up to 4096.
        return (byte) ((4096 - total) % 256);

    }

}
