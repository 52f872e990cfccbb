package io.dcloud.uniapp.interfaces

/**
 * A DOM task the queue keeps aside and runs after the batch's render flush.
 */
interface IFinishTask : IDomTask
