/*
 * Adds typed properties to UniPage. vm and $vm are two names for the same _vm field, and each
 * getter casts on read.
 */
package io.dcloud.uniapp.framework

import io.dcloud.uniapp.runtime.UniPage

inline var UniPage.vm: Page?
    get() {
        return this._vm as Page?
    }
    set(value) {
        this._vm = value
    }

inline var UniPage.`$vm`: Page?
    get() {
        return this._vm as Page?
    }
    set(value) {
        this._vm = value
    }

inline var UniPage.options: OnLoadOptions
    get() {
        return this._options as OnLoadOptions
    }
    set(value) {
        this._options = value
    }
