/*
 * Stand-in for the ksoap2-android client library, which no registry serves: written for this
 * project from the calls its code makes. Only the members the app calls are here.
 */
package org.ksoap2.serialization;

import java.io.IOException;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Writes a request SoapObject as a SOAP 1.2 envelope and reads the answer back into SoapObject and
 * SoapPrimitive trees (or a SoapFault).
 */
public class SoapSerializationEnvelope extends SoapEnvelope {

    /** .NET style: the children of the request share its namespace as the default one. */
    public boolean dotNet;
    public SoapObject bodyOut;
    /** The first element of the answer's Body: the operation's response, or a SoapFault. */
    public Object bodyIn;

    public SoapSerializationEnvelope(int version) {
        super(version);
    }

    public void setOutputSoapObject(SoapObject soapObject) {
        bodyOut = soapObject;
    }

    /** The result of the operation (the response element's first child), or null when it has none. */
    public Object getResponse() throws SoapFault {
        if (bodyIn instanceof SoapFault) {
            throw (SoapFault) bodyIn;
        }
        SoapObject response = (SoapObject) bodyIn;
        return response == null || response.getPropertyCount() == 0 ? null : response.getProperty(0);
    }

    public void write(XmlSerializer xml) throws IOException {
        xml.startDocument("UTF-8", null);
        xml.setPrefix("soap", ENV12);
        xml.startTag(ENV12, "Envelope");
        xml.startTag(ENV12, "Body");
        if (dotNet) {
            xml.setPrefix("", bodyOut.getNamespace());
        }
        writeObject(xml, bodyOut.getNamespace(), bodyOut.getName(), bodyOut);
        xml.endTag(ENV12, "Body");
        xml.endTag(ENV12, "Envelope");
        xml.endDocument();
    }

    private void writeObject(XmlSerializer xml, String namespace, String name, Object value) throws IOException {
        String ns = dotNet ? namespace : "";
        xml.startTag(ns, name);
        if (value instanceof SoapObject) {
            SoapObject so = (SoapObject) value;
            for (int i = 0; i < so.getPropertyCount(); i++) {
                writeObject(xml, namespace, so.names.get(i), so.values.get(i));
            }
        } else if (value != null) {
            xml.text(value.toString());
        }
        xml.endTag(ns, name);
    }

    /** Reads a whole answer; the parser must be namespace aware and stand before the document. */
    public void parse(XmlPullParser xml) throws IOException, XmlPullParserException {
        xml.nextTag();
        xml.require(XmlPullParser.START_TAG, ENV12, "Envelope");
        xml.nextTag();
        if ("Header".equals(xml.getName())) {
            skip(xml);
            xml.nextTag();
        }
        xml.require(XmlPullParser.START_TAG, ENV12, "Body");
        xml.nextTag();
        if (xml.getEventType() == XmlPullParser.START_TAG) {
            if (ENV12.equals(xml.getNamespace()) && "Fault".equals(xml.getName())) {
                bodyIn = readFault(readElement(xml));
            } else {
                bodyIn = readElement(xml);
            }
        }
    }

    private static SoapFault readFault(Object fault) {
        String reason = "";
        if (fault instanceof SoapObject && ((SoapObject) fault).hasProperty("Reason")
                && ((SoapObject) fault).getProperty("Reason") instanceof SoapObject) {
            reason = ((SoapObject) ((SoapObject) fault).getProperty("Reason")).getPropertySafelyAsString("Text");
        }
        return new SoapFault(reason);
    }

    /** An element with child elements is a SoapObject, one with text a SoapPrimitive. */
    private static Object readElement(XmlPullParser xml) throws IOException, XmlPullParserException {
        String namespace = xml.getNamespace();
        String name = xml.getName();
        StringBuilder text = new StringBuilder();
        SoapObject children = new SoapObject(namespace, name);
        int event;
        while ((event = xml.next()) != XmlPullParser.END_TAG) {
            if (event == XmlPullParser.START_TAG) {
                children.addProperty(xml.getName(), readElement(xml));
            } else if (event == XmlPullParser.TEXT || event == XmlPullParser.ENTITY_REF) {
                text.append(xml.getText());
            } else if (event == XmlPullParser.END_DOCUMENT) {
                throw new XmlPullParserException("unexpected end of the answer");
            }
        }
        if (children.getPropertyCount() > 0 || text.length() == 0) {
            return children;
        }
        return new SoapPrimitive(namespace, name, text.toString());
    }

    private static void skip(XmlPullParser xml) throws IOException, XmlPullParserException {
        int depth = 1;
        while (depth > 0) {
            int event = xml.next();
            if (event == XmlPullParser.START_TAG) depth++;
            else if (event == XmlPullParser.END_TAG) depth--;
        }
    }
}
