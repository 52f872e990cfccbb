/*
 * Moves an element's native host view out of its parent into a full-window layer on the activity's
 * content view, and moves it back on exit. requestFullscreen checks the component, host view,
 * activity and content view on the calling thread. enterFullscreen then runs on the UI thread and
 * records the original parent, layout params, orientation, system UI visibility, window flag and
 * sizes in the manager's fields. restoreFullscreenLayout finds that layer by a tag keyed on the
 * manager's hash code, puts everything back from those fields and clears them. Both paths report
 * through the option callbacks and the element's fullscreenchange and fullscreenerror events.
 */
package io.dcloud.animation

import android.view.ViewGroup
import android.widget.RelativeLayout
import io.dcloud.uniapp.UniSDKEngine
import io.dcloud.uniapp.dom.flexbox.FlexNode
import io.dcloud.uniapp.runtime.ExitFullscreenOptions
import io.dcloud.uniapp.runtime.FullscreenError
import io.dcloud.uniapp.runtime.RequestFullscreenOptions
import io.dcloud.uniapp.runtime.UniElementImpl
import io.dcloud.uniapp.runtime.UniEvent
import io.dcloud.uniapp.runtime.UniPage
import io.dcloud.uniapp.runtime.UniPageImpl
import io.dcloud.uniapp.ui.component.IComponent
import io.dcloud.uniapp.util.UniUtil
import io.dcloud.uts.Map
import io.dcloud.uts.utsMapOf

class FullscreenManager {
  private var parentView: ViewGroup? = null
  private var originalLayoutParams: ViewGroup.LayoutParams? = null
  /**
   * Requested orientation from before entering, restored on exit; null means there is nothing to
   * restore.
   */
  private var originalOrientation: Number? = null
  private var originalSystemUiVisibility: Number? = null
  /**
   * Set to 1 only when enterFullscreen itself added the window flag, so exit clears the flag only
   * in that case.
   */
  private var fullscreenFlagAdded: Number? = null
  private var savedWidth: String? = null
  private var savedHeight: String? = null
  private var orientationListener: FullscreenOrientationListener? = null
  /**
   * Every lookup of this map uses !!, so each code passed to FullscreenError needs an entry here.
   */
  private var errorMessages: Map<Int, String> = utsMapOf(
    106600 to "Page already contains a fullscreen element",
    106601 to "Element is not allowed to use the fullscreen feature",
    106602 to "Page does not contain a fullscreen element",
    106603 to "Page is not ready or page is destroyed",
    106604 to "Element is not ready or element is destroyed"
  )
  private var fullscreen: Boolean = false
  /**
   * Style values to re-apply on exit: transform is stored on entry, width and height are added on
   * exit, and then the map is cleared.
   */
  private var savedStyle: Map<String, Any?> = utsMapOf()

  fun getIsFullscreen(): Boolean {
    return fullscreen
  }

  fun getSavedStyle(): Map<String, Any?> {
    return savedStyle
  }

