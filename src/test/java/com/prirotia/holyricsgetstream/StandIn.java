package com.prirotia.holyricsgetstream;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Runs the server stand-in of stubs/server as its operator would, on this machine.
 */
class StandIn implements AutoCloseable {

    static final String IMAGE_WIDE = "src/main/res/mipmap-nodpi/default_streaming_widescreen.png";
    static final String IMAGE_ICON = "src/main/res/drawable-nodpi/ic_notification.png";

    private static final String ENDED = "\u0000";

    private final Process process;
    private final BlockingQueue<String> output = new LinkedBlockingQueue<>();

    StandIn(String... args) throws Exception {
        List<String> command = new ArrayList<>(Arrays.asList(
                System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "stubs/server/PresentationServer.java"));
        command.addAll(Arrays.asList(args));
        process = new ProcessBuilder(command).redirectErrorStream(true).start();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) {
                    output.add(line);
                }
            } catch (IOException e) {
                // it ended
            }
            output.add(ENDED);
        });
        reader.setDaemon(true);
        reader.start();
        expect("ready");
    }

    /**
     * Types one operator line and waits until the stand-in has taken it.
     */
    void send(String line) throws Exception {
        OutputStream in = process.getOutputStream();
        in.write((line + "\n").getBytes(StandardCharsets.UTF_8));
        in.flush();
        expect("ok: " + line.split(" ")[0]);
    }

    private void expect(String prefix) throws Exception {
        for (String line; (line = output.poll(30, TimeUnit.SECONDS)) != null; ) {
            if (line.startsWith(prefix)) {
                return;
            } else if (line.equals(ENDED)) {
                break;
            }
        }
        throw new IllegalStateException("the stand-in did not answer " + prefix);
    }

    @Override
    public void close() throws Exception {
        process.destroy();
        process.waitFor(10, TimeUnit.SECONDS);
    }
}
