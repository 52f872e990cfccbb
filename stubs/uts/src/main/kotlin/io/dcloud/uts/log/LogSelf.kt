// Stands in for the runtime library's log hooks: a value that chooses what the console shows for it.
package io.dcloud.uts.log

interface LogSelf {
    fun toLog(): Any?
}

interface LogSelfV2Simple {
    fun toLogV2Simple(): Any
}
