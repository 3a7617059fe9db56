/*
 * Returns a random upper-case UUID, made on first call and reused afterwards, stored under
 * "device_id" in the "peas" preferences file that Activation also uses.
 */
package com.renrarex.peas

import android.content.Context
import java.util.UUID

/** Per-app install UUID, upper-cased and persisted in SharedPreferences. */
object DeviceId {
    private const val PREFS = "peas"
    private const val KEY = "device_id"

    fun get(context: Context): String {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        prefs.getString(KEY, null)?.let { return it }
        val fresh = UUID.randomUUID().toString().uppercase()
        prefs.edit().putString(KEY, fresh).apply()
        return fresh
    }
}
