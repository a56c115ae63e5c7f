/*
 * Contract with two no-argument setters, one for menu visibility and one for toolbar visibility.
 */
package com.zalrebex.zangi.callbacks;

public interface VisibilityControl {
    void setVisibilityMenu();

    void setVisibilityToolbar();
}
