/*
 * Describes a view that can stick while its container scrolls. It holds attachment and translation
 * flags, a sticky top offset, X and Y translations, its UniStickyProxyView container, a section
 * and a HeaderManager. Each header also keeps two links to other StickyHeader instances, set
 * through the push-up accessors.
 */
package io.dcloud.animation;

import android.view.View;

import io.dcloud.transition.HeaderManager;
import io.dcloud.transition.StickySection;

import io.dcloud.uniapp.ui.view.sticky.UniStickyProxyView;

public interface StickyHeader {

    boolean isAttachSticky();

    void setAttachSticky(boolean isStick);

    boolean isTranslation();

    void setTranslation(boolean isTranslation);

    View getStickyView();

    UniStickyProxyView getParentContainer();

    void setParentContainer(UniStickyProxyView view);

    int getStickyTop();

    void setStickyTop(int top);

    float getStickyTranslationY();

    void setStickyTranslationY(float translationY);

    float getStickyTranslationX();

    void setStickyTranslationX(float translationX);

    StickyHeader getExpectPushUpStickyHeader();

    void setExpectPushUpStickyHeader(StickyHeader expectPushUpView);

    StickyHeader getPushUpStickyHeader();

    void setPushUpStickyHeader(StickyHeader pushUpView);

    void setHeaderManager(HeaderManager manager);

    StickySection getStickySection();

    void setStickySection(StickySection section);
    /**
     * Read-only here, unlike isAttachSticky, which has a matching setter.
     */
    boolean isSticky();
}
