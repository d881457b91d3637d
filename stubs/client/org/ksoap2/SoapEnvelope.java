/*
 * Stand-in for the ksoap2-android client library, which no registry serves: written for this
 * project from the calls its code makes. Only the members the app calls are here.
 */
package org.ksoap2;

/** Versions of the SOAP envelope; only SOAP 1.2 is written by this stand-in. */
public class SoapEnvelope {

    public static final int VER12 = 120;
    public static final String ENV12 = "http://www.w3.org/2003/05/soap-envelope";

    public final int version;

    public SoapEnvelope(int version) {
        this.version = version;
    }
}
