/*
 * Reads what the player shows for a local file: its display name from the ContentResolver, off
 * the main thread. A URI that cannot be read throws.
 */
package com.braledor.player

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns

import java.io.FileNotFoundException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Local files as the controller sees them. */
interface LocalFiles {
    /** The file's title; throws when [uri] cannot be read. */
    suspend fun title(uri: String): String
}

/** [LocalFiles] through the app's ContentResolver. */
class ContentLocalFiles(private val context: Context) : LocalFiles {
    override suspend fun title(uri: String): String = withContext(Dispatchers.IO) {
        // No cursor, no row or no name all mean the file can't be read.
        context.contentResolver
            .query(Uri.parse(uri), arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
            ?.use { if (it.moveToFirst()) it.getString(0) else null }
            ?: throw FileNotFoundException(uri)
    }
}

/** Whether [uri] is a content URI, the only kind of local file the player opens. */
fun isContentUri(uri: String): Boolean = uri.startsWith("content://")
