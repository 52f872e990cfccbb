/*
 * Keeps process-wide maps from element type names to component holders and optional element
 * factories, filled by the register calls and read by ComponentFactory when a type name is not
 * built in.
 */
package io.dcloud.transition

import android.text.TextUtils

abstract class ComponentRegistry {
  companion object {
    private var holders: MutableMap<String, ReflectiveComponentHolder?> = LinkedHashMap<String, ReflectiveComponentHolder?>()
    private var typeInfos: MutableMap<String, ElementFactory> = LinkedHashMap<String, ElementFactory>()

    @Synchronized
    fun register(type: String, holder: ReflectiveComponentHolder): Boolean {
      return registerWithInfo(type, holder, null)
    }

    @Synchronized
    fun registerWithInfo(type: String, holder: ReflectiveComponentHolder, typeInfo: ElementFactory?): Boolean {
      if (TextUtils.isEmpty(type)) {
        return false
      }

      holders[type] = holder
      if (typeInfo != null) {
        typeInfos[type] = typeInfo
      }
      return true
    }

    fun getHolder(type: String): ReflectiveComponentHolder? {
      return holders[type]
    }

    fun getTypeInfo(type: String): ElementFactory? {
      return typeInfos[type]
    }
  }


}
