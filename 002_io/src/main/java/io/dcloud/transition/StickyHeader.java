/*
 * Describes a header view that can stick inside a UniStickyProxyView container. It tracks whether
 * it is attached, pinned or translated, along with its X and Y translation and its top offset. It
 * also holds the section it belongs to and two related headers: one expected to push it up and one
 * currently doing so. A HeaderManager is handed to it through setHeaderManager.
 */
package io.dcloud.transition;

import android.view.View;

import io.dcloud.uniapp.ui.view.sticky.UniStickyProxyView;

public interface StickyHeader {
    boolean isAttachSticky();

    boolean isPinned();

    boolean isTranslation();

    UniStickyProxyView getParentContainer();

    StickySection getStickySection();

    void setAttachSticky(boolean attachSticky);

    void setHeaderManager(HeaderManager headerManager);

    void setStickySection(StickySection stickySection);

    View getStickyView();

    void setParentContainer(UniStickyProxyView uniStickyProxyView);

    void setTranslation(boolean translation);

    float getStickyTranslationY();

    void setStickyTranslationY(float translationY);

    float getStickyTranslationX();

    void setStickyTranslationX(float translationX);

    int getStickyTop();

    void setStickyTop(int top);

    StickyHeader getExpectPushUpStickyHeader();

    void setExpectPushUpStickyHeader(StickyHeader stickyHeader);

    StickyHeader getPushUpStickyHeader();

    void setPushUpStickyHeader(StickyHeader stickyHeader);
}
