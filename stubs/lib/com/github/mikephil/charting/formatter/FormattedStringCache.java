/*
 * Stand-in of the MPAndroidChart chart library (3.0 beta API), written from the app's callers
 * (investment/security/SecurityHistoryFragment): only the members the app calls.
 */
package com.github.mikephil.charting.formatter;

import java.text.Format;
import java.util.HashMap;
import java.util.Map;

/**
 * Caches the text a Format gives for values, keyed by a caller-chosen key.
 */
public abstract class FormattedStringCache {

    public static class Generic<K, V> extends FormattedStringCache {
        private final Format mFormat;
        private final Map<K, String> mCache = new HashMap<>();

        public Generic(Format format) {
            mFormat = format;
        }

        public String getFormattedValue(V value, K key) {
            String text = mCache.get(key);
            if (text == null) {
                text = mFormat.format(value);
                mCache.put(key, text);
            }
            return text;
        }
    }
}
