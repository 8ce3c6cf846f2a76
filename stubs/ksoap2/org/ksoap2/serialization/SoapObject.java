// Stand-in for ksoap2's SoapObject, which no registry here serves: only what HolyricsWS calls.
package org.ksoap2.serialization;

import java.util.ArrayList;
import java.util.List;

/**
 * A SOAP call: the method's namespace and name, and its arguments in order.
 */
public class SoapObject {

    final String namespace;
    final String name;
    final List<String[]> properties = new ArrayList<>();

    public SoapObject(String namespace, String name) {
        this.namespace = namespace;
        this.name = name;
    }

    public SoapObject addProperty(String name, Object value) {
        properties.add(new String[]{name, String.valueOf(value)});
        return this;
    }
}
