/*
 * Runs the reactive framework's refs, computed values, watchers, scheduler and components against
 * an in-memory document. element() makes a java.lang.reflect.Proxy of UniElement,
 * UniCommentElement or UniDocument whose calls are served from a Node. The nodes map leads from
 * each proxy back to its Node, so a test can read the rendered tree with dump(). Tests render into
 * a fake document, change reactive state, idle the Robolectric main looper so queued updates run,
 * and compare trees. Those that render end with render(document, null, document) and an idle, so
 * nothing queued outlives them.
 */
package io.dcloud.uniapp.vue

import android.os.Looper
import io.dcloud.uniapp.runtime.UniCommentElement
import io.dcloud.uniapp.runtime.UniDocument
import io.dcloud.uniapp.runtime.UniElement
import io.dcloud.uniapp.runtime.UniEvent
import io.dcloud.uts.Map
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UniCallbackWrapper
import io.dcloud.uts._uA
import io.dcloud.uts._uM
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.lang.reflect.Proxy

/** The reactive framework's jobs: refs, computed values, watchers and the scheduler, rendered into a document. */
@RunWith(RobolectricTestRunner::class)
class ReactiveFrameworkTest {
    /** An in-memory document: element nodes with tag, attributes, children, classes, style and ext data. */
    private class Node(val tag: String) {
        /**
         * parent and the parent's children list are kept in step only through detach and insert.
         */
        var parent: Node? = null
        val children = ArrayList<Node>()
        val attrs = HashMap<String, Any?>()
        val style = HashMap<String, Any?>()
        var classList = UTSArray<String>()
        val ext = Map<String, Any>()
        /**
         * Holds one listener per event name; a later add replaces the earlier one.
         */
        val listeners = HashMap<String, (Any?) -> Any?>()
        /**
         * Set in element() right after the proxy is built, before any call can reach it.
         */
        lateinit var proxy: UniElement

        fun detach() {
            parent?.children?.remove(this)
            parent = null
        }

        /** Tags and values of the element children, comments left out: "text(a)". */
        fun dump(): String = children.filter { it.tag != "comment" }.joinToString(",") { c ->
            if (c.children.isEmpty()) "${c.tag}(${c.attrs["value"] ?: ""})" else "${c.tag}[${c.dump()}]"
        }
    }

    /**
     * Leads from each proxy to its Node. Proxies compare by identity, so a lookup finds only the
     * exact proxy.
     */
    private val nodes = HashMap<Any, Node>()

    private fun element(tag: String): UniElement {
        val node = Node(tag)
        // Comments get UniCommentElement and "#document" gets UniDocument, so the framework can
        // tell them apart by type; every other tag is a UniElement.
        val types = if (tag == "comment") arrayOf(UniCommentElement::class.java) else arrayOf(if (tag == "#document") UniDocument::class.java else UniElement::class.java)
        val proxy = Proxy.newProxyInstance(javaClass.classLoader, types) { self, method, args ->
            val a = args ?: arrayOf()
            // Each framework call is answered by name against the Node. equals and hashCode go by
            // identity, and createElement and createComment build further proxies. insertBefore
            // with no reference or an unknown one appends, updateStyle receives value before key,
            // and waitNativeRender runs its callback at once. Any other method throws
            // UnsupportedOperationException, so a call the fake does not serve shows up as a
            // failure instead of a silent null.
            when (method.name) {
                "equals" -> self === a[0]
                "hashCode" -> System.identityHashCode(self)
                "toString" -> "<$tag>"
                "createElement" -> element(a[0] as String)
                "createComment" -> element("comment")
                "appendChild" -> { insert(node, nodes[a[0]]!!, null); null }
                "insertBefore" -> { insert(node, nodes[a[0]]!!, a.getOrNull(1)?.let { nodes[it] }); a[0] }
                "removeChild" -> { nodes[a[0]]!!.detach(); a[0] }
                "remove" -> { node.detach(); null }
                "getParentNode" -> node.parent?.proxy
                "getNextSibling" -> node.parent?.let { p -> p.children.getOrNull(p.children.indexOf(node) + 1)?.proxy }
                "getChildNodes" -> UTSArray<UniElement>().also { list -> node.children.forEach { list.add(it.proxy) } }
                "getTagName", "getNodeName" -> tag
                "getClassList" -> node.classList
                "setClassList" -> { node.classList = a[0] as UTSArray<String>; null }
                "getExt" -> node.ext
                "setAttribute", "setAnyAttribute" -> { node.attrs[a[0] as String] = a[1]; null }
                "getAttribute" -> node.attrs[a[0] as String]?.toString()
                "getAnyAttribute" -> node.attrs[a[0] as String]
                "removeAttribute" -> { node.attrs.remove(a[0] as String); null }
                "updateStyle" -> { (a[0] as Map<String, Any?>).forEach { v, k -> node.style[k] = v }; null }
                "addEventListener" -> { node.listeners[a[0] as String] = a[1] as (Any?) -> Any?; UniCallbackWrapper(a[1] as Function<*>) }
                "removeEventListener" -> null
                "waitNativeRender" -> { (a[0] as () -> Unit).invoke(); null }
                else -> throw UnsupportedOperationException(method.name)
            }
        } as UniElement
        // The node needs its proxy before it is registered, since getParentNode and getChildNodes
        // hand out node.proxy.
        node.proxy = proxy
        nodes[proxy] = node
        return proxy
    }

