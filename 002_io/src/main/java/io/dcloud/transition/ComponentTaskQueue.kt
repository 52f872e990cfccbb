/*
 * Holds one task list per component lifecycle phase. Callers register tasks with the add methods
 * and later trigger a phase with its run method, which passes the owning component to each task in
 * that list. Run methods leave their lists intact, so running a phase twice executes its tasks
 * again until clearTasks empties all six lists.
 */
package io.dcloud.transition

import io.dcloud.uniapp.ui.component.IComponent

class ComponentTaskQueue(val component: IComponent) {
    private val attachTasks = ArrayList<ComponentTask>()
    private val createTasks = ArrayList<ComponentTask>()
    private val destroyTasks = ArrayList<ComponentTask>()
    private val layoutTasks = ArrayList<ComponentTask>()
    private val readyTasks = ArrayList<ComponentTask>()
    private val updateTasks = ArrayList<ComponentTask>()
    /**
     * Duplicates are detected with equals via contains, so adding the same task twice keeps one
     * entry at its first position; every add method follows this rule.
     */
    fun addDestroyTask(task: ComponentTask) {
        if (!destroyTasks.contains(task)) {
            destroyTasks.add(task)
        }
    }
    fun addAttachTask(task: ComponentTask) {
        if (!attachTasks.contains(task)) {
            attachTasks.add(task)
        }
    }
    fun addReadyTask(task: ComponentTask) {
        if (!readyTasks.contains(task)) {
            readyTasks.add(task)
        }
    }
    fun addUpdateTask(task: ComponentTask) {
        if (!updateTasks.contains(task)) {
            updateTasks.add(task)
        }
    }
    fun addCreateTask(task: ComponentTask) {
        if (!createTasks.contains(task)) {
            createTasks.add(task)
        }
    }
    fun addLayoutTask(task: ComponentTask) {
        if (!layoutTasks.contains(task)) {
            layoutTasks.add(task)
        }
    }
    fun runAttachTasks() {
        // Tasks run in insertion order; adding to this list from inside a task during the loop
        // would make the ArrayList iterator throw ConcurrentModificationException.
        for (task in attachTasks) {
            task.exec(component)
        }
    }
    fun runReadyTasks() {
        for (task in readyTasks) {
            task.exec(component)
        }
    }
    fun runCreateTasks() {
        for (task in createTasks) {
            task.exec(component)
        }
    }
    fun runUpdateTasks() {
        for (task in updateTasks) {
            task.exec(component)
        }
    }
    fun runDestroyTasks() {
        for (task in destroyTasks) {
            task.exec(component)
        }
    }

    fun runLayoutTasks() {
        for (task in layoutTasks) {
            task.exec(component)
        }
    }
    fun clearTasks() {
        attachTasks.clear()
        destroyTasks.clear()
        createTasks.clear()
        updateTasks.clear()
        layoutTasks.clear()
        readyTasks.clear()
    }
}
