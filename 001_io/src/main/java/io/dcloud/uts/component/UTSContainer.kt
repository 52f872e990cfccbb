/*
 * Adapts the framework's container lifecycle to overridable hooks around a native ViewGroup, and
 * adds a small watch system for its properties. The framework drives construction, host-view
 * creation, layout, restyling, recycling and destruction, and each stage calls the matching hook.
 * A throwing hook is logged, reported as an app error event and printed, so in most stages the
 * framework step still runs. Attributes the base class does not handle are written by reflection
 * into a field of the same name. They are then passed to $componentWatchDispatch, which calls the
 * watchers registered under that name and records the value in componentPropertyMap.
 */
package io.dcloud.uts.component

import android.content.Context
import android.view.View
import android.view.ViewGroup
import io.dcloud.uniapp.appframe.PageProxy
import io.dcloud.uniapp.ui.component.BasicContainerComponent
import io.dcloud.uniapp.ui.component.IComponent
import io.dcloud.uniapp.ui.component.IComponentData
import io.dcloud.uniapp.ui.view.UniView
import io.dcloud.uts.console
import java.lang.reflect.Field

abstract class UTSContainer<T : ViewGroup>(proxy: PageProxy, componentData: IComponentData) : BasicContainerComponent<T>(proxy, componentData), IUTSComWrap<T>, IMeasureAble {
	var refLocal = ""

	var `$androidContext`: Context? = proxy.getPageActivity()
	var allProperty : Array<Field> = arrayOf()
	var `$el`: T? = null
	private var watchList: MutableMap<String, MutableList<Function2<*, *, Unit>>> = mutableMapOf()
	private var watchOneParamList : MutableMap<String, MutableList<Function1<*, Unit>>> = mutableMapOf()
	private var watchNoParamList : MutableMap<String, MutableList<() -> Unit>> = mutableMapOf()
	private val immediateWatchKeys = mutableSetOf<String>()
	public var componentPropertyMap: MutableMap<String, Any?> = mutableMapOf<String,Any?>()

	init {
		// created() runs inside this base constructor, before the subclass's own property
		// initializers and before refLocal is assigned, so it sees refLocal as empty.
		try {
			this.created()
		} catch (e: Exception) {
			console.errorV1(e)
			proxy.dispatchAppErrorEvent(e)
			e.printStackTrace()
		}
		this.refLocal = componentData.id
	}

	override fun initComponentView(context: Context): T {
		return try {
			val hostView = this.NVLoad()
			this.wrapComponentHostView(hostView, this)
			hostView
		} catch (e: Exception) {
			console.errorV1(e)
			proxy.dispatchAppErrorEvent(e)
			e.printStackTrace()
			// Unlike the other hooks, a failure here is rethrown, because there is no host view to
			// return.
			throw IllegalStateException("initComponentView error")
		}
	}

	override fun createComponentHostView() {
		// The context is read again from the page on each host-view creation, and NVBeforeLoad
		// runs before super builds the view.
		this.`$androidContext` = proxy.getPageActivity()
		try {
			this.NVBeforeLoad()
		} catch (e: Exception) {
			console.errorV1(e)
			proxy.dispatchAppErrorEvent(e)
			e.printStackTrace()
		}
		super.createComponentHostView()
	}

	override fun onHostViewInitialized(host: T) {
		// $el is set before NVLoaded so the hook can reach the host view, while $init runs only
		// after the base class has finished its own initialization.
		`$el` = host
		try {
			this.NVLoaded()
		} catch (e: Exception) {
			console.errorV1(e)
			proxy.dispatchAppErrorEvent(e)
			e.printStackTrace()
		}
		super.onHostViewInitialized(host)
		try {
			this.`$init`()
		} catch (e: Exception) {
			console.errorV1(e)
			proxy.dispatchAppErrorEvent(e)
			e.printStackTrace()
		}
	}

	override fun onFinishLayout() {
		super.onFinishLayout()
		try {
			this.NVLayouted()
		} catch (e: Exception) {
			console.errorV1(e)
			proxy.dispatchAppErrorEvent(e)
			e.printStackTrace()
		}
	}

	override fun destroy() {
		try {
			// NVBeforeUnload runs while the component is still intact, before super.destroy tears
			// it down.
			this.NVBeforeUnload()
		} catch (e: Exception) {
			console.errorV1(e)
			proxy.dispatchAppErrorEvent(e)
			e.printStackTrace()
		}
		super.destroy()
		try {
			// NVUnloaded and unmounted share one try block, so if NVUnloaded throws, unmounted is
			// skipped.
			this.NVUnloaded()
			this.unmounted()
		} catch (e: Exception) {
			console.errorV1(e)
			proxy.dispatchAppErrorEvent(e)
			e.printStackTrace()
		}
	}

