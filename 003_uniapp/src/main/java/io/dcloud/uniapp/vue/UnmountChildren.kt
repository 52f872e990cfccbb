/*
 * Unmounts children one by one, from index start to the end of the list. Each call gets the same
 * document, parent component and doRemove flag. If start is at or past the length, nothing
 * happens.
 */
package io.dcloud.uniapp.vue

import io.dcloud.uniapp.runtime.UniDocument
import io.dcloud.uts.UTSArray

val UnmountChildren: (UniDocument, UTSArray<VNode>, ComponentInternalInstance?, Boolean, Int) -> Unit = { document, children, parentComponent, doRemove, start ->
    val len = children.length.toInt()
    for (i in start until len) {
        unmount(
            document,
            children[i],
            parentComponent,
            doRemove
        )
    }
}
