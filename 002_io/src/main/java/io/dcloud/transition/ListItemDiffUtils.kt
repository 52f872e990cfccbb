/*
 * Compares two native element trees, turns the differences into typed patch records, and replays
 * them through a PageProxy. diffNodes walks both trees with collectPatches, which yields REPLACE
 * and EXTRA patches for matching recycler nodes and REMOVE and DELETE patches for children of the
 * old tree. Each apply method takes the list, acts on the patches of its types and removes those
 * items, so later stages see only what is left. applyDeletePatches also runs the REMOVE pass, and
 * applyReplacePatches swaps the views and then rebuilds the new node's host views.
 */
package io.dcloud.transition

import android.text.TextUtils

import io.dcloud.uniapp.appframe.PageProxy
import io.dcloud.uniapp.runtime.IUniNativeElement
import io.dcloud.uniapp.runtime.UniElementImpl
import io.dcloud.uniapp.runtime.UniTextElement
import io.dcloud.uniapp.runtime.UniTextElementImpl
import io.dcloud.uniapp.util.LogUtils

object ListItemDiffUtils {

    sealed class Patch {
        /**
         * These type codes go into PatchItem.type. The apply methods match on the code and then
         * cast mPatch, so each code must be paired with its own subclass or the cast fails.
         */
        companion object {
            val DELETE = 0
            val LAYOUT = 2
            val EXTRA = 3
            val REPLACE = 4
            val REMOVE = 12
        }
    }

    class PatchItem(val type: Int, val mPatch: Patch)

    internal class DeletePatch(val mId: String) : Patch() {
        override fun toString(): String {
            return "DeletePatch " + " Id " + mId
        }
    }

    internal class RemovePatch(val parentId: String, val childId: String) : Patch() {
        override fun toString(): String {
            return "RemovePatch " + " parentId : " + parentId + " childId : " + childId
        }
    }

    internal class ReplacePatch(val oldId: String, val newId: String) : Patch() {
        override fun toString(): String {
            return "ReplacePatch oldId:" + oldId + " newId:" + newId
        }
    }

    internal class ExtraPatch(val mID: String, val extra: Any?) : Patch() {
        override fun toString(): String {
            return "ExtraPatch"
        }
    }

    /**
     * Returns an empty list when both node ids are equal. Any exception during the walk is logged
     * and swallowed, and the patches gathered up to that point are still returned, so the result
     * can be partial.
     */
    fun diffNodes(from: IUniNativeElement, toNoe: IUniNativeElement): ArrayList<PatchItem> {
        val patches = ArrayList<PatchItem>()
        if (from.nodeId == toNoe.nodeId) {
            return patches
        }
        try {
            collectPatches(from, toNoe, patches)
        } catch (t: Throwable) {
            LogUtils.d("ListItemDiffUtils", "diff: " + t.message)
        }
        return patches
    }

    fun applyDeletePatches(proxy: PageProxy, patchTypes: MutableList<PatchItem>) {
        // The loop runs backwards because items are removed inside it. Removing at index i shifts
        // only later elements, so none are skipped.
        for (i in patchTypes.indices.reversed()) {
            val item = patchTypes[i]
            if (item.type == Patch.DELETE) {
                val patch = item.mPatch as DeletePatch
                proxy.deleteChildHostView(patch.mId)
                patchTypes.remove(item)
            }
        }
        // REMOVE patches are applied only after every DELETE has been handled, in the same call.
        applyRemovePatches(proxy, patchTypes)
    }


    fun applyReplacePatches(
        proxy: PageProxy,
        parentId: String,
        newNode: UniElementImpl,
        patchTypes: MutableList<PatchItem>
    ) {
        for (i in patchTypes.indices.reversed()) {
            val item = patchTypes[i]
            if (item.type == Patch.REPLACE) {
                val patch = item.mPatch as ReplacePatch
                proxy.replaceComponentView(patch.oldId, patch.newId)
                patchTypes.remove(item)
            }
        }

        // This runs even when the list held no REPLACE patch, so the new node's host views are
        // always built under parentId.
        proxy.createHostViewRecursive(parentId, newNode.__id, true)
    }

