/*
 * Declares the script-facing web view element: navigation, stopping, script evaluation and content
 * height.
 */
package io.dcloud.uniapp.runtime

public interface UniWebViewElement : UniElement {
    open fun back();
    open fun forward();
    open fun reload();
    open fun stop();
    open fun evalJS(js: String);
    open fun getContentHeight(): Number;
}
