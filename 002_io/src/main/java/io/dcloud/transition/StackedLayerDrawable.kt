/*
 * A LayerDrawable subclass that stacks the given drawables.
 */
package io.dcloud.transition

import android.graphics.drawable.Drawable
import android.graphics.drawable.LayerDrawable

class StackedLayerDrawable(layers: Array<out Drawable>) : LayerDrawable(layers)
