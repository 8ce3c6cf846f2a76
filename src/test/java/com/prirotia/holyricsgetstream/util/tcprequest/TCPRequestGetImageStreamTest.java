/*
 * Runs the image client against a ServerSocket on this machine, one exchange per call, recording
 * each callback in order. A wrong checksum and a header that is not a pack raise the error count
 * to 1 and then 2. A good image resets it, so a later unknown image value counts from 1 again.
 * Once the socket is closed, run throws.
 */
package com.prirotia.holyricsgetstream.util.tcprequest;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.prirotia.holyricsgetstream.util.ChecksumUtils;
import com.prirotia.holyricsgetstream.webservice.Pack;

import org.junit.Test;

import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class TCPRequestGetImageStreamTest {

    private final List<String> calls = new ArrayList<>();
    private byte[] received;

    /**
     * getUpdate gives 7 and isWidescreen true, which the first request line must carry.
     */
    private final TCPRequestGetImageStream request = new TCPRequestGetImageStream() {
        @Override
        public long getUpdate() {
            return 7;
        }

        @Override
        public boolean isWidescreen() {
            return true;
        }

        @Override
        public void attention() {
            calls.add("attention");
        }

        @Override
        public void callback(byte[] bytes, long update, Pack params) {
            received = bytes;
            calls.add("image " + update);
        }

        @Override
        public void packError(int packErrorCount) {
            calls.add("pack error " + packErrorCount);
        }

        @Override
        public void disabled() {
            calls.add("disabled");
        }

        @Override
        public void same() {
            calls.add("same");
        }
    };

    /**
     * One exchange with a server that answers header and body as given; returns the request line.
     */
    private String exchange(ServerSocket server, String header, byte[] body) throws Exception {
        // A one-item array, so the server thread can hand back the request line.
        final String[] line = new String[1];
        Thread thread = new Thread(() -> {
            try (Socket socket = server.accept()) {
                StringBuilder sb = new StringBuilder();
                // Reads up to '\n', the same line framing the client writes.
                for (int b; (b = socket.getInputStream().read()) != '\n'; ) {
                    sb.append((char) b);
                }
                line[0] = sb.toString();
                OutputStream out = socket.getOutputStream();
                out.write((header + "\n").getBytes(StandardCharsets.UTF_8));
                out.write(body);
            } catch (IOException e) {
                // An I/O error's text is returned in place of the request line.
                line[0] = e.toString();
            }
        });
        thread.start();
        // run blocks on the test thread; join then makes the request line visible here.
        request.run("127.0.0.1");
        thread.join();
        return line[0];
    }

    /**
     * The checksum is a parameter of its own, so a test can send a wrong one.
     */
    private static String header(String image, long update, boolean attention, byte[] body, long checksum) {
        return Pack.create(true).put("image", image).put("update", update).put("attention", attention)
                .put("size", body.length).put("checksum", checksum).toJSon();
    }

    @Test
    public void checksumAndHeaderErrorsAreCountedUntilAGoodPack() throws Exception {
        byte[] body = {1, 2, 3, 4, 5};
        long checksum = ChecksumUtils.get(body);
        // run always connects to PORT, so the server binds it; the exchanges use it one after
        // another.
        try (ServerSocket server = new ServerSocket(TCPRequestGetImageStream.PORT)) {
            Pack sent = Pack.create(exchange(server, header("new", 8, false, body, checksum + 1), body));
            assertEquals("7", sent.getString("update", ""));
            assertEquals(true, sent.getBoolean("widescreen"));
            // Not a pack: isOk is false, image is "", size -1, zero bytes are read and packError
            // gets 2.
            exchange(server, "not a pack", new byte[0]);
            // attention is handled before the image, so "attention" comes before "image 8"; the
            // update 8 comes from the reply, not from getUpdate.
            exchange(server, header("new", 8, true, body, checksum), body);
            exchange(server, header("same", 8, false, new byte[0], 1), new byte[0]);
            // "bad" takes the image path with size -1; after the reset the count is 1 again.
            exchange(server, header("bad", 8, false, new byte[0], 1), new byte[0]);
            exchange(server, header("disabled", 8, false, new byte[0], 1), new byte[0]);
        }
        assertEquals(List.of("pack error 1", "pack error 2", "attention", "image 8", "same", "pack error 1", "disabled"), calls);
        assertArrayEquals(body, received);
        // The ServerSocket is closed, so connecting to the port fails and run throws IOException.
        assertThrows("a connection failure", IOException.class, () -> request.run("127.0.0.1"));
    }
}
