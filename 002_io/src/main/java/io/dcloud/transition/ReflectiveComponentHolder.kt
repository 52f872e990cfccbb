/*
 * Builds instances of one component class by reflection and lazily indexes that class's annotated
 * public methods. createComponent looks up and caches the class's (PageProxy, IComponentData)
 * constructor on first use, passes it basic element data, and binds the new component back to this
 * holder. Property invokers are scanned on the first call to a and kept afterwards, and alias
 * invokers are loaded in the same pass.
 */
package io.dcloud.transition

import android.util.Pair
import io.dcloud.uniapp.appframe.PageProxy
import io.dcloud.uniapp.interfaces.Invoker
import io.dcloud.uniapp.runtime.UniElementImpl
import io.dcloud.uniapp.ui.IComponentHolder
import io.dcloud.uniapp.ui.component.BasicComponentData
import io.dcloud.uniapp.ui.component.IComponent
import io.dcloud.uniapp.ui.component.IComponentData
import io.dcloud.uniapp.ui.component.UniComponentProp
import java.lang.reflect.Constructor

class ReflectiveComponentHolder(clz: Class<*>): IComponentHolder {

  var componentClass: Class<*>? = clz

  private var propInvokers: Map<String, Invoker>? = null
  private var aliasInvokers: Map<String, Invoker>? = null

  private var componentConstructor: Constructor<*>? = null

  fun createComponent(proxy: PageProxy, node: UniElementImpl): IComponent {
    // Class.getConstructor only finds a public constructor with exactly these parameter types and
    // throws NoSuchMethodException otherwise.
    if(componentConstructor === null) {
      componentConstructor = componentClass!!.getConstructor(PageProxy::class.java, IComponentData::class.java)
    }

    // Custom components always receive BasicComponentData, whatever data type a built-in component
    // would get.
    val componentData = BasicComponentData(node.__id, node)
    val uTSComponent = componentConstructor!!.newInstance(proxy, componentData)

    val component = uTSComponent as IComponent
    component.bindHolder(this)
    return component
  }

  // Collects methods annotated with @UniComponentProp (by prop name) and @UniMethod (by alias)
  fun scanAnnotatedMethods(clz: Class<*>): Pair<Map<String, Invoker>, Map<String, Invoker>> {
    val propInvokers: MutableMap<String, Invoker> = LinkedHashMap()
    val methodInvokers: MutableMap<String, Invoker> = LinkedHashMap()
    return try {
      val declaredMethods = clz.methods
      var i = 0
      while (i < declaredMethods.size) {
        val method = declaredMethods[i]
        try {

          val annotations = method.declaredAnnotations
          var j = 0
          while (j < annotations.size) {
            val annotation = annotations[j]
            if(annotation === null) {
              j++
              continue
            }

            // The loop stops at the first UniComponentProp or UniMethod annotation found, so each
            // method lands in at most one of the two maps.
            if(annotation is UniComponentProp) {
              val propertyInfo: UniComponentProp = annotation
              // Property invokers get the flag fixed to true, while method invokers take it from
              // uiThread; a repeated name replaces the earlier invoker.
              propInvokers[propertyInfo.name] = MethodInvoker(method, true)
              break
            } else if(annotation is UniMethod){
              val methodInfo: UniMethod = annotation
              var alias: String = methodInfo.alias
              // An alias of "_" means the method's own name is used, e.g. a method refresh
              // annotated with alias "_" is stored under "refresh".
              if (alias == "_") {
                alias = method.name
              }
              methodInvokers[alias] = MethodInvoker(method, methodInfo.uiThread)
              break
            }

            j++
          }

        } catch (e: ArrayIndexOutOfBoundsException) {
        } catch (e: IncompatibleClassChangeError) {
        } catch (e: IndexOutOfBoundsException) {
          e.printStackTrace()
          return Pair(propInvokers, methodInvokers)
        } catch (e: Exception) {
          e.printStackTrace()
          break
        }
        i++
      }
      Pair(propInvokers, methodInvokers)
    } catch (e: IndexOutOfBoundsException) {
      e.printStackTrace()
      Pair(propInvokers, methodInvokers)
    } catch (e: Exception) {
      e.printStackTrace()
      Pair(propInvokers, methodInvokers)
    }
  }

  @Synchronized
  override fun a(name: String?): Invoker? {
    if(propInvokers == null) {
      loadInvokers()
    }
    return propInvokers!![name!!]
  }

  @Synchronized
  fun loadInvokers() {
    val invokerPair = scanAnnotatedMethods(componentClass!!)
    propInvokers = invokerPair.first
    aliasInvokers = invokerPair.second
  }
}
