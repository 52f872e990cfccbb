package io.dcloud.uniapp.appframe

import android.content.Context
import android.os.Environment

import io.dcloud.uniapp.runtime.UniResource
import io.dcloud.uniapp.util.APKConfig
import io.dcloud.uniapp.util.UniUtil

import java.io.File

class UniAppResource(var context: Context, var appid: String, runingMode: Int, appConfig: AppConfig) {
  private val RESOURCE_INFO = "dc_resource_info"
  private val LAST_VERSION_CODE = "last_version_code"
  private val TAG = "UniAppResource"
  var runingMode = 0
  /**
   * Read once at construction, so every path chosen in init reflects the mount state at that
   * moment only.
   */
  private val hasExternalStorage =
    Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED
  val versionName: String
  val versionCode: String
  val uniCompilerVersion: String
  private val externalStorageDirectoryPath: String
  private val appPrivatePath: String
  private val externalStoragePath: String?
  private val externalStorageAppRootPath: String
  private val externalStorageAppFilesPath: String
  val rootPath: String
  val app3wPath: String
  val cachePath: String
  val tempCachePath: String

  /**
   * Builds <parent of the external files dir>/apps/<appKey>; when that dir has no parent, the dir
   * itself is used as the parent.
   */
  private fun getAppExternalStoragePath(appKey: String): String {
    val externalFilesDir = context.getExternalFilesDir(null)
    if (externalFilesDir == null) {
      return externalStorageAppRootPath + "apps/" + appKey
    }
    var parentFile: File? = externalFilesDir.parentFile
    if (null == parentFile) {
      parentFile = externalFilesDir
    }
    return parentFile.path + "/apps/" + appKey
  }

  /**
   * True only when the app's www directory under rootPath exists on disk.
   */
  fun checkTFUniAppRes(): Boolean {
    val file = File(app3wPath)
    return file.exists()
  }

  fun convertFullPath(path: String): String {
    return convertFullPath(null, path)
  }

  fun convertFullPath(path: String, addFileProtocol: Boolean): String {
    return convertFullPath(null, path, addFileProtocol)
  }

  fun convertFullPath(basePath: String?, path: String, addFileProtocol: Boolean = false): String {
    var basePath = basePath
    var path = path
    if (path.startsWith("file://")) {
      // 强行去除file://
      if (!addFileProtocol) {
        path = path.substring(7)
      }
      return path
    } else if (path.startsWith(externalStorageDirectoryPath) || path.startsWith(
        appPrivatePath
      )
    ) {
      if (addFileProtocol) {
        path = "file://$path"
      }
      return path
    } else if (path.startsWith(externalStorageDirectoryPath.substring(1)) || path.startsWith(
        appPrivatePath.substring(1)
      )
    ) {
      // the path lacks its leading '/'
      return if (!addFileProtocol) "/$path" else "file:///$path"
    } else if (UniUtil.isNetPath(path) || path.startsWith("content://")) {
      return path
    } else {
      var pathPrefix = ""
      if (addFileProtocol) {
        pathPrefix = "file://"
      }
      // The prefix is always stripped, but a basePath given by the caller wins over the directory
      // the prefix would pick.
      if (path.startsWith(UniResource.USER_DATA_PATH)) {
        path = path.substring(UniResource.USER_DATA_PATH.length)
        if (basePath == null) {
          basePath = externalStorageAppFilesPath
        }
      } else if (path.startsWith(UniResource.CACHE_PATH)) {
        path = path.substring(UniResource.CACHE_PATH.length)
        if (basePath == null) {
          basePath = cachePath
        }
      } else if (path.startsWith(UniResource.APP_RESOURCE_PATH)) {
        path = path.substring(UniResource.APP_RESOURCE_PATH.length)
        if (basePath == null) {
          basePath = app3wPath
        }
      } else if (path.startsWith(UniResource.SANDBOX_PATH)) {
        path = path.substring(UniResource.SANDBOX_PATH.length)
        if (basePath == null) {
          basePath = externalStorageAppRootPath
        }
      } else if (path.startsWith(UniResource.ANDROID_INTERNAL_SANDBOX_PATH)) {
        path = path.substring(UniResource.ANDROID_INTERNAL_SANDBOX_PATH.length)
        if (basePath == null) {
          basePath = appPrivatePath
        }
      }
      // Only one leading separator is removed, so the remainder is joined relative to the base
      // directory.
      if (path.startsWith(File.separator)) {
        path = path.substring(1)
      }
      if (basePath != null) {
        path = if (basePath.startsWith(pathPrefix)) {
          UniUtil.standardizedURL(basePath, path)
        } else {
          pathPrefix + UniUtil.standardizedURL(basePath, path)
        }
      } else {
        // Paths with no recognised prefix and no basePath are resolved against the app's www
        // directory.
        path = pathPrefix + UniUtil.standardizedURL(app3wPath, path)
      }
      return path
    }
  }

  companion object {
    /**
     * Relative directory names, with the three net-cache ones nested under the shared
     * uni-net-cache folder.
     */
    private const val INTERNAL_CACHE_DIR = "uni-net-cache"
    const val IMAGE_COMPONENT_CACHE_DIR = "$INTERNAL_CACHE_DIR/image"
    const val INTERNAL_IMAGE_CACHE_DIR = "$INTERNAL_CACHE_DIR/image_glide"
    const val FONT_CACHE_DIR = "$INTERNAL_CACHE_DIR/font"
    const val SNAPSHOT_CACHE_DIR = "uni-snapshot"
    const val WEB_VIEW_CACHE_DIR = "uni-web-view"
  }

  init {
    this.runingMode = runingMode
    versionName = appConfig.versionName
    versionCode = appConfig.versionCode
    uniCompilerVersion = appConfig.uniCompilerVersion
    // Without mounted external storage, this falls back to the parent of filesDir, or to filesDir
    // itself if there is no parent.
    externalStorageDirectoryPath =
      if (hasExternalStorage) Environment.getExternalStorageDirectory().path else context.filesDir.parent?:context.filesDir.path
    // The trailing '/' is part of the value; convertFullPath matches against it both with and
    // without its leading character.
    appPrivatePath = "${(context.filesDir.parent?:context.filesDir.path)}/"
    externalStoragePath =
      if (hasExternalStorage) getAppExternalStoragePath(appid) else context.filesDir.parent
    externalStorageAppRootPath =
      if (hasExternalStorage) externalStorageDirectoryPath + "/Android/data/" + context.packageName + '/' else context.filesDir.path
    externalStorageAppFilesPath =
      if (hasExternalStorage) "${context.getExternalFilesDir(null)}/" else context.filesDir.path
    // DEBUG builds keep the app under the per-app external directory; other builds point at
    // /android_asset/apps/<appid>.
    rootPath = if (APKConfig.DEBUG) externalStoragePath!! else "/android_asset/apps/$appid"
    app3wPath = "$rootPath/www/"
    // cachePath and tempCachePath share one directory, externalCacheDir when available and
    // otherwise cacheDir, with a trailing slash.
    var cacheRootStr = "${context.externalCacheDir ?: context.cacheDir}/"
    cachePath = cacheRootStr
    tempCachePath = cacheRootStr
    // Missing root and cache directories are created here so that later file writes under them
    // have a parent.
    val rootFile = File(rootPath)
    if (!rootFile.exists()) {
      rootFile.mkdirs()
    }
    val cacheFile = File(cachePath)
    if (!cacheFile.exists()) {
      cacheFile.mkdirs()
    }
  }
}
