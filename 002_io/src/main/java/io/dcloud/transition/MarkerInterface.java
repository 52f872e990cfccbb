/*
 * Declares an interface with no methods, usable only as a type tag.
 */
package io.dcloud.transition;

public interface MarkerInterface {
}
