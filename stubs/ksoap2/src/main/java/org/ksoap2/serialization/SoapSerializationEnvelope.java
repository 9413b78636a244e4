// Stand-in for the ksoap2 library (not served on Maven Central): the envelope the SOAP tasks build;
// implicitTypes = true leaves xsi:type out of the request.
package org.ksoap2.serialization;

import org.ksoap2.SoapEnvelope;

public class SoapSerializationEnvelope extends SoapEnvelope {
    public boolean implicitTypes;

    public SoapSerializationEnvelope(int version) {
        super(version);
    }

    @Override
    protected boolean writeTypes() {
        return !implicitTypes;
    }
}
