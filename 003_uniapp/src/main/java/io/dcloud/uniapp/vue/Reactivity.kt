/*
 * Tracks which running effect read which piece of reactive state and reruns those effects when
 * that state is written. A read calls track, which files the active effect in a dep kept per raw
 * target and key in a weak identity map. A write calls trigger, which gathers the affected deps
 * and runs their effects, computed ones first. Deps found again during a run are told apart from
 * stale ones by one marker bit per nesting depth: initDepMarkers must come before a run and
 * finalizeDepMarkers after it. Reactive views are cached per raw object in four slots, refs keep a
 * dep of their own, and traverse reads a value deeply so a watcher depends on all of it.
 */
@file:Suppress("UNCHECKED_CAST")

package io.dcloud.uniapp.vue

import io.dcloud.uniapp.vue.shared.__DEV__
import io.dcloud.uniapp.vue.shared.hasChanged
import io.dcloud.uniapp.vue.shared.isArray
import io.dcloud.uniapp.vue.shared.isIntegerKey
import io.dcloud.uniapp.vue.shared.warn
import io.dcloud.uts.IUTSObject
import io.dcloud.uts.Map
import io.dcloud.uts.Set
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.UTSObject
import java.lang.ref.ReferenceQueue
import java.lang.ref.WeakReference
import java.util.IdentityHashMap

/**
 * A reactive reference: reading value tracks the running effect in dep, writing it triggers them.
 */
interface Ref<T> {
    var value: T
    var dep: TrackedMarkers<ReactiveEffect<T>>?
}

typealias RefBase<T> = Ref<T>

/**
 * Objects with __v_skip set are returned unwrapped by createReactiveObject and are not descended
 * into by traverse; markRaw sets the flag.
 */
interface IUTSReactiveSkip {
    var __v_skip: Boolean
}

interface IUTSReactiveReadonly {
    var __v_isReadonly: Boolean
}

interface IUTSReactiveShallow {
    var __v_isShallow: Boolean
}

interface ReactiveEffectOptions {
    var scheduler: (() -> Unit)?
    var allowRecurse: Boolean?
    var onStop: (() -> Unit)?
    var onTrack: ((event: DebuggerEvent) -> Unit)?
    var onTrigger: ((event: DebuggerEvent) -> Unit)?
    var lazy: Boolean?
    var scope: EffectScope?
}

/** What a tracked read or a triggering write touched, handed to onTrack/onTrigger. */
open class DebuggerEventExtraInfo(
    open var target: Any,
    open var type: String,
    open var key: Any?,
    open var newValue: Any? = null,
    open var oldValue: Any? = null
)

open class DebuggerEvent(open var effect: ReactiveEffect<*>, open var info: DebuggerEventExtraInfo?)

/**
 * The factory receives track and trigger functions that the custom ref calls itself inside its
 * getter and setter.
 */
typealias CustomRefFactory<T> = (track: () -> Unit, trigger: () -> Unit) -> CustomRefFactoryResult<T>

/**
 * In trigger only the add, delete, clear and set types change which deps fire; the track types
 * only label debug events.
 */
val TRACK_OP_TYPES_GET = "get"
val TRACK_OP_TYPES_HAS = "has"
val TRACK_OP_TYPES_ITERATE = "iterate"
val TRIGGER_OP_TYPES_SET = "set"
val TRIGGER_OP_TYPES_ADD = "add"
val TRIGGER_OP_TYPES_DELETE = "delete"
val TRIGGER_OP_TYPES_CLEAR = "clear"

/** The key under which iteration (size, for-of, forEach, keys) of a target is tracked. */
val ITERATE_KEY = Any()

// ---- tracking state ----

var activeEffect: ReactiveEffect<*>? = null
/**
 * pauseTracking and enableTracking push the previous state onto trackStack, so each call must be
 * matched by one resetTracking, or the outer state is lost.
 */
var shouldTrack = true
private val trackStack = UTSArray<Boolean>()
var activeEffectScope: EffectScope? = null

