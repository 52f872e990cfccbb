/*
 * Forwards a UniKeepAlive instance to keepAliveSetup and returns that result unchanged.
 */
package io.dcloud.uniapp.vue

internal object KeepAliveSetupLambda : (UniKeepAlive) -> Any? {
    override fun invoke(props: UniKeepAlive): Any? {
        return keepAliveSetup(props)
    }
}
