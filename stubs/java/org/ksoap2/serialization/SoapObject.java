// Stand-in for the ksoap2 SOAP client library (not served by any registry); see the class comment.
package org.ksoap2.serialization;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the ksoap2 SOAP client library, which no registry serves: one XML element with
 * named properties. A property is the text of a child element, or a SoapObject when the child has
 * children of its own.
 */
public class SoapObject {
    final String namespace;
    final String name;
    final List<String> names = new ArrayList<String>();
    final List<Object> values = new ArrayList<Object>();

    public SoapObject(String namespace, String name) {
        this.namespace = namespace;
        this.name = name;
    }

    public SoapObject addProperty(String name, Object value) {
        names.add(name);
        values.add(value);
        return this;
    }

    public Object getProperty(int index) {
        return values.get(index);
    }

    /**
     * An unknown name gives null here; ksoap2's public getProperty(String) throws a
     * RuntimeException.
     */
    Object getProperty(String name) {
        int i = names.indexOf(name);
        return i < 0 ? null : values.get(i);
    }
}
