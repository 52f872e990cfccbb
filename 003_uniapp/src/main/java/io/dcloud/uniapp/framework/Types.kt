package io.dcloud.uniapp.framework

import io.dcloud.uniapp.runtime.UniPage
import io.dcloud.uniapp.vue.CreateVueComponent
import io.dcloud.uts.Map
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSObject

/** The app object getApp() returns; the app's main passes its own subclass to VueApp.mount. */
open class UniApp : UTSObject()

/** Marks the element classes of the framework's built-in components. */
interface UniBuiltInComponent

/** Names the tag a framework element class stands for, and whether it is a custom element. */
@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class UniElement(val tagName: String, val custom: Boolean)

/** Route flags of a page: isQuit marks a page whose back quits the app. */
open class UniPageMeta(open var isQuit: Boolean = false) : UTSObject()

/** One page of the app: its path (without the leading slash), its component, flags and style. */
open class UniPageRoute(
    open var path: String,
    open var component: CreateVueComponent,
    open var meta: UniPageMeta,
    open var style: Map<String, Any>
) : UTSObject()

/** What onBackPress receives: where the back came from ("backbutton" or "navigateBack"). */
open class OnBackPressOptions(open var from: String) : UTSObject()

/** What onPageScroll receives. */
open class OnPageScrollOptions(open var scrollTop: Number) : UTSObject()

/** The window and screen sizes onResize reports. */
open class OnResizeSize(
    open var windowHeight: Number,
    open var windowWidth: Number,
    open var screenHeight: Number,
    open var screenWidth: Number
) : UTSObject()

/** What onResize receives. */
open class OnResizeOptions(open var deviceOrientation: String, open var size: OnResizeSize) : UTSObject()

/** The page a UniPage stands for. */
fun getVm(page: UniPage): Page? {
    return page.`$vm`
}

fun setVm(page: UniPage, vm: Page?) {
    page.`$vm` = vm
}

/** The page stack, oldest first. */
fun getPages(): UTSArray<Page> {
    return pages
}

// The app state as the framework's files read it, by property.

val uniApp: UniApp
    get() = getUniApp()

val baseApp: BaseApp
    get() = getBaseApp()

val allPages: UTSArray<Page>
    get() = getAllPages()

val currentBasePages: UTSArray<Page>
    get() = getCurrentBasePages()

val currentPages
    get() = getCurrentPages()

// The built-in components the registration names, by the classes that implement them.

typealias UniCheckbox = UniCheckboxComponent

typealias UniSwitch = UniSwitchComponent

typealias UniPickerView = UniPickerViewComponent