/** Depth of nested effect runs; each depth owns one bit of a dep's w/n markers. */
var effectTrackDepth = 0
/**
 * Only this bit of a dep's w and n markers is read or written while an effect runs at the current
 * depth.
 */
var trackOpBit = 1
/** Past this depth the markers have no bit left and deps are collected again from scratch. */
val maxMarkerBits = 30

fun pauseTracking() {
    trackStack.push(shouldTrack)
    shouldTrack = false
}

fun enableTracking() {
    trackStack.push(shouldTrack)
    shouldTrack = true
}

fun resetTracking() {
    val last = trackStack.pop()
    // When nothing was pushed the pop yields null and tracking is switched back on.
    shouldTrack = last ?: true
}

fun <T> createDep(effects: UTSArray<ReactiveEffect<T>>? = null): TrackedMarkers<ReactiveEffect<T>> = TrackedMarkers(effects)

/**
 * For example, with trackOpBit 4 and dep.w 6, 6 and 4 is 4, so the dep was tracked before this
 * run.
 */
private fun wasTracked(dep: TrackedMarkers<*>): Boolean = (dep.w.toInt() and trackOpBit) > 0

private fun newTracked(dep: TrackedMarkers<*>): Boolean = (dep.n.toInt() and trackOpBit) > 0

/** Marks every dep of the effect as tracked before the run at this depth. */
fun initDepMarkers(effect: ReactiveEffect<*>) {
    for (dep in effect.deps) {
        dep.w = dep.w.toInt() or trackOpBit
    }
}

/** Drops the effect from deps it had before the run and did not read again, then clears this depth's bits. */
fun finalizeDepMarkers(effect: ReactiveEffect<*>) {
    // Compacts deps in place: with deps [A, B, C] where B was tracked before but not read again, A
    // stays at 0, C moves to 1 and the length becomes 2.
    val deps = effect.deps as UTSArray<TrackedMarkers<ReactiveEffect<*>>>
    var ptr = 0
    for (i in 0 until deps.size) {
        val dep = deps[i]
        if (wasTracked(dep) && !newTracked(dep)) {
            dep.delete(effect)
        } else {
            deps[ptr++] = dep
        }
        // Bits are cleared on dropped deps as well, so every dep starts clean at this depth on the
        // next run.
        dep.w = dep.w.toInt() and trackOpBit.inv()
        dep.n = dep.n.toInt() and trackOpBit.inv()
    }
    deps.length = ptr
}

fun cleanupEffect(effect: ReactiveEffect<*>) {
    val deps = effect.deps as UTSArray<TrackedMarkers<ReactiveEffect<*>>>
    for (dep in deps) {
        dep.delete(effect)
    }
    // Empties the list as well, so a later finalizeDepMarkers finds nothing left to drop.
    deps.length = 0
}

/** Records the effect in scope, or in the active scope when none is given, so stopping the scope stops it. */
fun recordEffectScope(effect: ReactiveEffect<*>, scope: EffectScope? = null) {
    val owner = scope ?: activeEffectScope
    // An inactive scope takes no more effects, so the effect is simply not recorded.
    if (owner != null && owner.active) {
        owner.effects.push(effect)
    }
}

fun getCurrentScope(): EffectScope? = activeEffectScope

/** Runs fn when the active scope stops; warns when there is none. */
fun onScopeDispose(fn: () -> Unit) {
    val scope = activeEffectScope
    if (scope != null) {
        scope.cleanups.push(fn)
    } else if (__DEV__) {
        warn("onScopeDispose() is called when there is no active effect scope to be associated with.")
    }
}

fun effectScope(detached: Boolean = false): EffectScope = EffectScope(detached)