  /**
   * Each failed check dispatches fullscreenerror and calls fail and then complete with the same
   * error. A missing component, host view or parent gives 106604, and a missing activity or
   * content view gives 106603.
   */
  fun requestFullscreen(options: RequestFullscreenOptions?, element: UniElementImpl) {
    var component: IComponent? = element.getComponent()
    if (component == null) {
      this.notifyEvent("fullscreenerror", element)
      var e: FullscreenError = FullscreenError(106604, this.errorMessages.get(106604)!!)
      options?.fail?.invoke(e)
      options?.complete?.invoke(e)
      return
    }
    var hostView: android.view.View? = component.getHostView()
    if (hostView == null) {
      this.notifyEvent("fullscreenerror", element)
      var e: FullscreenError = FullscreenError(106604, this.errorMessages.get(106604)!!)
      options?.fail?.invoke(e)
      options?.complete?.invoke(e)
      return
    }
    var activity: android.app.Activity? = element.androidActivity
    if (activity == null) {
      this.notifyEvent("fullscreenerror", element)
      var e: FullscreenError = FullscreenError(106603, this.errorMessages.get(106603)!!)
      options?.fail?.invoke(e)
      options?.complete?.invoke(e)
      return
    }
    var view: android.view.ViewGroup? = activity.findViewById<android.view.ViewGroup?>(android.R.id.content)
    if (view == null) {
      this.notifyEvent("fullscreenerror", element)
      var e: FullscreenError = FullscreenError(106603, this.errorMessages.get(106603)!!)
      options?.fail?.invoke(e)
      options?.complete?.invoke(e)
      return
    }
    // A content view with more than one child already holds a fullscreen layer, so a second
    // request fails with 106600 before anything is moved.
    if (view.getChildCount() > 1) {
      this.notifyEvent("fullscreenerror", element)
      var e: FullscreenError = FullscreenError(106600, this.errorMessages.get(106600)!!)
      options?.fail?.invoke(e)
      options?.complete?.invoke(e)
      return
    }
    // Saved before the UI-thread hop so that enterFullscreen can re-add the host view with its
    // original params.
    this.originalLayoutParams = hostView.getLayoutParams()
    var parentViewGroup: android.view.ViewGroup? = hostView.getParent() as? android.view.ViewGroup
    if (parentViewGroup != null) {
      // On the UI thread the views are moved at once; otherwise the move is queued and this call
      // returns before success is reported.
      if (UniSDKEngine.getQueueManager().isOnUIThread()) {
        enterFullscreen(this, parentViewGroup, hostView, activity, view, options, element)
        return
      }
      UniSDKEngine.getQueueManager().runOnUIQueue(fun() {
        enterFullscreenOnUiThread(this, parentViewGroup, hostView, activity, view, options, element)
      })
      return
    }
    this.notifyEvent("fullscreenerror", element)
    var e: FullscreenError = FullscreenError(106604, this.errorMessages.get(106604)!!)
    options?.fail?.invoke(e)
    options?.complete?.invoke(e)
  }

  /**
   * The layout is restored only when the content view holds more than one child, which is the
   * layer added by enterFullscreen; otherwise the call fails with 106602. Errors here dispatch no
   * event.
   */
  fun exitFullscreen(options: ExitFullscreenOptions?, element: UniElementImpl) {
    var activity: android.app.Activity? = element.androidActivity
    if (activity == null) {
      options?.fail?.invoke(FullscreenError(106603, this.errorMessages.get(106603)!!))
      options?.complete?.invoke(FullscreenError(106603, this.errorMessages.get(106603)!!))
      return
    }
    var view: android.view.ViewGroup? = activity.findViewById<android.view.ViewGroup?>(android.R.id.content)
    if (view == null) {
      options?.fail?.invoke(FullscreenError(106603, this.errorMessages.get(106603)!!))
      options?.complete?.invoke(FullscreenError(106603, this.errorMessages.get(106603)!!))
      return
    }
    if (view.getChildCount() > 1) {
      if (UniSDKEngine.getQueueManager().isOnUIThread()) {
        restoreFullscreenLayout(view, this, element, options, activity)
        return
      }
      UniSDKEngine.getQueueManager().runOnUIQueue(fun() {
        restoreFullscreenLayoutOnUiThread(view, this, element, options, activity)
      })
      return
    }
    options?.fail?.invoke(FullscreenError(106602, this.errorMessages.get(106602)!!))
    options?.complete?.invoke(FullscreenError(106602, this.errorMessages.get(106602)!!))
  }

  /**
   * The fields are cleared right after exitFullscreen returns. Calls from other threads are queued
   * on the UI thread, so the restore runs before the fields are cleared.
   */
  fun reset(element: UniElementImpl) {
    if (!UniSDKEngine.getQueueManager().isOnUIThread()) {
      UniSDKEngine.getQueueManager().runOnUIQueue(fun() {
        this.reset(element)
      })
      return
    }
    this.exitFullscreen(null, element)
    this.fullscreen = false
    this.originalOrientation = null
    this.originalSystemUiVisibility = null
    this.fullscreenFlagAdded = null
    this.parentView = null
    this.originalLayoutParams = null
    this.savedWidth = null
    this.savedHeight = null
    this.orientationListener = null
  }

