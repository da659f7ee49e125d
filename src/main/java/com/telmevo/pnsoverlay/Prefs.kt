/*
 * Keeps the overlay's settings in a private SharedPreferences file named "pns_overlay": the
 * starting page, a photos-asked flag, opacity, and a saved rectangle for each window mode. The
 * companion holds the toolkit host, its accepted alias hosts and the fixed list of pages.
 * startPath accepts only paths from that list, and url joins the chosen path to the host.
 */
package com.telmevo.pnsoverlay

import android.content.Context
import android.net.Uri

class Prefs(context: Context) {
    private val sp = context.getSharedPreferences("pns_overlay", Context.MODE_PRIVATE)

    companion object {
        const val HOST_NAME = "helper-site.example"
        const val HOST = "https://$HOST_NAME"
        val HOST_NAMES = setOf(HOST_NAME, "www.$HOST_NAME", "helper-mirror-one.example", "helper-mirror-two.example")

        fun toCurrentHost(url: String): String {
            val u = Uri.parse(url)
            return if (isToolkitHost(u.host) && u.host != HOST_NAME)
                u.buildUpon().scheme("https").encodedAuthority(HOST_NAME).build().toString()
            else url
        }
        val PAGES = listOf(
            "Main menu" to "/",
            "Sorting Reagent Solver" to "/reagent-solver/",
            "Hive Management" to "/hive/",
            "RSS Manager" to "/rss/",
            "Wasteland King" to "/wk/",
            "Raffle Tool" to "/raffle/",
            "Hero Specialty Planner" to "/specialty/",
            "Chat Code Converter" to "/chat-codes/",
            "Troop Stats" to "/troop/",
            "Weekly Event Calculator" to "/weekly-calc/",
            "State Scouting" to "/scout/",
        )
        // The host is lowercased before the set lookup; a null host yields null, which is not in
        // the set, so it gives false.
        fun isToolkitHost(host: String?) = host?.lowercase() in HOST_NAMES

        const val MODE_FULL = "full"
        const val MODE_COMPACT = "compact"
        const val MODE_BUBBLE = "bubble"
    }

    /**
     * The getter falls back to "/" when nothing is stored or the stored path is no longer in
     * PAGES; the setter silently ignores paths outside PAGES and, on success, also drops any
     * stored "url" key.
     */
    var startPath: String
        get() = sp.getString("startPath", null)?.takeIf { p -> PAGES.any { it.second == p } } ?: "/"
        set(v) {
            if (PAGES.any { it.second == v })
                sp.edit().putString("startPath", v).remove("url").apply()
        }
    val url: String get() = "$HOST$startPath"

    var photosAsked: Boolean
        get() = sp.getBoolean("photosAsked", false)
        set(v) { sp.edit().putBoolean("photosAsked", v).apply() }

    var alpha: Float
        get() = sp.getFloat("alpha", 1f)
        set(v) { sp.edit().putFloat("alpha", v).apply() }

    /**
     * Only the width key decides whether a rectangle exists; the result is x, y, w, h in that
     * order, and null means the mode has no saved geometry.
     */
    fun rect(mode: String): IntArray? {
        if (!sp.contains("$mode.w")) return null
        return intArrayOf(sp.getInt("$mode.x", 0), sp.getInt("$mode.y", 0), sp.getInt("$mode.w", 0), sp.getInt("$mode.h", 0))
    }
    fun saveRect(mode: String, x: Int, y: Int, w: Int, h: Int) {
        sp.edit().putInt("$mode.x", x).putInt("$mode.y", y).putInt("$mode.w", w).putInt("$mode.h", h).apply()
    }
    /**
     * Removes all four keys for each of the three modes in one edit, so rect() returns null for
     * every mode afterward.
     */
    fun resetGeometry() {
        val e = sp.edit()
        listOf(MODE_FULL, MODE_COMPACT, MODE_BUBBLE).forEach { m -> listOf("x", "y", "w", "h").forEach { e.remove("$m.$it") } }
        e.apply()
    }
}
