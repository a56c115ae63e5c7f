/*
 * Builds and shows the app's alert dialogs, and keeps a reference to one of them in a static
 * field. Most show methods follow the same steps. They get a builder from createBuilder for the
 * shared style and cancel handling, then set the title, message, buttons or a custom view. They
 * register the dialog with setCurrentDialog, show it, and then fix its window width. Registering a
 * dialog first dismisses the one tracked before it, so callers replace dialogs rather than stack
 * them. dismissCurrentDialog and the builder's cancel listener clear the tracked dialog.
 */
package com.zalrebex.zangi.utils;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AlertDialog.Builder;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;

import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.util.Constants;
import com.zalrebex.zangi.core.util.Logger;
import com.zalrebex.zangi.core.util.PhoneNumbers;
import com.zalrebex.zangi.screens.BaseScreenFragment;
import com.zalrebex.zangi.screens.settings.CallOutRatesDialog;
import com.simusamobi.voip.R;

public class AlertDialogHelper {

    private static final String LOG_TAG = AlertDialogHelper.class.getCanonicalName();

    /**
     * The single dialog these helpers treat as open. It is static, so every caller in the process
     * shares it, and it outlives the screen that showed it until setCurrentDialog or
     * dismissCurrentDialog replaces or clears it.
     */
    private static AlertDialog currentDialog;

