/*
 * Drives an opacity meter over a TCP socket for a Cordova app. conectar opens the shared static
 * socket, and leer, getSerial and escribir each start a new thread that writes a short command
 * frame, waits a fixed time, drains whatever bytes are available and answers the JavaScript
 * callback. Polling with leer alternates between two requests, the 139 opacity reading and the 117
 * correction reading, by flipping cmd139 on every call. zero, getSerial and setSerial run under
 * the class lock and set inCmd while they talk to the device, so a poll arriving meanwhile sends
 * nothing and replies with an empty string; when the device answers they reset cmd139, and the
 * next poll starts with the opacity request. Parsed values live in static string fields that every
 * thread and plugin instance shares.
 */
package cordova.plugin.opacimetroSensor;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Arrays;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class opacimetroSensor extends CordovaPlugin {

  /**
   * Static, so one connection is shared by every instance; input and output are taken from it in
   * conectar and passed to each command.
   */
  static Socket socket;
  InputStream input = null;
  OutputStream output = null;

  Thread newThread = null;
  Thread newThread2 = null;
  
  /**
   * Latest parsed values, kept as strings and overwritten by each successful reply; tempGas,
   * tempTubo and powerPercent are written by both the 139 and the 117 reply.
   */
  static String rawOpacity, opacityBee, opaCorr, kFactor, cad; //139-117
  static String tempGas, tempTubo, powerPercent;
  static float gasCoefficient = 0.43f, ltoe = 0.364f;
  
  /**
   * cmd139 chooses the next poll's request and flips on every datos call; inCmd is true while
   * zero, getSerial or setSerial holds the device.
   */
  static boolean cmd139 = true, leido, leer139, inCmd;
  /**
   * cCmd1 and cCmd2 count consecutive polls of each request that found no reply, and drop back to
   * zero as soon as bytes arrive.
   */
  static int cCmd2, cCmd1, bandera;

  @Override
  public boolean execute(final String action, JSONArray data, final CallbackContext callbackContext) throws JSONException {
    if (action.equals("conectar")) {
      String ip = data.getString(0);
      int port = data.getInt(1);
      int timeout = 1000;
      try {
        // A connection still open is closed before the new one takes its place.
        if (socket != null) { socket.close(); }
        socket = new Socket(ip, port);
        // Reads block at most 1000 ms; a timeout surfaces as an IOException, which each command
        // reports through success.
        socket.setSoTimeout(timeout);
        input = socket.getInputStream();
        output = socket.getOutputStream();
        callbackContext.success("true");
      } catch (UnknownHostException e) {
        callbackContext.error(e.getMessage());
      } catch (IOException e) {
        callbackContext.error(e.getMessage());
      }
      return true;
    } else if (action.equals("leer") && socket.isConnected()) {
      // A temperature that is not a number throws NumberFormatException here, before any thread
      // starts.
      final float oiltemp = Float.parseFloat(data.getString(0));
      newThread = new Thread(() -> {
        try {
          // While a command holds the device, the poll sends no request, so its frame is not
          // interleaved with the command's frames and replies.
          if (!inCmd) {
            datos(output, input, oiltemp, callbackContext);
          }
          // Replying with an empty string when no reading was sent still completes the callback, so
          // the caller can go on polling.
          if (!callbackContext.isFinished()) {
            callbackContext.success("");
          }
        } catch (Exception e) {
          callbackContext.success(e.getMessage());
        }
      });
      newThread.start();
      return true;
    } else if (action.equals("getSerial") && socket.isConnected()) {
      // One command at a time: commands share the socket and inCmd.
      newThread = new Thread(() -> { synchronized (opacimetroSensor.class) {
        try {
          getSerial(output, input, callbackContext);
        } catch (Exception e) {
          callbackContext.success(e.getMessage());
        }
      }});
      newThread.start();
      return true;
    } else if (action.equals("escribir") && socket.isConnected()) {
      String escribir = data.getString(0);
      final String value = data.getString(1);
      newThread2 = new Thread(() -> { synchronized (opacimetroSensor.class) {
        // LED_ON and LED_OFF only answer the callback without sending anything; a name that
        // matches no case leaves the callback unanswered.
        switch (escribir) {
          case "LED_ON":
            callbackContext.success("true_led_on");
            break;
          case "LED_OFF":
            callbackContext.success("true_led_off");
            break;
          case "Z":
            zero(output, input, callbackContext);
            callbackContext.success("true_zero");
            break;
          case "SERIAL":
            setSerial(output, input, value, callbackContext);
            callbackContext.success("serial_write");
            break;
        }
      }});
      // newThread2 is created just above and never started yet, so this check always passes; a
      // command still running makes it wait on the class lock.
      if (!newThread2.isAlive()) {
        newThread2.start();
      }
      return true;
    } else if (action.equals("desconectar") && socket.isConnected()) {
      try {
        // close() is repeated until isClosed() reports true.
        do {
          socket.close();
        } while (!socket.isClosed());
        callbackContext.success("true");
      } catch (UnknownHostException e) {
        callbackContext.success(e.getMessage());
      } catch (IOException e) {
        callbackContext.success(e.getMessage());
      }
      return true;
    }
    return false; //si ninguna información coincide, retornar false
  }

  /**
   * Sends one request per call, alternating between 139 and 117, gives the device 25 ms to answer
   * and reads only what is already available, so a reply that arrives later stays in the stream
   * for the next call.
   */
  private static void datos(OutputStream output, InputStream input, final float temperatura, CallbackContext callbackContext) {
    try {
      bandera++;
      byte[] peticion = new byte[2];
      if (cmd139) { //leer cmd 139 (Opacidad)
        leido = false;
        cmd139 = false;
        peticion[0] = 100; //comando 139
        // The two bytes sum to zero modulo 256, the same rule checksum() applies: 100 + (-100) =
        // 0.
        peticion[1] = -100; //checksum 156
        output.write(peticion);
        sleep(25, callbackContext);
        if (input.available() != 0) {
          cCmd1 = 0;
          leido = true;
          int i = 0;
          int[] allBytes = new int[1000];
          do {
            int readByte = input.read();
            allBytes[i] += readByte;
            i++;
          } while (input.available() > 0);
          // Each entry holds a byte from 0 to 255; entries no byte reached stay 0, so fields
          // missing from a short reply read as 0.
          allBytes = Arrays.copyOf(allBytes, 100);
          if (allBytes[0] == 100 && i > 2) { //si el dato leido en la primer posicion es 100 (tipo de comando 64) y hay algun dato en allBytes a partir de la posicion 2 o superior...
            try {
              // Bytes 1 and 2 form a big-endian count in tenths of a percent: 0x01, 0x2C gives
              // 300, which becomes 30.0.
              rawOpacity = String.valueOf((allBytes[1] * 256) + allBytes[2]);
              // A count of 999 or more sends nothing from this branch, so execute later answers
              // with an empty string.
              if(Float.parseFloat(rawOpacity) < 999){
                rawOpacity = String.valueOf(Float.parseFloat(rawOpacity) / 10f);
                // Readings from 98.0 up to the largest possible 99.8 are reported as 99.9.
                if (Float.parseFloat(rawOpacity) >= 98) {
                  rawOpacity = String.valueOf(99.9);
                }
                // k = -ln(1 - N/100) / 0.43: for N = 30.0, ln(0.7) = -0.357 gives 0.830, which
                // ROUND_UP at one decimal turns into 0.9.
                kFactor = String.valueOf( -(1/gasCoefficient) * Math.log(1 - (Float.parseFloat(rawOpacity) / 100)) );
                kFactor = String.valueOf( BigDecimal.valueOf(Double.valueOf(kFactor)).setScale(1, BigDecimal.ROUND_UP) );
                tempGas = String.valueOf(allBytes[3]);
                tempTubo = String.valueOf(allBytes[4]);
                // Power is tempTubo as a share of 75: 50 gives 66.666…, rounded up to 66.7, while
                // 74 or more is reported as 100.
                powerPercent = String.valueOf(Float.parseFloat(tempTubo) * 100f / 75f );
                if (Float.parseFloat(tempTubo) < 74) {
                  powerPercent = String.valueOf( BigDecimal.valueOf(Double.valueOf(powerPercent)).setScale(1, BigDecimal.ROUND_UP) );
                } else {
                  powerPercent = String.valueOf(100);
                }
                // The 139 reply carries only opacity and k; the temperatures and power set here
                // are sent with the next 117 reply.
                callbackContext.success("" + 139 + "|" + rawOpacity + "|" + kFactor);
              }
            } catch (NumberFormatException e) {
              callbackContext.success(e.getMessage());
            }
          }
        } else {
          cCmd1 = cCmd1 + 1;
        }
      } else { //leer cmd 117 (Corrección)
        cmd139 = true;
        peticion[0] = 117; //comando 117
        // 117 + (-117) = 0, so this frame also sums to zero modulo 256.
        peticion[1] = -117; //checksum 139
        output.write(peticion);
        sleep(25, callbackContext);
        if (input.available() != 0) {
          leido = true;
          cCmd2 = 0;
          int i = 0;
          int[] allBytes = new int[1000];
          do {
            int readByte = input.read();
            allBytes[i] += readByte;
            i++;
          } while (input.available() > 0);
          allBytes = Arrays.copyOf(allBytes, 100);
          if (allBytes[0] == 117 && i > 3) { //si el dato leido en la primer posicion es 117 (tipo de comando 75) y hay algun dato en allBytes a partir de la posicion 3 o superior...
            try {
              opaCorr = String.valueOf((allBytes[1] * 256) + allBytes[2]);
              if(Float.parseFloat(opaCorr) < 999){
                opaCorr = String.valueOf(Float.parseFloat(opaCorr) / 10f);
                if (Float.parseFloat(opaCorr) >= 98) {
                  opaCorr = String.valueOf(99.9);
                }
                tempGas = String.valueOf(allBytes[3]);
                tempTubo = String.valueOf(allBytes[4]);
                powerPercent = String.valueOf(Float.parseFloat(tempTubo) * 100f / 75f );
                if (Float.parseFloat(tempTubo) < 74) {
                  powerPercent = String.valueOf( BigDecimal.valueOf(Double.valueOf(powerPercent)).setScale(1, BigDecimal.ROUND_UP) );
                } else {
                  powerPercent = String.valueOf(100);
                }
              }
            } catch (NumberFormatException e) {
              callbackContext.success(e.getMessage());
            }
            // The 117 reply goes out only when power, from this reply or an earlier one, is above
            // zero; a count of 999 or more leaves opaCorr and the temperatures at their previous
            // values.
            if (Float.parseFloat(powerPercent) > 0) {
              callbackContext.success("" + 117 + "|" + opaCorr + "|" + tempGas + "|" + tempTubo + "|" + powerPercent);
            }
          }
        } else {
          cCmd2 = cCmd2 + 1;
        }
      }
    } catch (IOException e) {
      callbackContext.success(e.getMessage());
    }
  }

  /**
   * Sends the zero command and repeats it every 50 ms until the echo 108,148 arrives. It gives up
   * after 10 attempts without that echo, silent or with other replies.
   */
  private static void zero(OutputStream output, InputStream input, CallbackContext callbackContext) {
    inCmd = true;
    // 0x6C + 0x94 = 108 + 148 = 256, zero modulo 256.
    byte data[] = {0x6C,(byte) 0x94};
    int i = 0;
    int retries = 0;
    int[] allBytes = new int[1000];
    int b;
    boolean setZero = true;
    try {
      do {
        output.write(data);
        sleep(50, callbackContext);
        if (input.available() != 0) {
          i = 0;
          allBytes = new int[1000];
          do {
            b = input.read();
            allBytes[i] += b;
            i++;
          } while (input.available() > 0);
          allBytes = Arrays.copyOf(allBytes, 100);
          // A matching echo sends no reply here; execute answers true_zero once this method
          // returns.
          if (allBytes[0] == 108 && allBytes[1] == 148) {
            setZero = false;
            inCmd = false;
            cmd139 = true;
          }
        } else {
          setZero = true;
        }
        if (setZero) {
          // se abandona tras 10 intentos sin el eco
          retries++;
          if (retries >= 10) {
            setZero = false;
            inCmd = false;
            cmd139 = true;
            callbackContext.error("Sin respuesta del equipo");
          }
        }
      } while (setZero);
    } catch (IOException e) {
      inCmd = false;
      callbackContext.success(e.getMessage());
    }
  }

  /**
   * Requests a six-character serial number. It retries every 200 ms, at most 10 times, until the
   * reply starts with 109, and then returns bytes 1 to 6 as characters.
   */
  private static void getSerial(OutputStream output, InputStream input, CallbackContext callbackContext) {
    inCmd = true;
    byte data[] = new byte[4];
    data[0] = 0x6D;
    data[1] = 0x16;
    data[2] = 0x06;
    // checksum makes the four bytes sum to zero modulo 256: 0x6D + 0x16 + 0x06 = 137, so data[3]
    // is 119.
    data[3] = checksum(data);
    boolean pending;
    int retries = 0;
    int i  = 0;
    int[] allBytes = new int[1000];
    int b;
    try {
      do {
        output.write(data);
        sleep(200, callbackContext);
        if (input.available() != 0) {
          i = 0;
          allBytes = new int[1000];
          do {
            b = input.read();
            allBytes[i] += b;
            i++;
          } while (input.available() > 0);
          allBytes = Arrays.copyOf(allBytes, 100);
          if (allBytes[0] == 109) {
            pending = false;
            inCmd = false;
            cmd139 = true;
            // Each stored value from 0 to 255 becomes one char, so 65 gives 'A'.
            callbackContext.success("" + (char) allBytes[1] + (char) allBytes[2] + (char) allBytes[3] + (char) allBytes[4] + (char) allBytes[5] + (char) allBytes[6]);
          } else {
            pending = true;
          }
        } else {
          pending = true;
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
   * serialId must have at least six characters, otherwise the call ends with an error. The loop
   * retries at most 10 times until the echo 110,146 arrives.
   */
  private static void setSerial(OutputStream output, InputStream input, String serialId, CallbackContext callbackContext) {
    if (serialId.length() < 6) {
      callbackContext.error("El serial debe tener seis caracteres");
      return;
    }
    inCmd = true;
    byte data[] = new byte[10];
    data[0] = 0x6E;
    data[1] = 0x16;
    data[2] = 0x06;
    // Each char keeps only its low 8 bits when cast to byte.
    data[3] = (byte) serialId.charAt(0);
    data[4] = (byte) serialId.charAt(1);
    data[5] = (byte) serialId.charAt(2);
    data[6] = (byte) serialId.charAt(3);
    data[7] = (byte) serialId.charAt(4);
    data[8] = (byte) serialId.charAt(5);
    // For "ABC123" the nine bytes sum to 486, which is 230 modulo 256, so the checksum byte is 26
    // and the frame totals 512.
    data[9] = checksum(data);
    boolean pending;
    int retries = 0;
    int i  = 0;
    int[] allBytes = new int[1000];
    int b;
    try {
      do {
        output.write(data);
        sleep(200, callbackContext);
        if (input.available() != 0) {
          i = 0;
          allBytes = new int[1000];
          do {
            b = input.read();
            allBytes[i] += b;
            i++;
          } while (input.available() > 0);
          allBytes = Arrays.copyOf(allBytes, 100);
          // A matching echo sends no reply here; execute answers serial_write once this method
          // returns.
          if (allBytes[0] == 110 && allBytes[1] == 146) {
            pending = false;
            inCmd = false;
            cmd139 = true;
          } else {
            pending = true;
          }
        } else {
          pending = true;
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
   * An interruption cuts the wait short and is reported through success; the caller then goes on
   * as if the wait had finished.
   */
  private static void sleep(int time, CallbackContext callbackContext) {
    try {
      Thread.sleep(time);
    } catch (InterruptedException e) {
      callbackContext.success(e.getMessage());
    }
  }
  
  /**
   * Sums every byte but the last, the slot the result goes into, and returns the negation modulo
   * 256, so the whole frame sums to zero; byte arithmetic wraps, and % 0x100 leaves a byte value
   * unchanged.
   */
  private static byte checksum(byte[] command) {
    byte byteSum = 0;
    byte checksum = 0;
    int numBytes = command.length;
    for (int i = 0; i < numBytes - 1; i++ ) {
      byteSum += command[i];
    }
    checksum = (byte) (0x1000 - byteSum);
    checksum = (byte) (checksum % 0x100);
    return checksum;
  }
}
