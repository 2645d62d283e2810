/*
 * Runs the widget's weather fetch against a local HTTP server process, started once for the class
 * from stubs/WeatherApi.java, which serves the lines written in startstub. Each test points the
 * fetch at that server through the weatherapi system property, or elsewhere, such as at a socket
 * that never answers or a closed port. It then checks the data file the fetch writes, the widget
 * views redrawn from it, or getweather's return code. The broadcast path runs the fetch off the
 * main thread, so those tests poll for the busy file before reading results. Some tests switch to
 * a comma-decimal locale, and restorelocale puts the default back after each test.
 */
package com.zentalia.weatherwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.location.LocationResult;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.time.LocalTime;
import java.util.Collections;
import java.util.Locale;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** The weather fetch job against the stand-in stubs/WeatherApi.java, and the rules it rests on. */
@RunWith(RobolectricTestRunner.class)
public class WeatherFetchTest {

  static Process stub;
  static int port;

  @BeforeClass
  public static void startstub() throws Exception {
    // The lines go into a temporary file whose path is passed to the server.
    File lines = File.createTempFile("weather", ".txt");
    lines.deleteOnExit();
    // even hours: 21.5 C, 30 kph from the east, rain 80%; odd hours: 10 C, 5 kph from the south, clear
    Files.write(lines.toPath(), "sunrise=07:12 AM\nsunset=04:31 PM\n21.5 30 90 55 80 0 1189\n10 5 180 40 0 0 1000\n".getBytes());
    // Opening and closing a socket on port 0 picks a free port for the server to bind.
    try (ServerSocket free = new ServerSocket(0)) {
      port = free.getLocalPort();
    }
    // The server runs from its source file with the current JDK's java launcher. Its output is
    // discarded so that a full pipe cannot block it.
    stub = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/WeatherApi.java", "" + port, lines.toString())
        .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
    // The connection is retried every 200 ms until the server listens. After about 100 retries,
    // roughly 20 seconds, the last error fails the whole class.
    for (int tries = 0; ; tries++) {
      try (Socket socket = new Socket("127.0.0.1", port)) {
        return;
      } catch (Exception e) {
        if (tries > 100) throw e;
        Thread.sleep(200);
      }
    }
  }

  @AfterClass
  public static void stopstub() {
    stub.destroy();
  }

  Application app;
  ZentaliaWeatherWidget widget = new ZentaliaWeatherWidget();
  Locale locale = Locale.getDefault();

  @Before
  public void setup() {
    app = RuntimeEnvironment.getApplication();
    // Each test starts pointed at the server, and a test may point the property elsewhere.
    System.setProperty("weatherapi", "http://127.0.0.1:" + port);
  }

  @After
  public void restorelocale() {
    Locale.setDefault(locale);
  }

  Intent getweatherbroadcast() {
    Intent intent = new Intent(app, ZentaliaWeatherWidget.class);
    intent.setAction("ACTION_RAVITZWEATHERWIDGET_GETWEATHER_6");
    // The fix goes under the extra key that LocationResult reads, the way the fused provider
    // delivers it.
    intent.putExtra("com.google.android.gms.location.EXTRA_LOCATION_RESULT", LocationResult.create(Collections.singletonList(fix())));
    return intent;
  }

  File file(String name) {
    return new File(app.getExternalFilesDir(null), name);
  }

  // The fetch runs on its own thread and marks the service busy when it ends; its redraws then
  // wait on the main looper.
  void awaitfetch() throws Exception {
    // Up to 300 polls of 100 ms bound the wait to about 30 seconds.
    for (int tries = 0; !file("ZentaliaWeatherBusy.txt").exists() && tries < 300; tries++) {
      Thread.sleep(100);
    }
    shadowOf(Looper.getMainLooper()).idle();
  }

  static Location fix() {
    Location location = new Location("fused");
    location.setLatitude(51.5);
    location.setLongitude(-0.12);
    // The fix is timestamped now, so it counts as current.
    location.setTime(System.currentTimeMillis());
    return location;
  }

  String datafile() throws Exception {
    return new String(Files.readAllBytes(file("ZentaliaWeatherData.txt").toPath()));
  }

