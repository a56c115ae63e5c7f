package com.zalrebex.zangi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.provider.ContactsContract;
import android.support.v7.app.AppCompatActivity;

import com.zalrebex.zangi.screens.ContactInfoActivity;

/** Base activity with the app-wide ways to open the contact screens. */
public class AbstractZangiActivity extends AppCompatActivity {

    /** Opens the contact editor for a new contact with the number and name filled in. */
    public static void startAddContactActivity(Context context, String number, String name) {
        startAddContactActivity(context, number, name, false);
    }

    public static void startAddContactActivity(Context context, boolean newTask) {
        startAddContactActivity(context, null, null, newTask);
    }

    public static void startAddContactActivity(Context context, String number, String name, boolean newTask) {
        Intent intent = new Intent(ContactsContract.Intents.Insert.ACTION);
        intent.setType(ContactsContract.RawContacts.CONTENT_TYPE);
        if (number != null && !number.isEmpty()) {
            intent.putExtra(ContactsContract.Intents.Insert.PHONE, number);
        }
        if (name != null && !name.isEmpty()) {
            intent.putExtra(ContactsContract.Intents.Insert.NAME, name);
        }
        start(context, intent, newTask);
    }

    /** Opens the contact-info screen for the contact the caller put in AvatarManager's holder. */
    public static void startContactInfoACtivity(Context context, boolean newTask) {
        start(context, new Intent(context, ContactInfoActivity.class), newTask);
    }

    private static void start(Context context, Intent intent, boolean newTask) {
        if (newTask || !(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
