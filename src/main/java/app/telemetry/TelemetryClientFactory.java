package app.telemetry;

import android.content.Context;
import android.os.Looper;

import o2.i_2;

import q2.l_2;

/**
 * Builds a TelemetryClientImpl for the API descriptor; the options object is cast to l_2, so any
 * other options type fails with a ClassCastException.
 */
final class TelemetryClientFactory extends n2.a_2.a_3 {

    @Override
    public final n2.a_2.f_2 b(Context context, Looper looper, q2.c_2 signOptions, Object optionsObject, o2.d_2 connectionCallbacks, i_2 connectionFailedListener) {
        l_2 options = (l_2) optionsObject;
        return new TelemetryClientImpl(context, looper, signOptions, options, connectionCallbacks, connectionFailedListener);
    }
}
