// Stand-in for the XBox SDK's FileUtils: reads and writes files and assets.
package com.evlarix.xbox.sdk.utils

import android.content.Context
import java.io.File
import java.io.InputStream
import java.io.OutputStream

object FileUtils {
    fun readFile2String(file: File): String? =
        if (file.isFile) file.readText(Charsets.UTF_8) else null

    fun readFileForAsset(context: Context, path: String): String? = try {
        context.assets.open(path).use { it.readBytes().toString(Charsets.UTF_8) }
    } catch (e: Exception) {
        Logger.e("Asset $path: ${e.message}")
        null
    }

    fun writeToFile(content: String?, file: File): Boolean {
        if (content == null) return false
        file.parentFile?.mkdirs()
        file.writeText(content, Charsets.UTF_8)
        return true
    }

    fun write(input: InputStream, output: OutputStream) {
        input.use { it.copyTo(output) }
    }
}
