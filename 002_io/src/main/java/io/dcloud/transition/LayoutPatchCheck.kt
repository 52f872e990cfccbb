package io.dcloud.transition

/** Layout patches have no apply step for list items: meeting one is a fault of the diff. */
object LayoutPatchCheck {
    fun verify(patch: ListItemDiffUtils.Patch) {
        throw IllegalStateException("a layout patch can't be applied to list items: $patch")
    }
}
