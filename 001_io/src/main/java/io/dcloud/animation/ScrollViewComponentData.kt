package io.dcloud.animation

import android.widget.LinearLayout
import io.dcloud.uniapp.runtime.IUniNativeElement
import io.dcloud.uniapp.runtime.UniElementImpl
import io.dcloud.uniapp.runtime.UniScrollViewElementImpl
import io.dcloud.uniapp.ui.component.BasicComponentData

open class ScrollViewComponentData(id: String, node: IUniNativeElement) :
	BasicComponentData(id, node) {

	/**
	 * Anything other than exactly "horizontal", including null, gives vertical.
	 */
	fun toOrientation(direction: String?): Int {
		if ("horizontal" == direction) {
			return LinearLayout.HORIZONTAL
		}
		return LinearLayout.VERTICAL
	}

	/**
	 * These getters read the live node each time. When the node is not a scroll-view element or is
	 * destroyed, they return a neutral value: null, false or 0.
	 */
	fun getScrollDirection() = scrollDirection
	@get:JvmName("scrollDirection")
	val scrollDirection: String?
		get() {
			val node = node
			if (node is UniScrollViewElementImpl && !(node as UniElementImpl).isDestroy()) {
				return (node as UniScrollViewElementImpl).scrollDirection
			} else {
				return null
			}
		}

	fun getShouldSticky() = shouldSticky
	@get:JvmName("shouldSticky")
	val shouldSticky: Boolean
        get() {
            val node: IUniNativeElement? = node
            if (node is UniScrollViewElementImpl) {
                if (!node.isDestroy()) {
                    return node.shouldSticky
                }
            }
            return false
        }

	val hasNestedScrollBody: Boolean
		get() {
			val node: IUniNativeElement? = node
			if (node is UniScrollViewElementImpl) {
				if (!node.isDestroy()) {
					return node.hasNestedScrollBody
				}
			}
			return false
		}

	val scrollType: String?
		get() {
			val node: IUniNativeElement? = node
			if (node is UniScrollViewElementImpl) {
				if (!node.isDestroy()) {
					return node.scrollType
				}
			}
			return null
		}

	val nestedHeadersHeight: Int
		get() {
			val node: IUniNativeElement? = node
			if (node is UniScrollViewElementImpl) {
				if (!node.isDestroy()) {
					return node.nestedHeadersHeight
				}
			}
			return 0
		}
}
