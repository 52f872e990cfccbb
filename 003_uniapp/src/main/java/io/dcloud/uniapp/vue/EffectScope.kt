package io.dcloud.uniapp.vue

import io.dcloud.uts.UTSArray

open class EffectScope : Object {
    var detached: Boolean = false;
    private var _active: Boolean = true;
    var effects: UTSArray<ReactiveEffect<*>> = UTSArray();
    var cleanups: UTSArray<() -> Unit> = UTSArray();
    var parent: EffectScope? = null;
    /**
     * only assigned by undetached scope
     */
    var scopes: UTSArray<EffectScope>? = null;
    /**
     * record undetached scope position
     */
    private var index = 0;

    open val active: Boolean
        get() {
            return _active;
        }
    constructor(detached: Boolean = false) {
        this.detached = detached;
        // activeEffectScope and .parent works like a doubly linked list, where
        // effectScope maintains a dep list internally
        // this accomplished a tree like structure where the child scope is
        // teared down when its outer scope is teared down
        parent = activeEffectScope;
        if (!detached && activeEffectScope != null) {
            // TODO 是否push到父项？
        }
    }

    /**
     * Returns null without calling fn once the scope has been stopped.
     */
    open fun <T> run(fn: () -> T): T? {
        if (_active) {
            // backup
            var currentEffectScope = activeEffectScope;
            // The finally restores the previously active scope even if fn throws, so nested runs
            // unwind to the right outer scope.
            try {
                activeEffectScope = this;
                return fn();
            } finally {
                activeEffectScope = currentEffectScope;
            }
        }

        return null;
    }

    /**
     * on does not save the current scope. off restores parent, which is not necessarily the scope
     * that was active before on.
     */
    open fun on() {
        activeEffectScope = this;
    }

    open fun off() {
        activeEffectScope = this.parent;
    }

    /**
     * Acts only once. After it, active is false and run returns null. Effects stop first, then
     * cleanups run, then child scopes stop with fromParent = true.
     */
    open fun stop(fromParent: Boolean? = false) {
        if (_active) {
            for (effect_1 in effects) {
                effect_1.stop();
            }

            for (cleanup in cleanups) {
                cleanup();
            }

            if (scopes != null) {
                for (effect_2 in scopes!!) {
                    effect_2.stop(true);
                }
            }

            // nested scope, dereference from parent to avoid memory leaks
            if (!detached && parent != null && (fromParent == null || fromParent == false)) {
                if (parent?.scopes != null) {
                    var last = parent?.scopes?.pop();
                    if (last != null) {
                        parent?.scopes?.remove(last);
                    }

                    if (last != null && last != this) {
                        parent?.scopes!![index] = last;
                        last.index = index;
                    }
                }
            }

            parent = null;
            _active = false;
        }
    }
}
