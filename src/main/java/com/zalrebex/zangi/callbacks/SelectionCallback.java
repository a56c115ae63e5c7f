/*
 * Callback that receives an integer list of selected items and an untyped extra parameter.
 */
package com.zalrebex.zangi.callbacks;

import java.util.List;

public interface SelectionCallback {

    void onSelectionChanged(List<Integer> selectedItems, Object param);
}
