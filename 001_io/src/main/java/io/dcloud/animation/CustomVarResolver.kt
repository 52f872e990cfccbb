/*
 * Tracks CSS custom properties on elements and resolves var() references in their styles.
 * setCustomVar records either a "--" definition or a style value that uses var(), and weakly
 * queues the element on one of the page's two dirty lists. resolveDirtyNodes later drains both
 * lists in one pass. A definition change re-walks the subtree under the defining element through
 * resolveCustomVars, carrying the ancestors' definitions and changed names in a CustomVarStack.
 * Each pass bumps the page's counter, and any element stamped with that value is skipped for the
 * rest of the pass.
 */
@file:JvmName("CustomVarResolver")

package io.dcloud.animation

import io.dcloud.uniapp.dom.flexbox.FlexNode
import io.dcloud.uniapp.dom.node.CommentNode
import io.dcloud.uniapp.dom.node.PageNode
import io.dcloud.uniapp.dom.node.PropsNode
import io.dcloud.uniapp.runtime.UniElementImpl
import io.dcloud.uts.utsMapOf

import java.lang.ref.WeakReference
import java.util.LinkedHashSet

/**
 * Returns true when the pair is kept as custom-var data, either as a definition or as a
 * var-bearing style value, and false otherwise.
 */
fun UniElementImpl.setCustomVar(key: String, value: Any?): Boolean {
    return if (key.startsWith("--")) {
        // An empty string removes the definition rather than storing it, so later lookups fall
        // through to ancestors.
        if (value is String && value.length == 0) {
            this.customVarDefinedMap.remove(key)
        } else {
            this.customVarDefinedMap[key] = value
        }
        if (!this.customVarDefinedNameDirtyList.contains(key)) {
            this.customVarDefinedNameDirtyList.add(key)
        }
        val localThis = this
        val pageNode = localThis.pageNode
        val remove = pageNode.customVarDefinedNodeDirtyList
        // The check compares referents, so an element is queued at most once until the page drains
        // the list; the weak reference does not keep a removed element alive.
        if (remove.none { localThis == it.get() }) {
            remove.add(WeakReference(localThis))
        }
        true
    } else {
        if (value is String) {
            // A parsed list waits in the dirty map until a resolve pass substitutes its variables.
            val varList = CssVarValue.parseVarList(value)
            if (varList != null) {
                this.customVarStyleDirtyMap[key] = varList
                // Dropping the resolved copy keeps the key in only one of the two maps.
                this.customVarStyleMap.remove(key)
                val localThis = this
                val pageNode = (localThis as PropsNode).pageNode
                val remove = pageNode.customVarValueNodeDirtyList
                if (remove.none { localThis == it.get() }) {
                    remove.add(WeakReference(localThis))
                }
                true
            } else {
                // A plain value overrides an earlier var() binding, so the binding is dropped and
                // later definition changes no longer rewrite this key.
                if (this.customVarStyleMap.containsKey(key) || this.customVarStyleDirtyMap.containsKey(
                        key
                    )
                ) {
                    this.customVarStyleMap.remove(key)
                    this.customVarStyleDirtyMap.remove(key)
                }
                false
            }
        } else {
            false
        }
    }
}

/**
 * Walks impl and its subtree, re-applying styles that depend on changed variables.
 */
fun resolveCustomVars(impl: UniElementImpl, stack: CustomVarStack) {
    if (impl is CommentNode) return
    // An element whose tag equals stack.depth was already handled in this pass, and its whole
    // subtree is skipped.
    if (impl.customVarResolvedLastModityTag != stack.depth) {
        stack.pushVars(impl)
        val styleMap = utsMapOf<String, Any?>()
        val dirtyCustomVar = LinkedHashSet<String>()
        // Merges the changed names of every level on the stack, without duplicates and in the
        // order first seen.
        stack.nameDirtyLists.forEach {
            it.forEach { name ->
                dirtyCustomVar.add(name)
            }
        }
        // Re-applies already resolved entries that mention a changed name. For example, if --c
        // changed, an entry color: var(--c) is recomputed.
        if (impl.customVarStyleMap.isNotEmpty()) {
            for (name in dirtyCustomVar) {
                for ((key, list) in impl.customVarStyleMap) {
                    for (varValue in list) {
                        // The break only ends the scan of one list, so an entry naming two changed
                        // variables is applied once per name into the same key.
                        if (varValue.isVar && varValue.name == name) {
                            CssVarValue.applyVarStyle(key, list, styleMap, stack)
                            break
                        }
                    }
                }
            }
        }
        // Newly set entries are applied whatever their names, then promoted so later definition
        // changes can find them.
        if (impl.customVarStyleDirtyMap.isNotEmpty()) {
            for ((key, list) in impl.customVarStyleDirtyMap) {
                CssVarValue.applyVarStyle(key, list, styleMap, stack)
            }
            impl.customVarStyleMap.putAll(impl.customVarStyleDirtyMap)
            impl.customVarStyleDirtyMap.clear()
        }
        if (styleMap.isNotEmpty()) {
            impl.setStyleMap(styleMap, UniDomManager.VarState.ResolvedCustomVar)
        }
        // Children share the same stack, so they see this element's definitions and changed names.
        repeat((impl as FlexNode).getChildCount()) { index ->
            val childView = (impl as FlexNode).getChildAt(index)
            resolveCustomVars(childView as UniElementImpl, stack)
        }
        (impl as PropsNode).customVarResolvedLastModityTag = stack.depth
        (impl as PropsNode).customVarDefinedNameDirtyList.clear()
        // The stamp and the clearing of the changed names happen only after the children are
        // visited, so the names are still there while descendants resolve; popVars then undoes
        // pushVars before control returns to the parent.
        stack.popVars(impl)
    }
}

