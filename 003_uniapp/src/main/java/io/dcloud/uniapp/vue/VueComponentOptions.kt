package io.dcloud.uniapp.vue

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.Map
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSObject

import kotlin.Function

open class VueComponentOptions : UTSObject {
    var name: String? = null;

    @JsonNotNull
    var inheritAttrs: Boolean = false;

    var vapor : Boolean? = null

    /**
     * When true, $parent skips this component and returns the nearest ancestor that is not built
     * in.
     */
    @JsonNotNull
    var __isBuiltIn: Boolean = false;

    @JsonNotNull
    var type: String

    @JsonNotNull
    var inject: Map<String, Map<String, Any?>>;

    @JsonNotNull
    var props: Map<String, Map<String, Any?>>;

    @JsonNotNull
    var propsNeedCastKeys: UTSArray<String>

    @JsonNotNull
    var emits: Map<String, Any?>;

    @JsonNotNull
    var components : Map<String, CreateVueComponent>

    @JsonNotNull
    var styles: Map<String, out Map<String, out Map<String, out Any?>>>

    var setup: Function<*>? = null;

    /**
     * The component renders no host element of its own; its root stands in the parent directly.
     */
    var virtualHost: Boolean? = null

    /**
     * Set by the options that fix their renderer themselves (renderer then stands for type).
     */
    var _setupRenderer: Boolean = false

    /**
     * These non-null fields have no defaults, so callers must pass type (or renderer), props,
     * propsNeedCastKeys, emits, components and styles, even when empty.
     */
    constructor(name: String? = null, inheritAttrs: Boolean = false, vapor : Boolean? = null, __isBuiltIn: Boolean = false, type: String? = null, inject: Map<String, Map<String, Any?>> = Map(), props: Map<String, Map<String, Any?>>, propsNeedCastKeys: UTSArray<String>, emits: Map<String, Any?>, components : Map<String, CreateVueComponent>, styles: Map<String, out Map<String, out Map<String, out Any?>>>, setup: Function<*>? = null, virtualHost: Boolean? = null, _setupRenderer: Boolean = false, renderer: String? = null) : super() {
        this.name = name;
        this.inheritAttrs = inheritAttrs;
        this.vapor = vapor
        this.__isBuiltIn = __isBuiltIn;
        this.type = (type ?: renderer)!!;
        this.inject = inject;
        this.props = props;
        this.propsNeedCastKeys = propsNeedCastKeys;
        this.emits = emits;
        this.components = components;
        this.styles = styles;
        this.setup = setup;
        this.virtualHost = virtualHost
        this._setupRenderer = _setupRenderer
    }
}
