/*
 * Creates element objects by reflection from a given class. The class must have a public
 * constructor taking (INodeData, PageNode), and the new instance is cast to UniElementImpl.
 */
package io.dcloud.transition

import io.dcloud.uniapp.dom.node.PageNode
import io.dcloud.uniapp.interfaces.INodeData
import io.dcloud.uniapp.runtime.UniElementImpl
import java.lang.reflect.Constructor

class ElementFactory(var clz: Class<*>) {
    // 构造函数只查找一次并缓存
    private var constructor: Constructor<*>? = null

    fun createElement(data: INodeData, pageNode: PageNode): UniElementImpl? {
        if (constructor == null) {
            // Throws NoSuchMethodException if clz has no public constructor with exactly these two
            // parameter types.
            constructor =
                clz.getConstructor(INodeData::class.java, PageNode::class.java)
        }
        return constructor?.newInstance(data, pageNode) as UniElementImpl?
    }
}
