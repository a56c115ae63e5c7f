/*
 * Contract for checking and adding string entries, with onClose returning a list of strings.
 */
package com.zalrebex.zangi.callbacks;

import java.util.List;

public interface BlockedList {

    boolean onCreateContactRequested();

    boolean isBlocked(String container);

    List<String> onClose();

    boolean addBlocked(String container);
}
