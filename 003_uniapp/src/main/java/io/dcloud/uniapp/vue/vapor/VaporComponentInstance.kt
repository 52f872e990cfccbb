/*
 * Holds the state of one vapor component instance. The constructor records the component type and
 * takes a uid. It links parent to the instance current at creation and sets root from it. Props,
 * slots, refs and lifecycles start out empty.
 */
package io.dcloud.uniapp.vue.vapor

import io.dcloud.uniapp.vue.CreateVueComponent
import io.dcloud.uniapp.vue.EffectScope
import io.dcloud.uniapp.vue.shared.EMPTY_OBJ
import io.dcloud.uts.Map
import io.dcloud.uts.UTSArray

class VaporComponentInstance(comp: CreateVueComponent, rawProps: Map<String, Any?>? = null) {
    var vapor: Boolean = true
    lateinit var uid: Number
    lateinit var type: CreateVueComponent
    var root: Any? = null
    var parent: Any? = null
    /**
     * The constructor sets neither block nor slots, so reading them before some later assignment
     * throws.
     */
    lateinit var block: Any
    var scope: EffectScope = EffectScope(true)
    var rawProps: Map<String, Any?>
    var rawSlots: Map<String, Any?>
    var props: Map<String, Any?>
    var attrs: Map<String, Any?>
    var propsDefaults: Map<String, Any?>? = null
    lateinit var slots: Map<String, Any?>
    var emitted: Map<String, Boolean>? = null
    var exposed: Map<String, Any?>? = null
    var exposeProxy: Map<String, Any?>? = null
    var refs: Map<String, Any?>
    var suspense: Any? = null
    var isMounted: Boolean = false
    var isUnmounted: Boolean = false
    var isDeactivated: Boolean = false
    var isUpdating: Boolean = false
    var lifecycles: Map<String, UTSArray<Any?>>

    init {
        // rawProps, rawSlots and refs start as the shared EMPTY_OBJ, while props, attrs and
        // lifecycles each get a new map of their own.
        this.rawProps = EMPTY_OBJ
        this.rawSlots = EMPTY_OBJ
        this.props = Map()
        this.attrs = Map()
        this.refs = EMPTY_OBJ
        this.lifecycles = Map()
        this.vapor = true
        // takes the next value of the package-level uid counter
        this.uid = (io.dcloud.uniapp.vue.vapor.uid++)
        this.type = comp
        this.parent = getCurrentInstance()
        // With no current instance the new instance is its own root; otherwise it copies the
        // current instance's root.
        this.root = if (getCurrentInstance() != null) getCurrentInstance()?.root else this
        if (getCurrentInstance() != null) {
        }
        this.rawProps = rawProps ?: EMPTY_OBJ
    }

    /**
     * Returns a new empty array on every call and does not read rawProps.
     */
    fun rawKeys(): UTSArray<String> {
        return UTSArray()
    }
}
