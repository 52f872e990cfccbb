package io.dcloud.transition

import android.app.Activity
import android.content.Context
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.view.OrientationEventListener
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.RelativeLayout
import io.dcloud.animation.ViewTagStore
import io.dcloud.uniapp.UniSDKEngine
import io.dcloud.uniapp.runtime.ExitFullscreenOptions
import io.dcloud.uniapp.runtime.FullscreenError
import io.dcloud.uniapp.runtime.RequestFullscreenOptions
import io.dcloud.uniapp.runtime.UniElementImpl
import io.dcloud.uniapp.runtime.UniEvent
import io.dcloud.uniapp.runtime.UniPageImpl
import io.dcloud.uniapp.util.UniUtil
import io.dcloud.uts.utsMapOf

/**
 * Holds the state of one fullscreen session. enterFullscreen fills the saved fields, and
 * restoreFromFullscreen or reset clears them, so the same element can enter fullscreen again.
 */
class FullscreenManager {
	// Map to store original style
	val savedStyle = utsMapOf<String, Any?>();
	// Keep track of the parent container of the view, used for restoring
	private var parentContainer: ViewGroup? = null;
	private var originalLayoutParams: ViewGroup.LayoutParams? = null;
	private var orientationListener: ElementOrientationListener? = null;

	val isFullscreen:Boolean
		get() = fullscreen

	// 1. Fullscreen view related
	// Check if the view is in fullscreen mode
	private var fullscreen = false;
	// Store the original requested screen orientation of the Activity
	private var originalOrientation:Number? = null
	// Store the original system UI visibility flags of the root view
	private var originalUiVisibility:Number? = null
	// Set to 1 when WindowManager.LayoutParams.FLAG_FULLSCREEN was added on entering fullscreen, null otherwise
	private var windowFlagAdded:Number? = null
	private var savedWidth:String? = null
	private var savedHeight:String? = null
	// 4. Error message stores map
	private val errorMessages = utsMapOf(
		106600 to "Page already contains a fullscreen element",
		106601 to "Element is not allowed to use the fullscreen feature",
		106602 to "Page does not contain a fullscreen element",
		106603 to "Page is not ready or page is destroyed",
		106604 to "Element is not ready or element is destroyed"
	)
	
