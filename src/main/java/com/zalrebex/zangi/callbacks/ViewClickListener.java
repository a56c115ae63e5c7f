/*
 * Listener with separate click and long-click methods, each given the view and a position.
 */
package com.zalrebex.zangi.callbacks;

import android.view.View;

public interface ViewClickListener {
    void onViewClick(View view, int position);

    void onViewLongClick(View view, int position);
}
