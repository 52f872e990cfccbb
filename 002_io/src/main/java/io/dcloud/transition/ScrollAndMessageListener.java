/*
 * Callback pairing float scroll offsets with an integer code and a text message.
 */
package io.dcloud.transition;

public interface ScrollAndMessageListener {
    void onScroll(float x, float y);

    void onMessage(int code, String message);
}
