/*
 * Defines the detail page. onLoad copies the "from" query value into the reactive from field, and
 * $render shows it in a single text inside a view. from starts empty from data(), and a query
 * without "from" leaves it empty. GenPagesDetailDetailClass bundles the class, options carrying
 * its styles, and a factory.
 */
package uni.UNIEXAMPLE.pages

import io.dcloud.uniapp.framework.OnLoadOptions
import io.dcloud.uniapp.framework.Page
import io.dcloud.uniapp.framework.onLoad
import io.dcloud.uniapp.vue.ComponentInternalInstance
import io.dcloud.uniapp.vue.CreateVueComponent
import io.dcloud.uniapp.vue.VueComponentOptions
import io.dcloud.uniapp.vue._cE
import io.dcloud.uts.Map
import io.dcloud.uts._uA
import io.dcloud.uts._uM

/** The second page: shows where it was opened from. */
open class GenPagesDetailDetail(__ins: ComponentInternalInstance, __renderer: String?) : Page(__ins, __renderer) {
    init {
        onLoad(fun(options: OnLoadOptions) {
            // Opened from the index page with ?from=index, this sets from to "index", so the text
            // reads "Detail page, opened from index".
            this.from = options.getString("from") ?: ""
        }, __ins)
    }
    /**
     * Delegated to $data, so the name must match the "from" key returned by data().
     */
    open var from: String by `$data`
    override fun data(): Map<String, Any?> {
        return _uM("from" to "")
    }
    override fun `$render`(): Any? {
        return _cE("view", _uM("class" to "page"), _uA(
            _cE("text", _uM("class" to "title"), "Detail page, opened from " + from)
        ))
    }
    companion object {
        /**
         * Built lazily once; each key is a class used in $render.
         */
        val styles: Map<String, Map<String, Map<String, Any?>>> by lazy {
            _uM(
                "page" to _uM("" to _uM("flex" to 1, "padding" to "16px")),
                "title" to _uM("" to _uM("fontSize" to "18px", "color" to "#333333"))
            )
        }
    }
}

val GenPagesDetailDetailClass = CreateVueComponent(GenPagesDetailDetail::class.java, fun(): VueComponentOptions {
    return VueComponentOptions(type = "page", name = "", inheritAttrs = true, props = Map(), propsNeedCastKeys = _uA(), emits = Map(), components = Map(), styles = GenPagesDetailDetail.styles)
}, fun(instance: ComponentInternalInstance, renderer: String?): GenPagesDetailDetail {
    return GenPagesDetailDetail(instance, renderer)
})
