package com.prirotia.holyricsgetstream.webservice;

import android.content.Context;

import com.prirotia.holyricsgetstream.util.UDP;
import com.prirotia.holyricsgetstream.util.Utils;

public class WebServiceUtils {

    /**
     * Supplies the host and port for the service URL. The IP comes from a stored setting and must
     * not be empty, and the port depends on UDP.isWinServer.
     */
    public static String getIp(Context context) throws ConnectionFailedException {
        String ip = Utils.EnumKeyList.WEBSERVICE_IP.getKey(context, "");
        if (ip.isEmpty()) {
            throw new ConnectionFailedException();
        }
        return ip;
    }

    public static int getPort(Context context) {
        // Returns 888 when UDP.isWinServer is true, and 3888 otherwise.
        return UDP.isWinServer(context) ? 888 : 3888;
    }
}