/** Adds the running effect to dep, once per run. */
fun <T> trackEffects(dep: TrackedMarkers<ReactiveEffect<T>>, debuggerEventExtraInfo: DebuggerEventExtraInfo? = null) {
    val effect = activeEffect as ReactiveEffect<T>? ?: return
    var doTrack = false
    // Within the marker range a second read of the same dep in one run does nothing, and a dep
    // kept from the previous run is only marked, not added again; beyond it a membership test on
    // the dep stands in for the bits.
    if (effectTrackDepth <= maxMarkerBits) {
        if (!newTracked(dep)) {
            dep.n = dep.n.toInt() or trackOpBit
            doTrack = !wasTracked(dep)
        }
    } else {
        doTrack = !dep.has(effect)
    }
    if (doTrack) {
        dep.add(effect)
        (effect.deps as UTSArray<TrackedMarkers<ReactiveEffect<T>>>).push(dep)
        if (__DEV__ && effect.onTrack != null) {
            effect.onTrack!!(DebuggerEvent(effect, debuggerEventExtraInfo))
        }
    }
}

/** Runs one effect for a change: through its scheduler when it has one, else at once. */
fun <T> triggerEffect(effect: ReactiveEffect<T>, debuggerEventExtraInfo: DebuggerEventExtraInfo? = null) {
    // an effect does not trigger itself unless it allows recursion
    if (effect !== activeEffect || effect.allowRecurse == true) {
        if (__DEV__ && effect.onTrigger != null) {
            effect.onTrigger!!(DebuggerEvent(effect, debuggerEventExtraInfo))
        }
        val scheduler = effect.scheduler
        if (scheduler != null) {
            scheduler()
        } else {
            effect.run()
        }
    }
}

/** Triggers a copy of the deps, computed effects first so their dirty flags are set before others read them. */
private fun triggerDeps(deps: Collection<TrackedMarkers<*>>, info: DebuggerEventExtraInfo?) {
    // The set merges effects found in several deps so each runs once per trigger, and copying
    // first keeps the loop stable while effects re-track and change the deps.
    val effects = LinkedHashSet<ReactiveEffect<Any?>>()
    for (dep in deps) {
        effects.addAll(dep as Collection<ReactiveEffect<Any?>>)
    }
    for (effect in effects) {
        if (effect.computed != null) triggerEffect(effect, info)
    }
    for (effect in effects) {
        if (effect.computed == null) triggerEffect(effect, info)
    }
}

// ---- targets: raw object -> key -> dep, held weakly and by identity ----

private class IdentityWeakKey(referent: Any, queue: ReferenceQueue<Any>?) : WeakReference<Any>(referent, queue) {
    /**
     * The hash is taken at construction because get() returns null once the referent is collected,
     * and the entry must still be found for removal.
     */
    val hash = System.identityHashCode(referent)
    override fun hashCode(): Int = hash
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is IdentityWeakKey) return false
        // Two cleared keys are unequal, so a collected entry is only matched through the very
        // reference the queue hands back.
        val value = get()
        return value != null && value === other.get()
    }
}

/** A map keyed by object identity that forgets entries whose key was collected. */
internal class WeakIdentityMap<V> {
    private val queue = ReferenceQueue<Any>()
    private val map = HashMap<IdentityWeakKey, V>()

    /**
     * Drains the references the garbage collector has queued and removes their entries; it runs on
     * every get and set.
     */
    private fun expunge() {
        while (true) {
            val ref = queue.poll() ?: break
            map.remove(ref as IdentityWeakKey)
        }
    }

    fun get(key: Any): V? {
        expunge()
        // The lookup key is not registered with the queue, so this temporary reference is never
        // enqueued.
        return map[IdentityWeakKey(key, null)]
    }

    fun set(key: Any, value: V) {
        expunge()
        map[IdentityWeakKey(key, queue)] = value
    }

    fun clear() {
        map.clear()
    }
}

private val targetMap = WeakIdentityMap<HashMap<Any?, TrackedMarkers<ReactiveEffect<Any?>>>>()