/**
 * Looks up varName on node and then on each ancestor. If no definition exists, it returns
 * defaultValue, or "var(name)" when there is no default; for example, an undefined --c with no
 * fallback gives "var(--c)".
 */
fun resolveVarValue(
    node: UniElementImpl?,
    varName: String,
    defaultValue: String?
): String {
    var originNode = node
    var value: Any? = originNode?.customVarDefinedMap?.get(varName) ?: null
    // Walk up the ancestors until the variable is found
    while (value == null && originNode?.parentNode != null) {
        originNode = originNode.parentNode
        value = originNode?.customVarDefinedMap?.get(varName)
    }
    return if (value is String) {
        value
    } else if (defaultValue != null) {
        defaultValue
    } else {
        "var($varName)"
    }
}

fun PageNode.hasDirtyCustomVars(): Boolean {
    return if (this.customVarDefinedNodeDirtyList.isNotEmpty() || this.customVarValueNodeDirtyList.isNotEmpty()) {
        true
    } else {
        false
    }
}

/**
 * Must run after setCustomVar calls. It resolves the elements with changed definitions first, then
 * the remaining elements with new var() values, and then empties both queues.
 */
fun PageNode.resolveDirtyNodes() {
    if (!hasDirtyCustomVars()) {
        return
    }
    // The new counter value is the id of this pass and marks each element it handles.
    this.customVarResolvedLastModityTag = this.customVarResolvedLastModityTag + 1
    for (definedVar in this.customVarDefinedNodeDirtyList) {
        val stack = CustomVarStack()
        stack.depth = this.customVarResolvedLastModityTag
        val definedNode = definedVar.get() as? UniElementImpl
        if (definedNode == null) continue
        // Skips an element already reached by an earlier walk in this pass, such as a descendant
        // of a defining element handled just before.
        if (definedNode.customVarResolvedLastModityTag != this.customVarResolvedLastModityTag) {
            var parentNode = definedNode.parentNode
            // Ancestors are added nearest first, so the closest definition is met first.
            while (parentNode != null) {
                if (parentNode.customVarDefinedMap.isNotEmpty()) {
                    stack.customVarMaps.add(parentNode.customVarDefinedMap)
                }
                if (parentNode.customVarDefinedNameDirtyList.isNotEmpty()) {
                    stack.nameDirtyLists.add(parentNode.customVarDefinedNameDirtyList)
                }
                parentNode = (parentNode as? UniElementImpl)?.parentNode
            }
            resolveCustomVars(definedNode, stack)
        }
    }
    for (varValue in this.customVarValueNodeDirtyList) {
        val varNode = varValue.get() as? UniElementImpl
        if (varNode == null) continue
        // Elements reached by the first loop already had their dirty maps applied and are skipped.
        if (varNode.customVarResolvedLastModityTag != this.customVarResolvedLastModityTag) {
            val styleMap = utsMapOf<String, Any?>()
            for ((key, list) in varNode.customVarStyleDirtyMap) {
                if (list.size == 1) {
                    styleMap[key] = resolveVarValue(
                        varNode,
                        list[0].name,
                        list[0].fallback
                    )
                } else {
                    // Items are joined with single spaces and literals are kept as written. For
                    // example, var(--w), solid and var(--c, red) with --w=1px defined higher up
                    // give "1px solid red".
                    var builder = StringBuilder()
                    var first = true
                    for (cssVarValue in list) {
                        if (!first) {
                            builder.append(" ")
                        }
                        if (cssVarValue.isVar) {
                            builder.append(
                                resolveVarValue(
                                    varNode,
                                    cssVarValue.name,
                                    cssVarValue.fallback
                                )
                            )
                        } else {
                            builder.append(cssVarValue.name)
                        }
                        first = false
                    }
                    styleMap[key] = builder.toString()
                }
            }
            // Promotion lets later definition changes re-resolve these entries inside
            // resolveCustomVars.
            varNode.customVarStyleMap.putAll(varNode.customVarStyleDirtyMap)
            varNode.customVarStyleDirtyMap.clear()
            if (styleMap.isNotEmpty()) {
                varNode.setStyleMap(styleMap, UniDomManager.VarState.ResolvedCustomVar)
            }
            varNode.customVarResolvedLastModityTag = this.customVarResolvedLastModityTag
        }
    }
    // The queues are emptied only after both loops, and elements that were collected are simply
    // skipped.
    this.customVarDefinedNodeDirtyList.clear()
    this.customVarValueNodeDirtyList.clear()
}