  @Test
  public void getweatherbroadcastwritesdataandredraws() throws Exception {
    ShadowAppWidgetManager manager = shadowOf(AppWidgetManager.getInstance(app));
    int id = manager.createWidget(ZentaliaWeatherWidget.class, R.layout.zentalia_weather_widget_s);
    // The server alternates its two lines by hour, so the parity of the current hour picks the
    // expected values.
    boolean even = LocalTime.now().getHour() % 2 == 0;

    app.sendBroadcast(getweatherbroadcast());
    shadowOf(Looper.getMainLooper()).idle();
    awaitfetch();

    String data = datafile();
    assertTrue(data, data.contains("\ntemp=" + (even ? "21.5" : "10") + "\n"));
    assertTrue(data, data.contains("\nhumidity=" + (even ? "55" : "40") + "\n"));
    assertTrue(data, data.contains("\nicon=" + (even ? "\u03C9 Rain" : "Clear") + "\n"));
    // The API's 07:12 AM is stored as 07:12a, and the coordinates keep four decimals.
    assertTrue(data, data.contains("\nsunrise=07:12a\nsunset=04:31p\n"));
    assertTrue(data, data.contains("\nlat=51.5000\nlon=-0.1200\n"));
    String[] hours = widget.getsetting(data, "linec", "").split(",");
    String[] temps = widget.getsetting(data, "linet", "").split(",");
    String[] winds = widget.getsetting(data, "linew", "").split(",");
    int count = 0;
    for (int n = 0; n < hours.length; n++) {
      // Entries with a colon are day labels. The rest are hour numbers, and each hour's
      // temperature and wind must match its line.
      if (hours[n].contains(":")) continue;
      boolean evenhour = Integer.parseInt(hours[n]) % 2 == 0;
      assertEquals(evenhour ? "21.5" : "10.0", temps[n]);
      assertEquals(evenhour ? "E30" : "S5", winds[n]);
      count++;
    }
    // 36 hourly entries are expected, not counting day labels.
    assertEquals(36, count);

    View view = manager.getViewFor(id);
    // Without a settings file the widget shows Fahrenheit and mph: 21.5 °C is 71°, 10 °C is 50°,
    // 30 kph is 19 mph and 5 kph is 3.
    assertEquals(even ? "71\u00b0" : "50\u00b0", ((TextView) view.findViewById(R.id.tvTopLeft)).getText().toString());
    assertEquals(even ? "55%  E 19" : "40%  S 3", ((TextView) view.findViewById(R.id.tvMiddleLeft)).getText().toString());
  }

  @Test
  public void fetchleavesthemainthreadfreeandqueriespointdecimals() throws Exception {
    Locale.setDefault(Locale.GERMANY);
    // This socket accepts the connection but never replies, so the test can read the request while
    // the fetch still waits.
    try (ServerSocket held = new ServerSocket(0)) {
      System.setProperty("weatherapi", "http://127.0.0.1:" + held.getLocalPort());
      app.sendBroadcast(getweatherbroadcast());
      shadowOf(Looper.getMainLooper()).idle();
      // The broadcast has returned and the looper is idle, yet no busy file exists. This shows the
      // fetch is still running off the main thread.
      assertFalse("the fetch ran on the main thread", file("ZentaliaWeatherBusy.txt").exists());
      // accept gives up after 10 seconds instead of hanging the test.
      held.setSoTimeout(10000);
      try (Socket request = held.accept()) {
        String line = new BufferedReader(new InputStreamReader(request.getInputStream())).readLine();
        // Even in a German locale the coordinates go out with points, as 51.5000,-0.1200. The
        // space ends the query before the HTTP version.
        assertTrue(line, line.contains("&q=51.5000,-0.1200 "));
      }
    }
    // Closing the socket without a reply makes the fetch fail, so no data file is written.
    awaitfetch();
    assertFalse(file("ZentaliaWeatherData.txt").exists());
  }

