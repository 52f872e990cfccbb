/*
 * Wraps zip4j to check whether an archive is encrypted and to extract it with an optional
 * password, and uses java.util.zip to write archives. zipFiles opens one output stream and hands
 * each non-null file to zipFile, which walks directories depth-first and names each entry by its
 * path relative to the top-level item it started from.
 */
package io.dcloud.uniapp.util

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.nio.charset.Charset
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.jvm.JvmStatic
import net.lingala.zip4j.ZipFile
import net.lingala.zip4j.exception.ZipException

class ZipUtil {
    companion object {
        @JvmStatic
        fun isEncryptedZip(zipFile: File?): Boolean {
            // An unreadable or invalid archive reports false; a ZipException is printed, not
            // thrown.
            return try {
                val file = ZipFile(zipFile)
                if (!file.isValidZipFile) {
                    return false
                } else {
                    file.isEncrypted
                }
            } catch (e: ZipException) {
                e.printStackTrace()
                false
            }
        }

        @JvmStatic
        fun upZipFileWithPassword(zipFile: File?, folderPath: String, password: String?) {
            var folderPathFinal = ""
            if (folderPath.endsWith("/")) {
                folderPathFinal = folderPath;
            } else {
                folderPathFinal = folderPath + File.separatorChar;
            }
            val file = File(folderPathFinal)
            if (!file.exists()) {
                file.mkdirs()
            }
            // Entry names are read as UTF-8; an extraction failure is not caught here and reaches
            // the caller.
            val zip = ZipFile(zipFile, password?.toCharArray())
            zip.charset = Charset.forName("UTF-8") //设置编码方式
            zip.extractAll(file.path)
        }

        /**
         * 压缩文件列表
         */
        fun zipFiles(resFileList: Array<File?>, zipFile: File) {
            if (!zipFile.getParentFile().exists()) {
                zipFile.getParentFile().mkdirs()
            }
            // Closing in finally ends the archive even if one file fails; the failure still
            // propagates.
            val zipout =
                ZipOutputStream(BufferedOutputStream(FileOutputStream(zipFile), 1024 * 1024))
            try {
                for (resFile in resFileList) {
                    if (resFile != null) {
                        // Each top-level item starts with an empty root, so its entry names begin
                        // with its own name.
                        zipFile(resFile, zipout, "")
                    }
                }
            } finally {
                zipout.close()
            }
        }

        /**
         * 往zipOutputStream输出流添加文件
         */
        private fun zipFile(resFile: File, zipout: ZipOutputStream, rootpath: String) {
            var rootpath = rootpath
            // A blank root adds no separator: for a directory "a" holding "b.txt", "a" becomes the
            // root and the file entry is "a/b.txt" where the separator is "/".
            rootpath = rootpath + (if (rootpath.trim { it <= ' ' }
                    .length == 0) "" else File.separator) + resFile.name
            val rootpathUtf8 =
                String(rootpath.toByteArray(Charset.forName("UTF-8")), Charset.forName("UTF-8"))
            if (resFile.isDirectory) {
                // Directories produce no entry of their own, so empty directories are left out of
                // the archive.
                for (fileList in resFile.listFiles()) {
                    zipFile(fileList, zipout, rootpathUtf8)
                }
            } else {
                val buffer = ByteArray(1024 * 1024)
                val `in` = BufferedInputStream(FileInputStream(resFile), 1024 * 1024)
                try {
                    zipout.putNextEntry(ZipEntry(rootpathUtf8))
                    var realLength: Int
                    // Copies in chunks of up to 1 MiB until read returns -1; the entry is closed
                    // only after the input stream is closed.
                    while (`in`.read(buffer).also { realLength = it } != -1) {
                        zipout.write(buffer, 0, realLength)
                    }
                } finally {
                    `in`.close()
                }
                zipout.flush()
                zipout.closeEntry()
            }
        }
    }
}
