package com.renrarex.peas

import org.json.JSONObject

// Reads a number that may arrive either as a JSON number or as a numeric string;
// null when the key is missing, null or not parseable.
internal fun JSONObject.numberOrNull(key: String): Double? {
    // isNull is true for a missing key as well as for JSON null.
    if (isNull(key)) return null
    val asDouble = optDouble(key)
    if (!asDouble.isNaN()) return asDouble
    return optString(key).toDoubleOrNull()
}
