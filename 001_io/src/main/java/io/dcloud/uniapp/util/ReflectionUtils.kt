/*
 * Provides reflection helpers. They convert a loosely typed value to a wanted parameter type, read
 * and write fields, call methods and public constructors by Class or by class name, and test
 * whether a class can be loaded. Most methods catch their own exceptions and report failure only
 * as a null result or a no-op, sometimes after logging or printing the exception. parseArgument is
 * the exception to this and lets fastjson errors reach the caller. Field writes go through
 * getDeclaredField and setProperty, which search up the superclass chain and force accessibility.
 */
package io.dcloud.uniapp.util

import android.text.TextUtils
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import java.lang.reflect.Field
import java.lang.reflect.Type
import java.math.BigDecimal

object ReflectionUtils {

    //custom类借用下fastjson
    fun parseArgument(paramClazz: Type, value: Any): Any? {
        // The first matching branch wins: the value itself when its class equals or extends the
        // target, then String, then the numeric types, then a JSON round-trip.
        if (value.javaClass == paramClazz || (paramClazz is Class<*> && paramClazz.isAssignableFrom(
                value.javaClass
            ))
        ) {
            return value
        }
        if (paramClazz === String::class.java) {
            // A non-String value becomes its JSON text, so a map becomes a JSON object string.
            return if (value is String) value else JSON.toJSONString(value)
        }
        if (paramClazz === Int::class.java) {
            // Otherwise the value is converted with UniUtil.getInt. The Long, Double and Float
            // branches below follow the same pattern with their own UniUtil getters.
            return if (value.javaClass.isAssignableFrom(Int::class.java)) value else UniUtil.getInt(value)
        }
        if (paramClazz === Long::class.java) {
            return if (value.javaClass.isAssignableFrom(Long::class.java)) value else UniUtil.getLong(value)
        }
        if (paramClazz === Double::class.java) {
            return if (value.javaClass.isAssignableFrom(Double::class.java)) value else UniUtil.getDouble(value)
        }
        if (paramClazz === Float::class.java) {
            return if (value.javaClass.isAssignableFrom(Float::class.java)) value else UniUtil.getFloat(value)
        }
        if (paramClazz === JSONArray::class.java && value.javaClass === JSONArray::class.java) {
            return value
        }
        // In the fallback, strings are parsed as JSON and other values are first serialized and
        // then parsed into paramClazz, so a Map can become a custom bean.
        return if (paramClazz === JSONObject::class.java && value.javaClass === JSONObject::class.java) {
            value
        } else JSON.parseObject(
            if (value is String) value else JSON.toJSONString(value),
            paramClazz
        )
    }

    fun setValue(obj: Any?, fieldName: String?, value: Any?) {
        var modifiedValue = value
        if (obj == null || TextUtils.isEmpty(fieldName)) {
            return
        }
        // A missing field makes field!! throw, and that exception is swallowed along with any
        // other, so nothing is set.
        try {
            val field = getDeclaredField(obj, fieldName)
            val fieldType = field!!.type
            // Numbers and strings are converted through their string form. For example, "3.7" for
            // an Int field becomes 3.7 and is then truncated to 3, and "TRUE" for a Boolean field
            // becomes true.
            if ((modifiedValue is BigDecimal || modifiedValue is Number
                        || modifiedValue is String)
            ) {
                if (fieldType === Float::class.java) {
                    modifiedValue = modifiedValue.toString().toFloat()
                } else if (fieldType === Double::class.java) {
                    modifiedValue = modifiedValue.toString().toDouble()
                } else if (fieldType === Int::class.java) {
                    modifiedValue = modifiedValue.toString().toDouble().toInt()
                } else if (fieldType === Boolean::class.java) {
                    modifiedValue = modifiedValue.toString().toBoolean()
                }
            }
            // Any other non-null value headed for a Boolean field is also reduced to its text, and
            // only text equal to "true", ignoring case, yields true.
            if (modifiedValue != null && fieldType === Boolean::class.java) {
                modifiedValue = modifiedValue.toString().toBoolean()
            }
            setProperty(obj, field, modifiedValue)
        } catch (e: Exception) {
        }
    }

    fun getDeclaredField(`object`: Any, fieldName: String?): Field? {
        var field: Field? = null
        var superClass: Class<*> = `object`.javaClass
        // The search starts at the runtime class and moves up one superclass per miss until
        // Object, so private fields of parents are found. It returns null when no level declares
        // the name.
        while (superClass != Any::class.java) {
            try {
                field = superClass.getDeclaredField(fieldName)
                break
            } catch (e: Exception) {
                superClass = superClass.superclass
            }
        }
        return field
    }

    fun setProperty(bean: Any?, field: Field?, value: Any?) {
        if (bean == null || field == null) {
            return
        }
        try {
            // Forcing accessibility allows private fields to be written. Type mismatches and other
            // failures are silently ignored.
            field.isAccessible = true
            field[bean] = value
        } catch (e: Exception) {
        }
    }

