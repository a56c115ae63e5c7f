/*
 * Wraps one string so list rows compare by content: equal values give equal objects and equal hash
 * codes, and two null values count as equal.
 */
package com.zalrebex.zangi.items;

/** One string value of a list. */
public class ValueHolder {
    private final String value;

    public ValueHolder(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    @Override
    public int hashCode() {
        return value == null ? 0 : value.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ValueHolder && java.util.Objects.equals(value, ((ValueHolder) o).value);
    }
}
