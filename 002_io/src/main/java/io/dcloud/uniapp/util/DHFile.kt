package io.dcloud.uniapp.util

import android.content.Context
import io.dcloud.uniapp.runtime.UniResource
import java.io.File
import java.io.InputStream

/** File IO for app resources: asset paths (UniResource.ASSET_PATH, or /android_asset/ as the app resource gives them) and plain files. */
object DHFile {

    fun isAssetPath(path: String?): Boolean {
        return path != null && (path.startsWith(UniResource.ASSET_PATH) || path.startsWith("/android_asset/"))
    }

    private fun assetName(path: String): String =
        path.removePrefix(UniResource.ASSET_PATH).removePrefix("/android_asset/").trimStart('/')

    /** A stream over an asset path or a file; null when it can't be opened. */
    fun getResInputStream(context: Context, path: String): InputStream? {
        return try {
            if (isAssetPath(path)) context.assets.open(assetName(path)) else File(path).inputStream()
        } catch (e: Exception) {
            null
        }
    }

    /** The whole content of the file, or null when it is missing or unreadable. */
    fun readAll(file: File?): ByteArray? {
        return try {
            if (file != null && file.isFile) file.readBytes() else null
        } catch (e: Exception) {
            null
        }
    }

    fun readAll(path: String?): ByteArray? = path?.let { readAll(File(it)) }
}
