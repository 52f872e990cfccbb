/*
 * Backs a page object by passing size, insets, body, styles, element creation, Android views and
 * snapshots on to a bound native page. bindNativePage must run before the getters that use !!
 * (pageBody, safeAreaInsets, width, height, statusBarHeight, createElement, getPageStyle), because
 * they throw while no native page is bound. Members that use ?. return null, an empty object or do
 * nothing instead. The fullscreen element is kept in tempFullscreenElement and cleared by
 * exitFullscreen. Lookup and page-list members are vars holding lambdas that return null or empty
 * arrays until they are reassigned.
 */
package io.dcloud.uniapp.runtime

import android.app.Activity
import io.dcloud.uniapp.appframe.UniAppFramePage
import io.dcloud.uniapp.appframe.ViewToTempFilePathOptions
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSJSONObject

open class UniPageImpl : UniPage {

    override val __nativeValue: String = "page"

    override var _vm: Any? = null

    override var _options: Any? = null

    override var route: String = ""

    /**
     * Assigned from outside this class, read through fullscreenElement, and set back to null by
     * exitFullscreen.
     */
    var tempFullscreenElement: UniElement? = null

    override val fullscreenElement: UniElement?
        get() {
            return tempFullscreenElement
        }


    private var nativePage: UniNativePage? = null

    /**
     * When the native page is a UniAppFramePage, this page is also registered on it, so each side
     * holds a reference to the other.
     */
    fun bindNativePage(nativePage: UniNativePage) {
        this.nativePage = nativePage
        if (nativePage is UniAppFramePage) {
            nativePage.setUniPage(this)
        }
    }

    override var getParentPage: () -> UniPage? = { null }


    override var getDialogPages: () -> UTSArray<UniDialogPage> = { UTSArray() }


    override var `$getSystemDialogPages`: () -> UTSArray<UniDialogPage> = { UTSArray() }


    override val iOSView: Any?
        get() {
            return null
        }
    override val HTMLElement: Any?
        get() {
            return null
        }
    override val pageBody: UniPageBody
        get() {
            return nativePage!!.pageBody
        }

    override val safeAreaInsets: UniSafeAreaInsets
        get() {
            return nativePage!!.safeAreaInsets
        }


    override var getElementById: (id: String) -> UniElement? = { null }


    override var querySelector: (selectString: String) -> UniElement? = { null }


    override fun createElement(tagName: String): UniElement {
        return nativePage!!.document.createElement(tagName)
    }


    override var querySelectorAll: (selectString: String) -> UTSArray<UniElement> = { UTSArray() }

    override val width: Number
        get() {
            return nativePage!!.width
        }

    override val height: Number
        get() {
            return nativePage!!.height
        }

    override val statusBarHeight: Number
        get() {
            return nativePage!!.statusBarHeight
        }


    override fun <T> getAndroidView(): T? {
        return nativePage?.getAndroidView();
    }


    override fun getAndroidActivity(): Activity? {
        return nativePage?.getAndroidActivity()
    }

    /**
     * The $-prefixed style methods forward to setPageStyle and getPageStyle and add no behaviour
     * of their own.
     */
    override fun `$setPageStyle`(style: UTSJSONObject) {
        setPageStyle(style)
    }

    /**
     * Does nothing when no native page is bound, while getPageStyle throws in the same case.
     */
    override fun setPageStyle(style: UTSJSONObject) {
        nativePage?.setPageStyle(style)
    }


    override fun `$getPageStyle`(): UTSJSONObject {
        return getPageStyle()
    }

    override fun getPageStyle(): UTSJSONObject {
        return nativePage!!.getPageStyle()
    }

    override fun exitFullscreen(options: ExitFullscreenOptions?) {
        // An element that is a UniElementImpl exits through its own fullscreen handler, and the
        // field is cleared in every case. With no fullscreen element, both fail and complete
        // receive error 106602 and success is never called.
        if (tempFullscreenElement != null) {
            if (tempFullscreenElement is UniElementImpl) {
                val element = tempFullscreenElement as UniElementImpl
                element.fullscreen?.exitFullscreen(options, element);
            }
            tempFullscreenElement = null
        } else {
            options?.fail?.invoke(FullscreenError(106602, "Page does not contain a fullscreen element"))
            options?.complete?.invoke(FullscreenError(106602, "Page does not contain a fullscreen element"))
        }
    }

    override fun takeSnapshot(options: TakeSnapshotOptions) {
        // With no bound native page the method returns at once, and none of the callbacks in
        // options are invoked.
        if (nativePage == null) {
            return;
        }
        // The current time in milliseconds is appended to the file name prefix to keep it distinct
        // between calls. Native results are mapped to TakeSnapshotSuccess and TakeSnapshotFail,
        // and complete is passed through unchanged.
        this.nativePage!!.viewToTempFilePath(
            ViewToTempFilePathOptions(
                null,
                true,
                "uni-page-take-snapshot_" + System.currentTimeMillis(),
                true,
                successFn = { res ->
                    options.success?.invoke(TakeSnapshotSuccess(res.tempFilePath))
                },
                failFn = { error ->
                    options.fail?.invoke(TakeSnapshotFail(error.errMsg))
                },
                complete = options.complete
            )
        )
    }

    override val dom: UTSJSONObject
        get() {
            // Returns a new empty UTSJSONObject when no native page is bound or when the native
            // page returns null.
            return nativePage?.getDomJsonObject() ?: UTSJSONObject()
        }
}
