/*
 * Attaches an int tag and a click listener to a view, or to a child found by id, so a shared
 * listener can tell views apart by tag.
 */
package com.zalrebex.zangi.utils;

import android.view.View;

public class ViewClickBinder {

    /**
     * The tag is stored as a boxed Integer, so listeners read it back with a cast to Integer.
     */
    public static void setTagAndClick(View view, String fieldName, String fieldValue, int fieldId, View.OnClickListener onClickListener) {
            view.setTag(fieldId);
            view.setOnClickListener(onClickListener);
    }

    public static void setTagAndClickForId(View view, int id, String fieldName, String fieldValue, int fieldId, View.OnClickListener onClickListener) {
        // The child must exist under view, because findViewById returns null otherwise.
        View v = view.findViewById(id);
        setTagAndClick(v, fieldName, fieldValue, fieldId, onClickListener);
    }

    public static void setIntTagAndClickForId(View view, int id, int tag, View.OnClickListener onClickListener) {
        View v = view.findViewById(id);
        v.setTag(tag);
        v.setOnClickListener(onClickListener);
    }

}
