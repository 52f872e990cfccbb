/*
 * Builds vapor-style component trees on UniElement nodes. createVaporComponent runs a component's
 * setup with itself as the current instance and stores the result as its block. insert recursively
 * places elements, component instances, arrays and fragments before an anchor. createFor renders a
 * list source into ForBlocks held by a fragment that ends in a comment anchor. The fragment is
 * only inserted automatically when setInsertionState has been called first, since createFor reads
 * insertionParent and insertionAnchor when it starts.
 */
package io.dcloud.uniapp.vue.vapor

import io.dcloud.uniapp.runtime.UniCommentElement
import io.dcloud.uniapp.runtime.UniDocument
import io.dcloud.uniapp.runtime.UniElement
import io.dcloud.uniapp.vue.CreateVueComponent
import io.dcloud.uniapp.vue.EffectScope
import io.dcloud.uniapp.vue.Ref
import io.dcloud.uniapp.vue.callWithErrorHandling
import io.dcloud.uniapp.vue.onScopeDispose
import io.dcloud.uniapp.vue.pauseTracking
import io.dcloud.uniapp.vue.resetTracking
import io.dcloud.uniapp.vue.shallowRef
import io.dcloud.uniapp.vue.shared.EMPTY_OBJ
import io.dcloud.uniapp.vue.shared.isArray
import io.dcloud.uniapp.vue.shared.isFunction
import io.dcloud.uts.Map
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts._uA
import io.dcloud.uts.and
import io.dcloud.uts.compareTo
import io.dcloud.uts.inc
import io.dcloud.uts.plus
import io.dcloud.uts.resolveUTSValueIterator

inline fun child(node: UniElement): UniElement {
    // Assumes the node has a first child; the !! throws when it has none.
    return node.firstChild!!
}

inline fun nthChild(node: UniElement, i: Number): UniElement {
    return node.childNodes[i]
}

inline fun next(node: UniElement): UniElement {
    return node.nextSibling!!
}

var uid = 100000.0


var currentInstance: VaporComponentInstance?= null


/**
 * When unset is given, its scope is switched off instead of switching i's scope on;
 * createVaporComponent uses this to restore the outer instance after setup.
 */
fun simpleSetCurrentInstance(i: VaporComponentInstance?, unset: VaporComponentInstance? = null) {
    currentInstance = i
    if (unset != null) {
      unset.scope.off()
    } else if (i != null) {
      i.scope.on()
    }
  }

fun createVaporComponent(document:UniDocument ,createVueComponent: CreateVueComponent, rawProps:Map<String,Any>? = null):VaporComponentInstance{
    var c = VaporComponentInstance(createVueComponent,rawProps as Map<String,Any?>?)
    var prev = currentInstance;
    // Setup runs with this instance current and with tracking paused, so reactive reads inside
    // setup are not tracked; both are undone afterwards in reverse order.
    simpleSetCurrentInstance(c)
    pauseTracking();
    // options may itself be the setup function, or an object that carries a setup member.
    var setup: Any? = if (isFunction(createVueComponent.options)) {
        createVueComponent.options;
    } else {
        createVueComponent.options.setup;
    }

    // A missing setup and a null result both leave the block as EMPTY_OBJ; the document is the
    // only argument setup receives.
    var setupResult: Any? = if(setup != null) callWithErrorHandling(setup,null,"SETUP_FUNCTION", _uA(document)) ?: EMPTY_OBJ else EMPTY_OBJ;
    c.block = setupResult as Any
    resetTracking()
    simpleSetCurrentInstance(prev,c)
    onScopeDispose {

    }
    return c;
}

fun isVaporComponent(value: Any?):Boolean{
    return value is VaporComponentInstance
}

fun insert(block: Any, parent: UniElement,  fromAnchor: Any? = null){
    // An anchor of 0 means inserting before the parent's current first child; a null anchor
    // appends at the end.
    val anchor = (if(fromAnchor == 0) parent.firstChild else fromAnchor) as UniElement?
    
    if(block is UniElement){
        parent.insertBefore(block,anchor)
    }else if(isVaporComponent(block)){
        // An already-mounted component only has its block moved; otherwise mountComponent inserts
        // it and sets isMounted.
        if((block as VaporComponentInstance).isMounted){
            insert(block.block!!,parent,anchor)
        }else{
            mountComponent(block,parent, anchor)
        }
    }else if(isArray(block)){
        for(b in resolveUTSValueIterator(block as UTSArray<Any>)){
            insert(b,parent,anchor)
        }
    }else{
        // A fragment with its own insert callback places itself; otherwise its nodes are inserted,
        // then its anchor node, if any, before the same target anchor.
        if((block as VaporFragment).insert != null){
            block.insert?.invoke(parent,anchor)
        }else{
            insert(block.nodes,parent, anchor)
        }
        if(block.anchor != null ){
            insert(block.anchor!!,parent,anchor)
        }
    }

}

fun mountComponent(instance:VaporComponentInstance, parent: UniElement, anchor:Any? = null ){
    insert(instance.block!!,parent,anchor)
    instance.isMounted = true
}


var insertionParent: UniElement? = null
var insertionAnchor: Any? = null // Block | Node | undefined 


fun setInsertionState(parent: UniElement, anchor: Any? = null){
    insertionParent = parent
    insertionAnchor = anchor
}


