/*
 * Normal page type that adds no members, forwarding both the bound and unbound constructors to
 * UniPageImpl.
 */
package io.dcloud.uniapp.runtime

open class UniNormalPageImpl : UniPageImpl, UniNormalPage {
    constructor(nativePage: UniNativePage) : super(nativePage)
    constructor() : super()
}
