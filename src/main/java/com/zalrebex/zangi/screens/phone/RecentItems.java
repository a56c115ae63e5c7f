/*
 * Holds a list of call sessions with the selected one, plus references to the first, second and
 * last entries set from the list on construction.
 */
package com.zalrebex.zangi.screens.phone;

import com.zalrebex.zangi.core.signal.CallSession;

import java.util.ArrayList;

public class RecentItems  {
    ArrayList<CallSession> items;
    CallSession first;
    CallSession second;
    CallSession selected;
    CallSession last;

    /**
     * The list must hold at least two sessions, since items.get(1) throws otherwise; with exactly
     * two, second and last are the same session.
     */
    public RecentItems(ArrayList<CallSession> items, CallSession selected) {
        this.items = items;
        this.selected = selected;

         setFirst(items.get(0));
        setSecond(items.get(1));
        setLast(items.get(items.size() - 1));
    }

    public CallSession getFirst() {
        return first;
    }

    public void setFirst(CallSession first) {
        this.first = first;
    }

    public CallSession getSecond() {
        return second;
    }

    public void setSecond(CallSession second) {
        this.second = second;
    }

    public void setLast(CallSession last) {
        this.last = last;
    }

}
