/*
 * Callback that receives an integer code together with a text message.
 */
package io.dcloud.transition;

public interface IntStringListener {
    void onMessage(int code, String message);
}
