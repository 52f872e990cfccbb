/*
 * Click-detail object whose ref, src and href are each optional. The no-argument constructor sets
 * all three to null.
 */
package io.dcloud.uniapp.runtime

import io.dcloud.uts.UTSObject

class UniRichTextItemClickEventDetail : UTSObject {
    var ref: String?;
    var src: String?;
    var href: String?;
    constructor(ref: String? = null, src: String? = null, href: String? = null) : super() {
        this.ref = ref;
        this.src = src;
        this.href = href;
    }
    constructor() : this(null, null, null)
}
