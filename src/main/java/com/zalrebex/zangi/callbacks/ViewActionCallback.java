/*
 * Callback that reports a view, a string action type and an item position together.
 */
package com.zalrebex.zangi.callbacks;

import android.view.View;

public interface ViewActionCallback {
    void onItemAction(View view, String actionType, int position);
}
