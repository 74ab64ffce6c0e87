/*
 * Stands in for the system's documents provider, the source the file picker hands out: serves a
 * local file as a content URI, with its display name, as a picked document would reach the app.
 */
package com.braledor

import android.content.ContentProvider
import android.content.ContentValues
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import java.io.File
import java.net.URLConnection
import org.robolectric.Robolectric

class StandInDocuments : ContentProvider() {
    override fun onCreate() = true

    // A missing file answers no cursor, as the system's provider does for a deleted document.
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?) =
        File(uri.path!!).takeIf { it.exists() }?.let { file ->
            MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).apply {
                addRow(arrayOf(file.name, file.length()))
            }
        }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(File(uri.path!!), ParcelFileDescriptor.MODE_READ_ONLY)

    override fun getType(uri: Uri): String? = URLConnection.guessContentTypeFromName(uri.path)

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0

    companion object {
        private const val AUTHORITY = "com.android.externalstorage.documents"

        /** The content URI the picker would hand out for [file]. */
        fun uriFor(file: File): String {
            Robolectric.setupContentProvider(StandInDocuments::class.java, AUTHORITY)
            return "content://$AUTHORITY${file.absolutePath}"
        }
    }
}