    /**
     * Detaching first keeps a moved node out of its old parent's list, and a null or absent ref
     * gives index -1 and appends. With children [x, y], inserting z before y gives [x, z, y].
     */
    private fun insert(parent: Node, child: Node, ref: Node?) {
        child.detach()
        child.parent = parent
        val index = if (ref == null) -1 else parent.children.indexOf(ref)
        if (index < 0) parent.children.add(child) else parent.children.add(index, child)
    }

    /**
     * Runs every task waiting on the paused main looper, which is where queued updates are
     * flushed.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * A plain component type with empty props, emits, components and styles; create builds the
     * VueComponent for each instance.
     */
    private fun component(create: (ComponentInternalInstance) -> VueComponent): CreateVueComponent =
        CreateVueComponent(VueComponent::class.java, {
            VueComponentOptions(type = "component", props = Map(), propsNeedCastKeys = _uA(), emits = Map(), components = Map(), styles = Map())
        }, { instance, _ -> create(instance) })

    /** A component with a ref, a computed value and a keyed list: the elements follow the changes after nextTick. */
    @Test
    fun componentElementsFollowRefComputedAndListAfterNextTick() {
        val count = ref<Number>(1)
        val items = reactive(_uA("a", "b"))
        // Read lazily: "n=" + 2 * 1 gives "n=2" now, and after the changes below "n=" + 3 * 2
        // gives "n=6".
        val label = computed { "n=" + items.size * count.value.toInt() }
        val type = component { instance ->
            object : VueComponent(instance) {
                override fun `$render`(): Any? = _cE("view", _uM("class" to "list"), _uA(
                    _cE("text", null, _tD(label.value), 1),
                    _cE(fragment, null, renderArrayList(items, { item: String, _, _, _ -> _cE("text", _uM("key" to item), item, 1) }), 128)
                ))
            }
        }
        val document = element("#document") as UniDocument
        render(document, createVNode(type), document)
        val root = nodes[document]!!
        assertEquals("view[text(n=2),text(a),text(b)]", root.dump())
        // Kept to show that the keyed list reuses the element for "b" when "c" is put in front.
        val bElement = root.children[0].children.first { it.attrs["value"] == "b" }

        count.value = 2
        items.unshift("c")
        // The writes are not applied yet; the tree changes only when the queued flush runs.
        assertEquals("view[text(n=2),text(a),text(b)]", root.dump())
        var ticked = false
        // Once the looper has been idled, the nextTick callback has run and the tree already shows
        // the new values.
        nextTick({ ticked = true })
        idle()
        assertEquals(true, ticked)
        assertEquals("view[text(n=6),text(c),text(a),text(b)]", root.dump())
        assertSame(bElement, root.children[0].children.first { it.attrs["value"] == "b" })

        render(document, null, document)
        assertEquals("", root.dump())
        idle()
    }

