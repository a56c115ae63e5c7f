/*
 * Callback interface; implementors handle one MessageEvent per onMessage call.
 */
package com.zalrebex.zangi.core.wrapper;

import com.zalrebex.zangi.core.MessageEvent;

public interface MessageListener {
	void onMessage(MessageEvent event);
}
