package io.dcloud.transition

import android.net.Uri
import android.text.TextUtils

import io.dcloud.animation.ResourceUriResolver
import io.dcloud.uniapp.appframe.UniAppManager
import io.dcloud.uniapp.runtime.UniResource

class AssetUriResolver : ResourceUriResolver() {
    override fun resolveUri(basePath: String, schemePrefix: String, uri: Uri): Uri {
        if (TextUtils.isEmpty(basePath)) {
            return uri
        }
        var filePath = uri.toString()
        if (uri.isRelative) {
            //说明用户写的是个相对地址
            if (uri.encodedPath?.length == 0) {
                return Uri.parse("")
            }
            // If the current app has no resource object, the relative string is kept as written
            // before the prefix check.
            val appResource = UniAppManager.currentApp.appResource
            appResource?.let {
                //filePath 是相对路径如./pages/index/index.html
                filePath = it.convertFullPath(
                    it.app3wPath,
                    filePath,
                    true
                )
            }
            if (filePath.startsWith(UniResource.ASSET_PATH)) {
                //需要将 ASSET_PATH 替换成 asset:///
                filePath = filePath.replace(UniResource.ASSET_PATH, "asset:///")
            }
            return Uri.parse(filePath)
        } else {
            //说明用户写的是个绝对地址, 包含 schema 的地址
            if (filePath.startsWith(UniResource.ASSET_PATH)) {
                //需要将 ASSET_PATH 替换成 asset:///
                filePath = filePath.replace(UniResource.ASSET_PATH, "asset:///")
                return Uri.parse(filePath)
            }
            // Absolute URIs outside ASSET_PATH, for example with http or file schemes, are
            // returned unchanged.
            return uri
        }
    }

}
