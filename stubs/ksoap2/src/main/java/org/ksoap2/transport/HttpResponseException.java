// Stand-in for the ksoap2 library (not served on Maven Central): a non-200 HTTP reply without a SOAP fault.
package org.ksoap2.transport;

import java.io.IOException;

public class HttpResponseException extends IOException {
    private final int statusCode;

    public HttpResponseException(int statusCode) {
        super("HTTP request failed, HTTP status: " + statusCode);
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
