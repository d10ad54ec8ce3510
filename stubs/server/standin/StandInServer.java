// Host-side launcher for the stand-in of the GasVisor app's own HTTP server and of Google's web
// APIs (stubs/server/standin/AppServer): runs it as its own process on the test class path, once
// per test JVM, and stops it when the JVM exits. It keeps the mail the server "sends" (its "MAIL to" lines)
// for the host's mailbox (Host.mail).
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public final class StandInServer {

    private static Process process;
    private static final List<String> mails = new ArrayList<>();

    private StandInServer() {
    }

    static int port() {
        return Integer.getInteger("standin.port", 18080);
    }

    /**
     * Starts the server unless one already listens on its port, and waits for its "READY". Every
     * standin.* system property of this JVM is passed on; its output goes to System.out.
     */
    public static synchronized void start() throws IOException {
        if (process != null && process.isAlive() || listening()) return;
        List<String> command = new ArrayList<>();
        command.add(Paths.get(System.getProperty("java.home"), "bin", "java").toString());
        for (String key : System.getProperties().stringPropertyNames()) {
            if (key.startsWith("standin.")) command.add("-D" + key + "=" + System.getProperty(key));
        }
        command.add("-cp");
        command.add(System.getProperty("java.class.path"));
        command.add("standin.AppServer");
        process = new ProcessBuilder(command).redirectErrorStream(true).start();
        Runtime.getRuntime().addShutdownHook(new Thread(StandInServer::stop));
        BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
        String line;
        while ((line = out.readLine()) != null && !line.equals("READY")) System.out.println("[standin] " + line);
        if (line == null) throw new IOException("the stand-in server did not start");
        Thread pump = new Thread(() -> {
            try {
                String l;
                while ((l = out.readLine()) != null) {
                    System.out.println("[standin] " + l);
                    if (l.startsWith("MAIL to ")) {
                        synchronized (mails) {
                            mails.add(l);
                        }
                    }
                }
            } catch (IOException e) {
                // process ended
            }
        }, "standin-output");
        pump.setDaemon(true);
        pump.start();
    }

    /** Restores the server's seed state (POST /_reset) and empties the mailbox. */
    public static void reset() throws IOException {
        synchronized (mails) {
            mails.clear();
        }
        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + port() + "/_reset").openConnection();
        c.setRequestMethod("POST");
        if (c.getResponseCode() != 200) throw new IOException("reset failed: " + c.getResponseCode());
        c.disconnect();
    }

    /** The text of the last mail the server sent to the address, or null. */
    static String lastMail(String email) {
        synchronized (mails) {
            for (int i = mails.size() - 1; i >= 0; i--) {
                if (mails.get(i).startsWith("MAIL to " + email + ": ")) return mails.get(i).substring(email.length() + 10);
            }
            return null;
        }
    }

    public static synchronized void stop() {
        if (process != null) process.destroy();
        process = null;
    }

    private static boolean listening() {
        try (Socket s = new Socket()) {
            s.connect(new InetSocketAddress("127.0.0.1", port()), 300);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
