/*
 * Hands out increasing numeric ids (first is 1) and keeps them as a stack, so callers can check
 * whether their id is the latest one still registered.
 */
package io.dcloud.uniapp.framework

import io.dcloud.uts.UTSArray
import io.dcloud.uts.compareTo
import io.dcloud.uts.inc
import io.dcloud.uts.minus

open class PageContainerManager {
    private var stack: UTSArray<Number> = UTSArray()
    private var idCounter: Number = 0
    open fun register(): Number {
        idCounter++;
        val id = idCounter;
        stack.push(id);
        return id;
    }

    open fun unregister(id: Number) {
        val index = stack.indexOf(id);
        if (index > -1) {
            stack.splice(index, 1);
        }
    }

    open fun isTop(id: Number): Boolean {
        // An empty stack gives false; removing the top id makes the previous still-registered id
        // the top.
        return stack.length > 0 && stack[stack.length - 1] == id;
    }
}
