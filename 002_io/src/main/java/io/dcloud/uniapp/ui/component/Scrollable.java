package io.dcloud.uniapp.ui.component;

import java.util.Map;

/**
 * A component that scrolls its content (scroll-view): scroll position and commands, and the
 * children pinned with position: sticky. A Java interface, so that callers may read the getters as
 * properties (scrollY, orientation).
 */
public interface Scrollable extends IComponent {

    void scrollToTop();

    void scrollTo(IComponent component, Map<String, Object> options);

    int getScrollY();

    int getScrollX();

    int getOrientation();

    boolean isScrollable();

    void bindStickStyle(IComponent component);

    void unbindStickStyle(IComponent component);

    Map<String, Map<String, IComponent>> getStickMap();
}
