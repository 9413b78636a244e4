// Stand-in for the ksoap2 library (not served on Maven Central): posts a SOAP envelope over
// HttpURLConnection and reads the reply into the envelope's bodyIn.
package org.ksoap2.transport;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;

public class HttpTransportSE {
    protected final String url;
    protected final int timeout;
    public boolean debug;
    public String requestDump;
    public String responseDump;

    public HttpTransportSE(String url, int timeout) {
        this.url = url;
        this.timeout = timeout;
    }

    public void call(String soapAction, SoapEnvelope envelope) throws IOException {
        byte[] request = envelope.toXml().getBytes(StandardCharsets.UTF_8);
        requestDump = debug ? new String(request, StandardCharsets.UTF_8) : null;
        responseDump = null;
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            connection.setRequestMethod("POST");
            // ksoap2's transport also sends a User-Agent and Accept-Encoding: gzip and inflates a
            // gzipped reply, but this stub sends neither header and reads the reply bytes exactly
            // as they arrive.
            connection.setRequestProperty("Connection", "close");
            if (envelope.version == SoapEnvelope.VER12) {
                connection.setRequestProperty("Content-Type", "application/soap+xml;charset=utf-8");
            } else {
                connection.setRequestProperty("Content-Type", "text/xml;charset=utf-8");
                connection.setRequestProperty("SOAPAction", soapAction);
            }
            connection.setFixedLengthStreamingMode(request.length);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(request);
            }
            int status = connection.getResponseCode();
            InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            if (in != null) {
                try (InputStream is = in) {
                    byte[] buf = new byte[8192];
                    for (int n; (n = is.read(buf)) != -1; ) {
                        reply.write(buf, 0, n);
                    }
                }
            }
            if (debug) {
                responseDump = reply.toString("UTF-8");
            }
            if (status != HttpURLConnection.HTTP_OK) {
                // a SOAP fault may arrive with an error status; anything else is an HTTP failure
                try {
                    envelope.parseBody(reply.toByteArray());
                } catch (IOException e) {
                    throw new HttpResponseException(status);
                }
                if (!(envelope.bodyIn instanceof SoapFault)) {
                    throw new HttpResponseException(status);
                }
                return;
            }
            if (reply.size() == 0) {
                throw new EOFException("Empty SOAP reply");
            }
            envelope.parseBody(reply.toByteArray());
        } finally {
            connection.disconnect();
        }
    }
}