  /**
   * Only elements that are not destroyed get the event; callers still invoke the option callbacks
   * either way.
   */
  fun notifyEvent(eventName: String, element: UniElementImpl) {
    if (!element.isDestroy) {
      element.dispatchEvent(eventName, UniEvent(eventName))
    }
  }

  /**
   * Maps the sensor angle to landscape or default and swaps the element's style width and height
   * so the longer side matches.
   */
  class FullscreenOrientationListener(context: android.content.Context, container: android.view.View, element: UniElementImpl) : android.view.OrientationEventListener(context) {
    private val container: android.view.View = container
    private val element: UniElementImpl = element
    private var defaultOrientation: Int = 0
    private val landscapeOrientation: Int = 1
    private var currentOrientation: Int = -1

    override fun onOrientationChanged(orientation: Int) {
      // OrientationEventListener reports -1 when the angle is unknown, for example when the device
      // lies flat, so the last orientation is kept.
      if (orientation == -1) {
        return
      }
      // Angles 45–134 and 225–314 count as landscape, and all others as default; e.g. 90 gives
      // landscape, while 10 or 350 gives default.
      if (45 <= orientation && orientation < 135) {
        this.currentOrientation = this.landscapeOrientation
      } else if (135 <= orientation && orientation < 225) {
        this.currentOrientation = this.defaultOrientation
      } else if (225 <= orientation && orientation < 315) {
        this.currentOrientation = this.landscapeOrientation
      } else {
        this.currentOrientation = this.defaultOrientation
      }
      if (UniSDKEngine.getQueueManager().isOnUIThread()) {
        this.applyOrientation()
        return
      }
      UniSDKEngine.getQueueManager().runOnUIQueue(fun() {
        this.applyOrientationOnUiThread()
      })
    }

    private fun applyOrientation() {
      var height: Float = this.element.getHeight()
      var width: Float = this.element.getWidth()
      var flexNode: FlexNode = this.element as FlexNode
      // Landscape forces width >= height and default forces width <= height, swapping the two when
      // they disagree; e.g. landscape with width 400 and height 800 sets width 800 and height 400.
      if (this.currentOrientation == this.landscapeOrientation) {
        if (width < height) {
          flexNode.setStyleWidth(height)
          flexNode.setStyleHeight(width)
        } else {
          flexNode.setStyleWidth(width)
          flexNode.setStyleHeight(height)
        }
      } else if (width > height) {
        flexNode.setStyleWidth(height)
        flexNode.setStyleHeight(width)
      } else {
        flexNode.setStyleWidth(width)
        flexNode.setStyleHeight(height)
      }
    }

    private fun applyOrientationOnUiThread() {
      this.applyOrientation()
    }

  }

