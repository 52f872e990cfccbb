/*
 * Runtime-retained annotation allowed only on methods; each use must supply a name string.
 */
package io.dcloud.uniapp.ui.component;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface UniComponentProp {
    String name();

}