typealias VaporKeyedFn = (value: Any?, key: Any?, index: Number?) -> Any?
typealias VaporBlockFn = (value: Ref<Any?>, key: Ref<Any?>?, index: Ref<Number?>?) -> Any
/**
 * Bit 1, value 2; for example, flags 3 gives isComponent 3 and 2 = 2, while flags 1 gives 0.
 */
val VaporVForFlags_IS_COMPONENT: Number = 1 shl 1
class ResolvedSource(val values:UTSArray<Any?>,val needWrap:Boolean,val keys:UTSArray<Any>? )

 fun createFor(document:UniDocument, src: () -> Any, renderItem:VaporBlockFn, getKey: VaporKeyedFn? = null,flags:Number = 0):VaporFragment{
    /**
     * Captured at creation, so a later setInsertionState call does not change where this fragment
     * goes.
     */
    var _insertionParent = insertionParent
    var _insertionAnchor = insertionAnchor
    var isMounted = false
    var oldBlocks:UTSArray<ForBlock> = UTSArray()
    var newBlocks:UTSArray<ForBlock> = UTSArray()
    var parent: UniElement? = null
    /**
     * This comment node is the list's end anchor and is appended last to the fragment's nodes.
     */
    var parentAnchor: UniCommentElement = document.createComment("for")

    val frag = VaporFragment(oldBlocks)

    var isComponent = flags and VaporVForFlags_IS_COMPONENT
    var needKey = (false)
    var needIndex = (false)
    var renderList:()-> Unit = {
        val source = normalizeSource(src());
        var newLength = source.values.length
        

        newBlocks = UTSArray<ForBlock>()

        pauseTracking()
        if(!isMounted){
            isMounted = true
            var i: Number = 0
            while (i < newLength) {
                mountforBlock(parentAnchor,needKey = needKey,needIndex = needIndex,isComponent,renderItem, getKey, newBlocks,parent, source, i)
                i++
            }
        }
        oldBlocks = newBlocks

        frag.nodes = _uA(oldBlocks)
        if (parentAnchor != null) {
            (frag.nodes as UTSArray<Any>).push(parentAnchor)
        }
        resetTracking()
    }
    renderList()
    if(_insertionParent != null){
        insert(frag,_insertionParent, _insertionAnchor )
    }

    return frag
}

/**
 * A number n becomes the array 1..n, so 3 gives [1, 2, 3]; any other source is cast to an array
 * unchanged, with null keys.
 */
fun normalizeSource(source: Any): ResolvedSource{
    var values: Any = source
    val needsWrap = false
    var keys:UTSArray<Any>? = null
    if(UTSAndroid.`typeof`(source) == "number" ){
        val numSource = source as Number
        var t = UTSArray<Any>()
        var i: Number = 0
        while (i < numSource) {
            t.push(i + 1)
            i++
        }
        values = t
    }
    return ResolvedSource(values as UTSArray<Any?>,needsWrap, keys )

}


/**
 * Returns [value, key, index]. Without keys, the index fills the key slot and the third slot is
 * null, so index 2 of [a, b, c] gives [c, 2, null].
 */
fun getItem(ref: ResolvedSource, idx: Number): UTSArray<Any?>{
    val keys = ref.keys
    val values = ref.values

    
    val value = values[idx]

    if (keys != null) {
        return _uA(value, keys.get(idx), idx)
    }
    return _uA(value, idx, null)
}

/**
 * Renders one item into a ForBlock and stores it at idx in newBlocks. When a parent is given, it
 * inserts the block's nodes before anchor, which defaults to the list's comment anchor.
 */
private fun mountforBlock(parentAnchor: UniCommentElement,needKey: Boolean,needIndex: Boolean,isComponent: Number,renderItem: VaporBlockFn,getKey: VaporKeyedFn?,newBlocks: UTSArray<ForBlock>,parent: UniElement?,source: ResolvedSource,idx: Number,anchor:UniElement? = parentAnchor as UniElement):ForBlock{
    val _getItem = getItem(source, idx)
    val item = _getItem[0]
    val key = _getItem[1]
    val index = _getItem[2]
    val itemRef = shallowRef(item)
    // The key and index refs exist only when requested; otherwise renderItem receives null for
    // them.
    val keyRef = if(needKey) shallowRef(key) else null
    val indexRef = if(needIndex) shallowRef(index as Number?) else null
    
    // 组件条目直接渲染，其余条目在独立的作用域中渲染
    val nodes: Any
    var scope: EffectScope? = null
    if (isComponent > 0) {
        nodes = renderItem(itemRef, keyRef, indexRef)
    } else {
        scope = EffectScope()
        nodes = scope.run {  renderItem(itemRef, keyRef, indexRef) }!!
    }

    // The last field is the user key from getKey(item, key, index), or null when no getKey is
    // supplied.
    val block = ForBlock(
        nodes,
        scope,
        itemRef,
        keyRef,
        indexRef,
        if (getKey != null){ getKey(item, key, index as Number?)}else null
      )


      // Appends when idx is at or past the end; otherwise replaces the entry already at that
      // position.
      if (newBlocks.length <= idx) {
        newBlocks.push(block)
      } else {
        newBlocks[idx] = block
      }

      if(parent != null){
        insert(block.nodes, parent, anchor)
      }

      return block


}
