/*
 * Checks a user-picked attachment and copies it into the app cache. The name from the content
 * provider must have an allowed extension, and the file may be at most 10 MB. Every outcome is
 * returned as a Result instead of being thrown.
 */
package com.calnoro.smartlinks.ui.feedback

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import java.io.File

object FeedbackAttachmentUtils {
    private val allowedExtensions = setOf("jpg", "jpeg", "png", "pdf", "txt")
    /**
     * 10 MB is 10,485,760 bytes; a file of exactly that size passes because both checks use
     * strictly greater.
     */
    private const val maxBytes = 10L * 1024 * 1024

    fun validateExtension(fileName: String): Boolean {
        // The extension is the text after the last dot, lowercased, so "Scan.PDF" gives "pdf" and
        // passes; a name without a dot gives an empty extension and fails.
        val ext = fileName.substringAfterLast('.', "").lowercase()
        return ext in allowedExtensions
    }

    fun copyUriToCacheFile(context: Context, uri: Uri): Result<File> {
        val resolver = context.contentResolver
        // The name comes from the provider's DISPLAY_NAME column, then the URI's last path
        // segment, then "attachment", which has no extension and so fails validation.
        val displayName = resolver.query(uri, null, null, null, null)?.use { cursor ->
            val idx = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
            if (cursor.moveToFirst() && idx >= 0) cursor.getString(idx) else null
        } ?: uri.lastPathSegment ?: "attachment"

        if (!validateExtension(displayName)) {
            return Result.failure(IllegalArgumentException("Allowed types: JPG, PNG, PDF, TXT"))
        }

        // An unknown size (no descriptor, or a statSize of -1) passes here, so the copied length
        // is checked again after the copy.
        val size = resolver.openFileDescriptor(uri, "r")?.use { it.statSize } ?: -1L
        if (size > maxBytes) {
            return Result.failure(IllegalArgumentException("File must be 10 MB or smaller"))
        }

        val suffix = displayName.substringAfterLast('.')
        val out = File(context.cacheDir, "feedback_${System.currentTimeMillis()}.$suffix")
        return try {
            resolver.openInputStream(uri)?.use { input ->
                out.outputStream().use { output -> input.copyTo(output) }
            } ?: return Result.failure(IllegalStateException("Could not read selected file"))
            if (out.length() > maxBytes) {
                out.delete()
                return Result.failure(IllegalArgumentException("File must be 10 MB or smaller"))
            }
            Result.success(out)
        } catch (e: Exception) {
            // Any provider or I/O error deletes the partial copy and returns it as a failure.
            out.delete()
            Result.failure(e)
        }
    }
}
