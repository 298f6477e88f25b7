/*
 * Bridges a JavaScript caller to an analyzer reached over TCP. execute dispatches on the action
 * name to connect, read, write a command or disconnect. Connecting must come first, since the
 * other actions use the socket and the streams it sets up. A read runs on a background thread that
 * holds the class lock. That thread calls one or more of datos1, datos2 and datos3 to decode
 * replies into the static strings cad1, cad2 and cad3, then returns them joined by asterisks. A
 * write builds a short checksummed frame in comando and sends it on the calling thread.
 */
package cordova.plugin.analizadorCapelec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class analizadorCapelec extends CordovaPlugin {
	/**
	 * The socket is static and shared by every instance, while the streams below are instance
	 * fields set on connect.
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
	 * Set by any datos method that found bytes waiting, and cleared at the start of each read.
	 */
	static boolean leido;

	@Override
	public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) throws JSONException {
		if (action.equals("conectar")) {
			final String ip = args.getString(0);
			final int port = args.getInt(1);
			try {
				// A connection still open is closed before the new one takes its place.
				if (socket != null) { socket.close(); }
				socket = new Socket(ip, port);
				// Reads block at most 500 ms before throwing a timeout, which the datos methods
				// see as an IOException.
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
			final String caso = args.getString(0);

			// One read at a time: reads share the stream and the static fields.
			newThread = new Thread(() -> { synchronized (analizadorCapelec.class) {
				try{
					int comandoInt;
					leido=false;
					// Maps the text "1" to "5" onto 0 to 4. Anything else becomes -1, which falls
					// to the default branch and queries all three data sets in the order datos3,
					// datos2, datos1.
					switch (caso){
						case "1": {
							comandoInt = 0;
							break;
						}
						case "2": {
							comandoInt = 1;
							break;
						}
						case "3": {
							comandoInt = 2;
							break;
						}
						case "4": {
							comandoInt = 3;
							break;
						}
						case "5": {
							comandoInt = 4;
							break;
						}
						default: {
							comandoInt = -1;
							break;
						}
					}
					switch (comandoInt) {
						case 0:
							datos1(output, input, callbackContext);
							break;
						case 1:
							datos1(output, input, callbackContext);
							datos2(output, input, callbackContext);
							break;
						case 2:
							datos2(output, input, callbackContext);
							break;
						case 3:
							datos1(output, input, callbackContext);
							datos3(output, input, callbackContext);
							break;
						case 4:
							datos3(output, input, callbackContext);
							break;

						default:
							datos3(output, input, callbackContext);
							datos2(output, input, callbackContext);
							datos1(output, input, callbackContext);
							break;
					}
					// Both branches answer with the three strings joined by asterisks. The else
					// branch is reached when no bytes arrived, and it then clears the strings so
					// the next read starts empty.
					if (leido) {
						callbackContext.success(cad1+"*"+cad2+"*"+cad3);
					}
					else{
						callbackContext.success(cad1+"*"+cad2+"*"+cad3);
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
			int comandoHexInt;
			// Maps commands 1 to 5 onto the command value put in the frame, and any other number
			// sends 0. The value 90 makes comando build the shorter three-byte frame.
			switch (comandoInt) {
				case 1: {
					comandoHexInt = 128;
					break;
				}
				case 2: {
					comandoHexInt = 192;
					break;
				}
				case 3: {
					comandoHexInt = 96;
					break;
				}
				case 4: {
					comandoHexInt = 80;
					break;
				}
				case 5: {
					comandoHexInt = 90;
					break;
				}

				default: {
					comandoHexInt = 0;
					break;
				}
			}
			try {
				comando(output, input, comandoHexInt, callbackContext);
			} catch (Exception e3) {
				callbackContext.error(e3.getMessage());
			}

			callbackContext.success("true");

			return true;
		}
		if (action.equals("desconectar") && socket.isConnected()) {
			try {
				// Close is repeated until the socket reports itself closed.
				do socket.close(); while(!(socket.isClosed()));
				callbackContext.success("true");
			} catch (UnknownHostException e) {
				callbackContext.error(e.getMessage());
			} catch (IOException e1) {
				callbackContext.error(e1.getMessage());
			}

			return true;
		}

		return false;
	}

	/**
	 * Latest decoded readings, kept between reads. cad1 to cad3 hold the formatted segments that a
	 * read returns.
	 */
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
	 * Builds either the frame 79, 1, command, checksum or, for 90, the frame 90, 0, checksum.
	 * getCheckSum runs while the last slot is still zero. For command 128, (byte)128 is -128, so
	 * the sum is 79+1-128 = -48 and the checksum is (4096+48)%256 = 48.
	 */
	private static void comando(OutputStream salida, InputStream entrada, int valor, CallbackContext callbackContext) {
		byte cmd[];
		if (valor != 90) {
			cmd = new byte[4];
			cmd[0] = 79;
			cmd[1] = 1;
			cmd[2] = (byte)valor;
			cmd[3] = (byte)getCheckSum(cmd);
		} else {
			cmd = new byte[3];
			cmd[0] = 90;
			cmd[1] = 0;
			cmd[2] = (byte)getCheckSum(cmd);
		}

		try {
			salida.write(cmd);
			// Each send is followed by a 100 ms pause before returning.
			sleep(100,callbackContext);
		} catch (IOException e) {
			callbackContext.error(e.getMessage());
		}
	}

	/**
	 * Writes a zero-length buffer, waits 100 ms, then reads whatever has arrived. It decodes the
	 * reply only if the first three bytes match; otherwise cad1 keeps its previous value.
	 */
	private static void datos1(OutputStream salida, InputStream entrada, CallbackContext callbackContext) {
		int buff[];
		try {
			byte rcv[]=new byte[0];
			salida.write(rcv);
			sleep(100,callbackContext);
			if (entrada.available() != 0) {
				leido=true;
				buff = new int[1000];
				int count = 0;
				int readChar;
				// Reads until the stream reports nothing left or 1000 bytes are stored. The first
				// read cannot block because available() was nonzero. Adding to the freshly zeroed
				// array just stores each byte.
				do {
					readChar = entrada.read();
					buff[count]=buff[count]+readChar;
					count++;
				} while(count < buff.length && entrada.available() > 0);

				if (buff[0] == 73 && buff[1] == 21 && buff[2]==32) {
					// Values are two-byte big-endian, and raw values out of range become 0 before
					// scaling. For example, bytes 1 and 44 give 300, so co becomes 3.0.
					co = String.valueOf(buff[3] * 256 + buff[4]);
					if(Float.parseFloat(co)>60000||Float.parseFloat(co)<0){co="0.00";}
					co=String.valueOf(Float.parseFloat(co)/100);

					co2 = String.valueOf(buff[5] * 256 + buff[6]);
					if(Float.parseFloat(co2)>60000||Float.parseFloat(co2)<0){co2="0.00";}
					co2=String.valueOf(Float.parseFloat(co2)/100);

					hc = String.valueOf(buff[7] * 256 + buff[8]);
					if(Float.parseFloat(hc)>20000||Float.parseFloat(hc)<0){hc="0.00";}
					hc=String.valueOf(Float.parseFloat(hc));

					o2 = String.valueOf(buff[11] * 256 + buff[12]);
					if(Float.parseFloat(o2)>60000||Float.parseFloat(o2)<0){o2="0.00";}
					o2=String.valueOf(Float.parseFloat(o2)/100);

					rpm = String.valueOf(buff[15] * 256 + buff[16]);

					// Temperature is divided by ten, so raw 253 gives 25.3. hc is left unscaled
					// and rpm is not range-checked.
					tmp = String.valueOf(Math.abs(buff[17] * 256) + Math.abs(buff[18]));

					tmp = String.valueOf(Math.abs(Float.parseFloat(tmp)) / 10);
					if(Float.parseFloat(tmp)>6500||Float.parseFloat(tmp)<0){tmp="0.00";}


					// Six values joined by vertical bars, in the order co, co2, o2, hc, rpm, tmp.
					cad1=co+"|"+co2+"|"+o2+"|"+hc+"|"+rpm+"|"+tmp+"";
				}

			}
		} catch (IOException e1) {
			callbackContext.success(e1.getMessage());
		}
	}
	private static void datos2(OutputStream salida, InputStream entrada, CallbackContext callbackContext) {
		int buff[];
		try {
			byte rcv[]=new byte[0];
			salida.write(rcv);
			sleep(100,callbackContext);
			if (entrada.available() != 0) {
				leido=true;
				buff = new int[1000];
				int count = 0;
				int readChar;
				do {
					readChar = entrada.read();
					buff[count]=buff[count]+readChar;
					count++;
				} while(count < buff.length && entrada.available() > 0);

				// Uses the same read pattern as datos1 with a different third header byte.
				// Pressure is divided by ten as a float, but presionFlow uses integer division, so
				// raw 257 gives 25. wu outside 0 to 100 becomes 1.00.
				if (buff[0] == 73 && buff[1] == 21 && buff[2]==21) {
					presion=String.valueOf(buff[5]*256+buff[6]);
					presion=String.valueOf(Float.parseFloat(presion)/10);
					
					presionFlow=String.valueOf((buff[9]*256+buff[10])/10);
					
					pef=String.valueOf(buff[11]*256+buff[12]);
					
					wu=String.valueOf(buff[13]*256+buff[14]);
					if(Float.parseFloat(wu)>100||Float.parseFloat(wu)<0){wu="1.00";}

					cad2=presion+"|"+presionFlow+"|"+pef+"|"+wu+"";
				}

			}
		} catch (IOException e1) {
			callbackContext.success(e1.getMessage());
		}
	}
	private static void datos3(OutputStream salida, InputStream entrada, CallbackContext callbackContext) {
		int buff[];
		try {
			byte rcv[]=new byte[0];
			salida.write(rcv);
			sleep(100,callbackContext);
			if (entrada.available() != 0) {
				leido=true;
				buff = new int[1000];
				int count = 0;
				int readChar;
				do {
					readChar = entrada.read();
					buff[count]=buff[count]+readChar;
					count++;
				} while(count < buff.length && entrada.available() > 0);

				// The five bytes after the header are taken as characters to form the serial
				// string.
				if (buff[0] == 78 && buff[1] == 6 && buff[2]==0) {
					serial=String.valueOf(new char[]{(char)buff[3],(char)buff[4],(char)buff[5],(char)buff[6],(char)buff[7]});
					cad3=serial;
				}
			}
		} catch (IOException e1) {
			callbackContext.success(e1.getMessage());
		}
	}
	/**
	 * Returns the value that makes the signed byte sum of the frame a multiple of 256, leaving out
	 * the last slot. For the frame 90, 0 it gives (4096-90)%256 = 166, and 90+0+166 = 256.
	 */
	private static int getCheckSum(byte[] datos) {
		int sum = 0;
		int size = datos.length - 1;

		for (int i = 0; i < size; i++) {
			sum += datos[i];
		}

		return (0x1000 - sum) % 0x100;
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