/** Integral numbers key the same dep whether they come as Int or Double. */
private fun normalizeKey(key: Any?): Any? {
    // 2.0 becomes 2, so a Double index and an Int index share one dep; 2.5, NaN and infinities
    // stay as they are.
    if (key is Number && key !is Int) {
        val d = key.toDouble()
        if (d == Math.floor(d) && !d.isInfinite()) return d.toInt()
    }
    return key
}

fun track(target: Any, type: String, key: Any?) {
    // Maps and deps are only created while an effect is reading with tracking on, so untracked
    // reads leave no entries.
    if (shouldTrack && activeEffect != null) {
        var depsMap = targetMap.get(target)
        if (depsMap == null) {
            depsMap = HashMap()
            targetMap.set(target, depsMap)
        }
        val k = normalizeKey(key)
        var dep = depsMap[k]
        if (dep == null) {
            dep = createDep()
            depsMap[k] = dep
        }
        // The debug info carries the key as given, not the normalized one.
        trackEffects(dep, if (__DEV__) DebuggerEventExtraInfo(target, type, key) else null)
    }
}

/**
 * A target that nothing ever tracked has no map, and the write triggers nothing.
 */
fun trigger(target: Any, type: String, key: Any? = null, newValue: Any? = null, oldValue: Any? = null) {
    val depsMap = targetMap.get(target) ?: return
    val deps = ArrayList<TrackedMarkers<*>>()
    val k = normalizeKey(key)
    if (type == TRIGGER_OP_TYPES_CLEAR) {
        deps.addAll(depsMap.values)
    } else if (k == "length" && isArray(target)) {
        // Shrinking an array from length 5 to 2 fires the deps of keys 2, 3 and 4 plus those of
        // length and iteration; a null new length counts as 0, so every index dep fires.
        val newLength = (newValue as Number?)?.toInt() ?: 0
        depsMap.forEach { (depKey, dep) ->
            if (depKey == "length" || depKey === ITERATE_KEY || (depKey is Int && depKey >= newLength)) {
                deps.add(dep)
            }
        }
    } else {
        if (k != null) {
            depsMap[k]?.let { deps.add(it) }
        }
        // arrays and maps are read through their iteration too, so any write reaches those readers
        val iterates = when (type) {
            TRIGGER_OP_TYPES_ADD, TRIGGER_OP_TYPES_DELETE -> true
            else -> isArray(target) || target is kotlin.collections.Map<*, *>
        }
        if (iterates) {
            depsMap[ITERATE_KEY]?.let { deps.add(it) }
        }
        // Adding at an integer index grows an array, so readers of its length must rerun too.
        if (type == TRIGGER_OP_TYPES_ADD && isArray(target) && isIntegerKey(key)) {
            depsMap["length"]?.let { deps.add(it) }
        }
    }
    if (deps.isNotEmpty()) {
        triggerDeps(deps, if (__DEV__) DebuggerEventExtraInfo(target, type, key, newValue, oldValue) else null)
    }
}

/**
 * Gives null for a null target or for a key nobody has tracked.
 */
fun <T> getDepFromReactive(target: Any?, key: Any?): TrackedMarkers<ReactiveEffect<T>>? {
    if (target == null) return null
    return targetMap.get(target)?.get(normalizeKey(key)) as TrackedMarkers<ReactiveEffect<T>>?
}

fun trackReactiveIterate(target: Any, isReadonly: Boolean) {
    // Reads through a readonly view never track, because such a view offers no writes that could
    // trigger them.
    if (!isReadonly) {
        track(target, TRACK_OP_TYPES_ITERATE, ITERATE_KEY)
    }
}

fun trackReactiveHas(target: Any, key: Any, isReadonly: Boolean) {
    if (!isReadonly) {
        track(target, TRACK_OP_TYPES_HAS, key)
    }
}

fun triggerReactiveAdd(target: Any, key: Any, newValue: Any?) {
    trigger(target, TRIGGER_OP_TYPES_ADD, key, newValue)
}

fun triggerReactiveDelete(target: Any, key: Any, oldValue: Any?) {
    trigger(target, TRIGGER_OP_TYPES_DELETE, key, null, oldValue)
}

