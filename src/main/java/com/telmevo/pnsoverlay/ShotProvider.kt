/*
 * Serves one cached image file to other apps through a content URI. copyIn copies a source image
 * into cacheDir under a fixed file name and records its MIME type and display name in the
 * "pns_overlay" preferences. query, getType and openFile then answer from that file and those
 * keys, whatever URI is asked for. Each copy overwrites the previous one, so only the latest image
 * is served, and insert, update and delete change nothing.
 */
package com.telmevo.pnsoverlay

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import java.io.File

class ShotProvider : ContentProvider() {

    /**
     * Every URI maps to this single file.
     */
    private fun file(): File = File(context!!.cacheDir, FILE_NAME)

    /**
     * The requested mode is ignored, so callers always get a read-only descriptor.
     */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(file(), ParcelFileDescriptor.MODE_READ_ONLY)

    override fun getType(uri: Uri): String =
        context!!.getSharedPreferences("pns_overlay", Context.MODE_PRIVATE)
            .getString("shot_mime", null) ?: "image/png"

    /**
     * Returns one row with the stored display name and the file's current size, regardless of the
     * projection asked for; a missing file reports size 0.
     */
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?,
                       selectionArgs: Array<out String>?, sortOrder: String?): Cursor? {
        val cur = MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE))
        val name = context!!.getSharedPreferences("pns_overlay", Context.MODE_PRIVATE)
            .getString("shot_name", null) ?: "screenshot"
        cur.addRow(arrayOf<Any>(name, file().length()))
        return cur
    }

    override fun onCreate() = true
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun update(uri: Uri, values: ContentValues?, selection: String?,
                        selectionArgs: Array<out String>?) = 0
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = 0

    companion object {
        private const val FILE_NAME = "screenshot"

        /** Copies the given image into the cache and returns a content URI for it. */
        fun copyIn(ctx: Context, src: Uri): Uri? = try {
            // An unknown type is stored as application/octet-stream, so getType returns that
            // instead of its image/png default.
            val mime = ctx.contentResolver.getType(src) ?: "application/octet-stream"
            val name = ctx.contentResolver.query(
                src, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                ?.use { c -> if (c.moveToFirst() && !c.isNull(0)) c.getString(0) else "screenshot" }
                ?: "screenshot"
            // If the source cannot be opened, null is returned before the preferences are written,
            // leaving the previous name and type in place.
            ctx.contentResolver.openInputStream(src)?.use { input ->
                File(ctx.cacheDir, FILE_NAME).outputStream().use { input.copyTo(it) }
            } ?: return null
            ctx.getSharedPreferences("pns_overlay", Context.MODE_PRIVATE).edit()
                .putString("shot_mime", mime).putString("shot_name", name).apply()
            // The provider ignores the path, so the timestamp only makes each returned URI
            // distinct, and the encoded name gives receivers a readable last segment; any
            // exception above yields null.
            Uri.parse("content://${ctx.packageName}.shots/${System.currentTimeMillis()}/${Uri.encode(name)}")
        } catch (_: Exception) { null }
    }
}
