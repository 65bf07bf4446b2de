// Stand-in for the ksoap2 SOAP client library (not served by any registry); see the class comment.
package org.ksoap2;

/**
 * Stand-in for the ksoap2 SOAP client library, which no registry serves: the SOAP 1.1 envelope
 * that carries the request body out (bodyOut) and the reply body in (bodyIn).
 */
public class SoapEnvelope {
    public static final int VER11 = 110;
    public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

    public Object bodyOut;
    public Object bodyIn;

    public SoapEnvelope(int version) {
        // ksoap2 also accepts VER10 and VER12; this stub throws instead.
        if (version != VER11) {
            throw new IllegalArgumentException("只支持SOAP 1.1");
        }
    }
}
