/*
 * Contract that exposes a count, a create request, and a HasType list returned on close.
 */
package com.zalrebex.zangi.callbacks;

import java.util.List;

public interface ItemsSource {

    void onCreateContactRequested();

    List<com.zalrebex.zangi.core.util.HasType> onClose();

    int getCount();
}