fun triggerReactiveClear(target: Any) {
    trigger(target, TRIGGER_OP_TYPES_CLEAR)
}

/**
 * Nested values are wrapped only when read, so deep objects are turned into views lazily, readonly
 * views handing out readonly ones.
 */
private fun reactiveGet(target: Any, key: Any?, value: Any?, isReadonly: Boolean, isShallow: Boolean): Any? {
    if (!isReadonly) {
        track(target, TRACK_OP_TYPES_GET, key)
    }
    if (isShallow) {
        return value
    }
    if (value is Ref<*>) {
        // array elements that are refs stay refs; elsewhere the ref reads as its value
        return if (isArray(target) && isIntegerKey(key)) value else value.value
    }
    return if (isReadonly) readonly(value) else toReactive(value)
}

/** Tracks a read of target[key] and returns value wrapped the way the reading view asks for. */
fun <T, K, V> _tRG(target: UTSArray<T>, key: K, value: V, isReadonly: Boolean, isShallow: Boolean): V =
    reactiveGet(target, key, value, isReadonly, isShallow) as V

fun <T, K, V> _tRG(target: T, key: K, value: V, isReadonly: Boolean, isShallow: Boolean): V =
    reactiveGet(target as Any, key, value, isReadonly, isShallow) as V

/** Triggers the readers of target[key] when the value really changed. */
fun <T, K, V> _tRS(target: UTSArray<T>, key: K, oldValue: Any?, newValue: Any?) {
    // The array overload always triggers as set, even when the old element was null, unlike
    // triggerSet.
    if (hasChanged(newValue, oldValue)) {
        trigger(target, TRIGGER_OP_TYPES_SET, key, newValue, oldValue)
    }
}

fun <T, K, V> _tRS(target: T, key: K, oldValue: Any?, newValue: Any?) {
    triggerSet(target as Any, key, oldValue, newValue)
}

fun <K, V> _tRS(target: Map<K, V>, key: Any?, oldValue: Any?, newValue: Any?) {
    triggerSet(target, key, oldValue, newValue)
}

fun _tRS(target: IUTSObject, key: Any?, oldValue: Any?, newValue: Any?) {
    triggerSet(target, key, oldValue, newValue)
}

/** A field that was null counts as added, so readers of the whole object hear of it too. */
private fun triggerSet(target: Any, key: Any?, oldValue: Any?, newValue: Any?) {
    if (hasChanged(newValue, oldValue)) {
        // For example, setting a non-array field from null to 1 triggers add, which also reaches
        // iteration readers such as traverse of a JSON object.
        trigger(target, if (oldValue == null && !isArray(target)) TRIGGER_OP_TYPES_ADD else TRIGGER_OP_TYPES_SET, key, newValue, oldValue)
    }
}

fun readonlyWarning(target: Any, type: String, key: Any? = null) {
    warn("$type operation ${if (key != null) "on key \"$key\" " else ""}failed: target is readonly.", target)
}

// ---- reactive views ----

/** Cached views of a raw target, in the order reactive, shallow, readonly, shallow readonly. */
private val proxyMap = WeakIdentityMap<Array<WeakReference<Any>?>>()

