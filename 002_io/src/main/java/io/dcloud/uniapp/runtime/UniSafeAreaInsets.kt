/*
 * Four safe-area insets start at 0 and can be written only inside the module.
 */
package io.dcloud.uniapp.runtime

class UniSafeAreaInsets {
    var  left: Number = 0
        internal set;
    var  right: Number = 0
        internal set;
    var top: Number = 0
        internal set;
    var  bottom: Number = 0
        internal set;
}
