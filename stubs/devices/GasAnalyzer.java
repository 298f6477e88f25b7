// Stand-in for the two gas analyzers (not rebuilt): pushes the frames that analizadorCapelec or
// analizadorSensor parses, built from the readings given, one every 20 ms, each picked at random
// among them (the plugin reads whichever comes first in its own 100 ms waits), and keeps the
// command bytes it receives.
//   Capelec: gas 73,21,32 (big-endian co, co2, hc, o2, rpm, tmp), pressure 73,21,21 (pressure,
//   flow, pef, wu), serial 78,6,0 and five characters.
//   Sensor: 3,6 (little-endian hc, co, co2, o2, rpm, tmp, pressure), 8,6 (flow on or off),
//   4,6 (100 - wu) and 13,6 (serial number, 24 bits).
//   GasAnalyzer <capelec|sensor> <port> <co %> <co2 %> <o2 %> <hc ppm> <rpm> <tmp> <pressure>
//               <flow> <pef> <wu %> <serial>
package devices;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

public class GasAnalyzer extends Device {
    private final List<byte[]> frames;
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();

    public GasAnalyzer(String model, int port, float co, float co2, float o2, int hc, int rpm, float tmp,
                       float pressure, float flow, int pef, int wu, String serial) throws IOException {
        super(port);
        if (model.equals("capelec")) {
            byte[] chars = serial.getBytes("US-ASCII");
            frames = List.of(
                    frame(73, 21, 32, hi(co * 100), lo(co * 100), hi(co2 * 100), lo(co2 * 100), hi(hc), lo(hc), 0, 0,
                            hi(o2 * 100), lo(o2 * 100), 0, 0, hi(rpm), lo(rpm), hi(tmp * 10), lo(tmp * 10), 0, 0, 0, 0),
                    frame(73, 21, 21, 0, 0, hi(pressure * 10), lo(pressure * 10), 0, 0, hi(flow * 10), lo(flow * 10),
                            hi(pef), lo(pef), hi(wu), lo(wu), 0, 0, 0, 0, 0, 0, 0, 0),
                    frame(78, 6, 0, chars[0], chars[1], chars[2], chars[3], chars[4]));
        } else {
            int number = Integer.parseInt(serial);
            frames = List.of(
                    frame(3, 6, 0, 0, 0, 0, lo(hc), hi(hc), lo(co * 100), hi(co * 100), lo(co2 * 10), hi(co2 * 10),
                            lo(o2 * 100), hi(o2 * 100), 0, 0, lo(rpm), hi(rpm), lo(tmp), hi(tmp), 0, 0,
                            lo(pressure), hi(pressure)),
                    frame(8, 6, 0, 0, flow > 0 ? 1 : 0),
                    frame(4, 6, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 100 - wu),
                    frame(13, 6, 0, 0, number & 255, number >> 8 & 255, number >> 16 & 255));
        }
    }

    /** The command bytes received so far. */
    public byte[] received() {
        synchronized (received) {
            return received.toByteArray();
        }
    }

    @Override
    protected void serve(InputStream in, OutputStream out) throws IOException {
        daemon(() -> {
            while (true) {
                out.write(frames.get(ThreadLocalRandom.current().nextInt(frames.size())));
                Thread.sleep(20);
            }
        });
        int b;
        while ((b = in.read()) >= 0) {
            synchronized (received) {
                received.write(b);
            }
        }
    }

    private static int hi(float value) {
        return Math.round(value) >> 8;
    }

    private static int lo(float value) {
        return Math.round(value) & 255;
    }

    public static void main(String[] args) throws Exception {
        new GasAnalyzer(args[0], Integer.parseInt(args[1]), Float.parseFloat(args[2]), Float.parseFloat(args[3]),
                Float.parseFloat(args[4]), Integer.parseInt(args[5]), Integer.parseInt(args[6]),
                Float.parseFloat(args[7]), Float.parseFloat(args[8]), Float.parseFloat(args[9]),
                Integer.parseInt(args[10]), Integer.parseInt(args[11]), args[12]).run();
    }
}
