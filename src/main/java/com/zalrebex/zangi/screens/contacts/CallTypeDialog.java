/*
 * Shows a bottom sheet listing rows from an adapter the caller supplies, with an optional header
 * of a title above a divider. Callers set the adapter, title, header flag and listeners before
 * showing it. onCreateView reads those fields, so changing the adapter or title after the view is
 * built has no effect on it. setHeaderVisible also applies at once if the views exist. Tapping a
 * row dismisses the sheet and reports the row position, and onDismiss tells the dismiss listener
 * before the superclass handles the dismissal.
 */
package com.zalrebex.zangi.screens.contacts;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.design.widget.BottomSheetDialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zalrebex.zangi.callbacks.IndexCallback;
import com.simusamobi.voip.R;

public class CallTypeDialog extends BottomSheetDialogFragment {

    private DismissListener dismissListener;
    private IndexCallback itemSelectionListener;
    private BaseAdapter adapter;
    private String title;
    private View dividerView;
    private boolean headerVisible;
    private TextView contactNameView;
    /**
     * Dim level that onStart applies to the window: 0.6 by default, 0.0 when the arguments ask for
     * no dimming.
     */
    private float dimAmount = 0.6f;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.bottom_sheet_layout, container, false);
        contactNameView = (TextView) view.findViewById(R.id.contact_name);
        dividerView = view.findViewById(R.id.divider_line);
        contactNameView.setText(title);
        // Applies a flag stored by a setHeaderVisible call made while the views did not exist yet.
        applyHeaderVisibility(headerVisible);

        // The "DimAmountMinValue" argument turns off dimming behind the sheet
        if(getArguments() != null) {
            // Set here so that onStart, which runs after the view is created, applies the chosen
            // level.
            dimAmount = getArguments().getBoolean("DimAmountMinValue", false) ? 0.0f : 0.6f;
        }


        ListView listView = view.findViewById(R.id.call_type_list);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener((AdapterView<?> parent, View v, int position, long id) -> {
            dismiss();
            if (itemSelectionListener != null) {
                // The position is the tapped row's index in the list, counting from zero.
                itemSelectionListener.onIndex(position);
            }
        });
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        Window window = getDialog().getWindow();
        WindowManager.LayoutParams windowParams = window.getAttributes();
        windowParams.dimAmount = dimAmount;
        // The dim flag stays on in both cases, so with the argument set the window still dims,
        // only at level 0.0.
        windowParams.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        window.setAttributes(windowParams);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if (dismissListener != null) {
            dismissListener.onDismissed();
        }
        super.onDismiss(dialog);
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        // A null manager or transaction turns show into a silent no-op.
        if (manager != null) {
            FragmentTransaction localFragmentTransaction = manager.beginTransaction();
            if (localFragmentTransaction != null) {
                localFragmentTransaction.add(this, tag);
                // Allowing state loss lets the sheet be added even after the host has saved its
                // state, at the cost of the transaction not being restored with it.
                localFragmentTransaction.commitAllowingStateLoss();
            }
        }
    }

    public void setAdapter(BaseAdapter adapter) {
        this.adapter = adapter;
    }

    public void setTitle(String title) {
        this.title = title;

    }

    public void setHeaderVisible(boolean visible) {
        this.headerVisible = visible;
        applyHeaderVisibility(visible);

    }

    private void applyHeaderVisibility(boolean visible) {
        // Before onCreateView the views are null, so only the field keeps the flag. dividerView is
        // taken to be set whenever contactNameView is, because both come from the same inflated
        // layout.
        if (contactNameView != null) {
            if (visible) {
                contactNameView.setVisibility(View.VISIBLE);
                dividerView.setVisibility(View.VISIBLE);
            } else {
                contactNameView.setVisibility(View.GONE);
                dividerView.setVisibility(View.GONE);
            }
        }
    }

    public void setDismissListener(DismissListener dismissListener) {
        this.dismissListener = dismissListener;
    }

    public void setItemSelectionListener(IndexCallback itemSelectionListener) {
        this.itemSelectionListener = itemSelectionListener;
    }


    /**
     * Called from onDismiss, so it fires however the sheet closes, whether by a row tap or
     * otherwise.
     */
    public interface DismissListener {
        void onDismissed();
    }
}
