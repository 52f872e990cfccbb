/*
 * Holds one switch, USE_COMPOSE_EXPERIMENT, which is fixed at false.
 */
package io.dcloud.transition

abstract class FeatureFlags {

    companion object {
        val USE_COMPOSE_EXPERIMENT = false
    }
}
