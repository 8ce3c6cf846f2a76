/*
 * Finds servers and a stream source on the local network by UDP broadcast, and keeps the chosen
 * server address in shared preferences through Utils.EnumKeyList. searchServers collects each
 * distinct replying server over both server ports. searchServer instead returns the first valid
 * reply, trying the port that answered last time first and saving which one answered. searchStream
 * pings a separate stream port and returns the raw reply. All three send to getBroadcastAddress; a
 * manually stored server IP makes searchServer skip discovery entirely.
 */
package com.prirotia.holyricsgetstream.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import com.prirotia.holyricsgetstream.R;
import com.prirotia.holyricsgetstream.model.WebServiceIpPort;

import java.math.BigInteger;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

public class UDP {

    /**
     * Call counter for searchServer that cycles through 0..12; the values 10 to 12 switch it to
     * the subnet broadcast, so 3 calls in every 13 use it.
     */
    private static int count;
    private static final String PING_SERVER = "#getServerHolyrics";
    private static final String PING_STREAM = "#getStream";
    /**
     * Index 0 is the port treated as a Windows server by isWinPort and by the stored win-server
     * flag.
     */
    private static final int[] PORTS_SERVER = {808, 3808};
    private static final int PORT_STREAM = 7770;
    public static final String AUTOMATIC = "automatic";

    public static List<WebServiceIpPort> searchServers(Context context) {
        List<WebServiceIpPort> servers = new ArrayList<>();
        DatagramSocket socket = null;
        try {
            socket = new DatagramSocket(null);
            socket.setSoTimeout(1000);
            byte[] outBuf = PING_SERVER.getBytes();
            // The second port is pinged twice; only the last pass (i == 2) sends to the computed
            // subnet broadcast instead of the global one.
            int[] ports = {PORTS_SERVER[0], PORTS_SERVER[1], PORTS_SERVER[1]};
            for (int i = 0; i < ports.length; i++) {
                int port = ports[i];
                try {
                    InetAddress inet = getBroadcastAddress(context, i == ports.length - 1);
                    DatagramPacket out = new DatagramPacket(outBuf, 0, outBuf.length, inet, port);
                    socket.send(out);
                    long time = System.currentTimeMillis();
                    // Keeps reading replies for about 2 s after the send; a receive that waits
                    // past the 1 s socket timeout throws, which ends this port's loop and moves on
                    // to the next port.
                    do {
                        DatagramPacket in = new DatagramPacket(new byte[256], 256);
                        socket.receive(in);
                        String ip = new String(in.getData(), 0, in.getLength());
                        // Only replies whose text resolves to a site-local address count; any
                        // other packet is ignored.
                        if (validateIP(ip)) {
                            WebServiceIpPort ipPort = new WebServiceIpPort(ip, isWinPort(port));
                            // Relies on WebServiceIpPort equality, so a server that answers
                            // several broadcasts is listed once.
                            if (!servers.contains(ipPort)) {
                                servers.add(ipPort);
                            }
                        }
                    } while (System.currentTimeMillis() - time <= 2000);
                } catch (Exception ex) {
                }
            }
        } catch (Exception ex) {
        } finally {
            if (socket != null) {
                try {
                    socket.close();
                } catch (Exception ex) {
                }
            }
        }
        // Empty when nothing answered or the socket could not be created.
        return servers;
    }

    public static boolean isWinPort(int port) {
        return port == PORTS_SERVER[0];
    }

    public static String getServerIP(Context context) {
        return Utils.EnumKeyList.SERVER_IP.getKey(context, AUTOMATIC);
    }

    public static void setServerIP(Context context, String value) {
        // String.valueOf turns null into "null", so a null value does not match AUTOMATIC and
        // causes no exception here.
        Utils.EnumKeyList.WEBSERVICE_IP.setKey(context, String.valueOf(value).equals(AUTOMATIC) ? "" : value);
        Utils.EnumKeyList.SERVER_IP.setKey(context, value);
    }

    /**
     * Returns the stored IP with no network I/O when it is not automatic; otherwise returns the
     * first valid reply, or null.
     */
    public static String searchServer(Context context, int timeOut) {
        if (!isServerIPAutomatic(context)) {
            return getServerIP(context);
        }
        String response = null;
        DatagramSocket socket = null;
        try {
            DatagramPacket in = new DatagramPacket(new byte[256], 256);
            socket = new DatagramSocket(null);
            socket.setSoTimeout(timeOut);
            byte[] outBuf = PING_SERVER.getBytes();
            // count is read here, before the finally block increments it.
            InetAddress inet = getBroadcastAddress(context, count >= 10);
            boolean winServer = isWinServer(context);
            for (int i = 0; i < PORTS_SERVER.length; i++) {
                // A stored flag of true tries index 0 then 1; false tries 1 then 0, so the port
                // type that last succeeded goes first.
                int index = winServer ? i : PORTS_SERVER.length - i - 1;
                try {
                    DatagramPacket out = new DatagramPacket(outBuf, 0, outBuf.length, inet, PORTS_SERVER[index]);
                    socket.send(out);
                    socket.receive(in);
                    String ip = new String(in.getData(), 0, in.getLength());
                    if (validateIP(ip)) {
                        // Saves which port answered, so the next search starts there and
                        // getServerIPToDisplay shows the matching label.
                        setWinServer(context, index == 0);
                        response = ip;
                        break;
                    }
                } catch (Exception ex) {
                }
            }
        } catch (Exception ex) {
        } finally {
            if (socket != null) {
                try {
                    socket.close();
                } catch (Exception ex) {
                }
            }
            // Advances even when the search fails, and wraps after 12: a call made with count 12
            // still uses the subnet address and leaves count at 0.
            count++;
            if (count > 12) {
                count = 0;
            }
        }
        return response;
    }

