/*
 * Reads a whole response body as UTF-8 text and parses it into the JSONEntity given at
 * construction, so the task's Result is that same entity filled with the response's values.
 */
package com.jalteren.lib.json;

import android.os.Handler;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

public abstract class JSONNetOperation<V extends JSONEntity<T>, T extends Enum<T>> extends
        JSONAbstractBaseOperation<JSONEntity<T>> {

    public static final String TAG = "EntityNetOperation";
    public static final String ENCODING_UTF8 = "UTF-8";

    protected Handler mHandler;
    private final JSONEntity<T> mModel;

    public JSONNetOperation(final JSONEntity<T> JSONEntity) {
        mModel = JSONEntity;
    }

    /**
     * Returns this, so the handler can be set in the same expression that creates the operation.
     */
    public JSONNetOperation<V, T> setHandler(final Handler handler) {
        mHandler = handler;
        return this;
    }

    @Override
    protected JSONEntity<T> readData(final InputStream stream) throws IOException {
        // Reads in chunks of 0x10000 (65536) chars; a zero-length read appends nothing, and the
        // loop stops only when read returns -1 at end of stream.
        final char[] buffer = new char[0x10000];
        final StringBuilder stringBuilder = new StringBuilder();
        final Reader reader = new InputStreamReader(stream, ENCODING_UTF8);
        int read;
        do {
            read = reader.read(buffer, 0, buffer.length);
            if (read > 0) {
                stringBuilder.append(buffer, 0, read);
            }
        } while (read >= 0);

        final String JSONStr = stringBuilder.toString();

        final JSONEntityParser<JSONEntity<T>, T> parser = new JSONEntityParser<JSONEntity<T>, T>(
                mModel);
        // The parser returns null when the JSON is malformed or a value fails to parse; mModel
        // may then be empty or partly filled, so it is reported as an IOException.
        if (parser.parse(JSONStr) == null) {
            throw new IOException("Malformed JSON response");
        }

        // Returns the constructor's entity itself, filled in place by the parser through
        // createValue, not a new object.
        return mModel;
    }

}
