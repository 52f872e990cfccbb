/*
 * Creates element instances of a given class by reflection, through its public constructor that
 * takes node data and a page node; the constructor is looked up once, on first use, and then
 * reused.
 */
package io.dcloud.animation

import io.dcloud.uniapp.dom.node.PageNode
import io.dcloud.uniapp.interfaces.INodeData
import io.dcloud.uniapp.runtime.UniElementImpl
import java.lang.reflect.Constructor

class ElementFactory(var clz: Class<*>) {

    var cachedConstructor: Constructor<*>? = null

    fun create(data: INodeData, pageNode: PageNode): UniElementImpl? {
        checkAndInitConstructor()
        return cachedConstructor?.newInstance(data, pageNode) as UniElementImpl?
    }

    private fun checkAndInitConstructor(){
        if (cachedConstructor == null) {
            cachedConstructor =
                clz.getConstructor(INodeData::class.java, PageNode::class.java)
        }
    }
}
