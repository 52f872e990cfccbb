/*
 * Wraps a UniNativePage and delegates most page properties and calls to it. The wrapper can be
 * built already bound to a native page, or unbound and bound later with bindNativePage. It tracks
 * the current fullscreen element itself and holds a route, two private slots and replaceable
 * lookup functions.
 */
package io.dcloud.uniapp.runtime

import android.app.Activity
import android.view.View
import io.dcloud.uniapp.appframe.UniAppFramePage
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSJSONObject

open class UniPageImpl : UniPage {
    /**
     * This constant tag identifies the object as a page.
     */
    override val __nativeValue: String = "page";

    // region 全局私有变量
    override var _vm: Any? = null;
    override var _options: Any? = null;

    // endregion
    override var route:String = "";

    /**
     * The back reference is registered only for UniAppFramePage. Other UniNativePage types never
     * learn about this wrapper.
     */
    constructor(nativePage: UniNativePage) {
        this.nativePage = nativePage;
        if (nativePage is UniAppFramePage) {
            nativePage.uniPage = this
        }

    }

    constructor()

    /**
     * Performs the same binding as the bound constructor and can replace an earlier native page.
     */
    fun bindNativePage(nativePage: UniNativePage) {
        this.nativePage = nativePage
        if (nativePage is UniAppFramePage) {
            nativePage.uniPage = this
        }
    }
    /**
     * exitFullscreen reads this and then resets it to null; fullscreenElement exposes it
     * read-only.
     */
    var tempFullscreenElement: UniElement? = null;
    override val fullscreenElement: UniElement?
        get() {
            return this.tempFullscreenElement;
        }
    override val iOSView: Any?
        get() {
            return null
        }
    override val hTMLElement: Any?
        get() {
            return null
        }
    /**
     * Until a constructor or bindNativePage sets this, every delegating member throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var nativePage: UniNativePage;
    /**
     * The defaults report no parent, an empty dialog list and no element for any id, until a
     * caller assigns replacements.
     */
    override var getParentPage:() -> UniPage? = fun():UniPage?{
        return null
    };

    override var getDialogPages:() -> UTSArray<UniDialogPage> = fun():UTSArray<UniDialogPage>{
        return UTSArray()
    };
    override var getElementById:(id:String) -> UniElement? = fun(id:String):UniElement?{
        return null
    };

    override val pageBody:UniPageBody
        get() {
            return nativePage!!.pageBody
        }

    override fun createElement(tagName:String):UniElement {
        // The element is created by the native page's current document.
        return nativePage.document.createElement(tagName)
    }

    override val safeAreaInsets:UniSafeAreaInsets
        get() {
            return nativePage.safeAreaInsets
        }

    override val width:Number
        get() {
            return nativePage.width
        }

    override val height:Number
        get() {
            return nativePage.height
        }

    override val statusBarHeight:Number
        get() {
            return nativePage.statusBarHeight
        }

    @Suppress("UNCHECKED_CAST")
    override fun<T>getAndroidView():T {
        // Because T is erased, the cast is unchecked here. A wrong T surfaces as a
        // ClassCastException where the caller uses the result.
        return nativePage!!.getAndroidView<View>() as T;
    }
    override val androidActivity:Activity
        get() {
            // Throws NullPointerException when the native page reports no activity.
            return nativePage!!.androidActivity!!
        }

    override fun `$setPageStyle`(style:UTSJSONObject):Unit {
        this.pageStyle = style;
    }

    /**
     * The property holds no copy of its own; reads and writes go straight to the native page's
     * pageStyle.
     */
    override var pageStyle:UTSJSONObject
        get() {
            return this.nativePage.pageStyle
        }
        set(style) {
            this.nativePage.pageStyle = style;
        }

    override fun `$getPageStyle`():UTSJSONObject {
        return this.pageStyle;
    }
    /**
     * Only a UniElementImpl gets its fullscreen helper called, and with no fullscreen element the
     * call fails with 106602. The reference is cleared in every case, including null or another
     * element type.
     */
    override fun exitFullscreen(options: ExitFullscreenOptions?): Unit {
        // The field is read once, so the type checks and the helper call all see the same element
        // before it is cleared.
        val element = this.tempFullscreenElement;
        if (element is UniElementImpl) {
            element.fullscreen?.exitFullscreen(options, element);
        } else if (element == null) {
            options?.fail?.invoke(FullscreenError(106602, "Page does not contain a fullscreen element"))
            options?.complete?.invoke(FullscreenError(106602, "Page does not contain a fullscreen element"))
        }
        this.tempFullscreenElement = null;
    }

}