	override fun setAttrProperty(key: String?, value: Any?):Boolean {
		try {
			// 内置的属性修改方式
			if (super.setAttrProperty(key,value)) return true;
			// 属性缓存为空时读取当前类声明的字段
			if (allProperty.size == 0) {
				// declaredFields covers only fields declared by the runtime subclass, not
				// inherited ones, and is cached after the first key the base class does not
				// handle.
				allProperty = this::class.java.declaredFields
			}
			var field: Field? = null

			// Field names are unique within one class, so at most one field matches, and a null
			// key matches none and returns false.
			allProperty.map{
				if (key == it.name) {
					field = it
				}
			}
			// 没有对应字段则不处理
			if (field === null) return false;
			// Only the primitive boolean type matches here, and toBoolean gives true only for text
			// equal to "true" ignoring case, so a null value becomes false.
			if ("boolean".equals(field!!.type.name, ignoreCase = true)) {
				val valueBoolean = "$value".toBoolean()
				field!!.setAccessible(true)
				field!!.set(this, valueBoolean)
				this.`$componentWatchDispatch`(key!!, valueBoolean)
			} else if ("java.lang.Number".equals(field!!.type.name, ignoreCase = true)) {
				// The number is parsed from the text, so "12" becomes Int 12 and "1.5" becomes
				// Double 1.5, while "1e3" or "null" throws in toInt and ends in the catch.
				val valueNumber: Number = if ("$value".contains(".")) {
						"$value".toDouble()
					} else {
						"$value".toInt()
					}
				field!!.setAccessible(true)
				field!!.set(this, valueNumber)
				this.`$componentWatchDispatch`(key!!, valueNumber)
			} else if ("java.lang.String".equals(field!!.type.name, ignoreCase = true)) {
				field!!.setAccessible(true)
				// Strings, arrays, JSON objects and maps are stored as given, and a value of the
				// wrong class makes Field.set throw.
				field!!.set(this, value)
				this.`$componentWatchDispatch`(key!!, value)
			} else if ("io.dcloud.uts.UTSArray".equals(field!!.type.name, ignoreCase = true)) {
				field!!.setAccessible(true)
				field!!.set(this, value)
				this.`$componentWatchDispatch`(key!!, value)
			} else if ("io.dcloud.uts.UTSJSONObject".equals(field!!.type.name, ignoreCase = true)) {
				field!!.setAccessible(true)
				field!!.set(this, value)
				this.`$componentWatchDispatch`(key!!, value)
			} else if ("io.dcloud.uts.Map".equals(field!!.type.name, ignoreCase = true)) {
				field!!.setAccessible(true)
				field!!.set(this, value)
				this.`$componentWatchDispatch`(key!!, value)
			} else {
				return false;
			}
			return true;
		} catch(e: Exception) {
			console.errorV1(e)
			proxy.dispatchAppErrorEvent(e)
			e.printStackTrace()
			// An exception still returns true, so the base class treats the key as handled once
			// the error has been reported.
			return true;
		}
	}

	override fun updateComponentStyles(styles: io.dcloud.uts.Map<String, Any?>, replace: Boolean) {
		try {
			// Entries with null values are dropped only for NVUpdateStyles, and super always
			// receives the original map, even when the hook throws.
			var nativeMap = io.dcloud.uts.Map<String, Any>()
			styles.forEach{
				if (it.value != null) {
					nativeMap.put(it.key, it.value!!)
				}
			}
			this.NVUpdateStyles(nativeMap)
		}catch(e : Exception) {
			console.errorV1(e)
			proxy.dispatchAppErrorEvent(e)
			e.printStackTrace()
		}
		super.updateComponentStyles(styles, replace)
	}

	override fun onHostViewRecycler() {
		`$el` = null
		super.onHostViewRecycler()
	}

	override fun replaceHostView(hostView: View?) {
		if (hostView == null) {
			return;
		}
		// On reuse, the context and $el are refreshed before $init and NVRecycler run, and super
		// is called only after both.
		`$androidContext` = proxy.getPageActivity()
		this.`$el` = hostView as? T
		`$init`()
		this.NVRecycler()
		super.replaceHostView(hostView)
	}

	// 改变子对象的布局参数，默认使用 childView.layoutParams
	override fun getChildLayoutParams(
		child: IComponent,
		childView: View,
		x: Int,
		y: Int,
		layoutWidth: Int,
		layoutHeight: Int
	): ViewGroup.LayoutParams {
		// When the child already has params, that same object is modified in place.
		val layoutParams = childView.layoutParams
		var childlayoutParams = layoutParams
		if (childlayoutParams == null) {
			// With no params and a 100 by 50 layout, this yields a plain LayoutParams(100, 50),
			// and because that is not a margin type, x and y are not applied.
			childlayoutParams = ViewGroup.LayoutParams(
				layoutWidth, layoutHeight
			)
		}else {
			childlayoutParams.height = layoutHeight
			childlayoutParams.width = layoutWidth
		}
		if (childlayoutParams is ViewGroup.MarginLayoutParams) {
			childlayoutParams.leftMargin = x
			childlayoutParams.topMargin = y
		} else if (childlayoutParams is UniView.UniLayoutParams) {
			childlayoutParams.leftMargin = x
			childlayoutParams.topMargin = y
		}
		return childlayoutParams
	}

