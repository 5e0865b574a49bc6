package com.jalteren.lib.json;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

/**
 * Base class of all entity objects. This class is responsible for mapping
 * "labels" to enum and creating object from entity.
 */
public abstract class JSONEntity<E extends Enum<E>> {

    /**
     * Its constants' names are the JSON keys this entity accepts.
     */
    protected abstract EnumSet<E> getKeys();

    /**
     * Called once for each matched key, with the raw JSON value.
     */
    public abstract void createValue(E key, Object value) throws JSONException;

    /**
     * Builds a fresh map on each call. Keys must equal the enum names exactly, including case.
     */
    final public Map<String, E> getKeyMap() {
        final EnumSet<E> keys = getKeys();
        final HashMap<String, E> keyMap = new HashMap<String, E>();
        for (final E key : keys) {
            keyMap.put(key.name(), key);
        }
        return keyMap;
    }
}
