package unnamed;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Test helper: starts the stand-in proxy (stubs/run) once per test JVM on a free loopback port,
 * points the program's settings at it as stubs/standin.jad does; it stops when the JVM ends.
 */
final class StandInProxy {
    private static String address;
    private static Process server;

    /** "http://127.0.0.1:PORT/" of the running stand-in. */
    static synchronized String start() throws Exception {
        if (address == null) {
            ServerSocket free = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
            int port = free.getLocalPort();
            free.close();
            new File("target").mkdirs();
            // It reads a pipe from this JVM, so it stops when the JVM ends.
            server = new ProcessBuilder("bash", "stubs/run", String.valueOf(port), "--stop-at-eof")
                    .redirectErrorStream(true).redirectOutput(new File("target/stand-in-test.log")).start();
            // Connects are tried every 100 ms, for about 60 s at most. It gives up at once if the
            // process has ended.
            for (int tries = 0; ; tries++) {
                try {
                    new Socket("127.0.0.1", port).close();
                    break;
                } catch (IOException e) {
                    if (!server.isAlive() || tries > 600)
                        throw new IllegalStateException("the stand-in did not start; see target/stand-in-test.log");
                    Thread.sleep(100);
                }
            }
            address = "http://127.0.0.1:" + port + "/";
            AppConfig.addEngine("10", new String[] {""}, new String[] {address + "broker"}, true);
            AppConfig.addEngine("9", new String[] {""}, new String[] {address + "lite"}, true);
            AppConfig.addEngine("3", new String[] {""}, new String[] {address + "search"}, true);
            AppConfig.serverUrl = address + "broker";
            AppConfig.gatewayHost = "127.0.0.1:" + port;
            AppConfig.probeUrl = address;
        }
        return address;
    }

    private StandInProxy() {
    }
}
