package io.dcloud.animation

import android.net.Uri
import android.text.TextUtils

import io.dcloud.uniapp.appframe.UniAppManager
import io.dcloud.uniapp.runtime.UniResource

class UriResolver : ResourceUriResolver() {
    override fun resolveUri(type: String, tag: String, uri: Uri): Uri {
        if (!TextUtils.isEmpty(type)) {
            var path = uri.toString()
            if (uri.isRelative) {
                // Handle empty path
                val encodedPath = uri.encodedPath
                // A zero-length path returns an empty Uri; a null path fails this check and
                // continues to the conversion below.
                if (encodedPath?.length == 0) {
                    return Uri.parse("")
                }

                // Handle relative path
                val resource = UniAppManager.getCurrentApp().appResource
                // If the app has no resource object, the path is left as it was and only the asset
                // prefix check still applies.
                if (resource != null) {
                    path = resource.convertFullPath(null, path, true)
                }
                // asset
                if (path.startsWith(UniResource.ASSET_PATH)) {
                    path = path.replace(UniResource.ASSET_PATH, "asset:///")
                }
                return Uri.parse(path)
            } else {
                // Handle absolute path
                // Transform FullPath if it's unifile
                if (path.startsWith("unifile://")) {
                    val resource = UniAppManager.getCurrentApp().appResource
                    if (resource != null) {
                        path = resource.convertFullPath(null, path, true)
                    }
                }
                // asset
                if (path.startsWith(UniResource.ASSET_PATH)) {
                    path = path.replace(UniResource.ASSET_PATH, "asset:///")
                }
                return Uri.parse(path)
            }
        }
        return uri
    }
}
