/*
 * Holds lifecycle callbacks for a single component in six lists, one each for create, start,
 * resume, pause, stop and destroy. The add methods register a task under one phase, and the
 * matching run method executes that phase's tasks in the order they were added, passing the
 * current component to each. clearTasks() empties every phase at once. Because component is a var,
 * tasks that run after it is reassigned receive the new component.
 */
package io.dcloud.animation

import io.dcloud.transition.ComponentTask as NodeTask
import io.dcloud.uniapp.ui.component.IComponent

class ComponentTasks(var component: IComponent) {
    val createTasks = mutableListOf<NodeTask>()
    val startTasks = mutableListOf<NodeTask>()
    val resumeTasks = mutableListOf<NodeTask>()
    val pauseTasks = mutableListOf<NodeTask>()
    val stopTasks = mutableListOf<NodeTask>()
    val destroyTasks = mutableListOf<NodeTask>()

    /**
     * Duplicates are detected with contains(), which uses equals(), so adding an equal task a
     * second time does nothing and it runs only once per phase.
     */
    fun addStopTask(task: NodeTask){
        if (!stopTasks.contains(task)) {
            stopTasks.add(task)
        }
    }
    fun addStartTask(task: NodeTask){
        if (!startTasks.contains(task)) {
            startTasks.add(task)
        }
    }
    fun addResumeTask(task: NodeTask){
        if (!resumeTasks.contains(task)) {
            resumeTasks.add(task)
        }
    }
    fun addPauseTask(task: NodeTask){
        if (!pauseTasks.contains(task)) {
            pauseTasks.add(task)
        }
    }
    fun addCreateTask(task: NodeTask){
        if (!createTasks.contains(task)) {
            createTasks.add(task)
        }
    }
    fun addDestroyTask(task: NodeTask){
        if (!destroyTasks.contains(task)) {
            destroyTasks.add(task)
        }
    }

    /**
     * Tasks are iterated directly from the live list, so one run call executes each registered
     * start task exactly once.
     */
    fun runStartTasks() {
        for (task in startTasks) {
            task.exec(component)
        }
    }

    fun runResumeTasks() {
        for (task in resumeTasks) {
            task.exec(component)
        }
    }

    fun runPauseTasks() {
        for (task in pauseTasks) {
            task.exec(component)
        }
    }

    fun runStopTasks() {
        for (task in stopTasks) {
            task.exec(component)
        }
    }

    fun runCreateTasks() {
        for (task in createTasks) {
            task.exec(component)
        }
    }

    fun runDestroyTasks() {
        for (task in destroyTasks) {
            task.exec(component)
        }
    }

    fun clearTasks() {
        startTasks.clear()
        stopTasks.clear()
        createTasks.clear()
        pauseTasks.clear()
        resumeTasks.clear()
        destroyTasks.clear()
    }
}
