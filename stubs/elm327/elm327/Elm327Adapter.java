// Stand-in for an ELM327 OBD-II adapter reached over Wi-Fi (the device is not here): a small TCP
// server on this machine, on a port chosen at run time, that answers each command line ending in
// CR as an ELM327 with echo on does, with the command echoed and then the '>' prompt.
package elm327;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class Elm327Adapter implements Closeable {
    private final ServerSocket server;

    public Elm327Adapter() throws IOException {
        server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(this::serve, "elm327");
        thread.setDaemon(true);
        thread.start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    private void serve() {
        while (!server.isClosed()) {
            try (Socket socket = server.accept()) {
                InputStream in = socket.getInputStream();
                OutputStream out = socket.getOutputStream();
                StringBuilder line = new StringBuilder();
                int c;
                while ((c = in.read()) >= 0) {
                    line.append((char) c);
                    if (c == '\r') {
                        out.write((line + ">").getBytes(StandardCharsets.US_ASCII));
                        out.flush();
                        line.setLength(0);
                    }
                }
            } catch (IOException e) {
                // The connection or the server was closed; accept the next one.
            }
        }
    }

    @Override
    public void close() throws IOException {
        server.close();
    }
}
