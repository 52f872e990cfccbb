package io.dcloud.uniapp.runtime;

/**
 * text: its string value and its measured content. Java so that callers read both
 * element.value and element.getValue().
 */
public interface UniTextElement extends UniElement {
    String getValue();

    void setValue(String value);

    /**
     * Extra data of the text measurement, handed to the text component with the layout.
     */
    Object getTextExtra();

    UniLayoutSize getContentSize();

    void setTextLayout(UniTextLayout layout);
}
