package io.dcloud.uniapp.framework

import io.dcloud.uniapp.appframe.ViewToTempFilePathOptions
import io.dcloud.uniapp.framework.runtime.dialogPageTriggerPrevDialogPageLifeCycle
import io.dcloud.uniapp.framework.runtime.invokePageReadyHooks
import io.dcloud.uniapp.framework.runtime.isSystemDialogPage
import io.dcloud.uniapp.framework.runtime.setNavigatorLockUrl
import io.dcloud.uniapp.runtime.UniDialogPage
import io.dcloud.uniapp.runtime.UniDialogPageImpl
import io.dcloud.uniapp.runtime.UniElement
import io.dcloud.uniapp.runtime.UniNativePage
import io.dcloud.uniapp.runtime.UniPage
import io.dcloud.uniapp.runtime.UniPageImpl
import io.dcloud.uniapp.runtime.UniPageScrollEvent
import io.dcloud.uniapp.runtime.UniResizeEvent
import io.dcloud.uniapp.vue.ComponentInternalInstance
import io.dcloud.uniapp.vue.VueComponent
import io.dcloud.uniapp.vue.VueComponentOptions
import io.dcloud.uniapp.vue.getComponentName
import io.dcloud.uniapp.vue.onBeforeMount
import io.dcloud.uniapp.vue.render
import io.dcloud.uniapp.vue.shared.ON_LOAD
import io.dcloud.uniapp.vue.shared.ON_HIDE
import io.dcloud.uniapp.vue.shared.ON_PAGE_SCROLL
import io.dcloud.uniapp.vue.shared.ON_PULL_DOWN_REFRESH
import io.dcloud.uniapp.vue.shared.ON_READY
import io.dcloud.uniapp.vue.shared.ON_REACH_BOTTOM
import io.dcloud.uniapp.vue.shared.ON_RESIZE
import io.dcloud.uniapp.vue.shared.ON_RESTART
import io.dcloud.uniapp.vue.shared.ON_SHOW
import io.dcloud.uniapp.vue.shared.ON_TAB_ITEM_TAP
import io.dcloud.uniapp.vue.shared.ON_UNLOAD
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

open class Page(instance: ComponentInternalInstance, renderer: String? = null): VueComponent(instance) {
    open var route: String = ""
    open var options: OnLoadOptions = OnLoadOptions()
    open var openType: String = ""
    open var `$parentPage`: Page? = null
    open var `$dialogPages`: UTSArray<UniDialogPage> = UTSArray()
    open var `$systemDialogPages`: UTSArray<UniDialogPage> = UTSArray()
    open var `$dialogOptions`: Map<String, Any?>? = null
    open var `$nativePage`: UniNativePage? = null
    open var `$route`: UniPageRoute? = null
    open var `$fontFamilySet`: Set<String> = Set()
    open var `$closed`: Boolean = false
    open var `$isReady`: Boolean = false
    open var `$isUnload`: Boolean = false
    open var `$renderer`: String? = null
    init {
        this.`$renderer` = renderer;
        if(renderer == "page") {
            this.`$createPage`(instance);
        }
    }
    open fun `$createPage`(instance: ComponentInternalInstance) {
        val document = instance.getDocument();
        val page = getPageByDocument(document);
        val routeInfo = getRouteByDocument(document) as UniPageRoute;
        val query = getQueryByDocument(document);
        val showOptions = getShowOptionsByDocument(document);
        this.`$dialogOptions` = getDialogOptionsByDocument(document);
        val uniPage = getUniPageByDocument(document);
        this.route = routeInfo.path;
        this.options = query;
        val pageInstance = uniPage ?: createNormalPage(this);
        instance.page = pageInstance;
        (pageInstance as UniPageImpl).bindNativePage(page);
        val isVapor = instance.type.options.vapor == true;
        if (isVapor) {
            this.`$init`(page, routeInfo, query);
        }
        onBeforeMount({
            if(!isVapor){
                this.`$init`(page, routeInfo, query);
            }

            setTimeout({
                this.`$show`(showOptions);
            }, 10);
        }, instance)
    }
    open fun `$getPageStyle`(): UTSJSONObject {
        return this.`$nativePage`!!.getPageStyle();
    }

    open fun `$setPageStyle`(style: UTSJSONObject) {
        this.`$nativePage`!!.setPageStyle(style)
    }

