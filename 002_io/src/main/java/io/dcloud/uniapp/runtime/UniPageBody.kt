/*
 * Rectangle of the page body, with four edges and a size that start at 0. Code outside the module
 * can only read them.
 */
package io.dcloud.uniapp.runtime

class UniPageBody {
    var left: Number = 0
        internal set;
    var right: Number = 0
        internal set;
    var top: Number = 0
        internal set;
    var bottom: Number = 0
        internal set;
    var width: Number = 0
        internal set;
    var height: Number = 0
        internal set;
}