  companion object {
    /**
     * Must run on the UI thread, because it re-parents views and changes window and activity
     * state.
     */
    private fun enterFullscreen(manager: FullscreenManager, parentViewGroup: android.view.ViewGroup, childView: android.view.View, activity: android.app.Activity, contentViewGroup: android.view.ViewGroup, options: RequestFullscreenOptions?, element: UniElementImpl) {
      manager.parentView = parentViewGroup
      // The host view is detached first so that it can be added to the new layer further down.
      parentViewGroup.removeView(childView)
      // 1024: WindowManager.LayoutParams.FLAG_FULLSCREEN
      if ((activity.getWindow().getAttributes().flags and 1024) == 0) {
        manager.fullscreenFlagAdded = 1
        activity.getWindow().addFlags(1024)
      }
      // 4098: hide the navigation bar in immersive mode
      if (contentViewGroup.getSystemUiVisibility() != 2 && options?.navigationUI != "show") {
        manager.originalSystemUiVisibility = contentViewGroup.getSystemUiVisibility()
        contentViewGroup.setSystemUiVisibility(4098)
      }
      // Kept as strings and written back on exit when savedStyle holds no width or height of its
      // own.
      manager.savedWidth = (element.getStyle().getStyleMap().get("width"))?.toString()
      manager.savedHeight = (element.getStyle().getStyleMap().get("height"))?.toString()
      var width: Float = contentViewGroup.getWidth().toFloat()
      var height: Float = contentViewGroup.getHeight().toFloat()
      var isPortrait: Boolean = width < height
      var requestedOrientation: String? = options?.orientation
      var screenOrientation: Int = activity.getRequestedOrientation()
      // The orientation is changed, and the previous one saved, unless the saved
      // originalOrientation already equals the value that the requested mode maps to.
      if (!(requestedOrientation == "auto" && manager.originalOrientation == 2) &&
        !(requestedOrientation == "landscape" && manager.originalOrientation == 6) &&
        !(requestedOrientation == "portrait" && manager.originalOrientation == 1)) {
        manager.originalOrientation = screenOrientation
        // A null or unrecognised orientation falls back to the same value as "portrait".
        screenOrientation = when (requestedOrientation) {
          "auto" -> 2
          "landscape" -> 6
          "landscape-primary" -> 0
          "landscape-secondary" -> 8

          else -> 1
        }
        // Width and height are swapped when the target orientation disagrees with the current
        // shape; e.g. a 1080x2340 portrait content view with "landscape" gives width 2340 and
        // height 1080 before px2dip.
        when (requestedOrientation) {
          "auto" -> {
            // the size follows the current screen
          }

          "landscape", "landscape-primary", "landscape-secondary" -> {
            if (isPortrait) {
              height = contentViewGroup.getWidth().toFloat()
              width = contentViewGroup.getHeight().toFloat()
            }
          }

          else -> {
            if (!isPortrait) {
              height = contentViewGroup.getWidth().toFloat()
              width = contentViewGroup.getHeight().toFloat()
            }
          }

        }
        activity.setRequestedOrientation(screenOrientation)
      }
      var newStyle: Map<String, Any?> = utsMapOf()
      // A present transform is saved and replaced with a neutral one, so the element fills the
      // layer without its own scale, shift or rotation.
      if (element.getStyle().get("transform") != null) {
        manager.savedStyle.set("transform", element.getStyle().get("transform"))
        newStyle.set("transform", "scale(1) translate(0, 0) rotate(0deg)")
      }
      newStyle.set("width", "" + UniUtil.px2dip(width) + "px")
      newStyle.set("height", "" + UniUtil.px2dip(height) + "px")
      element.updateStyle(newStyle)
      // The layer is added to the content view with MATCH_PARENT in both directions and holds the
      // host view in its original layout params.
      var relativeLayout = RelativeLayout(activity)
      relativeLayout.setBackgroundColor(-16777216)
      relativeLayout.addView(childView, manager.originalLayoutParams)
      contentViewGroup.addView(relativeLayout, android.view.ViewGroup.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT))
      childView.bringToFront()
      // Any previous listener is disabled. Only "auto" creates a new one, and whatever listener
      // the field holds afterwards is enabled.
      var previousListener: FullscreenOrientationListener? = manager.orientationListener
      if (previousListener != null) {
        previousListener.disable()
      }
      if (options?.orientation == "auto") {
        manager.orientationListener = FullscreenOrientationListener(activity, relativeLayout, element)
      }
      var currentListener: FullscreenOrientationListener? = manager.orientationListener
      if (currentListener != null) {
        currentListener.enable()
      }
      manager.fullscreen = true
      // The tag is keyed by this manager's hash code, so restoreFullscreenLayout finds only a
      // layer that the same manager created.
      ViewTagStore.setTag(relativeLayout, manager.hashCode(), "UNI_FULL_SCREEN_TAG")
      var uniPage: UniPage? = element.getUniPage()
      if (uniPage is UniPageImpl) {
        // The page keeps this element as its fullscreen element until exit sets the field back to
        // null.
        uniPage.tempFullscreenElement = element
      }
      manager.notifyEvent("fullscreenchange", element)
      options?.success?.invoke()
      options?.complete?.invoke(null)
    }

