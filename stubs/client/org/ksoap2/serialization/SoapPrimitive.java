/*
 * Stand-in for the ksoap2-android client library, which no registry serves: written for this
 * project from the calls its code makes. Only the members the app calls are here.
 */
package org.ksoap2.serialization;

/** A leaf element of a SOAP message: its text. */
public class SoapPrimitive {

    private final String value;

    public SoapPrimitive(String namespace, String name, String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
