package com.zentalia.weatherwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

  @Test
  public void launchasksconsentandnoloadsthepage() throws Exception {
    // A device grants INTERNET at install; notifications are taken as already answered.
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.POST_NOTIFICATIONS);
    MainActivity activity = Robolectric.setupActivity(MainActivity.class);
    assertEquals(R.style.Theme_AppCompat, activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0).theme);
    WebView webview = activity.findViewById(R.id.webview);
    assertNull(shadowOf(webview).getLastLoadedUrl());

    AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
    assertEquals("Location Permission", shadowOf(dialog).getTitle().toString());
    dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();

    assertEquals("file:///android_asset/weather.htm", shadowOf(webview).getLastLoadedUrl());
    assertNotNull(shadowOf(webview).getJavascriptInterface("Android"));
  }
}
