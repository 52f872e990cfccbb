package io.dcloud.uniapp.framework

import io.dcloud.uniapp.appframe.ViewToTempFilePathOptions
import io.dcloud.uniapp.framework.runtime.invokePageReadyHooks
import io.dcloud.uniapp.framework.runtime.isSystemDialogPage
import io.dcloud.uniapp.framework.runtime.setNavigatorLockUrl
import io.dcloud.uniapp.runtime.UniDialogPage
import io.dcloud.uniapp.runtime.UniElement
import io.dcloud.uniapp.runtime.UniNativePage
import io.dcloud.uniapp.runtime.UniPage
import io.dcloud.uniapp.runtime.UniPageEvent
import io.dcloud.uniapp.runtime.UniPageImpl
import io.dcloud.uniapp.runtime.UniPageScrollEvent
import io.dcloud.uniapp.runtime.UniResizeEvent
import io.dcloud.uniapp.runtime.UniWebViewServiceMessageEvent
import io.dcloud.uniapp.vue.ComponentInternalInstance
import io.dcloud.uniapp.vue.VueComponent
import io.dcloud.uniapp.vue.VueComponentOptions
import io.dcloud.uniapp.vue.getComponentName
import io.dcloud.uniapp.vue.onBeforeMount
import io.dcloud.uniapp.vue.render
import io.dcloud.uniapp.vue.shared.ON_HIDE
import io.dcloud.uniapp.vue.shared.ON_LOAD
import io.dcloud.uniapp.vue.shared.ON_PAGE_SCROLL
import io.dcloud.uniapp.vue.shared.ON_PULL_DOWN_REFRESH
import io.dcloud.uniapp.vue.shared.ON_READY
import io.dcloud.uniapp.vue.shared.ON_REACH_BOTTOM
import io.dcloud.uniapp.vue.shared.ON_RESIZE
import io.dcloud.uniapp.vue.shared.ON_RESTART
import io.dcloud.uniapp.vue.shared.ON_SHOW
import io.dcloud.uniapp.vue.shared.ON_TAB_ITEM_TAP
import io.dcloud.uniapp.vue.shared.ON_UNLOAD
import io.dcloud.uniapp.vue.shared.ON_WEB_VIEW_SERVICE_MESSAGE
import io.dcloud.uniapp.vue.shared.getDialogOptionsByDocument
import io.dcloud.uniapp.vue.shared.getPageByDocument
import io.dcloud.uniapp.vue.shared.getQueryByDocument
import io.dcloud.uniapp.vue.shared.getRouteByDocument
import io.dcloud.uniapp.vue.shared.getShowOptionsByDocument
import io.dcloud.uniapp.vue.shared.getUniPageByDocument
import io.dcloud.uniapp.vue.shared.invokeHook
import io.dcloud.uniapp.vue.shared.setPageShown
import io.dcloud.uts.Map
import io.dcloud.uts.Set
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.compareTo
import io.dcloud.uts.minus
import io.dcloud.uts.setTimeout

