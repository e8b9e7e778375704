package com.xiaomi.smarthome.json

import org.json.JSONArray
import org.json.JSONObject
import kotlin.sequences.Sequence
import kotlin.sequences.sequence

/**
 * Lazily yields each element of this array as a [JSONObject].
 */
fun JSONArray.asSequence(): Sequence<JSONObject> = sequence {
    for (i in 0 until length()) {
        // Throws JSONException on a non-object element instead of skipping it.
        yield(getJSONObject(i))
    }
}

/**
 * Lazily yields each element of this array as an Int, using [JSONArray.optInt].
 */
fun JSONArray.asSequenceInt(): Sequence<Int> = sequence {
    for (i in 0 until length()) {
        // Non-numeric elements yield 0, indistinguishable from real zeros.
        yield(optInt(i))
    }
}

/**
 * Lazily yields each element of this array as a String, using [JSONArray.optString].
 */
fun JSONArray.asSequenceString(): Sequence<String> = sequence {
    for (i in 0 until length()) {
        yield(optString(i))
    }
}
