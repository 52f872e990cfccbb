package io.dcloud.uniapp.vue.vapor

import io.dcloud.uniapp.vue.EffectScope
import io.dcloud.uniapp.vue.Ref

/** What a vapor setup or list item renders: an element, a component instance, a fragment or an array of them. */
typealias Block = Any

/** One rendered item of a vapor v-for: its nodes, the scope its effects run in and its item, key and index refs. */
class ForBlock(
    nodes: Any,
    var scope: EffectScope?,
    var itemRef: Ref<Any?>,
    var keyRef: Ref<Any?>?,
    var indexRef: Ref<Number?>?,
    var key: Any?
) : VaporFragment(nodes)

fun getCurrentInstance(): VaporComponentInstance? = currentInstance
