/*
 * Event that carries the dy, pullingDistance and viewHeight given at construction and passes type
 * to UniEvent; all three fields remain mutable.
 */
package io.dcloud.uniapp.runtime

class UniRefreshPullingDownEvent : UniEvent {
    var dy: Number;
    var pullingDistance: Number;
    var viewHeight: Number;

    constructor(type: String, dy: Number, pullingDistance: Number, viewHeight: Number) : super(type) {
        this.dy = dy;
        this.pullingDistance = pullingDistance;
        this.viewHeight = viewHeight;
    }
}
