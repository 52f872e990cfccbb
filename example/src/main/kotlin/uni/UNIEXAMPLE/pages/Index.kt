/*
 * Defines the entry page. data() supplies four fruit names, and $render builds a title, a logo
 * image, a button and a list-view holding one keyed list-item per fruit. The button's onClick
 * calls openDetail, which navigates to the detail page and passes from=index in the query. The
 * styles sit in a lazily built map keyed by class name. GenPagesIndexIndexClass hands the class,
 * its options and a factory to the engine.
 */
package uni.UNIEXAMPLE.pages

import io.dcloud.uniapp.extapi.navigateTo
import io.dcloud.uniapp.framework.Page
import io.dcloud.uniapp.framework.extapi.NavigateToOptions
import io.dcloud.uniapp.vue.ComponentInternalInstance
import io.dcloud.uniapp.vue.CreateVueComponent
import io.dcloud.uniapp.vue.VNode
import io.dcloud.uniapp.vue.VueComponentOptions
import io.dcloud.uniapp.vue._cE
import io.dcloud.uts.Map
import io.dcloud.uts.UTSArray
import io.dcloud.uts._uA
import io.dcloud.uts._uM

/** The entry page: a view with a text, an image, a button that opens the detail page, and a list. */
open class GenPagesIndexIndex(__ins: ComponentInternalInstance, __renderer: String?) : Page(__ins, __renderer) {
    open var fruits: UTSArray<String> by `$data`
    override fun data(): Map<String, Any?> {
        return _uM("fruits" to _uA("Apple", "Banana", "Cherry", "Damson"))
    }
    open fun openDetail() {
        // The query value "index" is what the detail page reads into its from field.
        navigateTo(NavigateToOptions(url = "/pages/detail/detail?from=index"))
    }
    override fun `$render`(): Any? {
        // The items are rebuilt from fruits on each render; an empty array gives an empty
        // list-view.
        val items = _uA<VNode>()
        // Each fruit's name is its key, so keys stay unique only while the names do.
        fruits.forEach { fruit: String ->
            items.push(_cE("list-item", _uM("key" to fruit, "class" to "item"), _uA(_cE("text", _uM("class" to "item-text"), fruit))))
        }
        return _cE("view", _uM("class" to "page"), _uA(
            _cE("text", _uM("class" to "title"), "Hello from the example app"),
            _cE("image", _uM("class" to "logo", "src" to "/static/logo.png")),
            _cE("button", _uM("class" to "button", "onClick" to fun() { openDetail() }), "Open the detail page"),
            _cE("list-view", _uM("class" to "list"), items)
        ))
    }
    companion object {
        /**
         * Built lazily once. Each key matches a class name used in $render, including item and
         * item-text on the list rows.
         */
        val styles: Map<String, Map<String, Map<String, Any?>>> by lazy {
            _uM(
                "page" to _uM("" to _uM("flex" to 1, "padding" to "16px", "backgroundColor" to "#ffffff")),
                "title" to _uM("" to _uM("fontSize" to "20px", "color" to "#333333", "marginBottom" to "12px")),
                "logo" to _uM("" to _uM("width" to "64px", "height" to "64px", "marginBottom" to "12px")),
                "button" to _uM("" to _uM("marginBottom" to "12px")),
                "list" to _uM("" to _uM("flex" to 1)),
                "item" to _uM("" to _uM("height" to "44px", "justifyContent" to "center", "borderBottomWidth" to "1px", "borderBottomColor" to "#eeeeee")),
                "item-text" to _uM("" to _uM("fontSize" to "16px"))
            )
        }
    }
}

val GenPagesIndexIndexClass = CreateVueComponent(GenPagesIndexIndex::class.java, fun(): VueComponentOptions {
    return VueComponentOptions(type = "page", name = "", inheritAttrs = true, props = Map(), propsNeedCastKeys = _uA(), emits = Map(), components = Map(), styles = GenPagesIndexIndex.styles)
}, fun(instance: ComponentInternalInstance, renderer: String?): GenPagesIndexIndex {
    return GenPagesIndexIndex(instance, renderer)
})
