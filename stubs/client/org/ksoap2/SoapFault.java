/*
 * Stand-in for the ksoap2-android client library, which no registry serves: written for this
 * project from the calls its code makes. Only the members the app calls are here.
 */
package org.ksoap2;

import java.io.IOException;

/** A SOAP fault answered by the service; the message is the fault's reason text. */
public class SoapFault extends IOException {

    public SoapFault(String reason) {
        super(reason);
    }
}