    open fun `$init` (page: UniNativePage, route: UniPageRoute, options: OnLoadOptions) {
        this.`$nativePage` = page
        this.`$route` = route
        val instance = this.`$`
        val id = page.pageId
        val componentName = getComponentName(route.component)
        page.addPageEventListener(ON_SHOW, fun(_) {
            if (instance.page is UniDialogPageImpl) {
                invokeNewDialogPageHook(instance.page!! as UniDialogPage, ON_SHOW)
            } else {
                invokeHook(instance, ON_SHOW);
            }
            dialogPageTriggerParentHide(this.`$dialogOptions`);
        })
        page.addPageEventListener(ON_UNLOAD, fun(_: Any) {
            this.`$isUnload` = true;
            invokeHook(instance, ON_UNLOAD);
            dialogPageTriggerParentShow(this.`$dialogOptions`);
        })
        page.addPageEventListener(ON_READY, fun(_: Any) {
            this.`$isReady` = true;
            invokePageReadyHooks(this);
            invokeHook(instance, ON_READY);
        })
        page.addPageEventListener(ON_HIDE, fun(_: Any) {
            invokeHook(instance, ON_HIDE);
        })
        page.addPageEventListener(ON_TAB_ITEM_TAP, fun(event: Any) {
            invokeHook(instance, ON_TAB_ITEM_TAP, event);
        })
        page.addPageEventListener(ON_REACH_BOTTOM, fun(event: Any) {
            invokeHook(instance, ON_REACH_BOTTOM, event);
        })
        page.addPageEventListener(ON_PULL_DOWN_REFRESH, fun(event: Any) {
            invokeHook(instance, ON_PULL_DOWN_REFRESH, event);
        })
        page.addPageScrollEventListener(fun(event: UniPageScrollEvent) {
            invokeHook(instance, ON_PAGE_SCROLL, OnPageScrollOptions(event.scrollTop));
        })
        page.addPageEventListener(ON_RESIZE, fun(pageEvent) {
            val event = pageEvent as UniResizeEvent
            val size = event.getSize()
            invokeHook(instance, ON_RESIZE, OnResizeOptions(
                event.getDeviceOrientation(),
                OnResizeSize(
                    size.getWindowHeight(),
                    size.getWindowWidth(),
                    size.getScreenHeight(),
                    size.getScreenWidth()
                )
            ));
        });
        page.addPageEventListener(ON_RESTART, fun(_) {
            if (this.`$dialogOptions` == null) {
                reStartPage(false, page.pageUrl, fun(){
                    this.`$close`();
                });
            } else {
                this.`$close`();
            }
        })
        if (this.`$dialogOptions` == null) {
            getPages().push(this);
            if (getPages().length == 1) {
                associateHomeDialogPagesToPage(this.`$page` as UniPage);
            }
        }
        invokeHook(instance, ON_LOAD, options);
        // 注册页面级的字体信息
        this.`$loadFontFaceByStyles`(this.`$`.getStyles());
    }

    override fun `$initInstance`(options: VueComponentOptions) {
        super.`$initInstance`(options)
        if (this.`$renderer` == "page") {
            this.`$loadFontFaceByStyles`(options.styles);
        }
    }
    open fun `$loadFontFaceByStyles`(styles: Map<String, Map<String, Map<String, Any?>>>) {
        io.dcloud.uniapp.framework.loadFontFaceByStyles(styles, this);
    }

    open fun `$show`(showOptions: Map<String, Any?> = Map()) {
        if (this.`$closed`) {
            return;
        }
        this.`$nativePage`?.let { appPage ->
            if (!isTabPage(this)) {
                appPage.show(showOptions, fun(){
                    setPageShown(appPage.document);
                    setNavigatorLockUrl();
                });
            } else {
                setPageShown(appPage.document);
            }
        }
    }

    open fun `$close`(closeOptions:
        Map<String, Any?> = Map()
    ) {
        this.`$nativePage`?.let { _ ->
            this.`$closeDialogPages`();
            this.`$closed` = true;
            this.`$nativePage`!!.close(closeOptions, fun(){
                // 清空page
                val page = this.`$nativePage`!!
                val document = page.document
                render(document, null, document as UniElement);
            });
            if (this.`$dialogOptions` == null) {
                removePage(this);
                removeTabBarPage(this);
            } else if (this.`$page`!!.getParentPage() != null) {
                val parentPage = this.`$page`!!.getParentPage()!!
                var parentDialogPages: UTSArray<UniDialogPage> = UTSArray()
                if (!isSystemDialogPage(this.`$page`!!)) {
                    parentDialogPages = parentPage.getDialogPages()
                } else {
                    val parentPageVm = getVm(parentPage)
                    if (parentPageVm != null) {
                        parentDialogPages = parentPageVm.`$systemDialogPages`
                    }
                }
                val index = parentDialogPages.indexOf(this.`$page`)
                if (index != -1) {
                    parentDialogPages.splice(index, 1)
                    val length = parentDialogPages.length
                    if (length is Int && index == length) {
                        dialogPageTriggerPrevDialogPageLifeCycle(parentPage, ON_SHOW)
                    }
                }
            }
        }
    }

    open fun `$closeDialogPages`() {
        if (this.`$dialogOptions` == null) {
            run {
                val dialogPages = this.`$dialogPages`
                var i = dialogPages.length.toInt() - 1
                while (i >= 0) {
                    val page = dialogPages[i].`$vm` as Page;
                    page.`$close`();
                    i--;
                }
            }
            run {
                val systemDialogPages = this.`$systemDialogPages`
                var i = systemDialogPages.length.toInt() - 1
                while (i >= 0) {
                    val page = systemDialogPages[i].`$vm` as Page;
                    page.`$close`();
                    i--;
                }
            }
        }
    }

    open fun getDialogPages(): UTSArray<UniDialogPage> {
        return this.`$dialogPages`
    }

    open fun getParentPage(): UniPage? {
        return if (this.`$page` != null) this.`$page`!!.getParentPage() else null
    }

    open fun `$invokeParentLastDialogPageOnShow`() {
        val parentPage = this.`$page`!!.getParentPage()!!
        val dialogPages = parentPage.getDialogPages() as UTSArray<UniDialogPage>
        if (dialogPages.length > 0) {
            val page = dialogPages[dialogPages.length - 1].`$vm`;
            invokeHook(page!!.`$`, ON_SHOW);
        }
    }

    open fun `$invokeParentLastDialogPageOnHide`() {
        val parentPage = this.`$page`!!.getParentPage()!!
        val dialogPages = parentPage.getDialogPages() as UTSArray<UniDialogPage>
        if (dialogPages.length > 0) {
            val page = dialogPages[dialogPages.length - 1].`$vm`;
            invokeHook(page!!.`$`, ON_HIDE);
        }
    }

    open fun `$viewToTempFilePath`(options: ViewToTempFilePathOptions) {
        this.`$nativePage`?.let { appPage ->
            appPage.viewToTempFilePath(options)
        }
    }
}
