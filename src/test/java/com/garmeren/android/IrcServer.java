package com.garmeren.android;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The local IRC server of the runs (scripts/start-ircd.sh, once per test JVM), and a plain IRC
 * client over a raw socket that stands for the other side of a room.
 */
public final class IrcServer {

    /**
     * Read and written only inside synchronized start, and set only once the script has succeeded,
     * so a failed start is tried again on the next call.
     */
    private static boolean started;

    public static synchronized void start() {
        if (started) {
            return;
        }
        try {
            Process p = new ProcessBuilder("bash", "scripts/start-ircd.sh").redirectErrorStream(true).start();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            InputStream in = p.getInputStream();
            byte[] buf = new byte[4096];
            // Drains the output before waitFor, so a script that writes a lot cannot stall on a
            // full pipe.
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            // A non-zero exit fails the test with the script's output in the message.
            assertEquals("scripts/start-ircd.sh failed: " + out, 0, p.waitFor());
        } catch (IOException | InterruptedException e) {
            fail("cannot start the IRC server: " + e);
        }
        started = true;
    }

    /** A registered IRC user; lines are read with a 20 s timeout. */
    public static final class Client implements AutoCloseable {
        private final Socket socket;
        private final BufferedReader reader;
        private final OutputStream out;

        public Client(String nick) throws IOException {
            socket = new Socket("127.0.0.1", 6667);
            // A read that waits 20 s throws SocketTimeoutException, so a missing reply fails the
            // test instead of hanging it.
            socket.setSoTimeout(20000);
            reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            out = socket.getOutputStream();
            send("NICK " + nick);
            send("USER " + nick + " 0 * :" + nick);
            // Blocks until the 001 welcome reply, so the nick is registered once the constructor
            // returns.
            waitFor(" 001 ");
        }

        public void send(String line) throws IOException {
            out.write((line + "\r\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
        }

        /** Reads (answering PING) until a line containing the text; returns that line. */
        public String waitFor(String text) throws IOException {
            for (String line; (line = reader.readLine()) != null; ) {
                if (line.startsWith("PING")) {
                    // Keeps everything after "PING", so "PING :abc" is answered with "PONG :abc".
                    // Other lines that don't match are dropped.
                    send("PONG" + line.substring(4));
                } else if (line.contains(text)) {
                    return line;
                }
            }
            throw new IOException("closed before " + text);
        }

        /** Reads the app's chunks ("id|total|index|piece") of one message and joins them. */
        public String receiveMessage() throws IOException {
            Map<Integer, String> parts = new LinkedHashMap<>();
            int total = 1;
            do {
                String line = waitFor(" PRIVMSG ");
                // Takes the text after the first " :" following " PRIVMSG ", the message body.
                String text = line.substring(line.indexOf(" :", line.indexOf(" PRIVMSG ")) + 2);
                // Limit 4 keeps any '|' inside the piece. A body that is not a number followed by
                // three fields is a plain message and comes back at once; for "7|2|1|lo", total
                // becomes 2 and index 1 holds "lo".
                String[] head = text.split("\\|", 4);
                if (head.length < 4 || !head[0].matches("\\d+")) {
                    return text;
                }
                total = Integer.parseInt(head[1]);
                parts.put(Integer.parseInt(head[2]), head[3]);
            } while (parts.size() < total);
            StringBuilder whole = new StringBuilder();
            for (int i = 0; i < total; i++) {
                // Pieces must be numbered 0 to total-1; an index outside that range still counts
                // toward the size, yet fails here.
                assertTrue("piece " + i + " missing", parts.containsKey(i));
                whole.append(parts.get(i));
            }
            return whole.toString();
        }

        @Override
        public void close() throws IOException {
            socket.close();
        }
    }

    private IrcServer() {
    }
}
