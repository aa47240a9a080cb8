/*
 * Client bound to the telemetry service interface. D and E give the interface descriptor and the
 * start action, r turns the binder into a TelemetryServiceStub, and z returns the bundle from the
 * l_2 options kept by the constructor.
 */
package app.telemetry;

import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import com.google.android.gms.common.Feature;

import o2.i_2;

import q2.l_2;

public final class TelemetryClientImpl extends com.google.android.gms.common.internal.c_2 {

    private final l_2 options;

    public TelemetryClientImpl(Context context, Looper looper, q2.c_2 config, l_2 options, o2.d_2 connectionCallbacks, i_2 connectionFailedListener) {
        super(context, looper, 270, config, connectionCallbacks, connectionFailedListener);
        this.options = options;
    }

    @Override
    protected final String D() {
        // This string must match the descriptor queried in r, because both lookups refer to the
        // same interface.
        return "com.google.android.gms.common.internal.service.IClientTelemetryService";
    }

    @Override
    protected final String E() {
        return "com.google.android.gms.common.telemetry.service.START";
    }

    @Override
    protected final boolean H() {
        return true;
    }

    @Override
    public final int g() {
        return 203400000;
    }

    @Override
    protected final IInterface r(IBinder binder) {
        TelemetryServiceStub service;
        // A null binder gives null; otherwise a same-process object that is already a
        // TelemetryServiceStub is reused, and any other binder is wrapped in a new stub.
        if (binder == null) {
            service = null;
        } else {
            // Use the local implementation when the binder lives in this process
            IInterface local = binder.queryLocalInterface("com.google.android.gms.common.internal.service.IClientTelemetryService");
            service = local instanceof TelemetryServiceStub ? (TelemetryServiceStub) local : new TelemetryServiceStub(binder);
        }
        return service;
    }

    @Override
    public final Feature[] u() {
        return y2.d_2.b;
    }

    @Override
    protected final Bundle z() {
        return this.options.b();
    }
}