    private fun enterFullscreenOnUiThread(manager: FullscreenManager, parentViewGroup: android.view.ViewGroup, childView: android.view.View, activity: android.app.Activity, contentViewGroup: android.view.ViewGroup, options: RequestFullscreenOptions?, element: UniElementImpl) {
      enterFullscreen(manager, parentViewGroup, childView, activity, contentViewGroup, options, element)
    }

    /**
     * Scans the content view for this manager's layer; if none is found, the exit fails with
     * 106602 even though the content view had extra children.
     */
    private fun restoreFullscreenLayout(contentViewGroup: android.view.ViewGroup, manager: FullscreenManager, element: UniElementImpl, options: ExitFullscreenOptions?, activity: android.app.Activity) {
      var childCount: Int = contentViewGroup.getChildCount()
      for (i in 0..<childCount) {
        var childAt: android.view.View = contentViewGroup.getChildAt(i)
        if (ViewTagStore.getTag(childAt, manager.hashCode()) == "UNI_FULL_SCREEN_TAG") {
          var viewGroup: android.view.ViewGroup = childAt as android.view.ViewGroup
          // The layer's only child is the host view that enterFullscreen added.
          var fullscreenView: android.view.View? = viewGroup.getChildAt(0)
          viewGroup.removeView(fullscreenView)
          contentViewGroup.removeView(childAt)
          var savedParent: android.view.ViewGroup? = manager.parentView
          if (savedParent != null) {
            // Without a saved parent, the host view is detached but not attached anywhere.
            savedParent.addView(fullscreenView, manager.originalLayoutParams)
          }
          var savedOrientation: Number? = manager.originalOrientation
          if (savedOrientation != null) {
            activity.setRequestedOrientation(savedOrientation.toInt())
          }
          var savedSystemUiVisibility: Number? = manager.originalSystemUiVisibility
          if (savedSystemUiVisibility != null) {
            contentViewGroup.setSystemUiVisibility(savedSystemUiVisibility.toInt())
          }
          if (manager.fullscreenFlagAdded != null) {
            activity.getWindow().clearFlags(1024)
          }
          manager.fullscreen = false
          // Width and height are always written back, falling back to an empty string when none
          // was saved on entry.
          if (!manager.savedStyle.containsKey("width")) {
            manager.savedStyle.set("width", manager.savedWidth ?: "")
          }
          if (!manager.savedStyle.containsKey("height")) {
            manager.savedStyle.set("height", manager.savedHeight ?: "")
          }
          element.updateStyle(manager.savedStyle)
          // The next session starts from an empty saved style.
          manager.savedStyle.clear()
          manager.originalOrientation = null
          manager.originalSystemUiVisibility = null
          manager.fullscreenFlagAdded = null
          manager.parentView = null
          manager.originalLayoutParams = null
          manager.savedWidth = null
          manager.savedHeight = null
          var uniPage: UniPage? = element.getUniPage()
          if (uniPage is UniPageImpl) {
            uniPage.tempFullscreenElement = null
          }
          var currentListener: FullscreenOrientationListener? = manager.orientationListener
          if (currentListener != null) {
            currentListener.disable()
          }
          manager.orientationListener = null
          // Here the callbacks run before the fullscreenchange event, the reverse of the order on
          // entry.
          options?.success?.invoke()
          options?.complete?.invoke(null)
          manager.notifyEvent("fullscreenchange", element)
          return
        }
      }
      options?.fail?.invoke(FullscreenError(106602, manager.errorMessages.get(106602)!!))
      options?.complete?.invoke(FullscreenError(106602, manager.errorMessages.get(106602)!!))
    }

    private fun restoreFullscreenLayoutOnUiThread(contentViewGroup: android.view.ViewGroup, manager: FullscreenManager, element: UniElementImpl, options: ExitFullscreenOptions?, activity: android.app.Activity) {
      restoreFullscreenLayout(contentViewGroup, manager, element, options, activity)
    }
  }
}