	// 2. Fullscreen requests
	fun requestFullscreen(options: RequestFullscreenOptions?, element: UniElementImpl) {
		val component = element.component;
		val androidView = if (component != null) component.hostView else null;
		if (androidView == null) {
			dispatchFullscreenEvent("fullscreenerror", element)
			val error = FullscreenError(106604, errorMessages[106604]!!);
			options?.fail?.invoke(error);
			options?.complete?.invoke(error);
			return
		}
		val activity = element.androidActivity;
		if (activity == null) {
			dispatchFullscreenEvent("fullscreenerror", element)
			val error = FullscreenError(106603, errorMessages[106603]!!);
			options?.fail?.invoke(error);
			options?.complete?.invoke(error);
			return
		}
		// Get the root view of the Activity
		val rootView = activity.findViewById<ViewGroup>(android.R.id.content)
		if (rootView == null) {
			dispatchFullscreenEvent("fullscreenerror", element)
			val error = FullscreenError(106603, errorMessages[106603]!!);
			options?.fail?.invoke(error);
			options?.complete?.invoke(error);
			return
		}
		// enterFullscreen adds a second child to the content view, so more than one child counts
		// as a fullscreen element already being present.
		if (rootView.childCount > 1) {
			dispatchFullscreenEvent("fullscreenerror", element)
			val error = FullscreenError(106600, errorMessages[106600]!!);
			options?.fail?.invoke(error)
			options?.complete?.invoke(error)
			return
		}
		// Keep your original layout parameters
		originalLayoutParams = androidView.layoutParams
		val parent = androidView.parent as? ViewGroup
		if (parent == null) {
			dispatchFullscreenEvent("fullscreenerror", element)
			val error = FullscreenError(106604, errorMessages[106604]!!);
			options?.fail?.invoke(error);
			options?.complete?.invoke(error);
			return
		}
		// View changes must run on the UI thread. When queued, this method returns before any
		// callback fires.
		if (UniSDKEngine.queueManager.isOnUIThread()) {
			enterFullscreen(parent, androidView, activity, rootView, options, element)
		} else {
			UniSDKEngine.queueManager.runOnUIQueue {
				enterFullscreen(parent, androidView, activity, rootView, options, element)
			}
		}
	}
	// 3. Exit full screen operation
	fun exitFullscreen(options: ExitFullscreenOptions?, element: UniElementImpl) {
		val activity = element.androidActivity;
		if (activity == null) {
			options?.fail?.invoke(FullscreenError(106603, errorMessages[106603]!!))
			options?.complete?.invoke(FullscreenError(106603, errorMessages[106603]!!))
			return
		}
		// Get the root view of the Activity
		val rootView = activity.findViewById<ViewGroup>(android.R.id.content)
		if (rootView == null) {
			options?.fail?.invoke(FullscreenError(106603, errorMessages[106603]!!))
			options?.complete?.invoke(FullscreenError(106603, errorMessages[106603]!!))
			return
		}
		// With no extra child in the content view, nothing is restored and the call fails with 106602.
		if (rootView.childCount > 1) {
			if (UniSDKEngine.queueManager.isOnUIThread()) {
				restoreFromFullscreen(rootView, element, options, activity)
			} else {
				UniSDKEngine.queueManager.runOnUIQueue {
					restoreFromFullscreen(rootView, element, options, activity)
				}
			}
		} else {
			options?.fail?.invoke(FullscreenError(106602, errorMessages[106602]!!))
			options?.complete?.invoke(FullscreenError(106602, errorMessages[106602]!!))
		}
	}
	/**
	 * Clears all saved state even when exitFullscreen found no fullscreen container. Calls from
	 * other threads are queued on the UI thread, so the restore runs before the state is cleared.
	 */
	fun reset(element: UniElementImpl) {
		if (!UniSDKEngine.queueManager.isOnUIThread()) {
			UniSDKEngine.queueManager.runOnUIQueue { reset(element) }
			return
		}
		exitFullscreen(null, element);
		// Reset the fullscreen state
		fullscreen = false;
		originalOrientation = null
		originalUiVisibility = null
		windowFlagAdded = null
		parentContainer = null
		originalLayoutParams = null
		savedWidth = null
		savedHeight = null
		orientationListener = null
	}

	/**
	 * Events are not sent to a destroyed element.
	 */
	fun dispatchFullscreenEvent(eventType: String, element: UniElementImpl) {
		if (!element.isDestroy) {
			element.dispatchEvent(eventType, UniEvent(eventType))
		}
	}
	