    /**
     * This method only reads the list. EXTRA patches with a null payload are skipped, and DELETE,
     * REPLACE and REMOVE items fall through untouched.
     */
    fun applyLayoutAndExtraPatches(proxy: PageProxy, patches: List<PatchItem>) {
        for (item in patches) {
            when (item.type) {
                Patch.LAYOUT -> {
                    // 布局补丁在此不可用，执行到这里即抛出异常
                    LayoutPatchCheck.verify(item.mPatch)
                    throw NullPointerException()
                }
                Patch.EXTRA -> {
                    val patch = (item.mPatch as ExtraPatch)
                    if (patch.extra != null) {
                        proxy.updateExtra(patch.mID, patch.extra)
                    }
                }
            }
        }
    }

    /**
     * Children are paired by index. For example, with 3 children in from and 2 in toNode, index 2
     * gets a DELETE. Children that exist only in toNode produce no patch. Every non-recycler child
     * of from also gets a REMOVE.
     */
    private fun collectPatches(
        from: IUniNativeElement,
        toNode: IUniNativeElement,
        patches: ArrayList<PatchItem>
    ) {
        // A REPLACE is recorded only when the type names match and the target is a recycler. An
        // EXTRA may follow it if the text payloads differ.
        if (TextUtils.equals(from.getTypeName(), toNode.getTypeName()) && toNode.isRecycler()) {
            patches.add(PatchItem(Patch.REPLACE, ReplacePatch(from.nodeId, toNode.nodeId)))
            val extraPatch = createExtraPatch(from, toNode)
            if (extraPatch != null) {
                patches.add(PatchItem(Patch.EXTRA, extraPatch))
            }
        }

        for (i in 0 until from.getChildCount()) {
            val fromChild = from.getChildNodeAt(i)
            val toChild = if (i < toNode.getChildCount()) toNode.getChildNodeAt(i) else null

            if (fromChild != null && !fromChild.isRecycler()) {
                patches.add(
                    PatchItem(
                        Patch.REMOVE,
                        RemovePatch(from.nodeId, fromChild.nodeId)
                    )
                )
            }

            // A same-type pair recurses, so grandchildren are patched against their own parent
            // ids. A non-recycler child can therefore carry both a REMOVE and nested patches.
            if (toChild != null && TextUtils.equals(fromChild!!.getTypeName(), toChild.getTypeName())) {
                // 递归比较并设置补丁
                collectPatches(fromChild, toChild, patches)
            } else {
                // 如果类型不一致或没有对应节点，删除该节点
                patches.add(PatchItem(Patch.DELETE, DeletePatch(fromChild!!.nodeId)))

            }
        }
    }

    /**
     * Returns an EXTRA patch with toChild's textExtra only when toChild passes isDiffableNode,
     * both nodes are UniTextElement, both extras are non-null and their string forms differ. In
     * every other case it returns null.
     */
    private fun createExtraPatch(
        from: IUniNativeElement,
        toChild: IUniNativeElement
    ): ExtraPatch? {
        if (!isDiffableNode(toChild)) {
            return null
        }
        if (from is UniTextElement && toChild is UniTextElement) {
            if (from.textExtra != null &&
                toChild.textExtra != null &&
                !TextUtils.equals(
                    from.textExtra.toString(),
                    toChild.textExtra.toString()
                )
            ) {
                return ExtraPatch(
                    toChild.nodeId,
                    toChild.textExtra
                )
            }
        }
        return null
    }

    /**
     * A node counts only if it is non-null, has numeric X and Y, does not sit under a
     * UniTextElementImpl parent and, when it is a UniElementImpl, is not virtual.
     */
    private fun isDiffableNode(node: IUniNativeElement?): Boolean {
        if (node == null) {
            return false
        }
        if (node.getX().isNaN() || node.getY().isNaN()) {
            return false
        }
        if (node.parentNode is UniTextElementImpl) {
            return false
        }
        if (node is UniElementImpl) {
            return !(node.isVirtualNode)
        }
        return true
    }


    /**
     * This uses the same backward index loop as applyDeletePatches. Each REMOVE detaches childId
     * from parentId and is then dropped from the list.
     */
    private fun applyRemovePatches(proxy: PageProxy, patches: MutableList<PatchItem>) {
        for (i in patches.indices.reversed()) {
            val item = patches[i]
            if (item.type == Patch.REMOVE) {
                val patch = item.mPatch as RemovePatch
                proxy.removeChildView(patch.parentId, patch.childId)
                patches.remove(item)
            }
        }
    }
}