private fun createReactiveObject(target: Any?, isReadonly: Boolean, shallow: Boolean): Any? {
    // Null stays null; a view that is skipped or already of the requested kind is returned as it
    // is.
    if (target == null) return null
    if (target is IUTSReactive<*>) {
        if (target.__v_skip || (target.__v_isReadonly == isReadonly && target.__v_isShallow == shallow)) {
            return target
        }
    }
    val raw: Any = toRaw(target) ?: return target
    // Slot index is readonly 2 plus shallow 1, so shallowReadonly of a raw object lands in slot 3.
    val slot = (if (isReadonly) 2 else 0) + (if (shallow) 1 else 0)
    var views = proxyMap.get(raw)
    // Views are held weakly, so a collected view is built again on the next request.
    val existing = views?.get(slot)?.get()
    if (existing != null) return existing
    val view: Any = when {
        target is IUTSReactive<*> -> target.__v_clone(isReadonly, shallow, false)
        raw is UTSReactiveObject -> raw.__v_create(isReadonly, shallow, false)
        raw is UTSArray<*> -> UTSReactiveArray(raw as UTSArray<Any?>, isReadonly, shallow)
        raw is Map<*, *> -> UTSReactiveMap(raw as Map<Any?, Any?>, isReadonly, shallow)
        raw is Set<*> -> UTSReactiveSet(raw as Set<Any?>, isReadonly, shallow)
        raw is UTSJSONObject -> UTSReactiveJSONObject(raw, isReadonly, shallow, false)
        else -> return target
    }
    if (views == null) {
        views = arrayOfNulls(4)
        proxyMap.set(raw, views)
    }
    views[slot] = WeakReference(view)
    return view
}

fun <T> reactive(target: T): T = createReactiveObject(target, false, false) as T

fun <T> shallowReactive(target: T): T = createReactiveObject(target, false, true) as T

fun <T> readonly(target: T): T = createReactiveObject(target, true, false) as T

fun <T> shallowReadonly(target: T): T = createReactiveObject(target, true, true) as T

fun <T> toReactive(value: T): T = reactive(value)

fun <T> toReadonly(value: T): T = readonly(value)

fun <T> toRaw(observed: IUTSReactive<T>): T {
    val raw = observed.__v_raw
    // Unwraps view after view until the raw object is reached.
    return if (raw is IUTSReactive<*>) toRaw(raw as IUTSReactive<T>) else raw
}

@JvmName("toRawAny")
fun <T> toRaw(observed: T): T {
    return if (observed is IUTSReactive<*>) toRaw(observed as IUTSReactive<T>) else observed
}

fun <T> markRaw(value: T): T {
    // Only objects implementing IUTSReactiveSkip can be marked; anything else is returned
    // unchanged and will still be wrapped.
    if (value is IUTSReactiveSkip) value.__v_skip = true
    return value
}

/**
 * Any view not flagged readonly counts as reactive, shallow or not.
 */
fun isReactive(value: Any?): Boolean = value is IUTSReactive<*> && !value.__v_isReadonly

fun isReadonly(value: Any?): Boolean = value is IUTSReactiveReadonly && value.__v_isReadonly

fun isShallow(value: Any?): Boolean = value is IUTSReactiveShallow && value.__v_isShallow

fun isProxy(value: Any?): Boolean = value is IUTSReactive<*>

fun isRef(value: Any?): Boolean = value is Ref<*>

// ---- refs ----

fun <T> trackRefValue(ref: RefBase<T>) {
    if (shouldTrack && activeEffect != null) {
        // A ref reached through a view is unwrapped first, so the view and the raw ref share one
        // dep.
        val r = toRaw(ref)
        var dep = r.dep
        if (dep == null) {
            dep = createDep()
            r.dep = dep
        }
        trackEffects(dep, if (__DEV__) DebuggerEventExtraInfo(r, TRACK_OP_TYPES_GET, "value") else null)
    }
}

fun <T> triggerRefValue(ref: RefBase<T>, newVal: Any? = null) {
    val r = toRaw(ref)
    // A ref with no dep was never read by an effect, so there is nothing to run.
    val dep = r.dep ?: return
    triggerDeps(listOf(dep), if (__DEV__) DebuggerEventExtraInfo(r, TRIGGER_OP_TYPES_SET, "value", newVal) else null)
}

/**
 * A value that is already a ref is returned as it is rather than wrapped a second time.
 */
fun <T> ref(value: T): Ref<T> = if (value is Ref<*>) value as Ref<T> else RefImpl(value, false)

fun <T> ref(): Ref<T?> = RefImpl(null, false)

fun <T> shallowRef(value: T): Ref<T> = if (value is Ref<*>) value as Ref<T> else RefImpl(value, true)

