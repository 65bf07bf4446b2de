// Stand-in for the ksoap2 SOAP client library (not served by any registry); see the class comment.
package org.ksoap2.transport;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Stand-in for the ksoap2 SOAP client library, which no registry serves: posts the envelope to
 * the service over HTTP (SOAP 1.1) and reads the reply into it. With debug set the raw request and
 * reply are kept in requestDump and responseDump.
 */
public class HttpTransportSE {
    private final String url;
    private final int timeout;
    public boolean debug;
    public String requestDump;
    public String responseDump;

    public HttpTransportSE(String url, int timeout) {
        this.url = url;
        this.timeout = timeout;
    }

    public void call(String soapAction, SoapSerializationEnvelope envelope)
            throws IOException, XmlPullParserException {
        String request = envelope.write();
        byte[] data = request.getBytes("UTF-8");
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setConnectTimeout(timeout);
            conn.setReadTimeout(timeout);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
            // Wraps the action in quotes itself; ksoap2 sends soapAction as given.
            conn.setRequestProperty("SOAPAction", "\"" + soapAction + "\"");
            conn.setFixedLengthStreamingMode(data.length);
            OutputStream os = conn.getOutputStream();
            os.write(data);
            os.close();

            int status = conn.getResponseCode();
            InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream();
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while (in != null && (n = in.read(buf)) > 0) {
                reply.write(buf, 0, n);
            }
            if (debug) {
                requestDump = request;
                responseDump = reply.toString("UTF-8");
            }
            String type = conn.getContentType();
            if (status >= 400) {
                // 服务端异常时返回 soap:Fault, 以其 faultstring 抛出
                if (reply.size() > 0 && type != null && type.contains("xml")) {
                    envelope.parse(new ByteArrayInputStream(reply.toByteArray()));
                }
                throw new IOException("HTTP " + status + " " + conn.getResponseMessage());
            }
            envelope.parse(new ByteArrayInputStream(reply.toByteArray()));
        } finally {
            conn.disconnect();
        }
    }
}
