/*
 * Bundles a required data string with an optional base URL, MIME type and encoding in a UTSObject
 * whose fields remain writable.
 */
package io.dcloud.uniapp.runtime

import io.dcloud.uts.UTSObject

open class UniWebViewElementLoadDataOptions( data : String, baseURL : String? = null, mimeType : String? = null, encoding : String? = null, ) : UTSObject() {
    public var data : String = ""
    public var baseURL : String? = null
    public var mimeType : String? = null
    public var encoding : String? = null
    /**
     * Copies the constructor arguments into the public vars, so omitted optional ones stay null.
     */
    init {
        this.data = data
        this.baseURL = baseURL
        this.mimeType = mimeType
        this.encoding = encoding
    }
}