    fun invokeMethod(
        receiver: Any?,
        name: String,
        paramTypes: Array<Class<*>> = emptyArray(),
        paramValues: Array<Any?> = emptyArray(),
        clazz: Class<*>? = null,
    ): Any? {
        // At least one of receiver or clazz is needed to find the method.
        if (receiver == null && clazz == null) {
            return null
        }
        try {
            // getMethod finds only public methods, including inherited ones. The receiver's
            // runtime class takes precedence over clazz.
            val method = receiver?.javaClass?.getMethod(name, *paramTypes) ?: clazz!!.getMethod(
                name,
                *paramTypes
            )
            method.isAccessible = true

            // With a null receiver, only a static method can be invoked successfully.
            return method.invoke(receiver, *paramValues)
        } catch (e: Exception) {
            e.printStackTrace()
            return null
        }
    }

    fun <T> getFieldValue(
        receiver: Any?,
        name: String,
        clazz: Class<*>? = null,
    ): T? {
        if (receiver == null && clazz == null) {
            return null
        }
        try {
            // Unlike getDeclaredField above, only the exact class is searched and superclasses are
            // not.
            val field = receiver?.javaClass?.getDeclaredField(name) ?: clazz!!.getDeclaredField(name)

            field.isAccessible = true

            // The cast is unchecked, so a wrong T fails where the caller uses the result, not
            // here.
            @Suppress("UNCHECKED_CAST")
            return field[receiver] as T
        } catch (e: Exception) {
            e.printStackTrace()
            return null
        }
    }

    fun invokeMethod(classsName: String, methodName: String): Any? {
        // Delegates with no receiver and no arguments, so only a public static no-argument method
        // can succeed.
        return invokeMethod(classsName, methodName, null, emptyArray(), emptyArray())
    }

    fun invokeMethod(classsName: String, methodName: String, receiver: Any?): Any? {
        return invokeMethod(classsName, methodName, receiver, emptyArray(), emptyArray())
    }

    fun invokeMethod(
        classsName: String,
        methodName: String,
        receiver: Any?,
        argClasses: Array<Class<*>>,
        args: Array<Any?>,
    ): Any? {
        var tip: String? = null
        var ret: Any? = null
        try {
            val clas = Class.forName(classsName)
            val method = clas.getMethod(methodName, *argClasses)
            // On success the method's return value is kept, and it is null for void methods.
            if (method != null) {
                method.isAccessible = true
                ret = method.invoke(receiver, *args)
            }
        } catch (e: ClassNotFoundException) {
            tip = "ClassNotFoundException"
        } catch (e: NoSuchMethodException) {
            tip = "NoSuchMethodException"
        } catch (e: Exception) {
            // An exception whose message is null leaves tip null, so that failure is not logged.
            tip = e.message
        }

        // Failures are logged with the class and method names, except when methodName is
        // "getJsContent".
        if (tip != null && methodName != "getJsContent") {
            LogUtils.i("ReflectionUtils", "$tip $classsName $methodName")
        }

        return ret
    }

    fun invokeFieldValue(
        classsName: String?,
        fieldName: String?,
        receiver: Any?,
    ): Any? {
        try {
            // The class name is used only when the receiver is null, which then means a static
            // field.
            var clas: Class<*>? = receiver?.javaClass
            if (clas == null) {
                clas = Class.forName(classsName)
            }

            var varName: Field? = null

            // At each level, getField (public, including inherited and interface fields) is tried
            // before getDeclaredField (any visibility on that class), moving up until superclass
            // is null.
            while (clas != null) {
                try {
                    varName = clas.getField(fieldName)
                } catch (ignored: Exception) {
                }
                if (varName == null) {
                    try {
                        varName = clas.getDeclaredField(fieldName)
                    } catch (ignored: Exception) {
                    }
                }
                if (varName != null) {
                    break
                } else {
                    clas = clas.superclass
                }
            }
            if (varName == null) {
                return null
            }

            varName!!.isAccessible = true

            return varName!![receiver]
        } catch (t: Throwable) {
            LogUtils.i("ReflectionUtils", "$t")
            return null
        }
    }

    fun newInstance(
        classsName: String?, clas: Array<Class<*>> = emptyArray(),
        objs: Array<Any?> = emptyArray(),
    ): Any? {
        try {
            val c: Class<*> = Class.forName(classsName)
            // Only public constructors are found, and the parameter types must match clas exactly.
            // The values in objs are passed by position.
            val constructor = c.getConstructor(*clas)
            return constructor.newInstance(*objs)
        } catch (e: Exception) {
            LogUtils.i("ReflectionUtils", "$e")
        } catch (t: Throwable) {
            LogUtils.i("ReflectionUtils", "$t")
        }
        return null
    }

    /**
     * 根据类名检查类是否存在
     * @param className 类名
     * @return 是否存在
     */
    fun checkClass(className: String): Boolean {
        try {
            // Class.forName also initializes the class. Errors thrown from its static initializer
            // are not Exceptions, so they propagate instead of returning false.
            Class.forName(className)
            return true
        } catch (e: Exception) {
            return false
        }
    }

}
