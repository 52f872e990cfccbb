/*
 * Callback that receives a new integer x and y position.
 */
package io.dcloud.transition;

public interface PositionListener {
    void onPositionChanged(int x, int y);
}
