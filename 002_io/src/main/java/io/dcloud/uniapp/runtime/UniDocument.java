package io.dcloud.uniapp.runtime;

import android.view.View;

import java.util.List;

import io.dcloud.uniapp.interfaces.INodeData;
import io.dcloud.uts.Map;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * A page's document: the body, element creation and lookup. Java, like UniElement, so that the
 * implementer overrides getters while callers read document.body.
 */
public interface UniDocument extends UniElement {
    UniElement getBody();

    UniElement getFirstElementChild();

    UniElement getLastElementChild();

    int getChildElementCount();

    String getCharacterSet();

    void setCharacterSet(String value);

    UniElement getActiveElement();

    void setActiveElement(UniElement value);

    boolean getHidden();

    void setHidden(boolean value);

    String getVisibilityState();

    void setVisibilityState(String value);

    View getDefaultView();

    String getDir();

    void setDir(String value);

    String getLocation();

    void setLocation(String value);

    String getReadyState();

    void setReadyState(String value);

    String getURL();

    void setURL(String value);

    String getInnerHTML();

    void append(UniElement... nodes);

    void prepend(UniElement... nodes);

    /**
     * Creates an element of the tag with a generated id; it joins the tree when appended.
     */
    UniElement createElement(String tagName);

    UniElement createElement(String id, String tagName);

    UniElement createElement(INodeData data);

    /**
     * data may hold "attrs" and "style" maps.
     */
    UniElement createElement(String tagName, Map<String, Object> data);

    UniElement createTextNode(String data);

    UniCommentElement createComment(String text);

    UniElement getElementById(String id);

    List<UniElement> getElementsByTagName(String name);

    <T> T getRealDomNodeById(String id);

    /**
     * Runs callback once the native views of the pending DOM changes exist.
     */
    void waitNativeRender(Function0<Unit> callback);
}
