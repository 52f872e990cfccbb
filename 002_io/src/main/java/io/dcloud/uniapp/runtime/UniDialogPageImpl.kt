/*
 * Dialog variant of UniPageImpl that reports "dialogPage" as its native value.
 */
package io.dcloud.uniapp.runtime

open class UniDialogPageImpl: UniPageImpl, UniDialogPage {

    override var __nativeValue: String = "dialogPage"

    constructor(nativePage: UniNativePage) : super(nativePage){}
    constructor() : super()
}
