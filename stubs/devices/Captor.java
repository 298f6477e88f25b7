// Stand-in for the rpm and temperature captors (not rebuilt): sends the lines that
// captadorBrainBee or captadorCapelec reads, built from the readings given, one every 100 ms.
// BrainBee sends "<sign><five-digit rpm>T<temperature>" (rpm "-" gives the dashed "+-----"), and
// nothing at all when started without readings; Capelec sends the rpm line and the "T<temperature>"
// line in turn.
//   Captor <brainbee|capelec> <port> [<rpm> <temperature>]
package devices;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Captor extends Device {
    private final String[] lines;

    public Captor(String model, int port, String rpm, String tmp) throws IOException {
        super(port);
        if (rpm == null) {
            lines = new String[0];
        } else if (model.equals("brainbee")) {
            lines = new String[] {(rpm.equals("-") ? "+-----" : String.format("+%05d", Integer.parseInt(rpm))) + "T" + tmp};
        } else {
            lines = new String[] {rpm, "T" + tmp};
        }
    }

    @Override
    protected void serve(InputStream in, OutputStream out) throws IOException, InterruptedException {
        for (int i = 0; lines.length > 0; i = (i + 1) % lines.length) {
            out.write((lines[i] + "\r\n").getBytes("US-ASCII"));
            Thread.sleep(100);
        }
        while (in.read() >= 0) {
            // sends nothing until the plugin disconnects
        }
    }

    public static void main(String[] args) throws Exception {
        new Captor(args[0], Integer.parseInt(args[1]), args.length > 3 ? args[2] : null,
                args.length > 3 ? args[3] : null).run();
    }
}
