// Base of the device stand-ins (the test equipment is not rebuilt): a TCP server on this machine's
// loopback address that hands each connection to the device's serve().
package devices;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class Device implements Closeable {
    private final ServerSocket server;
    private final List<Socket> connections = new CopyOnWriteArrayList<>();

    protected Device(int port) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    }

    /** Answers or feeds one connection until it closes. */
    protected abstract void serve(InputStream in, OutputStream out) throws IOException, InterruptedException;

    public int port() {
        return server.getLocalPort();
    }

    public Device start() {
        daemon(() -> {
            while (!server.isClosed()) {
                Socket socket = server.accept();
                socket.setTcpNoDelay(true);
                connections.add(socket);
                daemon(() -> {
                    try (socket) {
                        serve(socket.getInputStream(), socket.getOutputStream());
                    }
                });
            }
        });
        return this;
    }

    /** Starts the device and keeps the process running, for the README's start commands. */
    protected void run() throws InterruptedException {
        start();
        System.out.println(getClass().getSimpleName() + " listening on port " + port());
        Thread.currentThread().join();
    }

    @Override
    public void close() throws IOException {
        server.close();
        for (Socket socket : connections) {
            socket.close();
        }
    }

    /** A frame with its last byte set so that all its bytes sum to zero modulo 256. */
    protected static byte[] frame(int... values) {
        byte[] frame = new byte[values.length + 1];
        int sum = 0;
        for (int i = 0; i < values.length; i++) {
            frame[i] = (byte) values[i];
            sum += values[i];
        }
        frame[values.length] = (byte) -sum;
        return frame;
    }

    protected interface Job {
        void run() throws IOException, InterruptedException;
    }

    protected static void daemon(Job job) {
        Thread thread = new Thread(() -> {
            try {
                job.run();
            } catch (IOException | InterruptedException e) {
                // the connection or the server was closed
            }
        });
        thread.setDaemon(true);
        thread.start();
    }
}
