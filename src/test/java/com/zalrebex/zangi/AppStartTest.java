/*
 * Checks under Robolectric that the app's launcher entry is MainZangiActivity, and that starting
 * it for a new user moves on to RegistrationActivity.
 */
package com.zalrebex.zangi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import com.zalrebex.zangi.screens.register.RegistrationActivity;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void theLauncherSendsANewUserToRegistration() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof ZangiMainApplication);
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // The first activity the package manager lists for MAIN with the launcher category must be
        // the main activity.
        List<ResolveInfo> launchers = app.getPackageManager().queryIntentActivities(launch, 0);
        assertEquals(MainZangiActivity.class.getName(), launchers.get(0).activityInfo.name);

        Robolectric.buildActivity(MainZangiActivity.class, launch).setup();
        // Idling the main looper runs what the activity posted at start, so the next started
        // activity is recorded before it is read.
        shadowOf(Looper.getMainLooper()).idle();

        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(RegistrationActivity.class.getName(), next.getComponent().getClassName());
    }
}
