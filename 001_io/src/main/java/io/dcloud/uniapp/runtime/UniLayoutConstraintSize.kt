/*
 * Holds optional minimum and maximum width and height bounds, each null when unset.
 */
package io.dcloud.uniapp.runtime

public class UniLayoutConstraintSize (
    public var minWidth: Number? = null,
    public var maxWidth: Number? = null,
    public var minHeight: Number? = null,
    public var maxHeight: Number? = null,
) {
}
