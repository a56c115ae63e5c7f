/*
 * Declares an empty final class with no fields or methods.
 */
package com.zalrebex.zangi.mediabrowser;

public final class PanelActionSwitchMap {
}
