/*
 * Declares an abstract class with no members, so it can only be used through subclasses.
 */
package io.dcloud.transition;

public abstract class EmptyBase {

}
