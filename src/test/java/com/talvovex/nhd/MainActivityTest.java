package com.talvovex.nhd;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    private MainActivity start(Intent intent) {
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        return activity = controller.get();
    }

    private ViewGroup root() {
        return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    private WebView webView() {
        return (WebView) root().getChildAt(0);
    }

    private View navBar() {
        return root().getChildAt(1);
    }

    @Test
    public void startOpensBundledPageWithBridgeAndAsksForPermissions() throws Exception {
        start(null);
        assertEquals("file:///android_asset/www/index.html", shadowOf(webView()).getLastLoadedUrl());
        try (InputStream page = activity.getAssets().open("www/index.html")) {
            assertTrue(new String(page.readAllBytes(), "UTF-8").contains("_nb.showNav()"));
        }
        assertEquals(View.GONE, navBar().getVisibility());
        assertNotNull(shadowOf(webView()).getJavascriptInterface("_nb"));
        assertArrayEquals(new String[] {Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        start(new Intent().putExtra("url", "https://example.com/app"));
        assertEquals("https://example.com/app", shadowOf(webView()).getLastLoadedUrl());
    }
}