open class Page : VueComponent {
    constructor(instance: ComponentInternalInstance, renderer: String? = null) : super(instance) {
        this.`$renderer` = renderer
        if (renderer == "page") {
            this.`$createPage`(instance)
        }
    }
    open fun `$createPage`(instance: ComponentInternalInstance) {
        val _instance = instance
        val _uniPageDocument = _instance.document
        val _uniPageNode = getPageByDocument(_uniPageDocument)
        val _pageRoute = getRouteByDocument(_uniPageDocument) as UniPageRoute
        val _pageQuery = getQueryByDocument(_uniPageDocument)
        val _pageShowOptions = getShowOptionsByDocument(_uniPageDocument)
        this.`$dialogOptions` = getDialogOptionsByDocument(_uniPageDocument)
        this.`$page` = getUniPageByDocument(_uniPageDocument) ?: (createNormalPage(this) as UniPage)
        (this.`$page` as UniPageImpl).bindNativePage(_uniPageNode)
        val isVapor = _instance.type.options.vapor == true
        if (isVapor) {
            this.`$init`(_uniPageNode, _pageRoute, _pageQuery)
        }
        onBeforeMount(fun() {
            if (!isVapor) {
                this.`$init`(_uniPageNode, _pageRoute, _pageQuery)
            }
            // Show the page on a short timer after mounting
            setTimeout(fun(){
                this.`$show`(_pageShowOptions)
            }, 10)
        }, _instance)
    }
    open val parentPage: UniPage?
        get() {
            return this.`$page`?.getParentPage() as UniPage?
        }
    open var route: String = ""
    open fun `$getPageStyle`(): UTSJSONObject {
        return this.`$nativePage`!!.pageStyle
    }
    open fun `$setPageStyle`(style: UTSJSONObject) {
        this.`$nativePage`!!.pageStyle = style
    }
    open var options: OnLoadOptions = OnLoadOptions()
    open var openType: String = ""
    open var `$parentPage`: Page? = null
    open var `$dialogPages`: UTSArray<UniDialogPage> = UTSArray<UniDialogPage>()
    open var `$systemDialogPages`: UTSArray<UniDialogPage> = UTSArray<UniDialogPage>()
    open var `$dialogOptions`: Map<String, Any>? = null
    open var `$nativePage`: UniNativePage? = null
    open var `$route`: UniPageRoute? = null
    open fun `$init`(page: UniNativePage, route: UniPageRoute, options: OnLoadOptions) {
        this.route = route.path;
        this.`$page`.route = this.route;
        this.options = options;
        this.`$page`.options = options;
        this.`$nativePage` = page;
        this.`$route` = route;

        val _instance = this.`$`
        val _pageId = page.pageId
        val _pageName = getComponentName(route.component)
        page.addPageEventListener(ON_SHOW, fun(_: Any?) {
            invokeHook(_instance, ON_SHOW);
            dialogPageTriggerParentHide(this.`$dialogOptions`)
        })
        page.addPageEventListener(ON_UNLOAD, fun(_: Any?) {
            this.`$isUnload` = true;
            invokeHook(_instance, ON_UNLOAD);
            dialogPageTriggerParentShow(this.`$dialogOptions`)
        })
        page.addPageEventListener(ON_READY, fun(_: Any?) {
            this.`$isReady` = true;
            invokePageReadyHooks(this);
            invokeHook(_instance, ON_READY);
        })
        page.addPageEventListener(ON_HIDE, fun(_: Any?) {
            invokeHook(_instance, ON_HIDE);
        })
        page.addPageEventListener(ON_TAB_ITEM_TAP, fun(__data: Any?) {
            invokeHook(_instance, ON_TAB_ITEM_TAP, __data);
        })
        page.addPageEventListener(ON_REACH_BOTTOM, fun(__data: Any?) {
            invokeHook(_instance, ON_REACH_BOTTOM, __data);
        })
        page.addPageEventListener(ON_PULL_DOWN_REFRESH, fun(__data: Any?) {
            invokeHook(_instance, ON_PULL_DOWN_REFRESH, __data)
        })
        page.addPageScrollEventListener(fun(event: UniPageScrollEvent) {
            invokeHook(_instance, ON_PAGE_SCROLL, OnPageScrollOptions(scrollTop = event.scrollTop));
        })
        page.addPageEventListener(ON_RESIZE, fun(pageEvent: UniPageEvent) {
            val event = pageEvent as UniResizeEvent;
            val size = event.size;
            invokeHook(_instance, ON_RESIZE, OnResizeOptions(deviceOrientation = event.deviceOrientation, size = OnResizeSize(windowHeight = size.windowHeight, windowWidth = size.windowWidth, screenHeight = size.screenHeight, screenWidth = size.screenWidth)));
        })
        page.addPageEventListener(ON_RESTART, fun(pageEvent: UniPageEvent) {
            if (this.`$dialogOptions` == null) {
                reStartPage(false, page.pageUrl, fun() {
                    this.`$close`();
                });
            } else {
                this.`$close`()
            }

        })
        page.addPageEventListener(ON_WEB_VIEW_SERVICE_MESSAGE, fun(event: Any?) {
            onWebViewServiceMessage(event as UniWebViewServiceMessageEvent)
        })
        if (this.`$dialogOptions` == null) {
            getPages().push(this);
            if (getPages().length == 1) {
                associateHomeDialogPagesToPage(this.`$page` as UniPage)
            }
        }
        invokeHook(_instance, ON_LOAD, options);
        this.`$loadFontFaceByStyles`(this.`$`.styles)

    }
    override fun `$initInstance`(options: VueComponentOptions) {
        super.`$initInstance`(options)
        if (this.`$renderer` == "page") {
            this.`$loadFontFaceByStyles`(options.styles)
        }
    }
    open fun `$loadFontFaceByStyles`(styles: kotlin.collections.Map<String, kotlin.collections.Map<String, kotlin.collections.Map<String, Any?>>>) {
        loadFontFaceByStyles(styles, false)
    }
    open var `$fontFamilySet`: Set<String> = Set<String>()
    open var `$closed`: Boolean = false
    open var `$isReady`: Boolean = false
    open var `$isUnload`: Boolean = false
    open var `$renderer`: String? = null
    open fun `$show`(showOptions: Map<String, Any> = Map<String, Any>()) {
        if (this.`$closed`) {
            return
        }
        val appPage = this.`$nativePage`
        if (appPage != null) {
            if (!isTabPage(this)) {
                appPage.show(showOptions, fun() {
                    setPageShown(appPage.document)
                    setNavigatorLockUrl()
                })
            } else {
                setPageShown(appPage.document)
            }
        }

    }
    open fun `$close`(closeOptions: Map<String, Any> = Map<String, Any>()) {
        if (this.`$nativePage` == null) {
            return
        }
        this.`$closeDialogPages`()
        this.`$closed` = true
        this.`$nativePage`!!.close(closeOptions, fun() {
            val _root = this.`$nativePage`!!.document
            render(_root, null, _root as UniElement)

        })
        if (this.`$dialogOptions` == null) {
            removePage(this);
            removeTabBarPage(this);
        } else {
            if (this.`$page`.getParentPage() != null) {
                if (!isSystemDialogPage(this.`$page`)) {
                    val dialogPages = this.`$page`.getParentPage()!!.getDialogPages()
                    val _thisIndex = dialogPages.indexOf(this.`$page`)
                    //删除当前页面
                    if (_thisIndex != -1) {
                        dialogPages.splice(_thisIndex, 1)
                        if (_thisIndex == dialogPages.length.toInt()) {
                            this.`$invokeParentLastDialogPageOnShow`()
                        }
                    }
                } else {
                    val dialogPages = getVm(this.`$page`.getParentPage()!!)!!.`$systemDialogPages`
                    val _thisIndex = dialogPages.indexOf(this.`$page`)
                    if (_thisIndex != -1) {
                        dialogPages.splice(_thisIndex, 1)
                    }
                }
            }
        }

    }
    open fun `$closeDialogPages`() {
        if (this.`$dialogOptions` == null) {
            val dialogPages = this.`$dialogPages`
            val dialogPagesLen = dialogPages.length.toInt()
            var i = dialogPagesLen - 1
            while(i >= 0){
                val page = dialogPages[i]
                (page.`$vm` as Page).`$close`()
                i--
            }
            val systemDialogPages = this.`$systemDialogPages`
            val systemDialogPagesLen = systemDialogPages.length.toInt()
            var j = systemDialogPagesLen - 1
            while(j >= 0){
                val page = systemDialogPages[j]
                (page.`$vm` as Page).`$close`()
                j--
            }
        }
    }
    open fun `$invokeParentLastDialogPageOnShow`() {
        val dialogPages = this.`$page`.getParentPage()!!.getDialogPages()
        if (dialogPages.length > 0) {
            val parentLastDialogPage = dialogPages[dialogPages.length - 1]
            invokeHook(parentLastDialogPage.`$vm`!!.`$`, ON_SHOW)
        }
    }
    open fun `$invokeParentLastDialogPageOnHide`() {
        val dialogPages = this.`$page`.getParentPage()!!.getDialogPages()
        if (dialogPages.length > 0) {
            val parentLastDialogPage = dialogPages[dialogPages.length - 1]
            invokeHook(parentLastDialogPage.`$vm`!!.`$`, ON_HIDE)
        }
    }
    open fun `$viewToTempFilePath`(options: ViewToTempFilePathOptions) {
        this.`$nativePage`?.viewToTempFilePath(options);
    }
    open fun getDialogPages(): UTSArray<UniDialogPage> {
        return this.`$dialogPages`
    }
}
