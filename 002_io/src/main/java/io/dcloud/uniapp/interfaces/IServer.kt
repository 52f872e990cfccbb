package io.dcloud.uniapp.interfaces

/**
 * The debug server loaded by reflection (DebugBootstrap), which starts it.
 */
interface IServer {
    fun start()
}
