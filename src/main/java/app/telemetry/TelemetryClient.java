/*
 * Sends TelemetryData. A static block builds the n2.a_2 API descriptor named ClientTelemetry.API
 * from a shared key and TelemetryClientFactory, and each call to c queues a
 * TelemetryRequestOperation through i and returns its h_2 result.
 */
package app.telemetry;

import android.content.Context;

import com.google.android.gms.common.internal.TelemetryData;

import i3.h_2;

import q2.k_2;
import q2.l_2;

public final class TelemetryClient extends n2.e_2 implements k_2 {

    private static final n2.a_2.g_2 clientKey;
    private static final n2.a_2 api;
    private static final n2.a_2.a_3 clientFactory;
    public static final int requestId;

    static {
        requestId = 0;
        clientKey = new n2.a_2.g_2();
        clientFactory = new TelemetryClientFactory();
        api = new n2.a_2("ClientTelemetry.API", clientFactory, clientKey);
    }

    public TelemetryClient(Context context, l_2 options) {
        super(context, api, options, n2.e_2.a_2.c);
    }

    @Override
    public final h_2 c(TelemetryData telemetryData) {
        // The builder gets the y2.d_2.a features, c(false) and the operation before a() builds the
        // call that is passed to i.
        com.google.android.gms.common.api.internal.h_2.a_2 builder = com.google.android.gms.common.api.internal.h_2.a();
        builder.d(y2.d_2.a);
        builder.c(false);
        builder.b(new TelemetryRequestOperation(telemetryData));
        return this.i(builder.a());
    }
}
