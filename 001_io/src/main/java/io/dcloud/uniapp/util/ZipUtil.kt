/*
 * Packs files and folders into a zip with java.util.zip, recursing into directories and naming
 * each entry by its path relative to the top-level item. It also uses zip4j to check whether an
 * archive is encrypted and to extract an archive, with an optional password, into a folder.
 */
package io.dcloud.uniapp.util

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.nio.charset.Charset
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import net.lingala.zip4j.ZipFile
import net.lingala.zip4j.exception.ZipException

class ZipUtil {
    companion object {


        /**
         * 指定输出zip路径
         * @param resFileList 要压缩的文件或文件夹
         * @param zipFile 指定输出的zip文件
         */
        fun zipFiles(resFileList: Array<File?>, zipFile: File) {
            // A 1 MiB buffer for the output stream; the `finally` block closes the archive even if
            // adding a file throws.
            val bufSize = 1024 * 1024
            if (!zipFile.parentFile.exists()) {
                zipFile.parentFile.mkdirs()
            }
            val zipout = ZipOutputStream(BufferedOutputStream(FileOutputStream(zipFile), bufSize))
            try {
            for (resFile in resFileList) {
                //如果是文件夹，则使用穷举的方法来压缩每一个文件
                if (resFile != null) {
                    // Each top-level item starts with an empty root path, so its own name becomes
                    // the first segment of its entry names.
                    zipFile(resFile, zipout, "")
                }
            }
            } finally {
            zipout.close()
            }
        }


        /**
         * 压缩文件或文件夹
         * @param resFile       要压缩的文件或者文件夹
         * @param zipout        zip输出流
         * @param rootpath      待压缩的文件路径
         */
        private fun zipFile(resFile: File, zipout: ZipOutputStream, rootpath: String) {
            val bufSize = 1024 * 1024
            // Builds the entry name as rootpath, separator, name. For example, "res" and "a.png"
            // give "res/a.png". An empty or whitespace-only rootpath gives just "a.png". The UTF-8
            // encode and decode round trip returns the same string.
            val filepath = (rootpath + (if (rootpath.trim { it <= ' ' }.length == 0) "" else File.separator) + resFile.name).toByteArray(charset("UTF-8"))
            val filepath_S = String(filepath, charset("UTF-8"))
            if (resFile.isDirectory) {
                // An empty directory adds no entry of its own, so it does not appear in the
                // archive.
                val zip_files = resFile.listFiles()
                //如果是文件夹,递归
                for (zip_file in zip_files) {
                    zipFile(zip_file, zipout, filepath_S)
                }
            } else {
                //如果是文件
                val buffer = ByteArray(bufSize)
                val inputStr: InputStream = BufferedInputStream(FileInputStream(resFile), bufSize)
                try {
                // The input file is opened before the entry is started, and it is closed in
                // `finally` whether or not copying succeeds.
                zipout.putNextEntry(ZipEntry(filepath_S))
                var temp = 0
                while (inputStr.read(buffer).also { temp = it } != -1) {
                    zipout.write(buffer, 0, temp)
                }
                } finally {
                inputStr.close()
                }
                zipout.flush()
                zipout.closeEntry()
            }
        }


        @JvmStatic
        fun isEncryptedZip(zipFile: File?): Boolean {
            try {
                // Returns false for an archive that zip4j does not consider valid, and also when
                // zip4j throws, after printing the stack trace.
                val zipFile = ZipFile(zipFile)
                val valid = zipFile.isValidZipFile
                if (valid) {
                    return zipFile.isEncrypted()
                } else {
                    return false
                }
            } catch (e: ZipException) {
                e.printStackTrace()
            }
            return false
        }

        /**
         * Unzip a file or folder with given password
         *
         * @param zipFile to be unzipped
         * @param folderPath  path to be unzipped
         * @param password password to be used
         */
        @JvmStatic
        fun upZipFileWithPassword(zipFile: File?, folderPath: String, password: String?) {
            var folderPath=folderPath
            // Adds a trailing separator when the path lacks "/"; on Android `File.separatorChar`
            // is also '/'.
            if (!folderPath.endsWith("/")) {
                folderPath = folderPath + File.separatorChar
            }
            val desFolder = File(folderPath)
            if (!desFolder.exists()) {
                desFolder.mkdirs()
            }
            // A null password passes null to zip4j. Entry names are read as UTF-8, and any
            // extraction exception propagates to the caller.
            var zipFile1 = ZipFile(zipFile, password?.toCharArray())
            zipFile1.setCharset(Charset.forName("UTF-8"))
            zipFile1.extractAll(desFolder.path)
        }

    }
}
