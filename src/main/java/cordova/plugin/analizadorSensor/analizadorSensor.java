/*
 * Bridges a JavaScript caller to a sensor analyzer over TCP, with connect, read, write and
 * disconnect actions dispatched by execute. Connecting must happen first, since the other actions
 * use the socket and the per-instance streams it sets up. A read runs on a background thread under
 * the class lock and calls datos1, datos2 and datos3 in order. Each of these sends a zero-length
 * write, waits 100 ms and decodes what arrived into static strings, returned as cad1|cad2*cad3. A
 * write runs one of six command methods on its own thread and then reports success.
 */
package cordova.plugin.analizadorSensor;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class analizadorSensor extends CordovaPlugin {
	/**
	 * Static, so it is shared by every instance. The streams are instance fields set on connect.
	 */
	static Socket socket;
	InputStream input=null;
	OutputStream output=null;
	Thread newThread = null;
	Thread newThread2 = null;
	static String presion;
	static String presionFlow;
	static String pef;
	static String wu;
	static String serial;
	/**
	 * Set by datos1 or datos2 when bytes were waiting. datos3 does not touch it.
	 */
	static boolean leido;

	@Override
	public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) throws JSONException {
		if (action.equals("conectar")) {
			final String ip = args.getString(0);
			final int port = args.getInt(1);
			try {
				// Waits 100 ms before closing any old socket and opening the new one.
				sleep(100,callbackContext);
				// A connection still open is closed before the new one takes its place.
				if (socket != null) { socket.close(); }
				socket = new Socket(ip, port);
				// Reads time out after 500 ms, which the datos methods see as an IOException.
				socket.setSoTimeout(500);
				input = socket.getInputStream();
				output = socket.getOutputStream();
				callbackContext.success("true");
			} catch (UnknownHostException e) {
				callbackContext.error(e.getMessage());
			} catch (IOException e1) {
				callbackContext.error(e1.getMessage());
			}

			return true;
		}

		if (action.equals("leer") && socket.isConnected()) {
			// The first argument is fetched, so a missing one throws JSONException, but its value
			// is not otherwise used.
			args.getString(0);

			// One read at a time: reads share the stream and the static fields.
			newThread = new Thread(() -> { synchronized (analizadorSensor.class) {
				try{
					leido=false;
					datos1(output, input, callbackContext);
					datos2(output, input, callbackContext);
					datos3(output, input, callbackContext);

					// Both branches return cad1|cad2*cad3. When nothing was read, the old strings
					// are sent once and then cleared.
					if (leido) {
						callbackContext.success(cad1+"|"+cad2+"*"+cad3);
					}
					else{
						callbackContext.success(cad1+"|"+cad2+"*"+cad3);
						cad1="";cad2="";cad3="";
					}
				} catch (Exception e5) {
					callbackContext.success(e5.getMessage());
				}
			}});
			if (!newThread.isAlive()) {
				newThread.start();
			}
			return true;
		}

		if (action.equals("escribir") && socket.isConnected()) {
			final int comandoInt = args.getInt(0);
			// Commands 1 to 5 pick a method, and any other number runs allOff. Success is sent
			// once the chosen method returns.
			newThread2 = new Thread(() -> {
				switch (comandoInt){
				case 1: {
				pump1(output, input, callbackContext);
				break;
				}
				case 2: {
				pump1pump2(output, input, callbackContext);
				break;
				}
				case 3: {
				pump2sol1(output, input, callbackContext);
				break;
				}
				case 4: {
				pump2sol2(output, input, callbackContext);
				break;
				}
				case 5: {
				zero(output, input, callbackContext);
				break;
				}
				default: {
				allOff(output, input, callbackContext);
				break;
				}
				}
				callbackContext.success("true");
			});

			if (!newThread2.isAlive()) {
				newThread2.start();
			}
			return true;
		}
		if (action.equals("desconectar") && socket.isConnected()) {
			try {
				// Close is retried, with a 100 ms pause each time, until the socket reports itself
				// closed.
				do {socket.close(); sleep(100,callbackContext);} while(!(socket.isClosed()));
				callbackContext.success("true");
			} catch (UnknownHostException e) {
				callbackContext.error(e.getMessage());
			} catch (IOException e) {
				callbackContext.error(e.getMessage());
			}

			return true;
		}

		return false;
	}
	/**
	 * Echoes a non-empty message back as a success, while null or empty gives an error.
	 */
	private void coolMethod(String message, CallbackContext callbackContext) {
		if (message != null && message.length() > 0) {
			callbackContext.success(message);
		} else {
			callbackContext.error("Expected one non-empty string argument.");
		}
	}

	static String co;
	static String co2;
	static String hc;
	static String rpm;
	static String tmp;
	static String o2;
	static String cad1="";
	static String cad2="";
	static String cad3="";

	/**
	 * Makes two exchanges. The first decodes gas values, rpm, temperature and pressure when the
	 * reply starts with 3 and 6; the second decodes a flow flag when it starts with 8 and 6. cad1
	 * is rebuilt whenever the second exchange received bytes, from whatever the fields then hold.
	 */
	private static void datos1(OutputStream salida, InputStream entrada, CallbackContext callbackContext) {
		int buff[];
		try {
			byte rcv[]=new byte[0];
			salida.write(rcv);
			Thread.sleep(100L);
			buff = new int[2000];
			if (entrada.available() != 0) {
				leido=true;
				int count = 0;
				int readChar;
				do {
					readChar = entrada.read();
					buff[count]=buff[count]+readChar;
					count++;
				} while(count < buff.length && entrada.available() > 0);

				if (buff[0]==3&&buff[1]==6){
					// Values here are two-byte little-endian with the high byte second, so bytes
					// 44 and 1 give 1*256+44 = 300. co and o2 are divided by 100, co2 by 10, and
					// pressure is rounded to a whole number.
					hc=String.valueOf(buff[7] * 256 + buff[6]);
					co=String.valueOf(buff[9] * 256 + buff[8]);
					co=String.valueOf(Float.parseFloat(co)/100);
					co2=String.valueOf(buff[11] * 256 + buff[10]);
					co2=String.valueOf(Float.parseFloat(co2)/10);
					o2=String.valueOf(buff[13] * 256 + buff[12]);
					o2=String.valueOf(Float.parseFloat(o2)/100);
					if(Float.parseFloat(o2)>60){o2="0.00";}
					rpm=String.valueOf(buff[17] * 256 + buff[16]);
					tmp=String.valueOf(buff[19] * 256 + buff[18]);
					presion=String.valueOf(buff[23]*256+buff[22]);
					presion=String.valueOf(Math.round(Float.parseFloat(presion)));

					// These checks run after scaling, so the limits apply to scaled values; for
					// example, co is compared with 600 after being divided by 100.
					if(Float.parseFloat(hc)>60000){hc="0";}
					if(Float.parseFloat(co)>600){co="0";}
					if(Float.parseFloat(co2)>600){co2="0";}
					if(Float.parseFloat(o2)>60){co2="0";}
					if(Float.parseFloat(tmp)>60000){tmp="0";}
				}
			}
			salida.write(rcv);
			Thread.sleep(100L);
			if (entrada.available() != 0) {
				leido=true;
				buff = new int[2000];
				int count = 0;
				int readChar;
				do {
					readChar = entrada.read();
					buff[count]=buff[count]+readChar;
					count++;
				} while(count < buff.length && entrada.available() > 0);
				// Any nonzero fifth byte gives flow flag 1, otherwise 0.
				if (count>3&&buff[0]==8&&buff[1]==6) {
					presionFlow=String.valueOf(buff[4]);
					if(Float.parseFloat(presionFlow)>0){presionFlow="1";}
					else {presionFlow="0";}
				}
				// An asterisk separates the temperature from the pressure group, as in
				// 3.0|12.0|20.9|150|800|90*1013|1.
				cad1=co+"|"+co2+"|"+o2+"|"+hc+"|"+rpm+"|"+tmp+"*"+presion+"|"+presionFlow+"";
			}
		} catch (IOException | InterruptedException e1) {
			callbackContext.success(e1.getMessage());
		}
	}
	

	private static void datos2(OutputStream salida, InputStream entrada, CallbackContext callbackContext) {
		int buff[];
		try {
			byte rcv[]=new byte[0];
			salida.write(rcv);
			Thread.sleep(100L);
			if (entrada.available() != 0) {
				leido=true;
				buff = new int[2000];
				int count = 0;
				int readChar;
				do {
					readChar = entrada.read();
					buff[count]=buff[count]+readChar;
					count++;
				} while(count < buff.length && entrada.available() > 0);

				// wu is 100 minus the byte at index 24, with a floor of 1: a byte of 40 gives 60,
				// and 100 gives 1.
				if (count>23&&buff[0]==4&&buff[1]==6) {
					wu=String.valueOf(100-buff[24]);
					if((100-buff[24])<1){wu="1";}
					cad2=wu;
				}
			}
		} catch (IOException | InterruptedException e1) {
			callbackContext.success(e1.getMessage());
		}
	}
	private static void datos3(OutputStream salida, InputStream entrada, CallbackContext callbackContext) {
		int buff[];
		try {
			byte rcv[]=new byte[0];
			salida.write(rcv);
			Thread.sleep(100L);
			buff = new int[2000];
			if (entrada.available() != 0) {
				int count = 0;
				int readChar;
				do {
					readChar = entrada.read();
					buff[count]=buff[count]+readChar;
					count++;
				} while(count < buff.length && entrada.available() > 0);
				// The serial is three bytes, little-endian: bytes 1, 2, 3 at indexes 4 to 6 give
				// 3*65536+2*256+1 = 197121.
				if (count>5&&buff[0]==13&&buff[1]==6) {
					serial=String.valueOf(buff[6]*256*256+buff[5]*256+buff[4]);
					cad3=serial;
				}
			}
		} catch (IOException | InterruptedException e1) {
			callbackContext.success(e1.getMessage());
		}
	}

	/**
	 * Each of the six command methods sends a zero-length write and pauses 100 ms. An I/O failure
	 * or interruption is reported as a success carrying its message.
	 */
	private static void pump1(OutputStream salida, InputStream entrada, CallbackContext callbackContext){

		try {
			byte rcv[]=new byte[0];
			salida.write(rcv);
			Thread.sleep(100L);
		}catch (IOException | InterruptedException e1) {
			callbackContext.success(e1.getMessage());
		}

	}
	private static void pump1pump2(OutputStream salida, InputStream entrada, CallbackContext callbackContext){

		try {
			byte rcv[]=new byte[0];
			salida.write(rcv);
			Thread.sleep(100L);
		}catch (IOException | InterruptedException e1) {
			callbackContext.success(e1.getMessage());
		}

	}
	private static void pump2sol1(OutputStream salida, InputStream entrada, CallbackContext callbackContext){

		try {
			byte rcv[]=new byte[0];
			salida.write(rcv);
			Thread.sleep(100L);
		}catch (IOException | InterruptedException e1) {
			callbackContext.success(e1.getMessage());
		}

	}
	private static void pump2sol2(OutputStream salida, InputStream entrada, CallbackContext callbackContext){

		try {
			byte rcv[]=new byte[0];
			salida.write(rcv);
			Thread.sleep(100L);
		}catch (IOException | InterruptedException e1) {
			callbackContext.success(e1.getMessage());
		}

	}
	private static void zero(OutputStream salida, InputStream entrada, CallbackContext callbackContext){

		try {
			byte rcv[]=new byte[0];
			salida.write(rcv);
			Thread.sleep(100L);
		}catch (IOException | InterruptedException e1) {
			callbackContext.success(e1.getMessage());
		}

	}
	private static void allOff(OutputStream salida, InputStream entrada, CallbackContext callbackContext){

		try {
			byte rcv[]=new byte[0];
			salida.write(rcv);
			Thread.sleep(100L);
		}catch (IOException | InterruptedException e1) {
			callbackContext.success(e1.getMessage());
		}

	}

	/**
	 * An interrupted pause is reported as a success carrying the message, and the method then
	 * returns early.
	 */
	private static void sleep(int time, CallbackContext callbackContext) {
		try {
			Thread.sleep(time);
		} catch (InterruptedException e) {
			callbackContext.success(e.getMessage());
		}
	}

}
