/*
 * Wraps one component class: its public methods are scanned once, by annotation, into a property
 * table and a method table, and new component instances are built through reflection. The first
 * call to a() runs the scan through loadMembers. Both a() and loadMembers are synchronized on the
 * holder. createComponent looks up the constructor once, caches it, and binds each new instance
 * back to this holder.
 */
package io.dcloud.animation

import android.util.Pair
import io.dcloud.transition.MethodInvoker
import io.dcloud.uniapp.appframe.PageProxy
import io.dcloud.uniapp.interfaces.Invoker
import io.dcloud.uniapp.runtime.UniElementImpl
import io.dcloud.uniapp.ui.IComponentHolder
import io.dcloud.uniapp.ui.component.BasicComponentData
import io.dcloud.uniapp.ui.component.IComponent
import io.dcloud.uniapp.ui.component.IComponentData
import io.dcloud.uniapp.ui.component.UniComponentProp
import java.lang.reflect.Constructor

class ComponentClassHolder(private val clz: Class<*>) : IComponentHolder {
    /**
     * Filled together with methodInvokers by loadMembers; null means the class has not been
     * scanned yet.
     */
    private var propertyInvokers: Map<String, Invoker>? = null
    private var methodInvokers: Map<String, Invoker>? = null
    /**
     * The public (PageProxy, IComponentData) constructor, looked up on the first createComponent
     * call and reused after that.
     */
    private var componentConstructor: Constructor<*>? = null

    @Synchronized
    override fun a(property: String?): Invoker? {
        if (propertyInvokers == null) {
            loadMembers()
        }
        // A null property name throws here. A name with no matching annotation returns null.
        return propertyInvokers!![property!!]
    }

    @Synchronized
    fun loadMembers() {
        val members = scanMembers(clz)
        propertyInvokers = members.first
        methodInvokers = members.second
    }

    /**
     * Each public method, inherited ones included, goes into at most one table: the first
     * UniComponentProp or UniComponentMethod annotation found decides it. Two methods with the
     * same name or alias leave the later one in the map. The two per-method errors skip only that
     * method. Any other exception ends the scan, and the maps collected so far are returned.
     */
    fun scanMembers(clz: Class<*>): Pair<Map<String, Invoker>, Map<String, Invoker>> {
        val propertyInvokers = mutableMapOf<String, Invoker>()
        val methodInvokers = mutableMapOf<String, Invoker>()
        try {
            for (method in clz.methods) {
                try {
                	for (annotation in method.declaredAnnotations) {
                		if (annotation is UniComponentProp) {
                			propertyInvokers[annotation.name] = MethodInvoker(method, true)
                		    break
                		} else if (annotation is UniComponentMethod) {
                			var alias = annotation.alias
                			// "_" means no alias, so a method named focus annotated with alias "_"
                			// is registered under "focus".
                			if ("_" == alias) {
                				alias = method.name
                			}
                			methodInvokers[alias] = MethodInvoker(method, annotation.uiThread)
                		    break
                		}
                	}
                } catch (e: ArrayIndexOutOfBoundsException) {
                    continue
                } catch (e: IncompatibleClassChangeError) {
                    continue
                }
            }
        } catch (e: IndexOutOfBoundsException) {
            e.printStackTrace()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return Pair(propertyInvokers, methodInvokers)
    }

    fun createComponent(proxy: PageProxy, node: UniElementImpl): IComponent {
        if (componentConstructor == null) {
            // getConstructor throws NoSuchMethodException when clz has no public constructor
            // taking (PageProxy, IComponentData).
            componentConstructor =
                clz.getConstructor(PageProxy::class.java, IComponentData::class.java)
        }
        val component = componentConstructor!!.newInstance(
            proxy,
            BasicComponentData(
                node.get__id(),
                node
            )
        ) as IComponent
        // The instance is bound to the holder that created it before it is returned.
        component.bindHolder(this)
        return component
    }
}
