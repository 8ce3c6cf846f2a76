package com.prirotia.holyricsgetstream.util.tcprequest;

import com.prirotia.holyricsgetstream.util.ChecksumUtils;
import com.prirotia.holyricsgetstream.util.Utils;
import com.prirotia.holyricsgetstream.webservice.Pack;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * One image request over TCP per run(ip): the client writes a line holding a Pack with update and
 * widescreen; the server answers a line holding a Pack with key_ok, image ("new", "same" or
 * "disabled"), update, attention, size and checksum, then size bytes of image.
 */
public abstract class TCPRequestGetImageStream {

    public static final int PORT = 7771;
    private static final int TIMEOUT = 3000;
    /**
     * Pack errors in a row; any good reply resets it.
     */
    private int packErrorCount;

    public abstract long getUpdate();

    public abstract boolean isWidescreen();

    public abstract void attention();

    public abstract void callback(byte[] bytes, long update, Pack params);

    public abstract void packError(int packErrorCount);

    public abstract void disabled();

    public abstract void same();

    /**
     * A connection failure is thrown; a bad header or checksum is reported to packError.
     */
    public void run(String ip) throws IOException {
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(ip, PORT), TIMEOUT);
            socket.setSoTimeout(TIMEOUT);
            OutputStream out = socket.getOutputStream();
            Pack request = Pack.create(true).put("update", getUpdate()).put("widescreen", isWidescreen());
            out.write((request.toJSon() + "\n").getBytes("UTF-8"));
            out.flush();
            DataInputStream in = new DataInputStream(socket.getInputStream());
            Pack pack = Pack.create(readLine(in));
            String image = pack.isOk() ? pack.getString("image", "") : "";
            if (pack.getBoolean("attention")) {
                attention();
            }
            if (image.equals("same")) {
                same();
            } else if (image.equals("disabled")) {
                disabled();
            } else {
                long size = image.equals("new") ? pack.getLong("size", -1) : -1;
                byte[] bytes = new byte[(int) Math.max(size, 0)];
                in.readFully(bytes);
                if (size < 0 || ChecksumUtils.get(bytes) != pack.getLong("checksum", -1)) {
                    packError(++packErrorCount);
                    return;
                }
                callback(bytes, pack.getLong("update", getUpdate()), pack);
            }
            packErrorCount = 0;
        } finally {
            Utils.close(socket);
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != '\n') {
            if (b < 0) {
                throw new EOFException();
            }
            line.write(b);
        }
        return line.toString("UTF-8");
    }
}