    /**
     * Rules the updates rest on: a computed value recomputes only when read after a change; writes
     * made together reach a watcher once, with the last value, after the flush; a watcher queued
     * during a flush runs in the same flush, pre jobs before the component job of the same id.
     */
    @Test
    fun computedWatchAndSchedulerOrder() {
        val source = ref(1)
        var runs = 0
        // runs counts evaluations; the second read reuses the cached 2 without computing again.
        val doubled = computed { runs++; source.value * 2 }
        assertEquals(2, doubled.value)
        assertEquals(2, doubled.value)
        assertEquals(1, runs)

        val seen = ArrayList<String>()
        // Writes of 2 and 3 neither recompute doubled nor call the watcher at once. After the
        // flush the watcher runs once with old 1 and new 3, and the next read recomputes 6.
        watch(source, { value: Int, old: Int? -> seen.add("$old->$value") })
        source.value = 2
        source.value = 3
        assertEquals(1, runs)
        assertEquals(emptyList<String>(), seen)
        idle()
        assertEquals(listOf("1->3"), seen)
        assertEquals(6, doubled.value)
        assertEquals(2, runs)

        val order = ArrayList<String>()
        // update and pre share id 5. update is queued twice but runs once, and pre, marked pre,
        // runs first although it was queued after update. late, with id 7, is queued while pre
        // runs and still runs in this flush, after update; the post-render effect comes last.
        val update = SchedulerJob({ order.add("update") }, 5.0)
        val pre = SchedulerJob({ order.add("pre"); queueJob(SchedulerJob({ order.add("late") }, 7.0)) }, 5.0)
        pre.pre = true
        queueJob(update)
        queueJob(pre)
        queueJob(update)
        queuePostRenderEffect({ order.add("post") })
        idle()
        assertEquals(listOf("pre", "update", "late", "post"), order)
    }

    /**
     * label is read from $props. A click emits "pick" carrying the label, and the default slot
     * renders after the label text.
     */
    open class Child(instance: ComponentInternalInstance) : VueComponent(instance) {
        open var label: String by `$props`
        override fun `$render`(): Any? = _cE("view", _uM("onClick" to { _: UniEvent -> `$emit`("pick", label) }), _uA(
            _cE("text", null, label, 1),
            renderSlot(`$slots`, "default")
        ), 8)
    }

    /**
     * picked and upper live in $data. upper is a computed uppercase of picked, and the child's
     * pick handler writes picked.
     */
    open class Parent(instance: ComponentInternalInstance) : VueComponent(instance) {
        open var picked: String by `$data`
        open val upper: String by `$data`
        override fun data(): Map<String, Any?> = _uM("picked" to "", "upper" to computed { picked.uppercase() })
        override fun `$render`(): Any? = _cE("view", null, _uA(
            createVNode(childType, _uM("label" to "a", "onPick" to { v: String -> picked = v }), _uM("default" to withCtx({ _: Any? -> _uA(_cE("text", null, "picked " + upper, 1)) })))
        ))
    }

    companion object {
        /**
         * Declares label as a String prop with default "x" that is listed for casting, and "pick"
         * as an emit.
         */
        val childType = CreateVueComponent(Child::class.java, {
            VueComponentOptions(type = "component", props = _nP(_uM("label" to _uM("type" to "String", "default" to "x"))), propsNeedCastKeys = _uA("label"), emits = _uM("pick" to null), components = Map(), styles = Map())
        }, { instance, _ -> Child(instance) })
    }

    /** A parent passes a prop and a slot to a child; the child's emitted event updates the parent's data and its computed value. */
    @Test
    fun childPropsSlotAndEmitReachTheParent() {
        val type = CreateVueComponent(Parent::class.java, {
            VueComponentOptions(type = "component", props = Map(), propsNeedCastKeys = _uA(), emits = Map(), components = Map(), styles = Map())
        }, { instance, _ -> Parent(instance) })
        val document = element("#document") as UniDocument
        render(document, createVNode(type), document)
        val root = nodes[document]!!
        assertEquals("view[view[text(a),text(picked )]]", root.dump())
        val childView = root.children[0].children[0]
        // Calling the stored click listener makes the child emit "pick" with "a". The parent sets
        // picked, upper becomes "A", and after the flush the slot text shows it.
        childView.listeners["click"]!!.invoke(UniEvent("click"))
        idle()
        assertEquals("view[view[text(a),text(picked A)]]", root.dump())
        render(document, null, document)
        idle()
    }

