/*
 * Marks a header entry inside a typed list through the HasType interface and carries two click
 * listeners, a primary and a secondary one, for the adapter to attach to the header's views.
 */
package com.zalrebex.zangi.screens.holders;

import android.view.View;

import com.zalrebex.zangi.core.enums.ContactType;
import com.zalrebex.zangi.core.util.HasType;
import com.fasterxml.jackson.annotation.JsonIgnore;

public class ListHeaderItem implements HasType {

    private View.OnClickListener secondaryClickListener;
    private View.OnClickListener primaryClickListener;

    public View.OnClickListener getSecondaryClickListener() {
        return secondaryClickListener;
    }

    public View.OnClickListener getPrimaryClickListener() {
        return primaryClickListener;
    }

    /**
     * Always reports LIST_HEADER, which lets a mixed list tell this entry apart from contacts;
     * JsonIgnore leaves the type out of Jackson output.
     */
    @Override
    @JsonIgnore
    public ContactType getType() {
        return ContactType.LIST_HEADER;
    }
}
