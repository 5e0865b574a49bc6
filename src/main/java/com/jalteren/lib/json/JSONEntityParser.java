/*
 * Fills a JSONEntity from JSON text or a JSONObject by matching each top-level key against the
 * names of the entity's enum keys and passing the raw value to createValue.
 */
package com.jalteren.lib.json;

import android.util.Log;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONEntityParser<T extends JSONEntity<E>, E extends Enum<E>> {

    private static final String TAG = "JSONEntityParser";
    
    T mT;

    public JSONEntityParser(final T t) {
        mT = t;
    }

    public T parse(final String json) {
        JSONObject jsonObj;
        try {
            jsonObj = new JSONObject(json);
        } catch (JSONException e) {
            Log.e(TAG, "Failed to parse object: " + mT.getClass().getSimpleName(), e);
            return null;
        }
        
        mT = parse(jsonObj);

        return mT;
    }

    public T parse(final JSONObject jsonObj) {

        try {
            final Map<String, E> keyMap = mT.getKeyMap();

            final Iterator<?> iter = jsonObj.keys();

            while (iter.hasNext()) {
                final String key = iter.next().toString();
                // Matching uses the exact enum constant name, so a key "name" matches a constant
                // named name but "Name" does not; unknown keys are skipped.
                if (keyMap.containsKey(key)) {

                    final E e = keyMap.get(key);

                    mT.createValue(e, jsonObj.get(key));
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, "Failed to parse object: " + mT.getClass().getSimpleName(), e);
            // A JSONException from any value makes the result null, though values already set stay
            // in the entity.
            mT = null;
        }

        return mT;
    }

}