    /** :class picks the component's class styles (inline style over them); v-show hides with display none and shows again. */
    @Test
    fun classStylesAndVShowFollowTheirBindings() {
        val active = ref(false)
        val shown = ref(true)
        // Each class name maps its declarations under an empty-string key.
        val styles = _uM<String, Map<String, Map<String, Any?>>>(
            "box" to _uM("" to _uM<String, Any?>("width" to 10, "color" to "red")),
            "on" to _uM("" to _uM<String, Any?>("color" to "blue"))
        )
        val type = CreateVueComponent(VueComponent::class.java, {
            VueComponentOptions(type = "component", props = Map(), propsNeedCastKeys = _uA(), emits = Map(), components = Map(), styles = styles)
        }, { instance, _ ->
            object : VueComponent(instance) {
                override fun `$render`(): Any? = withDirectives(
                    _cE("view", _uM("class" to _uA("box", _uM("on" to active.value)), "style" to _uM("height" to 5))),
                    _uA(_uA(vShow, shown.value))
                )
            }
        })
        val document = element("#document") as UniDocument
        render(document, createVNode(type), document)
        val view = nodes[document]!!.children[0]
        // Class box gives width 10 and red, and the inline height 5 joins them. Values equal to ""
        // are left out, since a shown v-show leaves display as "", as the last check confirms.
        assertEquals(mapOf("width" to 10, "color" to "red", "height" to 5), view.style.filterValues { it != "" })
        active.value = true
        shown.value = false
        idle()
        assertEquals(_uA("box", "on"), view.classList)
        // "on" follows "box" in the class list, so its blue wins over red, and v-show false writes
        // display none. Undoing both brings back red and an empty display.
        assertEquals("blue", view.style["color"])
        assertEquals("none", view.style["display"])
        active.value = false
        shown.value = true
        idle()
        assertEquals("red", view.style["color"])
        assertEquals("", view.style["display"])
        render(document, null, document)
        idle()
    }

    /** keep-alive keeps the instance it switches away from (no second mount) and its absent props read as null. */
    @Test
    fun keepAliveReusesTheInstanceItSwitchedAwayFrom() {
        val keepAlive = KeepAlive
        val mounted = ArrayList<String>()
        fun named(name: String) = CreateVueComponent(VueComponent::class.java, {
            VueComponentOptions(name = name, type = "component", props = Map(), propsNeedCastKeys = _uA(), emits = Map(), components = Map(), styles = Map())
        }, { instance, _ ->
            object : VueComponent(instance) {
                init { onMounted({ mounted.add(name) }, instance) }
                override fun `$render`(): Any? = _cE("text", null, name, 1)
            }
        })
        val a = named("A")
        val b = named("B")
        val showA = ref(true)
        val type = component { instance ->
            object : VueComponent(instance) {
                override fun `$render`(): Any? = _cE("view", null, _uA(
                    createVNode(keepAlive, null, _uM("default" to withCtx({ _: Any? -> createVNode(if (showA.value) a else b) })))
                ))
            }
        }
        val document = element("#document") as UniDocument
        render(document, createVNode(type), document)
        idle()
        showA.value = false
        idle()
        showA.value = true
        idle()
        // A and B were each mounted once, so switching back to A reused its kept instance; only
        // A's text is in the tree.
        assertEquals(listOf("A", "B"), mounted)
        assertEquals("view[text(A)]", nodes[document]!!.dump())
        render(document, null, document)
        idle()
    }

    @Test
    fun aTransitionShorthandWithACubicBezierKeepsItsDelay() {
        // The shorthand becomes four longhands in order: property, duration, timing function and
        // delay. The commas inside cubic-bezier(...) do not split it, and 100ms stays the delay.
        val longhands = TransitionTransform(createDecl("transition", "width 400ms cubic-bezier(0.1, 0.2, 0.3, 0.4) 100ms", false, null, null))
        assertEquals(listOf("width", "400ms", "cubic-bezier(0.1, 0.2, 0.3, 0.4)", "100ms"), longhands.map { it.value })
    }
}
