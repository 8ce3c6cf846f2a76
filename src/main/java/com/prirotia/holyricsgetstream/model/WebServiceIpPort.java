/*
 * Holds an IP string and a server-kind flag in final fields; two instances are equal when both
 * values match.
 */
package com.prirotia.holyricsgetstream.model;

public class WebServiceIpPort {
    public final String ip;
    public final boolean winServer;

    public WebServiceIpPort(String ip, boolean winServer) {
        this.ip = ip;
        this.winServer = winServer;
    }

    @Override
    public boolean equals(Object obj) {
        boolean b;
        if (obj instanceof WebServiceIpPort) {
            WebServiceIpPort webServiceIpPort = (WebServiceIpPort) obj;
            b = webServiceIpPort.winServer == winServer && webServiceIpPort.ip.equals(ip);
        } else {
            // For any other type this is the identity check, which is false because obj is not
            // this object.
            b = super.equals(obj);
        }
        return b;
    }
}
