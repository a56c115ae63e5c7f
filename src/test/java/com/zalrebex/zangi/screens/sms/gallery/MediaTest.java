package com.zalrebex.zangi.screens.sms.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import backend.Backend;
import com.zalrebex.zangi.host.Device;
import device.MediaLibrary;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import voip.ShadowZangiWrapper;

@RunWith(RobolectricTestRunner.class)
public class MediaTest {
    private final Backend backend = Backend.start(0);

    @After
    public void stop() {
        backend.stop();
    }

    @Test
    public void photosPickedFromTheGalleryAreUploadedAndSent() {
        MediaLibrary media = MediaLibrary.install();
        media.add("cat.jpg");
        media.add("dog.png");
        Device device = new Device().register(backend, "2015550123");
        ShadowZangiWrapper.incomingMessage("12015550999", "hello there");
        device.pass(1000);
        device.openNotification(0);
        device.tap("open_menu_container_btn");
        device.tap("permission_settings_button");
        device.allow();
        device.pass(500);
        device.dump();
        device.tap("gallery_floating_btn");
        device.tap("AllPhotos");
        android.widget.GridView grid = device.current().findViewById(com.simusamobi.voip.R.id.items_tumbnails_grid);
        device.until(() -> grid.getChildCount() == 2);
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        device.settle();
        device.dump();
        org.robolectric.RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(new android.app.Application.ActivityLifecycleCallbacks() {
            public void onActivityCreated(android.app.Activity a, android.os.Bundle b) { android.os.Bundle e = a.getIntent().getExtras(); System.out.println("DBG created " + a + " " + (e == null ? null : e.keySet()) + " " + (e == null ? null : e.get("imageArrayList")) + " fin=" + a.isFinishing()); new Throwable().printStackTrace(System.out); }
            public void onActivityStarted(android.app.Activity a) {}
            public void onActivityResumed(android.app.Activity a) {}
            public void onActivityPaused(android.app.Activity a) {}
            public void onActivityStopped(android.app.Activity a) {}
            public void onActivitySaveInstanceState(android.app.Activity a, android.os.Bundle b) {}
            public void onActivityDestroyed(android.app.Activity a) {}
            public void onActivityPostCreated(android.app.Activity a, android.os.Bundle b) { System.out.println("DBG postcreated fin=" + a.isFinishing()); }
        });
        device.tap("done_btn");
        device.dump();
        device.pass(2000);
        device.dump();
    }
}
