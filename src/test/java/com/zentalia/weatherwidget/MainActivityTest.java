/*
 * Drives the main activity under Robolectric in three areas. First, the location-consent flow that
 * decides when the bundled weather.htm page loads. Second, the lifecycle and back-key events the
 * activity forwards to the page as JavaScript calls. Third, the single-string commands the page
 * sends through the bridge object, whose first letter picks the job. The helpers reach the WebView
 * and its bridge, and answer the permission requests the activity starts for a result. The command
 * tests begin from started(), which grants location first so that no consent dialog appears.
 */
package com.zentalia.weatherwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;

/** The launch job, and the bridge commands as the page weather.htm sends them. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

  Application app;

  @Before
  public void setup() {
    app = RuntimeEnvironment.getApplication();
    // A device grants INTERNET at install; notifications are taken as already answered.
    shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.POST_NOTIFICATIONS);
  }

  static WebView webview(Activity activity) {
    return activity.findViewById(R.id.webview);
  }

  /** Answers the pending permission request as the system would, and returns what it asked for. */
  static String answer(Activity activity, int result) {
    // The permission request shows up as the next activity started for a result, and its extras
    // carry the names asked for.
    ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
    String[] names = request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
    int[] results = new int[names.length];
    // Every permission asked for gets the same result, so one call answers a whole request.
    java.util.Arrays.fill(results, result);
    shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
    return String.join(",", names);
  }

  MainActivity.WebAppInterface bridge(MainActivity activity) {
    // The page reaches the bridge under the name Android, so that is the key it was registered
    // with on the WebView.
    return (MainActivity.WebAppInterface) shadowOf(webview(activity)).getJavascriptInterface("Android");
  }

  MainActivity started() {
    // With both location permissions granted before onCreate, the page loads at once and no
    // consent dialog is shown.
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
    return Robolectric.setupActivity(MainActivity.class);
  }

  @Test
  public void launchasksconsentandnoloadsthepage() throws Exception {
    MainActivity activity = Robolectric.setupActivity(MainActivity.class);
    // The theme is read from the manifest entry for this activity.
    assertEquals(R.style.Theme_AppCompat, activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0).theme);
    assertNull(shadowOf(webview(activity)).getLastLoadedUrl());

    AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
    assertEquals("Location Permission", shadowOf(dialog).getTitle().toString());
    // Declining the explanation dialog still loads the page.
    dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    // The click's follow-up work is posted to the main looper, so the looper must be idled before
    // the load is checked.
    shadowOf(Looper.getMainLooper()).idle();

    assertEquals("file:///android_asset/weather.htm", shadowOf(webview(activity)).getLastLoadedUrl());
    assertNotNull(bridge(activity));
  }

  @Test
  public void consentasksfinethenbackgroundthenloads() {
    MainActivity activity = Robolectric.setupActivity(MainActivity.class);
    ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    // Fine location is asked for first and on its own. The page stays unloaded until the
    // background location request has been answered too.
    assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, answer(activity, PackageManager.PERMISSION_GRANTED));
    assertNull(shadowOf(webview(activity)).getLastLoadedUrl());
    assertEquals(Manifest.permission.ACCESS_BACKGROUND_LOCATION, answer(activity, PackageManager.PERMISSION_GRANTED));
    assertEquals("file:///android_asset/weather.htm", shadowOf(webview(activity)).getLastLoadedUrl());
  }

  @Test
  public void grantedloadsatonceandlifecyclecallsthepage() {
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    MainActivity activity = controller.get();
    WebView webview = webview(activity);
    assertEquals("file:///android_asset/weather.htm", shadowOf(webview).getLastLoadedUrl());
    assertNull(ShadowAlertDialog.getLatestDialog());

    controller.pause();
    // Pausing, resuming and rotating each evaluate one named function in the page, and the last
    // one evaluated is checked after each step.
    assertEquals("androidlosefocus();", shadowOf(webview).getLastEvaluatedJavascript());
    controller.resume();
    assertEquals("androidgainfocus();", shadowOf(webview).getLastEvaluatedJavascript());
    Configuration landscape = new Configuration(activity.getResources().getConfiguration());
    landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
    controller.configurationChange(landscape);
    assertEquals("androidreshapescreen();", shadowOf(webview).getLastEvaluatedJavascript());
    // configurationChange recreates an activity unless its manifest lets it handle the change
    // itself. Getting the same instance back shows this activity handles rotation without being
    // recreated.
    assertTrue(activity == controller.get());
    activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    // The back key is passed to the page instead of closing the activity.
    assertEquals("androidbackkey();", shadowOf(webview).getLastEvaluatedJavascript());
    assertFalse(activity.isFinishing());
  }

  @Test
  public void wlistswidgetids() {
    MainActivity activity = started();
    assertEquals("", bridge(activity).callandroid("W"));
    int[] ids = shadowOf(AppWidgetManager.getInstance(app)).createWidgets(ZentaliaWeatherWidget.class, R.layout.zentalia_weather_widget_s, 2);
    shadowOf(Looper.getMainLooper()).idle();
    // Each widget id is offset by 10000 and preceded by a comma, so ids 3 and 4 would give
    // ",10003,10004".
    assertEquals("," + (ids[0] + 10000) + "," + (ids[1] + 10000), bridge(activity).callandroid("W"));
  }

  @Test
  public void rreadssettingsandweatherapps() {
    installapp("com.other.weather", "Other Weather");
    installapp("com.other.clock", "Other Clock");
    MainActivity activity = started();
    // With no settings file, the reply starts with the default settings. After the R that closes
    // them comes a P line, then one " label  |  package" line per weather app found, and last the
    // hourly-forecast entry and a closing R.
    String reply = bridge(activity).callandroid("R");
    assertTrue(reply, reply.startsWith("C\nsize=1\ntouchpackage=hourly forecast\n"));
    assertTrue(reply, reply.contains("\nstamp=2\nR\nP\n"));
    assertTrue(reply, reply.contains("\n Other Weather  |  com.other.weather\n"));
    assertTrue(reply, reply.contains(" Zentalia Weather Widget  |  com.zentalia.weatherwidget\n"));
    // The installed clock app is left out of the list, while the other weather app is in it.
    assertFalse(reply, reply.contains("clock"));
    assertTrue(reply, reply.endsWith("\n Bluefield Software Weather Widget  |  hourly forecast\nR"));

    activity.putfile(app, "C\nsize=2\nunits=m\nR", "ZentaliaWeatherSettings.txt");
    // R followed by an id reads that widget's settings. Widget 7 has no file, so the default file
    // is copied to it, as the next assertion confirms.
    assertTrue(bridge(activity).callandroid("R7").startsWith("C\nsize=2\nunits=m\nR\nP\n"));
    assertEquals("C\nsize=2\nunits=m\nR", activity.getfile(app, "ZentaliaWeatherSettings.7.txt"));
  }

  void installapp(String name, String label) {
    PackageInfo info = new PackageInfo();
    info.packageName = name;
    info.applicationInfo = new ApplicationInfo();
    info.applicationInfo.packageName = name;
    info.applicationInfo.nonLocalizedLabel = label;
    shadowOf(app.getPackageManager()).installPackage(info);
  }

  @Test
  public void csavestoastsandredrawsevery() {
    MainActivity activity = started();
    ShadowAppWidgetManager manager = shadowOf(AppWidgetManager.getInstance(app));
    int[] ids = manager.createWidgets(ZentaliaWeatherWidget.class, R.layout.zentalia_weather_widget_s, 2);
    shadowOf(Looper.getMainLooper()).idle();
    // The data file's time is now, so the redraws show current values. The 20 °C reading shows as
    // 20° on the metric widget and as 68° on the other, which has no units=m.
    activity.putfile(app, "C\ntime=" + System.currentTimeMillis() + "\ntemp=20\nR", "ZentaliaWeatherData.txt");

    String settings = "C" + ids[0] + "\nsize=1\nunits=m\nR";
    // C followed by a widget id saves that widget's settings, answers writegood, shows a toast and
    // redraws every widget. The idle lets the redraw broadcasts run before the views are read.
    assertEquals("writegood", bridge(activity).callandroid(settings));
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(settings, activity.getfile(app, "ZentaliaWeatherSettings." + ids[0] + ".txt"));
    assertEquals("RS weather save/redraw - " + ids[0], ShadowToast.getTextOfLatestToast());
    assertEquals("20\u00b0", ((TextView) manager.getViewFor(ids[0]).findViewById(R.id.tvTopLeft)).getText().toString());
    assertEquals("68\u00b0", ((TextView) manager.getViewFor(ids[1]).findViewById(R.id.tvTopLeft)).getText().toString());

    // With no id after the C, the text goes to the default settings file and the toast names it
    // default.
    assertEquals("writegood", bridge(activity).callandroid("C\nsize=2\nR"));
    assertEquals("C\nsize=2\nR", activity.getfile(app, "ZentaliaWeatherSettings.txt"));
    assertEquals("RS weather save/redraw - default", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void csccsavesquietly() {
    MainActivity activity = started();
    // A leading Cs is dropped and the rest is saved as a C command, but no toast is shown.
    assertEquals("writegood", bridge(activity).callandroid("CsC5\nsize=3\nR"));
    assertEquals("C5\nsize=3\nR", activity.getfile(app, "ZentaliaWeatherSettings.5.txt"));
    assertEquals(0, ShadowToast.shownToastCount());
  }

  @Test
  public void uasksforarefresh() {
    MainActivity activity = started();
    // U answers at once with an empty string. The refresh request goes out as a broadcast, and the
    // busy file is marked with 1 and a time.
    assertEquals("", bridge(activity).callandroid("U"));
    shadowOf(Looper.getMainLooper()).idle();
    Intent sent = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
    assertEquals("ACTION_RAVITZWEATHERWIDGET_GETLATLON_3", sent.getAction());
    assertTrue(activity.getfile(app, "ZentaliaWeatherBusy.txt").startsWith("1 "));
  }

  @Test
  public void ireadsresetsandsetstheid() {
    MainActivity.WebAppInterface bridge = bridge(started());
    // With no id file IG answers -1. I?5 stores 5, and IP puts the answer back to -1.
    assertEquals("-1", bridge.callandroid("IG"));
    assertEquals("writegood", bridge.callandroid("I?5"));
    assertEquals("5", bridge.callandroid("IG"));
    bridge.callandroid("IP");
    assertEquals("-1", bridge.callandroid("IG"));
  }

  @Test
  public void ssetsorientation() {
    MainActivity activity = started();
    // SP fixes portrait and SL fixes landscape, while any other letter lets the sensor decide. The
    // reply echoes the command.
    assertEquals("SP", bridge(activity).callandroid("SP"));
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
    bridge(activity).callandroid("SL");
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
    bridge(activity).callandroid("S?");
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, activity.getRequestedOrientation());
  }

  @Test
  public void freadsafile() {
    MainActivity activity = started();
    activity.putfile(app, "C\ntemp=20\nR", "ZentaliaWeatherData.txt");
    // F followed by a file name returns that file's text, or an empty string when the file is
    // missing.
    assertEquals("C\ntemp=20\nR", bridge(activity).callandroid("FZentaliaWeatherData.txt"));
    assertEquals("", bridge(activity).callandroid("Fmissing.txt"));
  }

  @Test
  public void ocloses() {
    MainActivity activity = started();
    bridge(activity).callandroid("O");
    assertTrue(activity.isFinishing());
  }

  @Test
  public void unknowncommandanswersx() {
    // Any command letter the bridge does not know is answered with x.
    assertEquals("x", bridge(started()).callandroid("Q"));
  }
}
