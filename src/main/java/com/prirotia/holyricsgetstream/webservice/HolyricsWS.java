/*
 * Calls a SOAP web service over HTTP at a URL built from the stored IP and the port chosen by
 * WebServiceUtils. A lazily created singleton holds the context. Each call builds a SoapObject
 * named after the method, with positional properties, and attaches it to one static envelope
 * shared by all calls. It posts that envelope with the quoted namespace plus method name as the
 * SOAP action, then reads the reply back from the same envelope. Any failure, including a missing
 * IP, surfaces as a ConnectionFailedException with no message.
 */
package com.prirotia.holyricsgetstream.webservice;

import android.content.Context;

import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class HolyricsWS implements IHolyricsWS {

    private static final String NAMESPACE = "http://webservice.holyrics.example/";
    private static HolyricsWS instance;

    public static synchronized HolyricsWS getInstance(Context context) {
        if (instance == null) {
            // Keeps the application context, not the caller's, since the singleton outlives any
            // single screen.
            instance = new HolyricsWS(context.getApplicationContext());
        }
        return instance;
    }
    private static final SoapSerializationEnvelope SERIAL = new SoapSerializationEnvelope(110);

    static {
        // Makes ksoap2 omit type attributes on serialized properties.
        SERIAL.implicitTypes = true;
    }
    private Context context;

    private HolyricsWS(Context context) {
        this.context = context;
    }

    public static String getURL(Context context) throws ConnectionFailedException {
        return "http://" + WebServiceUtils.getIp(context) + ":" + WebServiceUtils.getPort(context) + "/holyricsWS";
    }

    private void staticVoidCall(String method, Object... args) throws ConnectionFailedException {
        try {
            SoapObject soap = new SoapObject(NAMESPACE, method);
            SERIAL.setOutputSoapObject(soap);
            for (int i = 0; i < args.length; i++) {
                soap.addProperty("arg" + i, args[i]);
            }
            new HttpTransportSE(getURL(context), 6000).call("\"" + NAMESPACE + method + "\"", SERIAL);
        } catch (Exception e) {
            throw new ConnectionFailedException();
        }
    }

    private String staticReturnCall(String method, int timeOut, Object... args) throws ConnectionFailedException {
        try {
            SoapObject soap = new SoapObject(NAMESPACE, method);
            SERIAL.setOutputSoapObject(soap);
            // Arguments are sent as arg0, arg1 and so on, in the order given.
            for (int i = 0; i < args.length; i++) {
                soap.addProperty("arg" + i, args[i]);
            }
            new HttpTransportSE(getURL(context), timeOut).call("\"" + NAMESPACE + method + "\"", SERIAL);
            // The reply is read from the shared envelope that the call just filled, then turned
            // into text.
            return SERIAL.getResponse().toString();
        } catch (Exception e) {
            // Timeouts, HTTP errors and parse errors all end up here, and the original cause is
            // dropped.
            throw new ConnectionFailedException();
        }
    }

    @Override
    public String getStreaming(String value) throws ConnectionFailedException {
        // Waits at most 2000 ms and sends value as arg0.
        return staticReturnCall("getStreaming", 2000, value);
    }
}
