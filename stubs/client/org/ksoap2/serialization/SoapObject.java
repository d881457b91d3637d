/*
 * Stand-in for the ksoap2-android client library, which no registry serves: written for this
 * project from the calls its code makes. Only the members the app calls are here.
 */
package org.ksoap2.serialization;

import java.util.ArrayList;
import java.util.List;

/**
 * An element of a SOAP message with named children, kept in order. Children are SoapObject,
 * SoapPrimitive or, in a request, any value written with its toString(). An empty element read
 * from an answer is a SoapObject without children and reads as "" where text is asked for.
 */
public class SoapObject {

    private final String namespace;
    private final String name;
    final List<String> names = new ArrayList<>();
    final List<Object> values = new ArrayList<>();

    public SoapObject(String namespace, String name) {
        this.namespace = namespace;
        this.name = name;
    }

    public String getNamespace() {
        return namespace;
    }

    public String getName() {
        return name;
    }

    public SoapObject addProperty(String name, Object value) {
        names.add(name);
        values.add(value);
        return this;
    }

    public SoapObject addSoapObject(SoapObject soapObject) {
        return addProperty(soapObject.getName(), soapObject);
    }

    public int getPropertyCount() {
        return values.size();
    }

    public Object getProperty(int index) {
        return values.get(index);
    }

    /** The first child of that name; a missing one is an error, as the callers expect it. */
    public Object getProperty(String name) {
        int index = names.indexOf(name);
        if (index < 0) {
            throw new RuntimeException("illegal property: " + name);
        }
        return values.get(index);
    }

    public boolean hasProperty(String name) {
        return names.contains(name);
    }

    public String getPropertyAsString(int index) {
        return text(getProperty(index));
    }

    public String getPropertyAsString(String name) {
        return text(getProperty(name));
    }

    /** "" when the child is missing. */
    public String getPropertySafelyAsString(String name) {
        return getPropertySafelyAsString(name, "");
    }

    /** The given default when the child is missing. */
    public String getPropertySafelyAsString(String name, String defaultValue) {
        return hasProperty(name) ? text(getProperty(name)) : defaultValue;
    }

    /** The text of a leaf child; "" for an empty one. */
    public Object getPrimitiveProperty(String name) {
        Object value = getProperty(name);
        return value instanceof SoapObject ? text(value) : value;
    }

    /** The text of a leaf child; "" when it is missing or has children. */
    public String getPrimitivePropertySafelyAsString(String name) {
        if (!hasProperty(name) || getProperty(name) instanceof SoapObject) {
            return "";
        }
        return getProperty(name).toString();
    }

    private static String text(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof SoapObject && ((SoapObject) value).values.isEmpty()) {
            return "";
        }
        return value.toString();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(name).append('{');
        for (int i = 0; i < values.size(); i++) {
            sb.append(names.get(i)).append('=').append(values.get(i)).append("; ");
        }
        return sb.append('}').toString();
    }
}