    public static boolean isServerIPAutomatic(Context context) {
        return AUTOMATIC.equals(getServerIP(context));
    }

    /**
     * getByName parses a literal and may resolve a name; any failure gives false.
     */
    private static boolean validateIP(String ip) {
        boolean valid = false;
        try {
            InetAddress addr = InetAddress.getByName(ip);
            valid = addr.isSiteLocalAddress();
        } catch (Exception ex) {
        }
        return valid;
    }

    public static boolean isWinServer(Context context) {
        return Utils.EnumKeyList.WEBSERVICE_WIN_SERVER.getBooleanKey(context, true);
    }

    public static void setWinServer(Context context, boolean winServer) {
        Utils.EnumKeyList.WEBSERVICE_WIN_SERVER.setBooleanKey(context, winServer);
    }

    public static String searchServer(Context context) {
        return searchServer(context, 2000);
    }

    public static String searchStream(Context context, int timeOut) {
        String response = null;
        DatagramSocket socket = null;
        try {
            // The reply text is returned whole and unvalidated; the result is null if no reply
            // arrives within timeOut or any step fails.
            DatagramPacket in = new DatagramPacket(new byte[16384], 16384);
            socket = new DatagramSocket(null);
            byte[] outBuf = PING_STREAM.getBytes();
            DatagramPacket out = new DatagramPacket(outBuf, 0, outBuf.length, getBroadcastAddress(context, false), PORT_STREAM);
            socket.setSoTimeout(timeOut);
            socket.send(out);
            socket.receive(in);
            response = new String(in.getData(), 0, in.getLength());
        } catch (Exception ex) {
        } finally {
            if (socket != null) {
                try {
                    socket.close();
                } catch (Exception ex) {
                }
            }
        }
        return response;
    }

    public static String searchStream(Context context) {
        return searchStream(context, 2000);
    }

    /**
     * With subnet true, tries the directed broadcast of the Wi-Fi subnet; any failure there falls
     * back to the global broadcast. The broadcast.address system property overrides both
     * fallbacks.
     */
    private static InetAddress getBroadcastAddress(Context context, boolean subnet) throws Exception {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (!networkInfo.isConnected()) {
            // Without Wi-Fi, fall back to the default hotspot subnet broadcast
            return InetAddress.getByName(System.getProperty("broadcast.address", "192.168.43.255"));
        }
        if (subnet) {
            try {
                InetAddress ip = getWiFiIp(context);
                NetworkInterface networkInterface = NetworkInterface.getByInetAddress(ip);
                List<InterfaceAddress> list = networkInterface.getInterfaceAddresses();
                int len = 0;
                // The prefix is the one of the Wi-Fi IPv4 address itself, wherever it is listed.
                for (InterfaceAddress address : list) {
                    if (address.getAddress().equals(ip)) {
                        // len stays 0 if no listed address matches, so every bit is set below and
                        // the result is 255.255.255.255.
                        len = address.getNetworkPrefixLength();
                    }
                }
                byte[] bytes = ip.getAddress();
                StringBuilder sb = new StringBuilder(32);
                // Builds a 32-character bit string, with each octet zero-padded to 8 bits.
                for (byte b : bytes) {
                    sb.append(String.format("%8s", Integer.toBinaryString(b & 0xFF)).replace(' ', '0'));
                }
                // Set all host bits to 1 to get the subnet broadcast address
                for (int i = len; i < 32; i++) {
                    sb.setCharAt(i, '1');
                }
                bytes[0] = (byte) Integer.parseInt(sb.substring(0, 8), 2);
                bytes[1] = (byte) Integer.parseInt(sb.substring(8, 16), 2);
                bytes[2] = (byte) Integer.parseInt(sb.substring(16, 24), 2);
                bytes[3] = (byte) Integer.parseInt(sb.substring(24), 2);
                return InetAddress.getByAddress(bytes);
            } catch (Exception ex) {
            }
        }
        return InetAddress.getByName(System.getProperty("broadcast.address", "255.255.255.255"));
    }

    private static InetAddress getWiFiIp(Context context) throws Exception {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        int ipAddress = wifiManager.getConnectionInfo().getIpAddress();
        // On little-endian devices the int is byte-reversed, so that BigInteger.toByteArray emits
        // the octets in address order.
        if (ByteOrder.nativeOrder().equals(ByteOrder.LITTLE_ENDIAN)) {
            ipAddress = Integer.reverseBytes(ipAddress);
        }
        byte[] ipByteArray = BigInteger.valueOf(ipAddress).toByteArray();
        return InetAddress.getByAddress(ipByteArray);
    }

    public static String getServerIPToDisplay(Context context) {
        String ip = getServerIP(context);
        return AUTOMATIC.equals(ip) ? context.getString(R.string.word_automatic) : ip + ("     " + (isWinServer(context) ? "(Windows)" : "(Mac/Linux)"));
    }
}
