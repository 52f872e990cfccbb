package io.dcloud.uniapp.runtime;

import android.app.Activity;
import android.view.View;

import io.dcloud.uts.Map;
import io.dcloud.uts.UTSArray;
import io.dcloud.uts.UTSPromise;
import io.dcloud.uts.UniCallbackWrapper;
import kotlin.jvm.functions.Function1;

/**
 * Node tree, attribute, style, event and layout operations on an element.
 * Java form of UniElement.kt (which stays out of the build): its implementers (UniElementImpl,
 * UniNativeDocumentImpl) override getters, while callers read the same members as properties
 * (element.style, element.parentNode); a Java interface gives both.
 */
public interface UniElement {
    UTSArray<String> getClassList();

    void setClassList(UTSArray<String> classList);

    /**
     * Child and sibling links may be null; an element without a parent returns null too.
     */
    UniElement getFirstChild();

    UniElement getLastChild();

    UniElement getParentNode();

    UniElement getParentElement();

    UniElement getPreviousSibling();

    UniElement getNextSibling();

    UniElement getNextElementSibling();

    UTSArray<UniElement> getChildren();

    UTSArray<UniElement> getChildNodes();

    String getTagName();

    String getNodeName();

    Map<String, Object> getDataset();

    Map<String, Object> getAttributes();

    CSSStyleDeclaration getStyle();

    Number getScrollWidth();

    Number getScrollHeight();

    Number getScrollLeft();

    void setScrollLeft(Number value);

    Number getScrollTop();

    void setScrollTop(Number value);

    Number getOffsetLeft();

    Number getOffsetTop();

    Number getOffsetWidth();

    Number getOffsetHeight();

    /**
     * @ignore
     */
    Map<String, Object> getExt();

    /**
     * 返回其自身所属的页面实例
     */
    UniPage getUniPage();

    /**
     * @ignore
     */
    String getNodeId();

    void takeSnapshot(TakeSnapshotOptions options);

    void appendChild(UniElement aChild);

    UniElement insertBefore(UniElement newChild, UniElement refChild);

    UniElement insertBefore(UniElement newChild);

    void setAttribute(String key, String value);

    void setAnyAttribute(String key, Object value);

    String getAttribute(String key);

    Object getAnyAttribute(String key);

    boolean hasAttribute(String key);

    void removeAttribute(String key);

    void updateStyle(Map<String, Object> map);

    /**
     * Nullable here; the async variant delivers the rect through a promise instead.
     */
    DOMRect getBoundingClientRect();

    /**
     * With options only their callbacks run (the result may be null); without, the promise
     * resolves with the rect.
     */
    UTSPromise<DOMRect> getBoundingClientRectAsync(GetBoundingClientRectAsyncOptions clientRectObject);

    default UTSPromise<DOMRect> getBoundingClientRectAsync() {
        return getBoundingClientRectAsync(null);
    }

    /**
     * Keep the returned wrapper: removeEventListener takes the wrapper, not the original callback.
     */
    <T extends UniEvent, R> UniCallbackWrapper addEventListener(String type, Function1<? super T, ? extends R> callback);

    void removeEventListener(String type, UniCallbackWrapper callbackWrapper);

    UniElement removeChild(UniElement aChild);

    void remove();

    void dispatchEvent(String type, UniEvent value);

    void dispatchEvent(UniEvent value);

    void scrollTo(Number x, Number y);

    void scrollBy(Number x, Number y);

    UniElement querySelector(String selector);

    UTSArray<UniElement> querySelectorAll(String selector);

    void focus();

    void blur();

    /**
     * The caller chooses T, and the result is nullable, so callers must handle a missing view.
     */
    <T extends View> T getAndroidView();

    Activity getAndroidActivity();

    UniAnimation animate(Object keyframes, Object options);

    DrawableContext getDrawableContext();

    UniPage getPage();

    void requestFullscreen(RequestFullscreenOptions option);
}