	open fun created () {}

	open fun NVBeforeLoad () {}

	abstract fun NVLoad (): T

	open fun NVLoaded () {}

	open fun NVLayouted () {}

	open fun NVBeforeUnload () {}

	open fun NVUnloaded () {}

	open fun unmounted () {}

	fun utsForceUpdate () {}

	@Deprecated (message = "use NVMeasure(size:UTSSize,mode:UTSMeasureMode) instead", replaceWith = ReplaceWith("NVMeasure(size,mode)"))
	override fun NVMeasure(size: UTSSize): UTSSize {
		return size
	}

	/**
	 * By default the offered size is returned unchanged.
	 */
	override fun NVMeasure(size: UTSSize, mode: UTSMeasureMode): UTSSize {
		return size
	}

	open fun NVUpdateStyles (styles: io.dcloud.uts.Map<String, Any>) {}

	open fun NVRecycler (): Unit {}

	/**
	 * Watchers are grouped by property name and by arity, and immediate calls the watcher once at
	 * once with the current value, which this form passes as both new and old.
	 */
	fun < T>`$watch`(name: String, watcher: (newValue: T, oldValue: T) -> Unit, immediate: Boolean = false): Unit {
		 if (watchList[name] === null) {
			 watchList[name] = mutableListOf()
		 }
		 watchList[name]!!.add(watcher)
		 if (immediate) {
			immediateWatchKeys.add(name)
			val current = currentWatchValue(name) as T
			watcher(current, current)
		 }
	}

	fun <T>`$watch`(name: String, watcher: (newValue: T) -> Unit, immediate: Boolean = false): Unit {
		if (watchOneParamList[name] === null) {
			watchOneParamList[name] = mutableListOf()
		}
		watchOneParamList[name]!!.add(watcher)
		if (immediate) {
			immediateWatchKeys.add(name)
			watcher(currentWatchValue(name) as T)
		}
	}

	fun <T>`$watch`(name: String, watcher: () -> Unit, immediate: Boolean = false): Unit {
		if (watchNoParamList[name] === null) {
			watchNoParamList[name] = mutableListOf()
		}
		watchNoParamList[name]!!.add(watcher)
		if (immediate) {
			immediateWatchKeys.add(name)
			watcher()
		}
	}

	// The value an immediate watcher starts with: the last dispatched one, else the property's field.
	private fun currentWatchValue(name: String): Any? {
		// A stored key wins even when its value is null; otherwise the declared field of that name
		// is read, and null is returned when there is none.
		if (componentPropertyMap.containsKey(name)) return componentPropertyMap[name]
		val field = this::class.java.declaredFields.firstOrNull { it.name == name } ?: return null
		field.isAccessible = true
		return field.get(this)
	}

	public fun `$componentWatchDispatch`(name: String, value: Any?): Unit {
		// The old value falls back to the new one when nothing, or null, was recorded, so a first
		// dispatch of 10 gives (10, 10) and a later 20 gives (20, 10).
		var oldValue = value
		if (componentPropertyMap.get(name) != null) {
			oldValue = componentPropertyMap.get(name) as Any?
		}
		val nativeCallbackTwoParams = watchList.get(name)
		if (watchList.containsKey(name) && nativeCallbackTwoParams != null) {
			nativeCallbackTwoParams.forEach {	
				(it as (newValue: Any?, oldValue: Any?) -> Unit).invoke(value as Any?, oldValue)
			}
		}
		val nativeCallbackOneParam = watchOneParamList.get(name)
		if (watchOneParamList.containsKey(name) && nativeCallbackOneParam != null) {
			nativeCallbackOneParam.forEach {
				(it as (newValue: Any?) -> Unit).invoke(value as Any?)
			}
		}
		val nativeCallbackNoParam = watchNoParamList.get(name)
		if (watchNoParamList.containsKey(name) && nativeCallbackNoParam != null) {
			nativeCallbackNoParam.forEach {
				it.invoke()
			}
		}
		// The value is stored only after every watcher has run, so during callbacks the map still
		// holds the previous value, and a throwing watcher skips the later ones and the store.
		componentPropertyMap.set(name,value)
	}

	open fun `$init`(): Unit {}

	/**
	 * 发送自定义事件
	 * @param event 事件名
	 */
	open fun `$emit`(event: String): Unit {
		// The one-argument form sends the event with a null payload.
		sendEvent(event, null as Any?)
	}

	/**
	 * 发送自定义事件
	 * @param event 事件名
	 * @params userInput 其它数据
	 */
	open fun `$emit`(event: String, userInput: Any): Unit {
		sendEvent(event, userInput)
	}
}
