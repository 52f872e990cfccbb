/*
 * Carries the swiper's current index and a source string as an animation-finish event detail.
 */
package io.dcloud.uniapp.runtime

import io.dcloud.uts.UTSObject

class UniSwiperAnimationFinishEventDetail : UTSObject {
    public var current: Number
    public var source: String
    constructor(current:Number, source:String): super(){
        this.current = current;
        this.source = source;
    }
}
