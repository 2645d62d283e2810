/*
 * Exercises the widget receiver through the broadcasts and taps Robolectric delivers. It then
 * checks the rendered views, the files in the external files directory, the notification, the
 * alarms and the activities started. Each send or tap idles the main looper so the receiver's work
 * and any follow-up broadcasts finish before the assertions. Settings live per widget in
 * ZentaliaWeatherSettings.<id>.txt alongside a default file, weather lives in
 * ZentaliaWeatherData.txt, and the fetch window lives in ZentaliaWeatherBusy.txt as a flag and an
 * end time. The later tests call the parsing, direction, busy and size helpers directly.
 */
package com.zentalia.weatherwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Looper;
import android.util.TypedValue;
import android.widget.TextView;

import java.io.File;
import java.text.SimpleDateFormat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** The widget's jobs from their broadcasts and taps, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

  Application app;
  AppWidgetManager appwidgetmanager;
  ShadowAppWidgetManager manager;
  ZentaliaWeatherWidget widget = new ZentaliaWeatherWidget();

  @Before
  public void setup() {
    app = RuntimeEnvironment.getApplication();
    appwidgetmanager = AppWidgetManager.getInstance(app);
    manager = shadowOf(appwidgetmanager);
  }

  void send(Intent intent) {
    // The intent is made explicit so it reaches the widget receiver whatever its action.
    app.sendBroadcast(intent.setComponent(new ComponentName(app, ZentaliaWeatherWidget.class)));
    shadowOf(Looper.getMainLooper()).idle();
  }

  int[] create(int count) {
    // Creating widgets sends broadcasts of its own. Idling lets them write each widget's settings
    // file before the test goes on.
    int[] ids = manager.createWidgets(ZentaliaWeatherWidget.class, R.layout.zentalia_weather_widget_s, count);
    shadowOf(Looper.getMainLooper()).idle();
    return ids;
  }

  void update(int... ids) {
    send(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids));
  }

  void redraw(int id) {
    // Each redraw action carries the widget id in its name as well as in the awid extra.
    send(new Intent("ACTION_RAVITZWEATHERWIDGET_REDRAW_1_" + id).putExtra("awid", id));
  }

  void tap(int id, int viewid) {
    // The click fires the pending intent the widget set on that view.
    manager.getViewFor(id).findViewById(viewid).performClick();
    shadowOf(Looper.getMainLooper()).idle();
  }

  // Sets this widget's touch action, redraws it so the tap target carries it, and taps it.
  void taptouch(int id, String touchpackage) {
    String name = "ZentaliaWeatherSettings." + id + ".txt";
    widget.putfile(app, widget.putsetting(file(name), "touchpackage", touchpackage), name);
    redraw(id);
    tap(id, R.id.tvImage2);
  }

  TextView view(int id, int viewid) {
    return manager.getViewFor(id).findViewById(viewid);
  }

  String text(int id, int viewid) {
    return view(id, viewid).getText().toString();
  }

  int notificationicon() {
    NotificationManager notificationmanager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    // The notification's small icon tells the no-permission state (notallowed) apart from a
    // started refresh (refresh).
    return shadowOf(notificationmanager).getNotification(3007).getSmallIcon().getResId();
  }

  String file(String name) {
    return widget.getfile(app, name);
  }

  boolean exists(String name) {
    return new File(app.getExternalFilesDir(null), name).exists();
  }

  void grantlocation() {
    // Both fine and background location are needed for an update to start a fetch.
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
  }

  @Test
  public void updatewithoutpermissionnotifiesandredrawsevery() {
    int[] ids = create(2);
    update(ids);
    // Without location, the update only notifies and redraws every widget; it starts no fetch, so
    // no busy file appears.
    assertEquals(R.drawable.notallowed, notificationicon());
    assertEquals("X permissions", text(ids[0], R.id.tvBottomLeft));
    assertEquals("X permissions", text(ids[1], R.id.tvBottomLeft));
    assertFalse(exists("ZentaliaWeatherBusy.txt"));
  }

  @Test
  public void updatewithlocationsetsbusyandalarms() {
    int[] ids = create(2);
    grantlocation();
    long now = System.currentTimeMillis();
    update(ids);
    assertEquals(R.drawable.refresh, notificationicon());
    String busy = file("ZentaliaWeatherBusy.txt");
    // The busy file holds 1, a space and the end of the window. Here the end is at least 120000
    // ms, two minutes, after the update.
    assertTrue(busy, busy.startsWith("1 ") && Long.parseLong(busy.substring(2)) >= now + 120000L);
    ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    // Two alarms are scheduled, the next one at least 5 seconds out.
    assertEquals(2, alarms.getScheduledAlarms().size());
    assertTrue(alarms.peekNextScheduledAlarm().getTriggerAtMs() >= now + 5000L);

    // the refresh tap inside the busy window starts nothing new
    tap(ids[0], R.id.tvImage1);
    // The tap shows the notallowed icon and leaves the busy file untouched.
    assertEquals(R.drawable.notallowed, notificationicon());
    assertEquals(busy, file("ZentaliaWeatherBusy.txt"));
  }

  @Test
  public void redrawshowssettingsanddata() {
    grantlocation();
    int id = create(1)[0];
    long now = System.currentTimeMillis();
    // timecolor and alarmcolor are percentages per channel, so 100,0,0 shows as rgb(255,0,0).
    String settings = "C\nsize=1\ntouchpackage=hourly forecast\nbackgroundopacity=50\nbackgroundcolor=0,0,0\nbackgroundcorners=4\n"
        + "timecolor=100,0,0\nalarmcolor=0,0,100\ntextsize=0\nunits=m\ninterval=1060\nstamp=0\nR";
    String data = "C\ntime=" + now + "\ntimeloc=" + now + "\ntimeweb=" + now + "\ndayforecast=Fri\ncity=Westminster Abbey Road\n"
        + "lat=51.5000\nlon=-0.1200\ntemp=21.5\nwind_deg=90\nwind_speed=30\nhumidity=55\nmin=10.0\nmax=22.4\n"
        + "icon=\u2607 Rain\nicon2=\u03C9 Clouds\nR";
    widget.putfile(app, settings, "ZentaliaWeatherSettings." + id + ".txt");
    widget.putfile(app, data, "ZentaliaWeatherData.txt");
    redraw(id);

    String day = new SimpleDateFormat("E").format(now);
    // Metric units round 21.5 to 22°, and min 10.0 and max 22.4 show as 10° and 22°. Wind is 55%
    // humidity with 30 kph from 90 degrees, which reads E.
    assertEquals("22\u00b0", text(id, R.id.tvTopLeft));
    assertEquals(" Fri - ", text(id, R.id.tvTopMiddleU));
    assertEquals("", text(id, R.id.tvTopLightningU));
    assertEquals("\u03C9 Clouds", text(id, R.id.tvTopRightU));
    assertEquals("\u2607", text(id, R.id.tvTopLightningL));
    assertEquals(" Rain", text(id, R.id.tvTopMiddleL));
    assertEquals("22\u00b0", text(id, R.id.tvTopRightL));
    assertEquals("10\u00b0", text(id, R.id.tvMiddleRight2));
    assertEquals("55%  E 30", text(id, R.id.tvMiddleLeft));
    assertEquals(" kph", text(id, R.id.tvMiddleRight));
    // The city is cut to 15 characters plus an ellipsis and placed after the current day name.
    assertEquals(day + "  Westminster Abb\u2026", text(id, R.id.tvBottomLeft));
    assertEquals(Color.rgb(255, 0, 0), view(id, R.id.tvTopLeft).getCurrentTextColor());
    assertEquals(Color.rgb(0, 0, 255), view(id, R.id.tvTopRightL).getCurrentTextColor());

    // imperial units, the coordinates stamp, and data older than four intervals
    widget.putfile(app, settings.replace("units=m", "units=i").replace("stamp=0", "stamp=3"), "ZentaliaWeatherSettings." + id + ".txt");
    // The data time moves back 241 minutes, which the redraw treats as old.
    widget.putfile(app, data.replace("time=" + now, "time=" + (now - 241 * 60000L)), "ZentaliaWeatherData.txt");
    redraw(id);
    // In imperial units 21.5 °C is 71°, 22.4 °C is 72° and 30 kph is 19 mph. stamp=3 shows the
    // coordinates, and the old data turns the temperature to the alarm colour.
    assertEquals("71\u00b0", text(id, R.id.tvTopLeft));
    assertEquals("72\u00b0", text(id, R.id.tvTopRightL));
    assertEquals("55%  E 19", text(id, R.id.tvMiddleLeft));
    assertEquals(" mph", text(id, R.id.tvMiddleRight));
    assertEquals(day + "  51.5000, -0.1200", text(id, R.id.tvBottomLeft));
    assertEquals(Color.rgb(0, 0, 255), view(id, R.id.tvTopLeft).getCurrentTextColor());

    // the times stamp: location and weather times after the city's first three letters
    widget.putfile(app, settings.replace("stamp=0", "stamp=2"), "ZentaliaWeatherSettings." + id + ".txt");
    redraw(id);
    // h:mma gives 3:07PM, which is lowercased to 3:07pm and cut to 3:07p. Both stored times are
    // now, so the same time appears twice.
    String time = new SimpleDateFormat("h:mma").format(now).toLowerCase().replace("m", "");
    assertEquals(day + "  Wes…  " + time + ", " + time, text(id, R.id.tvBottomLeft));
  }

  @Test
  public void resizestoresthesizeandredraws() {
    int id = create(1)[0];
    Bundle options = new Bundle();
    options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 300);
    options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 200);
    appwidgetmanager.updateAppWidgetOptions(id, options);
    send(new Intent(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED)
        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id).putExtra(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, options));

    // A minimum width of 300 with a maximum height of 200 is size class 3. That class is stored in
    // the settings and redrawn with 36 sp text.
    assertEquals("3", widget.getsetting(file("ZentaliaWeatherSettings." + id + ".txt"), "size", "?"));
    float big = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 36, app.getResources().getDisplayMetrics());
    assertEquals(big, view(id, R.id.tvTopLeft).getTextSize(), 0.01f);
  }

  @Test
  public void tapsopenhourlyappandlink() {
    int id = create(1)[0];
    tap(id, R.id.tvImage2);
    // The default touch action opens the hourly dialog, first writing the widget's id for the
    // dialog to read.
    assertEquals("" + id, file("ZentaliaWeatherId.txt"));
    assertEquals(WidgetDialogActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

    widget.putfile(app, "-1", "ZentaliaWeatherId.txt");
    // The other image opens the main activity, also after writing the id.
    tap(id, R.id.tvImage3);
    assertEquals("" + id, file("ZentaliaWeatherId.txt"));
    assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

    // A touch action that is a web address opens it with a view intent.
    taptouch(id, "https://example.com/radar");
    Intent browser = shadowOf(app).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, browser.getAction());
    assertEquals("https://example.com/radar", browser.getDataString());

    // a touch package that is not installed opens nothing
    taptouch(id, "com.example.notinstalled");
    assertEquals(null, shadowOf(app).getNextStartedActivity());
  }

  @Test
  public void removaldeletessettingsfiles() {
    int[] ids = create(2);
    assertTrue(exists("ZentaliaWeatherSettings." + ids[0] + ".txt"));
    // Deleting one widget removes only its own settings file, and the default file stays while
    // widgets remain.
    send(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, ids[0]));
    assertFalse(exists("ZentaliaWeatherSettings." + ids[0] + ".txt"));
    assertTrue(exists("ZentaliaWeatherSettings." + ids[1] + ".txt"));
    assertTrue(exists("ZentaliaWeatherSettings.txt"));

    // The disabled broadcast, sent when the last widget goes, removes the default file too.
    send(new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
    assertFalse(exists("ZentaliaWeatherSettings.txt"));
  }

  @Test
  public void settingstextrules() {
    // getsetting falls back to the given default when the key is missing. putsetting replaces a
    // key in place, or adds it just before the closing R.
    assertEquals("2", widget.getsetting("C\nsize=2\nR", "size", "1"));
    assertEquals("1", widget.getsetting("C\nsize=2\nR", "units", "1"));
    assertEquals("C\nsize=3\nunits=m\nR", widget.putsetting("C\nsize=2\nunits=m\nR", "size", "3"));
    assertEquals("C\nsize=1\nunits=m\nR", widget.putsetting("C\nsize=1\nR", "units", "m"));

    widget.putfile(app, "C\nsize=2\nunits=m\nR", "ZentaliaWeatherSettings.txt");
    // A widget with no settings file gets a copy of the default file.
    assertEquals("C\nsize=2\nunits=m\nR", widget.getsettings(app, 7));
    assertEquals("C\nsize=2\nunits=m\nR", file("ZentaliaWeatherSettings.7.txt"));
    widget.putfile(app, "size=2 with no markers", "ZentaliaWeatherSettings.8.txt");
    // Text lacking the C and R markers is not used, and the built-in defaults come back instead.
    String defaults = widget.getsettings(app, 8);
    assertTrue(defaults.startsWith("C\nsize=1\ntouchpackage=hourly forecast\n") && defaults.endsWith("\nstamp=2\nR"));
  }

  @Test
  public void getfieldrules() {
    // A quoted value is read to its closing quote, and a bare one to the next comma or brace. A
    // missing key, or a value cut off before its end, gives the default.
    assertEquals("Paris", widget.getfield("{\"city\": \"Paris\",\"x\":1}", "city", "?"));
    assertEquals("12.5", widget.getfield("{\"temp_c\": 12.5,\"x\":1}", "temp_c", "?"));
    assertEquals("7", widget.getfield("{\"code\":7}", "code", "?"));
    assertEquals("?", widget.getfield("{\"code\":7}", "humidity", "?"));
    assertEquals("?", widget.getfield("{\"city\":\"Par", "city", "?"));
    assertEquals("?", widget.getfield("{\"city\"", "city", "?"));
  }

  @Test
  public void directionrules() {
    // Degrees map to compass points: 100 gives E, 225 gives SW, and 350 wraps to N. A negative
    // angle gives ?.
    assertEquals("N", widget.direction(0));
    assertEquals("E", widget.direction(100));
    assertEquals("SW", widget.direction(225));
    assertEquals("N", widget.direction(350));
    assertEquals("?", widget.direction(-1));
  }

  @Test
  public void busyanditstimeouts() {
    // busy with 5 only asks. With no busy file it answers false and writes 0 0.
    assertFalse(widget.busy(app, 5));
    assertEquals("0 0", file("ZentaliaWeatherBusy.txt"));
    long now = System.currentTimeMillis();
    // busy with 1 opens a window ending 15 s to 2 min ahead, and busy with 0 closes it.
    widget.busy(app, 1);
    assertTrue(widget.busy(app, 5));
    long end = Long.parseLong(file("ZentaliaWeatherBusy.txt").substring(2));
    assertTrue(end >= now + 15000L && end < now + 120000L);
    widget.busy(app, 0);
    assertFalse(widget.busy(app, 5));
    // A window whose end has passed counts as not busy and is reset to 0 0.
    widget.putfile(app, "1 " + (now - 1), "ZentaliaWeatherBusy.txt");
    assertFalse(widget.busy(app, 5));
    assertEquals("0 0", file("ZentaliaWeatherBusy.txt"));
  }

  @Test
  public void resizesizeclasses() {
    int id = create(1)[0];
    // Before any size options are set, resize returns -1.
    assertEquals(-1, widget.resize(app, appwidgetmanager, id));
    // Each case is a minimum width, a maximum height and the expected class, and the cases pin the
    // edges. 251 wide is class 3 where 250 is class 2, and 161 by 115 is class 2 where 160 wide or
    // 114 high is class 1.
    int[][] cases = {{300, 200, 3}, {251, 160, 3}, {250, 200, 2}, {200, 120, 2}, {161, 115, 2}, {200, 114, 1}, {160, 200, 1}};
    for (int[] c : cases) {
      Bundle options = new Bundle();
      options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, c[0]);
      options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, c[1]);
      appwidgetmanager.updateAppWidgetOptions(id, options);
      assertEquals(c[0] + "x" + c[1], c[2], widget.resize(app, appwidgetmanager, id));
    }
  }
}
