// Stand-in for ksoap2's SoapSerializationEnvelope, which no registry here serves: only what
// HolyricsWS calls. It writes the request of one call and reads the return value of its reply.
package org.ksoap2.serialization;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

public class SoapSerializationEnvelope {

    /**
     * true leaves the xsi:type attributes out of the request.
     */
    public boolean implicitTypes;
    private final String envelopeNamespace;
    private SoapObject output;
    private Element body;

    /**
     * version 110 is SOAP 1.1, 120 SOAP 1.2.
     */
    public SoapSerializationEnvelope(int version) {
        envelopeNamespace = version == 120 ? "http://www.w3.org/2003/05/soap-envelope" : "http://schemas.xmlsoap.org/soap/envelope/";
    }

    public void setOutputSoapObject(SoapObject soapObject) {
        output = soapObject;
    }

    public byte[] createRequest() {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>")
                .append("<v:Envelope xmlns:i=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:d=\"http://www.w3.org/2001/XMLSchema\" xmlns:v=\"")
                .append(envelopeNamespace).append("\"><v:Body><n0:").append(output.name)
                .append(" xmlns:n0=\"").append(escape(output.namespace)).append("\">");
        for (String[] property : output.properties) {
            sb.append('<').append(property[0]).append(implicitTypes ? "" : " i:type=\"d:string\"").append('>')
                    .append(escape(property[1])).append("</").append(property[0]).append('>');
        }
        sb.append("</n0:").append(output.name).append("></v:Body></v:Envelope>");
        return sb.toString().getBytes(StandardCharsets.UTF_8);
    }

    public void parseResponse(InputStream in) throws IOException {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            Element envelope = factory.newDocumentBuilder().parse(in).getDocumentElement();
            body = firstElement(envelope.getElementsByTagNameNS(envelopeNamespace, "Body").item(0));
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    /**
     * The text of the reply's return value; a fault or a reply without one throws.
     */
    public Object getResponse() throws Exception {
        Element result = firstElement(body);
        if (body == null || "Fault".equals(body.getLocalName()) || result == null) {
            throw new Exception(body == null ? "no reply" : body.getTextContent());
        }
        // The result is returned as a plain String of its text, where ksoap2 gives a SoapPrimitive
        // for a simple value; a fault throws a plain Exception holding the fault's text, not
        // ksoap2's SoapFault.
        return result.getTextContent();
    }

    private static Element firstElement(Node parent) {
        for (Node node = parent == null ? null : parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element) {
                return (Element) node;
            }
        }
        return null;
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