	fun enterFullscreen(parent:ViewGroup, androidView:android.view.View, activity: Activity, rootView: ViewGroup, options: RequestFullscreenOptions?, element: UniElementImpl) {
		parentContainer = parent
		
		// A view can have only one parent, so it is detached before being added to the black
		// container.
		parentContainer!!.removeView(androidView)
		
		// 4.3 Set the full screen window mark
		val flags = activity.window.attributes.flags
		// Kotlin infix calls bind tighter than !=, so this reads as (flags and FLAG_FULLSCREEN) !=
		// 0.
		val isFullPage = flags and WindowManager.LayoutParams.FLAG_FULLSCREEN != 0
		if (!isFullPage) {
			// The flag is marked only when it was added here, so restore never clears a flag the
			// Activity already had.
			windowFlagAdded = 1;
			activity.window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
		}
		
		// 4.2 Control status bar and navigation bar
		if (
			(rootView.systemUiVisibility != View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) &&
			(options == null || options.navigationUI == null || options.navigationUI != "show")
		) {
			// Hide the navigation bar
			originalUiVisibility = rootView.systemUiVisibility;
			// The previous visibility is saved only when it is replaced here. A navigationUI of
			// "show" leaves the bars untouched.
			rootView.systemUiVisibility = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
		}
		// Store the original width and height
		savedWidth = element.style.getStyleMap()["width"]?.toString()
		savedHeight = element.style.getStyleMap()["height"]?.toString()
		
		// Total width and height of root view
		var fullWidth = rootView.width.toFloat()
		var fullHeight = rootView.height.toFloat()
		// isLandscape is true when the root view is taller than wide. For example, a root of
		// 1080x2340 with "landscape" becomes fullWidth 2340 and fullHeight 1080.
		val isLandscape = fullWidth < fullHeight

		// 4.4 Screen orientation
		val orientation = options?.orientation
		val currentOrientation = activity.requestedOrientation
		// Skip changing the orientation when the requested one matches the saved original orientation
		if(
			(orientation != "auto" || originalOrientation != ActivityInfo.SCREEN_ORIENTATION_USER) &&
			(orientation != "landscape" || originalOrientation != ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE) &&
			(orientation != "portrait" || originalOrientation != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
		) {
			originalOrientation = currentOrientation
			// A null or unknown orientation, including null options, locks to portrait.
			activity.requestedOrientation = when(orientation) {
				"auto" -> ActivityInfo.SCREEN_ORIENTATION_USER;
				"landscape" -> {
					if(isLandscape) {
						fullWidth = rootView.height.toFloat()
						fullHeight = rootView.width.toFloat()
					}
					ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
				}
				"landscape-secondary" -> {
					if(isLandscape) {
						fullWidth = rootView.height.toFloat()
						fullHeight = rootView.width.toFloat()
					}
					ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
				}
				"landscape-primary" -> {
					if(isLandscape) {
						fullWidth = rootView.height.toFloat()
						fullHeight = rootView.width.toFloat()
					}
					ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
				}
				else -> {
					// Portrait by default, width must be the smaller side
					if(!isLandscape) {
						fullWidth = rootView.height.toFloat()
						fullHeight = rootView.width.toFloat()
					}
					ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
				};
			}
		}

		val fullStyles = utsMapOf<String, Any?>();
		// An existing transform is saved and neutralised so that scaling or rotation does not
		// distort the fullscreen size. It is restored from savedStyle on exit.
		val tranform = element.style.get("transform") 
		if(tranform != null) {
			savedStyle["transform"] = tranform;
			fullStyles["transform"] = "scale(1) translate(0, 0) rotate(0deg)";
		}
		// The root size is in device pixels and is converted with UniUtil.px2dip before being
		// written as a px style value.
		fullStyles["width"] = "${UniUtil.px2dip(fullWidth)}px"
		fullStyles["height"] = "${UniUtil.px2dip(fullHeight)}px"
		element.updateStyle(fullStyles)
		// Black container that hosts the fullscreen view
		val container = RelativeLayout(activity).apply {
			setBackgroundColor(Color.BLACK)
			// The view reuses the layout params it had in its original parent.
			this.addView(androidView,originalLayoutParams )
		};
		
		rootView.addView(container, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));

		androidView.bringToFront()

		// Any earlier listener is disabled before a new one is created. A new listener is created
		// only for "auto".
		orientationListener?.disable();
		if(options?.orientation == "auto") {
			orientationListener = ElementOrientationListener(activity, container, element)
		}
		orientationListener?.enable();
		fullscreen = true;
		// The tag is keyed by this manager's hashCode, so restoreFromFullscreen finds only the
		// container this instance added.
		ViewTagStore.setTag(container, this.hashCode(), "UNI_FULL_SCREEN_TAG")
		if(element.uniPage is UniPageImpl) {
			(element.uniPage as UniPageImpl).tempFullscreenElement = element
		}
		
		dispatchFullscreenEvent("fullscreenchange", element)
		options?.success?.invoke()
		options?.complete?.invoke(null)
	}
	