fun <T> triggerRef(ref: Ref<T>) {
    // Triggers even when the value did not change, which is how in-place changes under a shallow
    // ref are announced.
    triggerRefValue(ref, ref.value)
}

fun <T> unref(ref: Any?): T = (if (ref is Ref<*>) ref.value else ref) as T

fun <T> customRef(factory: CustomRefFactory<T>): Ref<T> = CustomRefImpl(factory)

fun <T> toRef(obj: IUTSObject, key: String, defaultValue: T? = null): Ref<T> {
    val value = obj.get(key)
    // A field already holding a ref is returned directly, so both names share that ref.
    return if (value is Ref<*>) value as Ref<T> else ObjectRefImpl(obj, key, defaultValue)
}

fun <T> toRef(array: UTSReactiveArray<T>, index: Number): Ref<T> = ArrayRefImpl(array, index)

fun <T> toRef(getter: () -> T): Ref<T> = GetterRefImpl(getter)

fun <T> computed(getter: () -> T): ComputedRef<T> = ComputedRef(getter, ComputedReadonlyWarning, true)

fun <T> computed(getter: () -> T, setter: (newValue: T) -> Unit): ComputedRef<T> = ComputedRef(getter, setter)

// ---- deep reads ----

/** Splits "a.b[0].c" into ["a", "b", "0", "c"]. */
fun resolveKeyPaths(key: String): UTSArray<String> {
    val result = UTSArray<String>()
    // Empty pieces, as between "]" and "." or from leading separators, are dropped.
    for (part in key.split('.', '[', ']')) {
        if (part.isNotEmpty()) result.push(part)
    }
    return result
}

/**
 * Reads value deeply so that the running effect tracks every nested entry; with keyPaths only the
 * entries along that path are read.
 */
fun traverse(value: Any?, seen: MutableSet<Any>? = null, keyPaths: UTSArray<String>? = null): Any? {
    if (value == null || (value is IUTSReactiveSkip && value.__v_skip)) {
        return value
    }
    // Along keyPaths only the entries on the path are read: a missing key, a non-integer or too
    // large array index, or a null value ends the walk early, and the leaf itself is not descended
    // into.
    if (keyPaths != null) {
        var current: Any? = value
        for (key in keyPaths) {
            current = when (current) {
                is UTSArray<*> -> key.toIntOrNull()?.let { if (it < current.size) current[it] else null }
                is Map<*, *> -> (current as Map<Any?, Any?>).get(key)
                is IUTSObject -> current.get(key)
                else -> null
            }
            if (current == null) break
        }
        // Returns the starting value, not the entry at the end of the path.
        return value
    }
    // The visited set compares by identity and is shared down the recursion, so cyclic structures
    // end and equal but distinct objects are each read.
    val visited = seen ?: java.util.Collections.newSetFromMap(IdentityHashMap<Any, Boolean>())
    if (visited.contains(value)) {
        return value
    }
    visited.add(value)
    when (value) {
        is Ref<*> -> traverse(value.value, visited)
        is UTSArray<*> -> {
            for (i in 0 until value.size) traverse(value[i], visited)
        }
        is Map<*, *> -> {
            val map = value as Map<Any?, Any?>
            map.forEach { _: Any?, k: Any? -> traverse(map.get(k), visited) }
        }
        is Set<*> -> (value as Set<Any?>).forEach { traverse(it, visited) }
        is UTSJSONObject -> {
            // Iteration of the raw JSON object is tracked so that keys added later also rerun the
            // watcher.
            trackReactiveIterate(toRaw(value), false)
            for (k in toRaw(value).toMap().keys) traverse(value.get(k), visited)
        }
        is UTSReactiveObject -> {
            val raw = toRaw(value) as UTSObject
            // Reads each declared field of the raw object's class through the view, so each read
            // is tracked.
            for (field in raw::class.java.declaredFields) traverse(value.get(field.name), visited)
        }
    }
    return value
}
