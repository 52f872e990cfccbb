package io.dcloud.uniapp.runtime;

/**
 * An element holding a form value (input, textarea, switch, slider, radio and checkbox groups,
 * button): its name, its value and reset() back to the initial value. Java so that implementers
 * override getValue()/setValue() while callers read element.value.
 */
public interface UniFormControl<T> extends UniElement {
    String getName();

    void setName(String name);

    T getValue();

    void setValue(T value);

    void reset();
}
