/*
 * Adapts a d2.c_2 factory to the q4.c_2 contract. Each generator it creates is wrapped in a
 * JsonGeneratorAdapter, each parser in a JsonParserAdapter, and both keep a reference back to this
 * factory; one shared instance comes from getInstance.
 */
package app.json;

import com.google.api.client.util.b0_2;

import d2.e_2;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.charset.Charset;

import q4.d_2;
import q4.f_2;

public final class JsonFactoryAdapter extends q4.c_2 {
    private final d2.c_2 jsonFactory = new d2.c_2();

    public JsonFactoryAdapter() {
        // This runs once here, before any generator or parser exists, so everything this factory
        // creates sees the feature turned off.
        jsonFactory.t(e_2.a_2.AUTO_CLOSE_JSON_CONTENT, false);
    }

    @Override
    public d_2 a(OutputStream outputStream, Charset charset) {
        // The charset argument is ignored; output is always requested as d2.b_2.UTF8.
        return new JsonGeneratorAdapter(this, jsonFactory.w(outputStream, d2.b_2.UTF8));
    }

    @Override
    public f_2 b(InputStream inputStream) {
        b0_2.d(inputStream);
        return new JsonParserAdapter(this, jsonFactory.x(inputStream));
    }

    @Override
    public f_2 c(InputStream str, Charset charset) {
        // As in b, the charset is ignored and the stream goes to the wrapped factory unchanged.
        b0_2.d(str);
        return new JsonParserAdapter(this, jsonFactory.x(str));
    }

    @Override
    public f_2 d(Reader reader) {
        b0_2.d(reader);
        return new JsonParserAdapter(this, jsonFactory.y(reader));
    }

    @Override
    public f_2 e(String str) {
        b0_2.d(str);
        return new JsonParserAdapter(this, jsonFactory.z(str));
    }

    public static JsonFactoryAdapter getInstance() {
        return Holder.INSTANCE;
    }

    // Holds the shared instance, created on first use
    abstract static class Holder {
        static final JsonFactoryAdapter INSTANCE = new JsonFactoryAdapter();
    }
}
