package io.dcloud.uniapp.dom;

import android.util.Pair;
import android.view.View;

import java.util.List;

import io.dcloud.uniapp.runtime.IUniNativeElement;
import io.dcloud.uniapp.runtime.UniDocument;
import io.dcloud.uts.Map;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

/**
 * The native side of a page's document: rendering, layout notifications, DOM-thread tasks and the
 * shared-element views of page transitions.
 */
public interface IUniNativeDocument extends UniDocument {
    IUniNativeElement getNativeElementById(String id);

    View getContainerView();

    void startRender();

    void startRender(Function0<Unit> callback);

    void notifyLayout();

    void onLayoutStart();

    void onLayoutFinish();

    void updatePageStyle(Map<String, Object> data);

    /**
     * Runs task on the DOM thread and hands its result to callback.
     */
    void runAsyncDomTask(Function0<Object> task, Function1<Object, Unit> callback);

    void destroy();

    List<Pair<View, String>> getShareElementsView();

    List<String> getShareElementKeys();

    List<Pair<View, String>> findShareElementViewsByKeys(List<String> keys);

    Map<String, View> findShareElementMapByKeys(List<String> keys);

    View findShareElementViewByKey(String key);
}
