// Stand-in for the two opacimeters (not rebuilt): answers each frame that opacimetroCapelec or
// opacimetroSensor sends. The opacity poll is 139,117 on the Capelec one and 100,156 on the Sensor
// one; its reply starts with the same byte and, like the device's, comes a few ms after the poll.
// The 117,139 poll gets 117 and the same readings; zero, LED and set-serial get their
// acknowledgements and get-serial the serial.
//   Opacimeter <capelec|sensor> <port> <opacity %> <gas temp> <tube temp> <six-character serial>
package devices;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Opacimeter extends Device {
    private final int poll;
    private final int opacity;
    private final int gasTemp;
    private final int tubeTemp;
    private String serial;

    public Opacimeter(String model, int port, float opacity, int gasTemp, int tubeTemp, String serial) throws IOException {
        super(port);
        this.poll = model.equals("capelec") ? 139 : 100;
        this.opacity = Math.round(opacity * 10);
        this.gasTemp = gasTemp;
        this.tubeTemp = tubeTemp;
        this.serial = serial;
    }

    @Override
    protected void serve(InputStream input, OutputStream out) throws IOException, InterruptedException {
        DataInputStream in = new DataInputStream(input);
        int command;
        while ((command = in.read()) >= 0) {
            byte[] request = new byte[command == 99 || command == 109 ? 4 : command == 110 ? 10 : 2];
            in.readFully(request, 1, request.length - 1);
            Thread.sleep(5);
            if (command == poll || command == 117) {
                out.write(frame(command, opacity / 256, opacity % 256, gasTemp, tubeTemp));
            } else if (command == 108 || command == 99 || command == 110) {
                if (command == 110) {
                    serial = new String(request, 3, 6, "US-ASCII");
                }
                out.write(new byte[] {(byte) command, (byte) -command});
            } else if (command == 109) {
                byte[] chars = serial.getBytes("US-ASCII");
                out.write(frame(109, chars[0], chars[1], chars[2], chars[3], chars[4], chars[5]));
            }
        }
    }

    public static void main(String[] args) throws Exception {
        new Opacimeter(args[0], Integer.parseInt(args[1]), Float.parseFloat(args[2]),
                Integer.parseInt(args[3]), Integer.parseInt(args[4]), args[5]).run();
    }
}
