package io.dcloud.transition

import io.dcloud.uniapp.ui.component.IComponent

/** Work queued for a component, run by its task queue on the UI thread. */
interface ComponentTask {
    fun exec(component: IComponent)
}
