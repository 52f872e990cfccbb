package io.dcloud.uniapp.interfaces

/**
 * The debug server loaded by reflection (DebugBootstrap); only held, never called here.
 */
interface IServer