	private fun restoreFromFullscreen(rootView: ViewGroup, element: UniElementImpl, options: ExitFullscreenOptions?, activity: Activity) {
		for (i in 0 until rootView.childCount) {
			val child = rootView.getChildAt(i)
			if(ViewTagStore.getTag(child, this.hashCode()) == "UNI_FULL_SCREEN_TAG") {
				val container = child as ViewGroup
				// 4.1 Restoring the layout structure
				// Retrieve the target view (fullscreenElement)
				val androidView = container.getChildAt(0)
				container.removeView(androidView)
				// Remove fullscreen containers
				rootView.removeView(container)
				// Restoring views to their original parent containers
				parentContainer?.addView(androidView, originalLayoutParams)
				// 4.4 Restoring screen orientation
				originalOrientation?.let { activity.requestedOrientation = it.toInt() }
				// 4.2 Restoring the status bar and navigation bar
				if(originalUiVisibility != null) rootView.systemUiVisibility = originalUiVisibility!!.toInt();
				if(windowFlagAdded != null) {
					// 4.3 Restore fullscreen window flag
					activity.window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
				}
				
				fullscreen = false;
				// Keys already in savedStyle take precedence. The saved width and height only fill
				// keys that are missing.
				if(!savedStyle.containsKey("width")) {
					savedStyle["width"] =  savedWidth ?: ""
				}
				if(!savedStyle.containsKey("height")) {
					savedStyle["height"] =  savedHeight ?: ""
				}
				element.updateStyle(savedStyle)
				// The next session starts from an empty saved style.
				savedStyle.clear()

				originalOrientation = null
				originalUiVisibility= null
				windowFlagAdded = null
				parentContainer = null
				originalLayoutParams = null
				savedWidth = null
				savedHeight = null

				if(element.uniPage is UniPageImpl) {
					(element.uniPage as UniPageImpl).tempFullscreenElement = null
				}
				orientationListener?.disable()
				orientationListener = null

				options?.success?.invoke()
				options?.complete?.invoke(null)
				dispatchFullscreenEvent("fullscreenchange", element)
				return;
			}
		}
		// Reached only when no child carries this manager's tag.
		options?.fail?.invoke(FullscreenError(106602, errorMessages[106602]!!))
		options?.complete?.invoke(FullscreenError(106602, errorMessages[106602]!!))
	}
	
	/**
	 * Resizes the element as the device rotates while in "auto" fullscreen.
	 */
	internal class ElementOrientationListener(context: Context, private val view: View, private val element: UniElementImpl) : OrientationEventListener(context) {
		private val portraitMode = 1;
		private val landscapeMode = 0;
		private var currentMode = -1;
		
		override fun onOrientationChanged(orientation: Int) {
			// The sensor reports ORIENTATION_UNKNOWN when the device lies close to flat, and such
			// readings are ignored.
			if (orientation == OrientationEventListener.ORIENTATION_UNKNOWN) {
				return
			}
			// 根据方向值判断当前是横屏还是竖屏
			if (orientation >= 45 && orientation < 135) {
				currentMode = portraitMode
			} else if (orientation >= 135 && orientation < 225) {
				currentMode = landscapeMode
			} else if (orientation >= 225 && orientation < 315) {
				currentMode = portraitMode
			} else {
				currentMode = landscapeMode
			}
			// The style is changed on the UI thread, queued there when the callback arrives on
			// another thread.
			if(UniSDKEngine.queueManager.isOnUIThread()) {
				applyOrientationSize()
			}
			else {
				UniSDKEngine.queueManager.runOnUIQueue {
					applyOrientationSize();
				}
			}
		}
		/**
		 * Swaps the sides so that width is the larger one in portraitMode and height the larger
		 * one in landscapeMode. For example, 400x800 in portraitMode becomes width 800 and height
		 * 400.
		 */
		private fun applyOrientationSize() {
			val height = element.getHeight().toFloat()
			val width = element.getWidth().toFloat()
			if (currentMode == portraitMode) {
				// Make the width the larger side
				if (width < height) {
					element.setStyleWidth(height)
					element.setStyleHeight(width)
				} else {
					element.setStyleWidth(width)
					element.setStyleHeight(height)
				}
			} else {
				// Make the height the larger side
				if (width > height) {
					element.setStyleWidth(height)
					element.setStyleHeight(width)
				} else {
					element.setStyleWidth(width)
					element.setStyleHeight(height)
				}
			}
		}
		
	}
}
