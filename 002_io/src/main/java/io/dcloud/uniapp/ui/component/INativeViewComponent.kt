package io.dcloud.uniapp.ui.component

import android.view.View

/** The native-view component: a plugin hands it the Android view to host. */
interface INativeViewComponent : IComponent {
    fun bindNativeView(view: View)
}
