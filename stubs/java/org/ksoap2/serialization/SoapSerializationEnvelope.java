// Stand-in for the ksoap2 SOAP client library (not served by any registry); see the class comment.
package org.ksoap2.serialization;

import java.io.IOException;
import java.io.InputStream;

import org.ksoap2.SoapEnvelope;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Stand-in for the ksoap2 SOAP client library, which no registry serves: writes bodyOut as a SOAP
 * 1.1 request and reads a reply into bodyIn. With dotNet the parameters are written in the
 * request namespace, as a .NET/WCF service binds them.
 */
public class SoapSerializationEnvelope extends SoapEnvelope {
    public boolean dotNet;

    public SoapSerializationEnvelope(int version) {
        super(version);
    }

    public void setOutputSoapObject(Object soapObject) {
        bodyOut = soapObject;
    }

    /** 生成请求报文 */
    public String write() {
        SoapObject body = (SoapObject) bodyOut;
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        sb.append("<v:Envelope xmlns:v=\"").append(ENV).append("\"><v:Body>");
        // dotNet: body and parameters in the default namespace; otherwise parameters unqualified
        String tag = dotNet ? body.name : "n0:" + body.name;
        sb.append('<').append(tag).append(dotNet ? " xmlns=\"" : " xmlns:n0=\"")
                .append(escape(body.namespace)).append("\">");
        for (int i = 0; i < body.names.size(); i++) {
            Object value = body.values.get(i);
            sb.append('<').append(body.names.get(i)).append('>')
                    .append(escape(value == null ? "" : value.toString()))
                    .append("</").append(body.names.get(i)).append('>');
        }
        sb.append("</").append(tag).append("></v:Body></v:Envelope>");
        return sb.toString();
    }

    /** 解析应答报文, soap:Fault 抛出 IOException */
    public void parse(InputStream in) throws IOException, XmlPullParserException {
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        factory.setNamespaceAware(true);
        XmlPullParser p = factory.newPullParser();
        p.setInput(in, null);
        p.nextTag();
        p.require(XmlPullParser.START_TAG, ENV, "Envelope");
        p.nextTag();
        if (ENV.equals(p.getNamespace()) && "Header".equals(p.getName())) {
            read(p, new StringBuilder());
            p.nextTag();
        }
        p.require(XmlPullParser.START_TAG, ENV, "Body");
        if (p.nextTag() != XmlPullParser.START_TAG) {
            return;
        }
        // A fault is thrown here as an IOException with its faultstring; ksoap2 keeps a SoapFault
        // in bodyIn instead.
        if (ENV.equals(p.getNamespace()) && "Fault".equals(p.getName())) {
            SoapObject fault = read(p, new StringBuilder());
            throw new IOException(String.valueOf(fault.getProperty("faultstring")));
        }
        bodyIn = read(p, new StringBuilder());
    }

    // Reads the element at the parser up to its end tag; its own text goes into text.
    private static SoapObject read(XmlPullParser p, StringBuilder text)
            throws IOException, XmlPullParserException {
        SoapObject o = new SoapObject(p.getNamespace(), p.getName());
        int type;
        while ((type = p.next()) != XmlPullParser.END_TAG) {
            if (type == XmlPullParser.START_TAG) {
                StringBuilder childText = new StringBuilder();
                SoapObject child = read(p, childText);
                // A child with no children is stored as a plain String; ksoap2 stores such a value
                // as a SoapPrimitive.
                o.addProperty(child.name, child.names.isEmpty() ? childText.toString() : child);
            } else if (type == XmlPullParser.TEXT) {
                text.append(p.getText());
            }
        }
        return o;
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
