/*
 * Runs with a connected TelemetryClientImpl: d sends its TelemetryData through the client's
 * service stub, then completes the i_2 source with null.
 */
package app.telemetry;

import com.google.android.gms.common.internal.TelemetryData;

import i3.i_2;

import o2.j_2;

public final class TelemetryRequestOperation implements j_2 {

    public final TelemetryData telemetryData;

    public TelemetryRequestOperation(TelemetryData telemetryData) {
        this.telemetryData = telemetryData;
    }

    @Override
    public final void d(Object clientObject, Object sourceObject) {
        com.google.android.gms.common.internal.b_2 client = (TelemetryClientImpl) clientObject;
        i_2 completionSource = (i_2) sourceObject;
        int requestId = TelemetryClient.requestId;
        ((TelemetryServiceStub) client.C()).sendTelemetryData(telemetryData);
        // Reached only if the send returns without throwing, so the source completes only after
        // the data has gone to the stub.
        completionSource.c(null);
    }
}
