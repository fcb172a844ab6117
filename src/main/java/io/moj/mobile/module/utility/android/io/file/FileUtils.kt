package io.moj.mobile.module.utility.android.io.file

import android.content.Context
import android.net.Uri
import android.os.Environment
import android.util.Log

import java.io.File
import java.io.FileOutputStream
import java.io.IOException

object FileUtils {

    private val TAG = FileUtils::class.java.simpleName

    /**
     * Writes the bytes to the app's own pictures directory (app-private internal storage when no
     * external storage is mounted), replacing a file of the same name. Returns the file's Uri, or
     * null when writing failed.
     */
    fun saveFile(context: Context, filename: String, data: ByteArray): Uri? {
        val dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES) ?: context.filesDir
        val file = File(dir, filename)
        return try {
            file.parentFile?.mkdirs()
            FileOutputStream(file).use { it.write(data) }
            Uri.fromFile(file)
        } catch (e: IOException) {
            Log.e(TAG, "Could not write $file", e)
            null
        }
    }
}