    /**
     * Returns a builder with the CustomAlertDialog style that is cancelable by default and whose
     * cancel listener clears the tracked dialog. A null context falls back to the application
     * context. The show methods below that check for null return before they get here, so the
     * fallback applies only to other callers.
     */
    public static Builder createBuilder(Context context) {
        if (context == null) {
            context = ZangiApplication.getContext();
        }
        Builder b = new Builder(context, R.style.CustomAlertDialog);
        b.setCancelable(true);
        // Cancelling (back key, or a touch outside when cancelable) goes through
        // setCurrentDialog(null). That dismisses and forgets whatever dialog is tracked at that
        // moment, which is normally the one being cancelled.
        b.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                setCurrentDialog(null);
            }
        });
        return b;
    }

    /**
     * Shows the app title and a message from a string resource with a single OK button, and does
     * nothing when context is null. isCancelable overrides the builder's default, so false stops
     * the back key and outside touches from closing it.
     */
    public static void showMessageById(Context context, int messageId, boolean isCancelable) {
        if (context == null) {
            return;
        }
        Builder builder = createBuilder(context);
        builder.setTitle(R.string.titel_zangi);
        builder.setMessage(messageId);
        builder.setCancelable(isCancelable);
        // AlertDialog dismisses itself when any of its buttons is pressed, so this listener has
        // nothing left to do. The dismissed dialog stays in currentDialog until another dialog
        // replaces it or dismissCurrentDialog runs.
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Need intentionaly blank
            }
        });
        AlertDialog alertDialog = builder.create();
        // Registering before show() dismisses the previously tracked dialog first, so the old
        // dialog never remains on screen beneath the new one.
        setCurrentDialog(alertDialog);
        alertDialog.show();
        // The width is set after show(), once the dialog's window has been set up. The height
        // wraps the content.
        int width = Constants.ALERT_DIALOG_WIDTH;
        Window window = alertDialog.getWindow();
        window.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Same flow as showMessageById, but the message is passed as ready text instead of a resource
     * id.
     */
    public static void showMessage(Context context, String message, boolean isCancelable) {
        if (context == null) {
            return;
        }
        Builder builder = createBuilder(context);
        builder.setTitle(R.string.titel_zangi);
        builder.setMessage(message);
        builder.setCancelable(isCancelable);
        String ok = context.getString(R.string.ok);
        ok.toUpperCase();
        builder.setPositiveButton(ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Need intentionaly blank
            }
        });
        AlertDialog alertDialog = builder.create();
        setCurrentDialog(alertDialog);
        alertDialog.show();
        int width = Constants.ALERT_DIALOG_WIDTH;
        Window window = alertDialog.getWindow();
        window.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * A title id of 0 leaves the dialog untitled. The positive label is upper-cased in the default
     * locale. positiveListener runs on click, and AlertDialog then closes the dialog by itself.
     */
    public static void showPositiveDialog(Context context, int title, int message, int positiveMessage, android.content.DialogInterface.OnClickListener positiveListener, boolean isCancelable) {
        if (context == null) {
            return;
        }
        Builder builder = createBuilder(context);
        if (title != 0) {
            builder.setTitle(title);
        }
        builder.setMessage(message);
        builder.setCancelable(isCancelable);
        builder.setPositiveButton(context.getString(positiveMessage).toUpperCase(), positiveListener);
        AlertDialog alertDialog = builder.create();
        setCurrentDialog(alertDialog);
        alertDialog.show();
        int width = Constants.ALERT_DIALOG_WIDTH;
        Window window = alertDialog.getWindow();
        window.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Two-button version of showPositiveDialog, except that the title is always set. A null
     * listener still leaves a working button that only closes the dialog.
     */
    public static void showTwoButtonDialog(Context context, int title, int message, int positiveMessage, int negativeMessage, android.content.DialogInterface.OnClickListener positiveListener, android.content.DialogInterface.OnClickListener negativeListener, boolean isCancelable) {
        if (context == null) {
            return;
        }
        Builder builder = createBuilder(context);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setCancelable(isCancelable);
        builder.setPositiveButton(context.getString(positiveMessage).toUpperCase(), positiveListener);
        builder.setNegativeButton(context.getString(negativeMessage).toUpperCase(), negativeListener);
        AlertDialog alertDialog = builder.create();
        setCurrentDialog(alertDialog);
        alertDialog.show();
        int width = Constants.ALERT_DIALOG_WIDTH;
        Window window = alertDialog.getWindow();
        window.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * AlertDialog places the three buttons by their role (positive, neutral, negative), not by the
     * order of the calls below. The window is resized only if one exists.
     */
    public static void showThreeButtonDialog(Context context, int title, int message, int positiveMessage, int negativeMessage, int neutralMessage, android.content.DialogInterface.OnClickListener positiveListener, android.content.DialogInterface.OnClickListener negativeListener, android.content.DialogInterface.OnClickListener neutralListener, boolean isCancelable) {
        if (context == null) {
            return;
        }
        Builder builder = createBuilder(context);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setCancelable(isCancelable);
        builder.setPositiveButton(context.getString(positiveMessage).toUpperCase(), positiveListener);
        builder.setNeutralButton(context.getString(neutralMessage).toUpperCase(), neutralListener);
        builder.setNegativeButton(context.getString(negativeMessage).toUpperCase(), negativeListener);
        AlertDialog alertDialog = builder.create();
        setCurrentDialog(alertDialog);
        alertDialog.show();
        if (alertDialog.getWindow() != null) {
            int width = Constants.ALERT_DIALOG_WIDTH;
            Window window = alertDialog.getWindow();
            window.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * Shows a title, a message and a caller-supplied view together, with no buttons. Unless the
     * view provides its own controls, it closes only through cancellation (when isCancelable is
     * true) or dismissCurrentDialog.
     */
    public static void showViewDialog(Context context, int title, CharSequence message, View v, boolean isCancelable) {
        if (context == null) {
            return;
        }
        Builder builder = createBuilder(context);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setCancelable(isCancelable);
        builder.setView(v);
        AlertDialog alertDialog = builder.create();
        setCurrentDialog(alertDialog);
        alertDialog.show();
        if (alertDialog.getWindow() != null) {
            int width = Constants.ALERT_DIALOG_WIDTH;
            Window window = alertDialog.getWindow();
            window.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * Like showTwoButtonDialog, but the message is a String rather than a resource id.
     */
    public static void showTitledTwoButtonDialog(Context context, int title, String message, int positiveMessage, int negativeMessage, android.content.DialogInterface.OnClickListener positiveListener, android.content.DialogInterface.OnClickListener negativeListener, boolean isCancelable) {
        if (context == null) {
            return;
        }
        Builder builder = createBuilder(context);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setCancelable(isCancelable);
        builder.setPositiveButton(context.getString(positiveMessage).toUpperCase(), positiveListener);
        builder.setNegativeButton(context.getString(negativeMessage).toUpperCase(), negativeListener);
        AlertDialog alertDialog = builder.create();
        setCurrentDialog(alertDialog);
        alertDialog.show();
        if (alertDialog.getWindow() != null) {
            int width = Constants.ALERT_DIALOG_WIDTH;
            Window window = alertDialog.getWindow();
            window.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * Dismisses before replacing, so passing the dialog that is already tracked dismisses it as
     * well, and passing null simply clears the field. Each show method calls this, which is why
     * only one helper dialog stays open at a time.
     */
    public static void setCurrentDialog(AlertDialog currentDialogNew) {
        dismissCurrentDialog();
        currentDialog = currentDialogNew;
    }

    /**
     * May return null, or a dialog that has already been closed by a button press but not yet
     * replaced.
     */
    public static AlertDialog getCurrentDialog() {
        return currentDialog;
    }

    /**
     * Does nothing when no dialog is tracked. Any exception thrown by dismiss is logged, and the
     * reference is cleared either way, so a dialog that cannot be dismissed does not get in the
     * way of later ones.
     */
    public static void dismissCurrentDialog() {
        if (currentDialog != null) {
            try {
                currentDialog.dismiss();
            } catch (Exception e) {
                Logger.error(LOG_TAG, "Can't dismiss dialog");
            }
            currentDialog = null;
        }
    }

    /**
     * Wraps a CacheDialogView whose content layout becomes the dialog body. The type chooses the
     * title, message and buttons. Types not listed in the switch get only the view, with no title.
     * Unlike the other show methods, this one does not check context for null.
     */
    public static void showCacheDialog(Context context, Object o, final CacheDialogView.AlertEnum type, final CacheDialogView.AlertDelegate delegate) {
        final CacheDialogView cacheDialogView = new CacheDialogView(context, o, delegate, type);
        LinearLayout contentLayout = cacheDialogView.getContentLayout();
        Builder builder = createBuilder(context);
        builder.setView(contentLayout);
        builder.setCancelable(true);
        switch (type) {
            case DATA_STORAGE_TIME:
                // Only a title is set for this type; no buttons are added here.
                builder.setTitle(context.getResources().getString(R.string.keep_media));
                break;
            case CACHE_USAGE_MEDIA_TYPE:
                builder.setTitle(context.getResources().getString(R.string.cache_usage));
                // Cancel dismisses through dismissCurrentDialog, which also clears the tracked
                // reference.
                builder.setNegativeButton(context.getString(R.string.cancel).toUpperCase(), (dialog, which) -> dismissCurrentDialog());
                // The label is the upper-cased clear_cache text followed by the size formatted
                // from 0L in parentheses. On click, the delegate gets the selected items only when
                // getSelectedItems is non-null, and the dialog is dismissed in both cases.
                builder.setPositiveButton(context.getString(R.string.clear_cache).toUpperCase().concat(" (".concat(PhoneNumbers.formatFileSize(0L)).concat(")")), (dialog, which) -> {
                    if (cacheDialogView.getSelectedItems() != null) {
                        delegate.onItemsSelected(cacheDialogView.getSelectedItems());
                    }
                    dismissCurrentDialog();
                });
                break;
            case DELETE_USER_HISTORE:
                // Title and message only; this type adds no buttons here.
                builder.setTitle(context.getResources().getString(R.string.sign_out));
                builder.setMessage(context.getResources().getString(R.string.delete_history_after_signing_out));
                break;
            case SAME_CONTACT:
                builder.setTitle(context.getResources().getString(R.string.alert_save_contact_title));
                builder.setMessage(context.getResources().getString(R.string.alert_save_contact_message));
                // The positive button reports 0 and the negative button reports 1 to
                // onItemSelected. Each dismisses first, so currentDialog is already null when the
                // delegate runs, and a dialog the delegate shows is not dismissed by this one's
                // cleanup.
                builder.setPositiveButton(context.getString(R.string.create_contact), (dialog, which) -> {
                    dismissCurrentDialog();
                    delegate.onItemSelected(0);
                });
                builder.setNegativeButton(context.getString(R.string.add_to_existing_contact), (dialog, which) -> {
                    dismissCurrentDialog();
                    delegate.onItemSelected(1);
                });
                break;
        }

        AlertDialog alertDialog = builder.create();
        setCurrentDialog(alertDialog);
        alertDialog.show();
        // The buttons are fetched after show(), once the dialog has built its button views, and
        // both are handed to cacheDialogView.
        cacheDialogView.setPositiveButton(alertDialog.getButton(DialogInterface.BUTTON_POSITIVE));
        cacheDialogView.setNegativeButton(alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE));
        if (alertDialog.getWindow() != null) {
            int width = Constants.ALERT_DIALOG_WIDTH;
            Window window = alertDialog.getWindow();
            window.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * Returns when context is null or the image path is null or empty, since TextUtils.isEmpty
     * covers both. The dialog is built directly rather than through createBuilder, so
     * createBuilder's cancel listener is not attached. show() runs before registration here, so
     * the previous dialog is dismissed only after this one is on screen. setCurrentDialog accepts
     * CallOutRatesDialog, so it is an AlertDialog.
     */
    public static void showSettingsDialog(Activity context, BaseScreenFragment delegate, String backgroundImagePath) {
        if (context == null || TextUtils.isEmpty(backgroundImagePath)) {
            return;
        }
        CallOutRatesDialog callOutRatesDialog = new CallOutRatesDialog(context, delegate, backgroundImagePath, R.style.CustomAlertDialog);
        callOutRatesDialog.show();
        setCurrentDialog(callOutRatesDialog);
    }
}