  @Test
  public void commadecimallocalestorespointsthatreadback() throws Exception {
    Locale.setDefault(Locale.GERMANY);
    int id = shadowOf(AppWidgetManager.getInstance(app)).createWidget(ZentaliaWeatherWidget.class, R.layout.zentalia_weather_widget_s);
    // getweather runs the fetch on the calling thread and returns 0 on success.
    assertEquals(0, widget.getweather(app, fix(), ""));
    String data = datafile();
    assertTrue(data, data.contains("\nlat=51.5000\nlon=-0.1200\n"));
    // min and max are stored with a point and four decimals, whatever the locale.
    assertTrue(data, data.matches("(?s).*\nmin=-?\\d+\\.\\d{4}\nmax=-?\\d+\\.\\d{4}\n.*"));
    assertEquals(widget.getsetting(data, "linec", "").split(",").length, widget.getsetting(data, "linet", "").split(",").length);

    // A redraw parses the stored data back. Showing 71° for the day's high proves 21.5 was read as
    // 21.5 despite the comma locale.
    app.sendBroadcast(new Intent("ACTION_RAVITZWEATHERWIDGET_REDRAW_1_" + id).setClass(app, ZentaliaWeatherWidget.class).putExtra("awid", id));
    shadowOf(Looper.getMainLooper()).idle();
    View view = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id);
    assertEquals("71\u00b0", ((TextView) view.findViewById(R.id.tvTopRightL)).getText().toString());
    // Passing the existing data text as the third argument still succeeds.
    assertEquals(0, widget.getweather(app, fix(), data));
  }

  @Test
  public void conditionsmergeandcleanup() {
    // Each entry is a space, a digit and a name. Names with the same digit mostly replace one
    // another with the heavier kept: Drizzle yields to MdRain, HvRain survives Drizzle, and Sleet
    // yields to Hail. Fog and Haze both stay, and ? adds nothing.
    assertEquals(" 0Lightning 8MdRain", widget.updateconditions("", "Lightning MdRain"));
    assertEquals(" 8MdRain", widget.updateconditions(" 8Drizzle", "MdRain"));
    assertEquals(" 8HvRain", widget.updateconditions(" 8HvRain", "Drizzle"));
    assertEquals(" 1HvWind", widget.updateconditions(" 1LtWind", "HvWind"));
    assertEquals(" 1HvWind", widget.updateconditions(" 1HvWind", "LtWind"));
    assertEquals(" 7Hail", widget.updateconditions(" 7Sleet", "Hail"));
    assertEquals(" 6HvSnow", widget.updateconditions(" 6LtSnow", "HvSnow"));
    assertEquals(" 5Fog 5Haze", widget.updateconditions(" 5Fog", "Haze"));
    assertEquals(" 9MdClouds", widget.updateconditions(" 9MdClouds", "?"));

    // fixcond picks the text shown. Rain with lightning gets a glyph before it, and clouds with
    // wind get a different glyph. NoClouds reads Clear, and FrzRn reads FrzRain, winning over
    // NoData.
    assertEquals("\u2607 LtRain", widget.fixcond(app, " 8LtRain 0Lightning 9MdClouds"));
    assertEquals("Clouds", widget.fixcond(app, " 9MdClouds"));
    assertEquals("\u03C9 Clouds", widget.fixcond(app, " 9MdClouds 1LtWind"));
    assertEquals("Clear", widget.fixcond(app, " 9NoClouds"));
    assertEquals("FrzRain", widget.fixcond(app, " 9NoData 4FrzRn"));
    assertEquals("NoData", widget.fixcond(app, " 9NoData"));
  }

  @Test
  public void noreplykeepstheolddatafile() throws Exception {
    // The port is released when the socket closes, so a connection to it is refused.
    try (ServerSocket closed = new ServerSocket(0)) {
      System.setProperty("weatherapi", "http://127.0.0.1:" + closed.getLocalPort());
    }
    widget.putfile(app, "C\ntemp=5\nR", "ZentaliaWeatherData.txt");
    // A failed request returns 2 and leaves the previous data file as it was.
    assertEquals(2, widget.getweather(app, fix(), ""));
    assertEquals("C\ntemp=5\nR", datafile());
  }

  @Test
  public void nolocationatallreturns1() {
    // With no fix and no usable stored coordinates getweather returns 1, even when the stored lat
    // and lon are 9999.
    assertEquals(1, widget.getweather(app, null, ""));
    assertEquals(1, widget.getweather(app, null, "C\nlat=9999\nlon=9999\ntimeloc=5\nR"));
  }
}
