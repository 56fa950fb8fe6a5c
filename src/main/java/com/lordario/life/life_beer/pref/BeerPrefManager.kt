/*
 * Reads the member settings that the Flutter side stores through its shared_preferences plug-in:
 * the "FlutterSharedPreferences" file, with every key prefixed "flutter.".
 */
package com.lordario.life.life_beer.pref

import android.content.Context

class BeerPrefManager(context: Context) {
    companion object {
        private const val PREFERENCES_NAME = "FlutterSharedPreferences"
        private const val KEY_PREFIX = "flutter."
        const val KEY_MEMBER_ID = "memberId"
        const val KEY_RESIDENT_HAS_CONTROL_ENTRANCE_AUTHORITY = "residentHasControlEntranceAuthority"
        const val KEY_CALLEE_SUB_ID = "calleeSubId"
    }

    private val preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    /**
     * Dart stores whole numbers as Long and text as String; either comes back as text.
     */
    val memberId: String?
        get() = preferences.all[KEY_PREFIX + KEY_MEMBER_ID]?.toString()

    val residentHasControlEntranceAuthority: Boolean
        get() = preferences.getBoolean(KEY_PREFIX + KEY_RESIDENT_HAS_CONTROL_ENTRANCE_AUTHORITY, false)

    /**
     * The sub id of the member's own unit, recorded with the member's information.
     */
    val calleeSubId: String?
        get() = preferences.all[KEY_PREFIX + KEY_CALLEE_SUB_ID]?.toString()
}
