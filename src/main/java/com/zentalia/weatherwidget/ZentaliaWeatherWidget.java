/*
 * Draws a home-screen weather widget from a device location and a web forecast, keeping all state
 * in small text files in the app's external files directory: the default and per-widget settings,
 * the weather data, a busy flag and the tapped widget id. A broadcast for APPWIDGET_UPDATE, or a
 * tap on the left image (GETLATLON), calls setprovider to register fused location updates. Each
 * update comes back as a GETWEATHER broadcast; a worker thread then runs getweather, which writes
 * the data file, and redrawall sends one REDRAW broadcast per widget. Each REDRAW paints that
 * widget from its settings and the data file. Settings and data share one line format, "C", then
 * key=value lines, then "R", which getsetting and putsetting read and edit. The busy file stops a
 * new location request from starting while one is running or timing out.
 */
package com.zentalia.weatherwidget;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.format.DateFormat;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * An AppWidgetProvider is a BroadcastReceiver, so this class keeps no fields; everything one
 * broadcast leaves for the next goes through files or intent extras.
 */
public class ZentaliaWeatherWidget extends AppWidgetProvider {
  @Override
  public void onDisabled(Context context) {
    // With a count of 0, setprovider removes the registered location updates and returns before
    // requesting new ones, so no GETWEATHER broadcasts arrive once the last widget is gone (when
    // Play services are available).
    setprovider(context, 0);

    // Removing the default settings makes a widget added later start again from the built-in
    // defaults in getsettings.
    File file = new File(context.getExternalFilesDir(null), "ZentaliaWeatherSettings.txt");
    if (file.exists()) {
      file.delete();
    }
  } // onDisabled

//-----------------------------------------------------------------------------------------

  @Override
  public void onDeleted(Context context, int[] appWidgetIds) {
    // Settings files are named by widget id, so each removed widget's own file goes; the default
    // settings file is left for the remaining or future widgets.
    for (int j = 0; j < appWidgetIds.length; j++) { // each widget
      File file = new File(context.getExternalFilesDir(null), "ZentaliaWeatherSettings."+appWidgetIds[j]+".txt");
      if (file.exists()) {
        file.delete();
      }
    } // each widget
  } // onDeleted

//-----------------------------------------------------------------------------------------

  @Override
  public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
    // resize may return -1 when the host has not yet reported sizes; that -1 travels in the "size"
    // extra, and onReceive then keeps the stored size.
    int newsize = resize(context, appWidgetManager, appWidgetId);

    Intent intent = new Intent(context, ZentaliaWeatherWidget.class);
    // Any action containing "ACTION_RAVITZWEATHERWIDGET_REDRAW" reaches the drawing branch of
    // onReceive, and "awid" picks the widget to draw.
    intent.setAction("ACTION_RAVITZWEATHERWIDGET_REDRAW_R");
    intent.putExtra("awid", appWidgetId);
    intent.putExtra("size", newsize);
    intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
    // The broadcast is sent at once, so a resize is drawn by the same code in onReceive as every
    // other redraw.
    PendingIntent pendingintent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    try {
      pendingintent.send();
    } catch (PendingIntent.CanceledException e) {
    }
  } // onAppWidgetOptionsChanged

//-----------------------------------------------------------------------------------------

  public int resize(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
    // Maps the host-reported widget box, in dp, to one of three layouts: 1 small, 2 medium, 3 big.
    int minw = -1;
    int maxh = -1;
    int size = 1;
    Bundle options;
    options = appWidgetManager.getAppWidgetOptions(appWidgetId);
    minw = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
    maxh = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);
    // getInt returns 0 for an absent key, so zero or negative values mean the options are not
    // available yet.
    if (minw <= 0 || maxh <= 0) {
      return -1;
    } // options not available yet
    // Both limits must be passed for a larger size: min width 300 and max height 180 give 3, width
    // 200 and height 120 give 2, width 300 and height 100 give 1.
    if (maxh >= 160 && minw > 250) {
      size = 3;
    } else {
      if (maxh >= 115 && minw > 160) {
        size = 2;
      } else {
        size = 1;
      }
    }
    return size;
  } // resize  

//-----------------------------------------------------------------------------------------

  public String updateconditions(String conditions, String cond) {
    // Merges condition words into an accumulated string of entries, each a space, a one-digit sort
    // key and a word, such as " 8LtRain". A cond with spaces is split at the first space and
    // merged left part first, so "Lightning MdRain" into "" gives " 0Lightning 8MdRain". Checks
    // use contains, so "Snow" matches any of LtSnow, MdSnow and HvSnow, and within a family the
    // stronger word replaces the weaker one in place rather than adding a second entry.
    if (cond.contains(" ")) {
      return updateconditions(updateconditions(conditions, cond.substring(0, cond.indexOf(" "))), cond.substring(cond.indexOf(" ") + 1));
    }

    // NoData shares sort key 9 with clouds and is kept at most once; fixcond later drops it when
    // other words are present.
    if (cond.contains("NoData")) {
      if (conditions.contains("NoData")) {
        return conditions;
      } else {
        return conditions + " 9NoData";
      }
    }

    // Lightning gets key 0, so after fixcond sorts the entries it always comes first.
    if (cond.contains("Lightning")) {
      if (conditions.contains("Lightning")) {
        return conditions;
      } else {
        return conditions + " 0Lightning";
      }
    }
    // Tornado, squalls and freezing rain are single-level words, each kept once with its own key.
    if (cond.contains("Tornado")) {
      if (conditions.contains("Tornado")) {
        return conditions;
      } else {
        return conditions + " 2Tornado";
      }
    }
    if (cond.contains("Squalls")) {
      if (conditions.contains("Squalls")) {
        return conditions;
      } else {
        return conditions + " 3Squalls";
      }
    }
    if (cond.contains("FrzRn")) {
      if (conditions.contains("FrzRn")) {
        return conditions;
      } else {
        return conditions + " 4FrzRn";
      }
    }

    // Heavy wind upgrades a light one in place: " 1LtWind" plus HvWind gives " 1HvWind"; an
    // existing HvWind is left unchanged.
    if (cond.contains("HvWind")) { // wind conditions require separate treatment
      if (conditions.contains("Wind")) {
        conditions = conditions.replace("LtWind", "HvWind");
        return conditions;
      } else { // no preexisting wind condition:
        return conditions + " 1HvWind";
      }
    }

    // Light wind never downgrades: any entry containing "Wind" already present keeps the string
    // unchanged.
    if (cond.contains("LtWind")) { // wind conditions require separate treatment
      if (conditions.contains("Wind")) {
        return conditions;
      } else {
        return conditions + " 1LtWind";
      }
    }

    // cond holds a single word here, so this tests membership in the list of obscuring conditions,
    // all with key 5. An empty cond also matches and returns conditions unchanged.
    if (" Fog Smoke Dust Sand Ash Haze ".contains(cond)) {
      if (conditions.contains(cond)) {
        return conditions;
      } else {
        conditions = conditions + " 5" + cond;
        return conditions;
      }
    }

    // HvSnow is added only when no snow entry exists; the replacements then raise any lighter
    // snow, so " 6LtSnow" becomes " 6HvSnow".
    if (cond.contains("HvSnow")) {
      if (!conditions.contains("Snow")) {
        conditions = conditions + " 6" + cond;
      }
      conditions = conditions.replace("MdSnow", "HvSnow");
      conditions = conditions.replace("LtSnow", "HvSnow");
      return conditions;
    }

    // MdSnow lifts LtSnow but leaves an HvSnow entry as it is.
    if (cond.contains("MdSnow")) {
      if (!conditions.contains("Snow")) {
        conditions = conditions + " 6" + cond;
      }
      conditions = conditions.replace("LtSnow", "MdSnow");
      return conditions;
    }

    // LtSnow is added only when no snow entry of any level is present.
    if (cond.contains("LtSnow")) {
      if (conditions.contains("Snow")) {
        return conditions;
      } else {
        return conditions + " 6" + cond;
      }
    }

    // Hail outranks sleet: " 7Sleet" becomes " 7Hail", and Hail is appended only if neither was
    // present.
    if (cond.contains("Hail")) {
      conditions = conditions.replace("Sleet", "Hail");
      if (!conditions.contains("Hail")) {
        conditions = conditions + " 7Hail";
      }
      return conditions;
    }

    // cond contains "Sleet" for both "Sleet" and "LtSleet" from the code table, and either is
    // stored as plain "7Sleet".
    if (cond.contains("Sleet")) {
      if (conditions.contains("Hail") || conditions.contains("Sleet")) {
        return conditions;
      } else {
        return conditions + " 7Sleet";
      }
    }

    // The rain family ranks Mist, Drizzle, LtRain, MdRain, HvRain, all under key 8; HvRain lifts
    // every lower one, so " 8Drizzle" becomes " 8HvRain".
    if (cond.contains("HvRain")) {
      conditions = conditions.replace("MdRain", "HvRain");
      conditions = conditions.replace("LtRain", "HvRain");
      conditions = conditions.replace("Drizzle", "HvRain");
      conditions = conditions.replace("Mist", "HvRain");
      if (!conditions.contains("Rain")) {
        conditions = conditions + " 8" + cond;
      }
      return conditions;
    }

    // MdRain lifts LtRain, Drizzle and Mist; an HvRain entry contains "Rain", so nothing is
    // appended and it stays heavy.
    if (cond.contains("MdRain")) {
      conditions = conditions.replace("LtRain", "MdRain");
      conditions = conditions.replace("Drizzle", "MdRain");
      conditions = conditions.replace("Mist", "MdRain");
      if (!conditions.contains("Rain")) {
        conditions = conditions + " 8" + cond;
      }
      return conditions;
    }

    // LtRain lifts only Drizzle and Mist; any existing Rain entry, of whatever level, blocks
    // appending.
    if (cond.contains("LtRain")) {
      conditions = conditions.replace("Drizzle", "LtRain");
      conditions = conditions.replace("Mist", "LtRain");
      if (!conditions.contains("Rain")) {
        conditions = conditions + " 8" + cond;
      }
      return conditions;
    }

    // Drizzle lifts Mist and is not added when any rain is present.
    if (cond.contains("Drizzle")) {
      conditions = conditions.replace("Mist", "Drizzle");
      if (conditions.contains("Rain") || conditions.contains("Drizzle")) {
        return conditions;
      } else {
        return conditions + " 8Drizzle";
      }
    }

    // Mist is the weakest wet condition and is added only when no rain, drizzle or mist entry
    // exists.
    if (cond.contains("Mist")) {
      if (conditions.contains("Rain") || conditions.contains("Drizzle") || conditions.contains("Mist")) {
        return conditions;
      } else {
        return conditions + " 8Mist";
      }
    }

    // Clouds rank NoClouds, LtClouds, MdClouds, HvClouds under key 9; the heaviest seen wins, so "
    // 9NoClouds" plus HvClouds gives " 9HvClouds".
    if (cond.contains("HvClouds")) {
      if (!conditions.contains("Clouds")) {
        conditions = conditions + " 9HvClouds";
      }
      conditions = conditions.replaceAll("MdClouds", "HvClouds");
      conditions = conditions.replace("LtClouds", "HvClouds");
      conditions = conditions.replace("NoClouds", "HvClouds");
      return conditions;
    }

    // MdClouds lifts LtClouds and NoClouds but leaves HvClouds.
    if (cond.contains("MdClouds")) {
      if (!conditions.contains("Clouds")) {
        conditions = conditions + " 9MdClouds";
      }
      conditions = conditions.replace("LtClouds", "MdClouds");
      conditions = conditions.replace("NoClouds", "MdClouds");
      return conditions;
    }

    // LtClouds lifts only NoClouds.
    if (cond.contains("LtClouds")) {
      if (!conditions.contains("Clouds")) {
        conditions = conditions + " 9LtClouds";
      }
      conditions = conditions.replace("NoClouds", "LtClouds");
      return conditions;
    }

    // NoClouds is added only when no cloud entry exists, so it never overrides a cloudy hour.
    if (cond.contains("NoClouds")) {
      if (conditions.contains("Clouds")) {
        return conditions;
      } else {
        return conditions + " 9NoClouds";
      }
    }

    // Words outside these families, such as the "?" returned for an unknown code, leave conditions
    // unchanged.
    return conditions;
  } // updateconditions

//-----------------------------------------------------------------------------------------

  public String getsettings(Context context, int appWidgetId) {
    // Chooses the settings for one widget. An id of -1, as carried by broadcasts without an "awid"
    // extra, reads the default file. A widget with no file of its own gets a copy of the default
    // settings.
    boolean newsettings = false; // indicates that default settings have been assigned
    String s = "ZentaliaWeatherSettings.txt"; // default

    // Widget ids are non-negative, so a negative id always uses the default file.
    if (appWidgetId >= 0) { // a widget

      s = "ZentaliaWeatherSettings."+appWidgetId+".txt"; // will be used if this file exists, otherwise s is defaulted

      File file = new File(context.getExternalFilesDir(null), s);
      if (!file.exists()) { // this widget does not yet have its own settings
        s = "ZentaliaWeatherSettings.txt"; // copy settings from default file onto this widget
        newsettings = true;
      }
    }

    // getfile returns "" for a missing or unreadable file, which then fails the format check
    // below.
    String settingsfile = getfile(context, s); // settings for this appWidgetId or default

    // A settings text must start with "C", end with "R" and be at least 4 characters long;
    // anything else is replaced by the built-in defaults.
    if (settingsfile.length() < 4 || settingsfile.charAt(0) != "C".charAt(0) || settingsfile.charAt(settingsfile.length() - 1) != "R".charAt(0)){
      settingsfile = "C\nsize=1\ntouchpackage=hourly forecast\nbackgroundopacity=50\nbackgroundcolor=0,0,0\nbackgroundcorners=4\ntimecolor=100,100,100\nalarmcolor=0,100,100\ntextsize=0\nunits=i\ninterval=1060\nstamp=2\nR";
    }

    // The new widget's file is written once, so later changes to the default file do not reach it.
    if (newsettings) {
      putfile(context, settingsfile, "ZentaliaWeatherSettings." + appWidgetId + ".txt"); // store defaults to the new widget
    }

    return settingsfile;
  } // getsettings

//-----------------------------------------------------------------------------------------

  public String getfile(Context context, String filename) {
    // Returns the file's whole text, or "" on a read failure or for a missing file. A missing
    // default settings file is created with the built-in defaults and returned.
    File file = new File(context.getExternalFilesDir(null), filename);
    if (file.exists()) {
      try {
        return new String(Files.readAllBytes(Paths.get(file.toString()))); // read data from file
      } catch (IOException e) {
      }
    } else { // data file does not exist
      // Writing the defaults here means getsettings copies them to new widgets even on a first
      // run.
      if (filename.equals("ZentaliaWeatherSettings.txt")) { // make sure defaults get stored
        String s = "C\nsize=1\ntouchpackage=hourly forecast\nbackgroundopacity=50\nbackgroundcolor=0,0,0\nbackgroundcorners=4\ntimecolor=100,100,100\nalarmcolor=0,100,100\ntextsize=0\nunits=i\ninterval=1060\nstamp=2\nR";
        putfile(context, s, "ZentaliaWeatherSettings.txt");
        return s;
      } else {
        // Callers treat "" as "no data": getsetting on it returns each key's default, and datatime
        // in onReceive becomes 0.
        return "";
      }
    }
    return "";
  } // getfile

//-----------------------------------------------------------------------------------------

  public boolean busy(Context context, int status) {
    // status = 5 = ask busy, returns true if busy
    // status = 1 = set busy for 15 sec, 2 = set busy for 2 min, other = done busy; these return true
    // ZentaliaWeatherBusy.txt: state endtime

    if (status == 5) {
      // The busy file holds "state endtime": a one-digit state at index 0, a space, then an end
      // time in epoch milliseconds, for example "1 " plus now plus 120000.
      File file = new File(context.getExternalFilesDir(null), "ZentaliaWeatherBusy.txt");
      if (!file.exists()) {
        putfile(context, "0 0", "ZentaliaWeatherBusy.txt");
        return false;
      }
      String s = "0 0";
      try {
        s = new String(Files.readAllBytes(Paths.get(file.toString()))); // not busy or busy with time out
      } catch (IOException e) {
      }
      // The parsing relies on that fixed layout: a single digit first and the number starting at
      // index 2.
      int i = Integer.parseInt(s.substring(0, 1));
      long l = Long.parseLong(s.substring(2));
      // A busy state whose end time has passed is treated as not busy and reset to "0 0", so a
      // fetch that never finished blocks new ones for at most two minutes.
      if (i == 1) { // busy
        if (System.currentTimeMillis() <= l) {
          return true; // busy
        }
        putfile(context, "0 0", "ZentaliaWeatherBusy.txt"); // time out passed, force done busy
      }
      return false;
    } else { // busy status
      // Status 1 is set after a fetch ends, refusing new requests for 15 s; status 2 is set before
      // a location request and lasts 2 minutes.
      if (status == 1) { // busy for 15 sec
        putfile(context, "1 " + (System.currentTimeMillis() + 15000L), "ZentaliaWeatherBusy.txt");
      } else if (status == 2) { // busy for 2 min
        putfile(context, "1 " + (System.currentTimeMillis() + 120000L), "ZentaliaWeatherBusy.txt");
      } else { // not busy            
        putfile(context, "0 0", "ZentaliaWeatherBusy.txt");
      }
    }
    // Every set request returns true; only the status 5 query can return false.
    return true;
  } // busy

//-----------------------------------------------------------------------------------------

  public int putfile(Context context, String filestring, String filename) {
    // Writes filestring in full, replacing any earlier content. Returns 0 on success and 1 on an
    // IOException, which getweather checks to discard a partial data file.
    File f = new File(context.getExternalFilesDir(null), filename);
    try (FileOutputStream fos = new FileOutputStream(f)) {
      if (!f.exists()) {
        f.createNewFile();
      }
      // getBytes uses the platform default charset, matching the String constructor used by
      // getfile and busy when reading back.
      fos.write(filestring.getBytes());
      fos.flush();
    } catch (IOException e) {
      // A failed write or close lands here, so callers get 1 without an exception.
      return 1;
    }
    return 0; // 0=okay
  } // putfile

//-----------------------------------------------------------------------------------------

  public int red(String s) {
    // Colors are stored as percentages "r,g,b" from 0 to 100 and scaled by 2.55 to 0..255;
    // "0,100,100" gives red 0, green 255, blue 255.
    return (int) Math.round(Float.parseFloat(s.substring(0, s.indexOf(","))) * 2.55);
  } // red

//-----------------------------------------------------------------------------------------

  public int green(String s) {
    // Drops the first component so the middle one is the text before the next comma.
    s = s.substring(s.indexOf(",") + 1);
    return (int) Math.round(Float.parseFloat(s.substring(0, s.indexOf(","))) * 2.55);
  } // green

//-----------------------------------------------------------------------------------------

  public int blue(String s) {
    // The last component follows the last comma, so this also works when the text has only two
    // parts.
    return (int) Math.round(Float.parseFloat(s.substring(s.lastIndexOf(",") + 1)) * 2.55);
  } // blue

//-----------------------------------------------------------------------------------------

  public int opacity(String s) {
    // Opacity is a percentage too: "100" gives alpha 255 and "0" gives 0.
    return (int) Math.round(Float.parseFloat(s) * 2.55);
  } // opacity

//-----------------------------------------------------------------------------------------

  public String getsetting(String data, String key, String s) {
    // Looks for "\nkey=" so only whole keys at the start of a line match, and the opening "C" line
    // is never taken as a key. Example: "C\nsize=2\nR" with key "size" finds i = 1, the value
    // starts at i + 4 + 2 = 7 and ends at the newline at 8, giving "2".
    int i = data.indexOf("\n" + key + "=");
    if (i < 0) {
      return s;
    }
    // The value must be followed by a newline, which the closing "\nR" of well-formed text
    // supplies.
    int j = i + key.length() + 2;
    while (data.charAt(j) != "\n".charAt(0)) {
      j = j + 1;
    }
    return data.substring(i + key.length() + 2, j);
  } // getsetting

//-----------------------------------------------------------------------------------------

  public String putsetting(String data, String key, String s) { // returns data with the setting replaced or appended
    // Returns data with key set to s. Example: "C\nsize=1\nR" with size 3 keeps everything up to
    // "size=", inserts "3" and keeps "\nR".
    int i = data.indexOf("\n" + key + "=");
    if (i < 0) {
      // For a missing key, the added "\nR\n" ensures an end marker is found. In
      // "C\nsize=1\nR\nR\n" the first "\nR\n" is the original one, so the text becomes
      // "C\nsize=1\nunits=m\nR".
      data = data + "\nR\n"; // appended \nR guarantees an end marker is found
      i = data.indexOf("\nR\n");
      return data.substring(0, i) + "\n" + key + "=" + s + "\nR";
    }
    // Same scan as getsetting: from the first value character to the newline that ends the line.
    int j = i + key.length() + 2;
    while (data.charAt(j) != "\n".charAt(0)) {
      j = j + 1;
    }
    return data.substring(0, i + key.length() + 2) + s + data.substring(j);
  } // putsetting

//-----------------------------------------------------------------------------------------

  public String getfield(String data, String field, String s) { // returns s if bad data or field not found

    // "abc":123 (number field), "abc":"rst" (string field)
    int i, j, k;
    String value;

    // A small JSON reader that takes the first occurrence of "field" anywhere in data, with no
    // notion of nesting. getweather therefore cuts data forward before reading fields of a later
    // section or hour.
    i = data.indexOf("\"" + field + "\"");  // "abc"
    if (i < 0) {
      return s;
    }
    // Skips the quoted name: its length plus its two quote marks.
    i = i + field.length() + 2; // i points beyond "abc"

    // Scans to the colon after the name; reaching the end means there is no value.
    for (j = i; j < data.length() && data.charAt(j) != ":".charAt(0); j++) {
    }
    if (j >= data.length()) {
      return s;
    }
    // Skips spaces after the colon; the value's first character decides string or number.
    for (j++; j < data.length() && data.charAt(j) == " ".charAt(0); j++) {
    }
    if (j >= data.length()) {
      return s;
    }

    // A string value ends at the next quote: "sunrise": "06:12 AM" gives "06:12 AM".
    if (data.charAt(j) == "\"".charAt(0)) { // string value
      // The appended backticks and quote give the scan a stop, so an unterminated string ends
      // inside the marker instead of running past the end.
      data = data + "`````\""; // guarantee anti-overflow
      j++; // advance to start of string value, skip "
      for (k = j; data.charAt(k) != "\"".charAt(0); k++) {
      }
      value = data.substring(j, k);
    } else { // number value
      // A number ends at a comma, a closing brace or a newline; the appended newline is the stop
      // here, and "temp_c": 21.5, gives "21.5" after trim.
      data = data + "`````\n";
      for (k = j; data.charAt(k) != ",".charAt(0) && data.charAt(k) != "}".charAt(0) && data.charAt(k) != "\n".charAt(0); k++) {
      }
      value = data.substring(j, k).trim();
    }

    // A value that reached the appended marker had no real terminator, so the caller's default is
    // returned.
    if (value.contains("`````")) {
      return s; // chances are data was bad
    }
    return value;
  } // getfield

//-----------------------------------------------------------------------------------------

  public String getwebfile(Context context, String urlString) {
    // Fetches urlString with a blocking GET and returns the body with lines joined by "\n", or ""
    // on any failure. HttpURLConnection throws for HTTP error statuses, so those also give "".
    String data = "";

    // Permits network access on the calling thread, so the blocking request below does not throw
    // should it run on a main thread.
    StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
    StrictMode.setThreadPolicy(policy);
    HttpURLConnection connection = null;
    BufferedReader reader = null;
    String result = "";
    boolean needsnewline = false;

    try {
      // Both timeouts are 30 s, so one failing try can block the calling thread for up to about a
      // minute.
      URL url = new URL(urlString);
      connection = (HttpURLConnection) url.openConnection();
      connection.setConnectTimeout(30000); // 30 sec connection timeout
      connection.setReadTimeout(30000);
      // Caching is turned off so each try in getcheckurl reaches the server rather than a stored
      // reply.
      connection.setRequestMethod("GET");
      connection.setRequestProperty("Cache-Control", "no-cache");
      connection.setDefaultUseCaches(false);
      connection.setUseCaches(false);
      connection.connect();
      reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
      String line = "";
      while ((line = reader.readLine()) != null) {
        // The first line is kept as it is and each later one is added after a "\n", so the body
        // has no trailing newline.
        if (needsnewline) {
          line = result + "\n" + line;
        } else {
          needsnewline = true;
        }
        result = line;
      }
      reader.close();
      connection.disconnect();
      return result;
    } catch (Exception e) {
      // Every exception, including a malformed URL or a timeout, lands here and returns "".
      if (connection != null) {
        connection.disconnect(); // releases the socket
      }
    }
    return data;
  } // getwebfile

//-----------------------------------------------------------------------------------------

  public String direction(int a) { // degrees, 0-360
    // Returns the nearest of eight compass points for a bearing in degrees, or "?" for negative
    // input such as the -9999 used when the wind direction is missing.
    if (a < 0) {
      return "?";
    }
    String dirs = "N  NE E  SE S  SW W  NW N  ";
    String s = "";
    // Example: 100 degrees gives 100/45 = 2.22, rounded to 2, which is "E"; 350 gives 7.78,
    // rounded to 8, and modulo 8 is 0, which is "N". The modulo also wraps values above 360.
    a = Math.round(a / 45f) % 8; // nearest of the 8 compass points
    // Each point takes three characters in dirs, padded with spaces, so index 2 starts at 6; trim
    // removes the padding.
    a = a * 3; // points to the left char of the string from dirs
    s = dirs.substring(a, a + 3); // exactly three letters
    s = s.trim();
    return s;
  } // direction

//-----------------------------------------------------------------------------------------

  public void runpackage(Context context, String pckg, int appWidgetId) {
    PendingIntent pendingintent;
    // For this app's own package, the widget id is written first so the opened app can tell which
    // widget was tapped.
    if (pckg.equals("com.zentalia.weatherwidget")) {
      // Records the tapped widget id in ZentaliaWeatherId.txt before this app opens.
      putfile(context, appWidgetId + "", "ZentaliaWeatherId.txt");
    }
    if (pckg.contains("https://")) { // pckg like https:// ....
      Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(pckg));
      pendingintent = PendingIntent.getActivity(context, 0, i, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    } else {
      // Returns null when no launchable activity exists for the package, and the tap then does
      // nothing.
      Intent intent = context.getPackageManager().getLaunchIntentForPackage(pckg); // activate a package
      if (intent == null) {
        return; // not installed, or nothing to launch
      }
      pendingintent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
    try {
      pendingintent.send();
    } catch (PendingIntent.CanceledException e) {
    }
  } // runpackage

//-----------------------------------------------------------------------------------------

  private void setnotification(Context context, int img) {
    // Posts a brief, silent status notification whose icon, img, shows refresh or not-allowed.
    NotificationChannel notificationchannel = null;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      notificationchannel = new NotificationChannel("channel_id", "Notification Channel", NotificationManager.IMPORTANCE_LOW);
      notificationchannel.enableLights(false);
      notificationchannel.enableVibration(false);
      notificationchannel.setSound(null, null);
      notificationchannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
    }

    // Creating a channel that already exists leaves its user-set options, so this can run on every
    // call.
    NotificationManager notificationmanager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    notificationmanager.createNotificationChannel(notificationchannel);

    // The notification removes itself after 4 s.
    Notification notification = new NotificationCompat.Builder(context, "channel_id")
            .setSmallIcon(img)
            .setContentTitle("Zentalia Software Weather Widget")
            .setContentText("")
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setTimeoutAfter(4000L)
            .build();
    // The fixed id 3007 makes each call replace the previous notification instead of stacking.
    notificationmanager.notify(3007, notification);
  } // setnotification

//-----------------------------------------------------------------------------------------

  public String getcheckurl(Context context, String url, String checktoken, String epochfield, long now) { // query url, token searched, epoch field, oldest acceptable time

    // Retries the fetch up to four times, 500 ms apart, until a reply contains the quoted
    // checktoken and its epochfield, in seconds, is at or after now, in milliseconds. Returns ""
    // when no try qualifies.
    String data = "";
    long time = 0;
    for (int a = 0; a <= 3; a++) { // up to 4 tries
      if (a != 0) {
        SystemClock.sleep(500L); // delay between tries
      }
      data = getwebfile(context, url);
      // A missing epoch field reads as 0, which is older than any now, so that reply is retried.
      time = Long.parseLong(getfield(data, epochfield, "0")) * 1000; // unix timestamp in seconds
      // With now set two hours back, a reply stamped three hours ago is rejected and fetched
      // again.
      if (data.contains("\"" + checktoken + "\"") && time >= now) { // this URL returned an acceptable response
        return data;
      }
    }
    return "";
  } // getcheckurl

//-----------------------------------------------------------------------------------------

  public String fixcond(Context context, String cond) {
    // Turns an updateconditions string into display text: entries are ordered by their digit key,
    // the keys are removed and words are shortened. Example: " 9LtClouds 8LtRain 0Lightning" sorts
    // to "0Lightning 8LtRain 9LtClouds", and ends as the lightning symbol followed by "LtRain".
    String[] split = cond.split(" ");
    Arrays.sort(split);
    // Sorting compares whole strings, and each key is one digit, so entries group by key; the
    // empty piece from the leading space sorts first.
    cond = " " + String.join(" ", split);
    // The added leading space puts a space before every digit key, including the first, so the
    // regex removes every key.
    cond = cond.replaceAll(" [0-9]", " ").trim(); // drop the sort prefixes

    // sort prefixes set by updateconditions:
    // lightning: 0
    // wind: 1
    // tornado: 2
    // squalls: 3
    // frzrn: 4
    // others: 5
    // snow: 6
    // sleet, hail: 7
    // rain: 8
    // clouds, no data: 9

    cond = cond.replace("Lightning", "\u2607");
    // Lightning, light wind and heavy wind each become a single character, keeping the label
    // short.
    cond = cond.replace("FrzRn", "FrzRain");
    cond = cond.replace("LtWind", "\u03C9");
    cond = cond.replace("HvWind", "\u0460");

    // Cloud words are kept only when "Clouds" starts within the first seven characters, as when
    // clouds are the leading entry. "LtRain LtClouds", with Clouds at 9, becomes "LtRain", while
    // "NoClouds" alone, with Clouds at 2, stays.
    if (cond.indexOf("Clouds") > 6) {
      cond = cond.replace("HvClouds", "").replace("MdClouds", "").replace("LtClouds", "").replace("NoClouds", "").trim().replace("  ", " ");
    }
    // Medium intensity shows without a prefix: "MdSnow" becomes "Snow", and clear sky reads
    // "Clear".
    cond = cond.replaceAll("Md", "").replace("NoClouds", "Clear").trim();
    cond = cond.replace("  ", " ");

    // A length of exactly 6 means the label is only "NoData", which is then kept.
    if (cond.contains("NoData") && cond.length() != 6) { // NoData only when nothing else is known
      cond = cond.replace("NoData", "").trim();
      cond = cond.replace("  ", " ");
    }    
    return cond;
  } // fixcond

//-----------------------------------------------------------------------------------------

  public int getweather(Context context, Location location, String settings) { // returns 1 no location, 2 no data, 0 success
    // location may be null
    // settings holds the previously stored weather data, may be empty

    double lat, lon;
    long timeloc;

    // Returns 0 after writing ZentaliaWeatherData.txt. The previous data text supplies the last lat,
    // lon and timeloc.
    String codes = getcodes();

    // A null location, as when the update carried no fix, leaves lat, lon and timeloc at 0, so
    // only the stored coordinates can be used.
    if (location != null) {
      lat = location.getLatitude();
      lon = location.getLongitude();
      timeloc = location.getTime();
    } else { // till a new location is determined
      lat = 0;
      lon = 0;
      timeloc = 0;
    }

    // The 9999 defaults mean no coordinates are stored; timelocold then becomes 0 so that any real
    // fix wins.
    double lata = Double.parseDouble(getsetting(settings, "lat", "9999"));
    double lona = Double.parseDouble(getsetting(settings, "lon", "9999"));
    long timelocold = Long.parseLong(getsetting(settings, "timeloc", "0"));
    if (lata == 9999 || lona == 9999) { // regardless
      timelocold = 0;
    }

    // The newer of the new fix and the stored position wins. A fix timed 900 against a stored 1000
    // keeps the stored coordinates and time.
    if (timeloc > timelocold) { // newer location data
      lata = lat;
      lona = lon;
    } else { // no location data or existing data more current, settings remain for lat, lon, timeloc
      timeloc = timelocold;
    }

    // Return code 1 means neither a new nor a stored location exists.
    if (timeloc == 0) { // no location data at all, will update at location refresh
      return 1;
    }
    // The geocoder can block on the network; this runs on the worker thread that onReceive starts
    // for GETWEATHER.
    String cforecast = getcity(context, lata, lona);

    long timenow = System.currentTimeMillis();

    // from 6p on the forecast is for tomorrow
    long millisforecast = timenow;

    // Uses the default time zone. From 18:00 the forecast day is tomorrow: at 19:00 dtf is
    // tomorrow's date and the day name is tomorrow's.
    int hour = Integer.parseInt(new SimpleDateFormat("H").format(timenow));
    if (hour >= 18) {
      millisforecast = millisforecast + 24 * 60 * 60 * 1000;
    }
    // These dates match the "date HH:" prefixes searched for in the hourly entries below.
    String td = "yyyy-MM-dd";
    String dt0 = new SimpleDateFormat(td).format(timenow); // today
    String dt1 = new SimpleDateFormat(td).format(timenow + 24 * 60 * 60 * 1000); // tomorrow
    String dt2 = new SimpleDateFormat(td).format(timenow + 48 * 60 * 60 * 1000); // day after tomorrow
    String dtf = new SimpleDateFormat(td).format(millisforecast); // which forecast day (today or tomorrow)
    String daynameforecast = new SimpleDateFormat("E").format(millisforecast);
    String daynameday0 = new SimpleDateFormat("E").format(timenow);
    String daynameday1 = new SimpleDateFormat("E").format(timenow + 24 * 60 * 60 * 1000);
    String daynameday2 = new SimpleDateFormat("E").format(timenow + 48 * 60 * 60 * 1000);
    String dtld = getsetting(settings, "dtforecast", "1970-01-01");
    // The forecast-day scan continues past midnight, so hours 24 to 30 are looked up on the day
    // after dtf.
    String dtf2 = new SimpleDateFormat("yyyy-MM-dd").format(millisforecast + 24 * 60 * 60 * 1000); // day after dtf
    float fmi;
    float fma;
    if (dtld.equals(dtf)) { // stored data is for the same forecast day
      fmi = Float.parseFloat(getsetting(settings, "min", ""));
      fma = Float.parseFloat(getsetting(settings, "max", ""));
      String fsunrise = getsetting(settings, "sunrise", "7:00");
      String fsunset = getsetting(settings, "sunset", "7:00");
      String fct = getsetting(settings, "ctforecast", "");
      String fst = getsetting(settings, "svforecast", "");
      String ficon2 = getsetting(settings, "icon2", "-1");
    }

    long timetemp = Long.parseLong(getsetting(settings, "timeweb", "0"));

    // The service's base address can be overridden through the "weatherapi" system property; the
    // forecast request asks for three days at "lat,lon".
    String weatherapi = System.getProperty("weatherapi", "https://api.weatherapi.com"); // the service's base address
    String baseurl = weatherapi + "/v1/forecast.json?key=YOUR_API_KEY&days=3&q=";

    // Locale.US fixes the decimal point whatever the device locale; 40.71278 becomes "40.7128".
    String sforecast0 = String.format(Locale.US, "%.4f", lata) + "," + String.format(Locale.US, "%.4f", lona);

    // Replies stamped up to two hours behind the device clock are accepted.
    long tref = timenow - 7200000; // accept data time stamps up to 2 hrs behind the clock
    // Requiring "sunrise" makes sure the reply includes the daily astronomy data read below.
    String data = getcheckurl(context, baseurl + sforecast0, "sunrise", "localtime_epoch", tref);
    if (data.length() == 0) {
      return 2;
    }

    int a = data.indexOf("\"forecast\"");
    if (a < 0) {
      return 2;
    } // no "forecast"

    String data2 = data; // current conditions
    // When the forecast reply has no "current" section, current conditions come from a second
    // query, checked by the presence of "humidity".
    if (!data.contains("\"current\"")) { // current conditions need a separate query
      String baseurl2 = weatherapi + "/v1/current.json?key=YOUR_API_KEY&q=";
      data2 = getcheckurl(context, baseurl2 + sforecast0, "humidity", "localtime_epoch", tref);
      if (data2.length() == 0) { // no data for when it is right now
        return 2;
      }
    }

    // Dropping everything before the "forecast" key keeps the getfield calls below from picking up
    // same-named fields from the current section.
    data = data.substring(a + 4); // now data points to forecast

    // Times are compacted for display: "06:12 AM" becomes "06:12a".
    String sunrise = getfield(data, "sunrise", "07:00").replace("AM", "a").replace("PM", "p").replaceAll(" ", "");
    String sunset = getfield(data, "sunset", "07:00").replace("AM", "a").replace("PM", "p").replaceAll(" ", "");

    String data0 = data; // forecast, searched for the 36 hour lines

    // For today after 06:00, min and max start at the current temperature; otherwise they start at
    // 9998 and -9998 so the first scanned hour replaces both.
    if (dtf.equals(dt0) && hour >= 6) {
      fmi = Float.parseFloat(getfield(data2, "temp_c", "9998"));
      fma = Float.parseFloat(getfield(data2, "temp_c", "-9998"));
    } else {
      fmi = 9998;
      fma = -9998;
    }

    // The service's epoch is in seconds and is kept in milliseconds as timeweb.
    long timeloc2 = Long.parseLong(getfield(data2, "localtime_epoch", "0")); // seconds
    String code = getfield(data2, "code", "-1");
    long timeloc3 = timeloc2 * 1000;
    // Unknown codes yield "?", which updateconditions ignores, leaving the current label empty
    // unless wind is added.
    String s00 = getsetting(codes, code, "?");
    String scond = updateconditions("", s00);

    // Wind arrives in kph and is judged in mph: 30 kph is 18.6 mph, which rounds to 19 and counts
    // as light wind; 25 mph or more is heavy.
    float f = Float.parseFloat(getfield(data2, "wind_kph", "-9999")) * 0.62137f;
    if (Math.round(f) >= 25) {
      scond = updateconditions(scond, "HvWind");
    } else {
      if (Math.round(f) >= 15) {
        scond = updateconditions(scond, "LtWind");
      }
    }
    // scond0 becomes the current-conditions label; scond is then reused for the forecast day.
    String scond0 = fixcond(context, scond);

    int start; // first hour of the forecast day to scan
    // For today after 06:00, the scan starts at the current hour and is seeded with the current
    // condition; otherwise it covers the forecast day from 06:00.
    if (dtf.equals(dt0) && hour >= 6) {
      scond = updateconditions("", getsetting(codes, getfield(data2, "code", "-1"), "?"));
      start = hour;
    } else { // forecast starts at 6 a.m.
      scond = "";
      start = 6;
    }
    String dtf3;
    String s;
    String s1;
    int a1;
    // Hours 24 to 30 map to 00 to 06 on the following day, so the forecast-day label and min/max
    // cover up to 06:00 next morning.
    for (int b = start; b <= 30; b++) { // goes to 6 a.m., scond is condition for the rest of the day
      if (b >= 24) {
        dtf3 = dtf2;
        s = "" + (b - 24 + 100);
      } else {
        dtf3 = dtf;
        s = "" + (b + 100);
      }
      // Adding 100 and dropping the first digit gives two-digit hours: 7 becomes "07", and 26
      // becomes "102", then "02".
      s1 = s.substring(1);
      // Matches the quoted hourly time value of that date and hour; a missing hour is skipped.
      a = data.indexOf("\"" + dtf3 + " " + s1 + ":"); // find this hour
      if (a < 0) {
        continue;
      }
      // data moves forward to the matched hour, so getfield reads that hour's fields, and an hour
      // placed earlier in the reply than the current position cannot be found.
      data = data.substring(a);
      s00 = getsetting(codes, getfield(data, "code", "-1"), "?");
      // A snow or rain word counts only at a 25% or higher chance; "..Snow" also removes its
      // two-letter intensity, so "Lightning MdSnow" at 10% becomes "Lightning".
      if (Integer.parseInt(getfield(data, "chance_of_snow", "0")) < 25) { // 25% or greater get the condition
        s00 = s00.replaceAll("..Snow", "").trim();
        s00 = s00.replace("  ", " ");
      }
      if (Integer.parseInt(getfield(data, "chance_of_rain", "0")) < 25) {
        s00 = s00.replaceAll("..Rain", "").trim();
        s00 = s00.replace("  ", " ");
      }
      // An hour left with no words is recorded as NoData so it still contributes an entry.
      if (s00.length() == 0) {
        s00 = "NoData";
      }
      // The forecast-day label gathers the strongest condition of every scanned hour.
      scond = updateconditions(scond, s00);
      
      f = Float.parseFloat(getfield(data, "temp_c", "-9999"));
      float w = Float.parseFloat(getfield(data, "wind_kph", "-9999")) * 0.62137f;
      if (Math.round(w) >= 25) {
        scond = updateconditions(scond, "HvWind");
      } else {
        if (Math.round(w) >= 15) {
          scond = updateconditions(scond, "LtWind");
        }
      }

      // min and max stay in Celsius and take in every scanned hour.
      if (f < fmi) {
        fmi = f;
      }
      if (f > fma) {
        fma = f;
      }
    }
    // icon2 becomes the forecast-day label.
    String icon2 = fixcond(context, scond);

    // The four rows hold hours, temperatures, conditions and wind as comma-separated values, each
    // day's block starting with "Day:,".
    String linec1 = daynameday0 + ":,";
    String linet1 = daynameday0 + ":,";
    String linei1 = daynameday0 + ":,";
    String linew1 = daynameday0 + ":,";

    int i;
    // Covers the next 36 hours. b passes 24 in every case, and 48 only when the current hour is 12
    // or later, so a third day label appears only then.
    for (int b = hour + 1; b <= hour + 36; b++) {
      if (b == 24) {
        linec1 = linec1 + daynameday1 + ":,";
        linet1 = linet1 + daynameday1 + ":,";
        linei1 = linei1 + daynameday1 + ":,";
        linew1 = linew1 + daynameday1 + ":,";
      }
      // Past 48 the hour belongs to the day after tomorrow, and dt2 is used.
      if (b == 48) {
        linec1 = linec1 + daynameday2 + ":,";
        linet1 = linet1 + daynameday2 + ":,";
        linei1 = linei1 + daynameday2 + ":,";
        linew1 = linew1 + daynameday2 + ":,";
      }

      if (b >= 48) {
        dtf3 = dt2;
      } else {
        if (b >= 24) {
          dtf3 = dt1;
        } else {
          dtf3 = dt0;
        }
      }
      // Wraps to the hour of the day: b = 37 gives 13, written "13".
      s = "" + (b - ((b / 24) * 24) + 100);
      s1 = s.substring(1);
      // data0 moves forward the same way, so later hours must come later in the reply. A missing
      // hour adds nothing to any of the four rows, which keeps them in step.
      a1 = data0.indexOf("\"" + dtf3 + " " + s1 + ":"); // find this hour
      if (a1 >= 0) { // exists
        data0 = data0.substring(a1);

        s00 = getsetting(codes, getfield(data0, "code", "-1"), "?");
        // The chance is rounded to the nearest 10 and capped at 90: 47 gives 50, 96 gives 90, and
        // 4 gives 0, which removes the snow word.
        i = Math.floorDiv(Integer.parseInt(getfield(data0, "chance_of_snow", "0")) + 5, 10) * 10;
        if (i > 90) {
          i = 90;
        }
        if (i < 10) {
          s00 = s00.replaceAll("..Snow", "").trim().replace("  ", " ");
        } else {
          // The percentage is added to the word itself: "MdSnow" at 50% becomes "MdSnow50%", and
          // fixcond then turns it into "Snow50%".
          s00 = s00.replace("Snow", "Snow" + i + "%");
        }
        i = Math.floorDiv(Integer.parseInt(getfield(data0, "chance_of_rain", "0")) + 5, 10) * 10;
        if (i > 90) {
          i = 90;
        }
        if (i < 10) {
          s00 = s00.replaceAll("..Rain", "").trim().replace("  ", " ");
        } else {
          s00 = s00.replace("Rain", "Rain" + i + "%");
        }
        if (s00.length() == 0) {
          s00 = "NoData";
        }
        s = updateconditions("", s00);

        f = Float.parseFloat(getfield(data0, "wind_kph", "-9999")) * 0.62137f;
        if (Math.round(f) >= 25) {
          s = updateconditions(s, "HvWind");
        } else {
          if (Math.round(f) >= 15) {
            s = updateconditions(s, "LtWind");
          }
        }
        s = fixcond(context, s);
        f = Float.parseFloat(getfield(data0, "temp_c", "-9999"));
        // The hour is stored as 0 to 23, temperature in Celsius with one decimal, and wind as a
        // compass point followed by the raw kph value.
        linec1 = linec1 + (b % 24) + ",";
        linet1 = linet1 + String.format(Locale.US, "%.1f", f) + ",";
        linei1 = linei1 + s + ",";
        // A missing wind direction gives "?" from direction rather than a number.
        linew1 = linew1 + direction(Integer.parseInt(getfield(data0, "wind_degree", "-9999"))) + getfield(data0, "wind_kph", "?") + ",";
      }
    }
    // Removes the trailing comma left by the last value.
    String linec = linec1.substring(0, linec1.length() - 1);
    String linet = linet1.substring(0, linet1.length() - 1);
    String linei = linei1.substring(0, linei1.length() - 1);
    String linew = linew1.substring(0, linew1.length() - 1);

    // The data file uses the settings format so getsetting can read it. Keys ending in "e" are
    // readable copies of millisecond times, and the first and last lines are the "C" and "R"
    // markers.
    data = "C\n"
            + "time=" + timenow + "\n"
            + "timee=" + new SimpleDateFormat(td + " HH:mm").format(timenow) + "\n"
            + "timeloc=" + timeloc + "\n"
            + "timeloce=" + new SimpleDateFormat(td + " HH:mm").format(timeloc) + "\n"
            + "timeweb=" + timeloc3 + "\n"
            + "timewebe=" + new SimpleDateFormat(td + " HH:mm").format(timeloc3) + "\n"
            + "dayforecast=" + daynameforecast + "\n"
            + "dtforecast=" + dtf + "\n"
            + "ctforecast=" + cforecast + "\n"
            + "svforecast=W\n"
            + "lat=" + String.format(Locale.US, "%.4f", lata) + "\n"
            + "lon=" + String.format(Locale.US, "%.4f", lona) + "\n"
            + "city=" + cforecast + "\n"
            + "temp=" + getfield(data2, "temp_c", "-9999") + "\n"
            + "wind_deg=" + getfield(data2, "wind_degree", "-9999") + "\n"
            + "wind_speed=" + getfield(data2, "wind_kph", "-9999") + "\n"
            + "humidity=" + getfield(data2, "humidity", "-9999") + "\n"
            + "sunrise=" + sunrise + "\n"
            + "sunset=" + sunset + "\n"
            + "min=" + String.format(Locale.US, "%.4f", fmi) + "\n"
            + "max=" + String.format(Locale.US, "%.4f", fma) + "\n"
            + "icon=" + scond0 + "\n" // current conditions
            + "icon2=" + icon2 + "\n" // forecast day conditions
            + "linec=" + // hours for 36 hours
            linec.trim()
            + "\n"
            + "linet=" + // temps for 36 hours
            linet.trim()
            + "\n"
            + "linei=" + // conditions for 36 hours
            linei.trim()
            + "\n"
            + "linew=" + // wind for 36 hours
            linew.trim()
            + "\n"
            + "R";

    // Any -9999 default left in the text means a required field was missing, so nothing is written
    // and the previous data file stays.
    if (data.contains("-9999")) {
      return 2;
    }

    // A partial write is deleted so readers never parse a truncated file; return code 2 reports
    // it.
    if (putfile(context, data, "ZentaliaWeatherData.txt") != 0) {
      File file = new File(context.getExternalFilesDir(null), "ZentaliaWeatherData.txt");
      if (file.exists()) {
        file.delete();
      }
      return 2; // datafile is bad
    }

    return 0;
  } //getweather

//-----------------------------------------------------------------------------------------

  public void redrawall(Context context, int[] appWidgetIds) { // redraw all widgets
    // Sends each widget its own REDRAW broadcast, which onReceive draws from the current settings
    // and data files.
    for (int b = 0; b < appWidgetIds.length; b++) { // update all widgets
      Intent intent = new Intent(context, ZentaliaWeatherWidget.class);
      // PendingIntent identity ignores extras, so the id in the action is what keeps each widget's
      // PendingIntent separate under request code 1 and FLAG_CANCEL_CURRENT.
      intent.setAction("ACTION_RAVITZWEATHERWIDGET_REDRAW_1_" + appWidgetIds[b]);
      intent.putExtra("awid", appWidgetIds[b]);
      intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
      PendingIntent pendingintent = PendingIntent.getBroadcast(context, 1, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
      try {
        pendingintent.send();
      } catch (PendingIntent.CanceledException e) {
      }
    }
  } // redrawall

//-----------------------------------------------------------------------------------------

  public void setprovider(Context context, int minutes) { // minutes between location updates, 0 = no updates
    // Builds the same GETWEATHER PendingIntent every time, so removing updates for it cancels the
    // earlier registration before a new one is made.
    Intent intent = new Intent(context, ZentaliaWeatherWidget.class);
    intent.setAction("ACTION_RAVITZWEATHERWIDGET_GETWEATHER_6");
    intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
    // FLAG_MUTABLE lets the location service add the LocationResult to the delivered intent.
    PendingIntent pendingintent = PendingIntent.getBroadcast(context, 6, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_MUTABLE);
    if (isGooglePlayServicesAvailable(context)) {
      FusedLocationProviderClient fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(context);
      // Every call cancels the earlier updates, so a call with 0 only stops them.
      if (fusedLocationProviderClient != null) { // cancel any pending updates
        fusedLocationProviderClient.removeLocationUpdates(pendingintent);
      }
      if (minutes == 0) {
        return;
      }
      long interval;
      // minutes is the interval from settings: 60 gives 3,600,000 ms between updates, and the
      // minimum interval equals it.
      interval = minutes * 60000; // 60,000 = 1 minute
      fusedLocationProviderClient.requestLocationUpdates(
              new LocationRequest.Builder(interval)
                      .setWaitForAccurateLocation(false)
                      .setIntervalMillis(interval)
                      .setMinUpdateIntervalMillis(interval)
                      .build(),
              pendingintent);
    } //googleplay
  } //setprovider

//-----------------------------------------------------------------------------------------

  private boolean isGooglePlayServicesAvailable(Context context) {
    // Without Play services, setprovider registers nothing and getcity returns "?".
    GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
    int status = googleApiAvailability.isGooglePlayServicesAvailable(context);
    return status == ConnectionResult.SUCCESS;
  } // isGooglePlayServicesAvailable

//-----------------------------------------------------------------------------------------

  public String getcity(Context context, double lat, double lon) {
    // Names the locality of the first geocoder result for the coordinates.
    boolean playservicesavailable = isGooglePlayServicesAvailable(context);
    // Returns "?" without Play services, on a geocoder failure, or when no address or locality is
    // found.
    String c = "?";

    // Lookup is tried only when Play services are present.
    if (playservicesavailable) {
      Geocoder geocoder = new Geocoder(context, Locale.getDefault());
      List<Address> addresses;
      try {
        addresses = geocoder.getFromLocation(lat, lon, 1);
        // An empty result or a result without a locality keeps "?", which the drawing code treats
        // as an unknown city.
        if (addresses != null && !addresses.isEmpty() && addresses.get(0).getLocality() != null) {
          c = addresses.get(0).getLocality();
        }
      } catch (IOException e) {
      }
    }
    return c;
  } // getcity

//-----------------------------------------------------------------------------------------

  public void disphourly(Context context, int appWidgetId) {
    // Records the widget id in ZentaliaWeatherId.txt before opening the dialog activity.
    putfile(context, appWidgetId + "", "ZentaliaWeatherId.txt");

    // Opens the hourly dialog for the tapped widget; the id file tells the dialog which widget it
    // belongs to.
    Intent hourlyintent = new Intent(context, WidgetDialogActivity.class);
    // A receiver context has no activity task, so starting an activity needs NEW_TASK.
    hourlyintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    context.startActivity(hourlyintent);
  } // disphourly

//-----------------------------------------------------------------------------------------

  @Override
  public void onReceive(Context context, Intent intent) {
    // The base class routes the standard widget broadcasts to onDisabled, onDeleted and
    // onAppWidgetOptionsChanged; every action except DISABLED then continues below.
    super.onReceive(context, intent);
    // onDisabled has deleted the default settings; getsettings below would store them again.
    if (AppWidgetManager.ACTION_APPWIDGET_DISABLED.equals(intent.getAction())) {
      return;
    }

    AppWidgetManager appwidgetmanager = AppWidgetManager.getInstance(context);
    ComponentName componentname = new ComponentName(context, ZentaliaWeatherWidget.class);
    // All widgets of this provider, used for redrawall and the early redraw alarms.
    int[] appWidgetIds = appwidgetmanager.getAppWidgetIds(componentname); // all present app widget ids
    RemoteViews remoteviews = null;

    // Broadcasts without these extras get -1: no new size, and the default settings file.
    int size = intent.getIntExtra("size", -1);
    int appWidgetId = intent.getIntExtra("awid", -1);

    // For a new widget, this call also creates its settings file from the default one.
    String settings = getsettings(context, appWidgetId);

    // The interval is stored with an offset: "1060", the default, gives 60 minutes, and "2030"
    // gives 30.
    int interval = Integer.parseInt(getsetting(settings, "interval", 1000 + 60 + ""));

    if (interval > 2000) {
      interval = interval - 2000;
    } else if (interval > 1000) {
      interval = interval - 1000;
    }

    // A missing data file gives "" and a datatime of 0, which the update branch treats as "no data
    // yet".
    String data = getfile(context, "ZentaliaWeatherData.txt");
    long datatime = Long.parseLong(getsetting(data, "time", "0"));

    if (appWidgetId >= 0) {

      // The size stored in settings is used when the broadcast brings none, and any value outside
      // 0..3 becomes 1.
      int oldsize = Integer.parseInt(getsetting(settings, "size", "1"));

      if (size < 0) {
        size = oldsize;
      } // no size given with the intent

      if (size < 0 || size > 3) {
        size = 1;
      }

      // The file is rewritten only when the size changed.
      if (size != oldsize) { // resize event
        putfile(context, putsetting(settings, "size", "" + size), "ZentaliaWeatherSettings." + appWidgetId + ".txt");
      }

//----------------------------------------------------------------------

      if (size == 3) { // all other sizes look like size 1
        // Layout suffixes b, m and s go with sizes 3, 2 and 1; size 0 also gets the small layout.
        remoteviews = new RemoteViews(context.getPackageName(), R.layout.zentalia_weather_widget_b);
      } else if (size == 2) {
        remoteviews = new RemoteViews(context.getPackageName(), R.layout.zentalia_weather_widget_m);
      } else { //1 or default
        remoteviews = new RemoteViews(context.getPackageName(), R.layout.zentalia_weather_widget_s);
      }
    } // appWidgetId >= 0, a widget

//----------------------------------------------------------------------

    boolean locbackgroundaccessgranted;
    // Background location access is checked from API 29 on; earlier versions check fine location.
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
      locbackgroundaccessgranted = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED; // API 29 and beyond
    } else { // before Android Q
      locbackgroundaccessgranted = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    // user might have disabled location services
    LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    boolean lmenabled;
    // Location mode comes from LocationManager from API 28; older versions read the secure
    // LOCATION_MODE setting.
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
      lmenabled = lm.isLocationEnabled();
    } else {
      lmenabled = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF) != Settings.Secure.LOCATION_MODE_OFF;
    }

    // GPS must be on as well; the three checks decide both the "X" status line and whether a fetch
    // starts.
    boolean gpsenabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);

    String action = intent.getAction();

    // Actions are matched with contains, so id-suffixed names such as "..._REDRAW_1_5" reach the
    // same branch, and the order of the tests decides any overlap.
    if (action.contains("ACTION_RAVITZWEATHERWIDGET_REDRAW")) {

      // draw widget from settings and data file

      String backgroundopacity = getsetting(settings, "backgroundopacity", "100");
      String backgroundcolor = getsetting(settings, "backgroundcolor", "0,0,0");
      String touchpackage = getsetting(settings, "touchpackage", "hourly forecast");
      String units = getsetting(settings, "units", "i");
      // Missing keys fall back to these defaults, but a non-numeric textsize, corners or stamp
      // value makes parseInt throw.
      int textsize = Integer.parseInt(getsetting(settings, "textsize", "0"));
      int rc = Integer.parseInt(getsetting(settings, "backgroundcorners", "4"));
      String timecolor = getsetting(settings, "timecolor", "100,100,100");
      String alarmcolor = getsetting(settings, "alarmcolor", "0,100,100");
      int stamp = Integer.parseInt(getsetting(settings, "stamp", "0"));

      // Only the even corner radii 0 to 12 have drawables; any other value keeps the layout's
      // images.
      if (rc == 0) {
        remoteviews.setImageViewResource(R.id.tvImage1, R.drawable.rounded_corner_l_0);
        remoteviews.setImageViewResource(R.id.tvImage2, R.drawable.rounded_corner_rt_0);
        remoteviews.setImageViewResource(R.id.tvImage3, R.drawable.rounded_corner_rb_0);
      }
      if (rc == 2) {
        remoteviews.setImageViewResource(R.id.tvImage1, R.drawable.rounded_corner_l_2);
        remoteviews.setImageViewResource(R.id.tvImage2, R.drawable.rounded_corner_rt_2);
        remoteviews.setImageViewResource(R.id.tvImage3, R.drawable.rounded_corner_rb_2);
      }
      if (rc == 4) {
        remoteviews.setImageViewResource(R.id.tvImage1, R.drawable.rounded_corner_l_4);
        remoteviews.setImageViewResource(R.id.tvImage2, R.drawable.rounded_corner_rt_4);
        remoteviews.setImageViewResource(R.id.tvImage3, R.drawable.rounded_corner_rb_4);
      }
      if (rc == 6) {
        remoteviews.setImageViewResource(R.id.tvImage1, R.drawable.rounded_corner_l_6);
        remoteviews.setImageViewResource(R.id.tvImage2, R.drawable.rounded_corner_rt_6);
        remoteviews.setImageViewResource(R.id.tvImage3, R.drawable.rounded_corner_rb_6);
      }
      if (rc == 8) {
        remoteviews.setImageViewResource(R.id.tvImage1, R.drawable.rounded_corner_l_8);
        remoteviews.setImageViewResource(R.id.tvImage2, R.drawable.rounded_corner_rt_8);
        remoteviews.setImageViewResource(R.id.tvImage3, R.drawable.rounded_corner_rb_8);
      }
      if (rc == 10) {
        remoteviews.setImageViewResource(R.id.tvImage1, R.drawable.rounded_corner_l_10);
        remoteviews.setImageViewResource(R.id.tvImage2, R.drawable.rounded_corner_rt_10);
        remoteviews.setImageViewResource(R.id.tvImage3, R.drawable.rounded_corner_rb_10);
      }
      if (rc == 12) {
        remoteviews.setImageViewResource(R.id.tvImage1, R.drawable.rounded_corner_l_12);
        remoteviews.setImageViewResource(R.id.tvImage2, R.drawable.rounded_corner_rt_12);
        remoteviews.setImageViewResource(R.id.tvImage3, R.drawable.rounded_corner_rb_12);
      }

      // The three background pieces are tinted and faded together so they read as one panel.
      remoteviews.setInt(R.id.tvImage1, "setColorFilter", Color.rgb(red(backgroundcolor), green(backgroundcolor), blue(backgroundcolor))); // setting image "color"
      remoteviews.setInt(R.id.tvImage2, "setColorFilter", Color.rgb(red(backgroundcolor), green(backgroundcolor), blue(backgroundcolor)));
      remoteviews.setInt(R.id.tvImage3, "setColorFilter", Color.rgb(red(backgroundcolor), green(backgroundcolor), blue(backgroundcolor)));

      remoteviews.setInt(R.id.tvImage1, "setAlpha", opacity(backgroundopacity));
      remoteviews.setInt(R.id.tvImage2, "setAlpha", opacity(backgroundopacity));
      remoteviews.setInt(R.id.tvImage3, "setAlpha", opacity(backgroundopacity));

      // Alarm color marks the forecast-day values, low temperature, status line and forecast
      // lightning.
      remoteviews.setTextColor(R.id.tvTopMiddleU, Color.rgb(red(alarmcolor), green(alarmcolor), blue(alarmcolor)));
      remoteviews.setTextColor(R.id.tvTopRightU, Color.rgb(red(alarmcolor), green(alarmcolor), blue(alarmcolor)));
      remoteviews.setTextColor(R.id.tvTopRightL, Color.rgb(red(alarmcolor), green(alarmcolor), blue(alarmcolor)));
      remoteviews.setTextColor(R.id.tvMiddleRight2, Color.rgb(red(alarmcolor), green(alarmcolor), blue(alarmcolor))); // day temp
      remoteviews.setTextColor(R.id.tvBottomLeft, Color.rgb(red(alarmcolor), green(alarmcolor), blue(alarmcolor)));
      remoteviews.setTextColor(R.id.tvTopLightningU, Color.rgb(red(alarmcolor), green(alarmcolor), blue(alarmcolor)));

      // refresh text color: darker on a bright background, lighter otherwise
      int rd = red(backgroundcolor);
      int gr = green(backgroundcolor);
      int bl = blue(backgroundcolor);
      // A bright background (any channel 191 or more) darkens the refresh text to 67%; otherwise
      // 64 is added. Black 0,0,0 gives 64,64,64, and white 255 gives 170.
      if (Integer.max(Integer.max(rd, gr), bl) >= 191) {
        rd = (int) Math.floor(rd * 0.67);
        gr = (int) Math.floor(gr * 0.67);
        bl = (int) Math.floor(bl * 0.67);
      } else {
        rd = rd + 64;
        gr = gr + 64;
        bl = bl + 64;
      }

      // A dark background has every channel below 191, so adding 64 never exceeds 254.
      remoteviews.setTextColor(R.id.tvBottomRefresh, Color.rgb(rd, gr, bl));

      // time color if location access works and data is up to date, otherwise alarm color
      if (locbackgroundaccessgranted && lmenabled && gpsenabled && Math.abs(System.currentTimeMillis() - datatime) <= interval*4*60000) {
        // Fresh means the data file's time is within four intervals of now in either direction: an
        // interval of 60 allows 240 minutes.
        remoteviews.setTextColor(R.id.tvTopLeft, Color.rgb(red(timecolor), green(timecolor), blue(timecolor)));
        remoteviews.setTextColor(R.id.tvTopMiddleL,  Color.rgb(red(timecolor), green(timecolor), blue(timecolor)));
        remoteviews.setTextColor(R.id.tvMiddleLeft, Color.rgb(red(timecolor), green(timecolor), blue(timecolor)));
        remoteviews.setTextColor(R.id.tvMiddleRight, Color.rgb(red(timecolor), green(timecolor), blue(timecolor)));
        remoteviews.setTextColor(R.id.tvTopLightningL, Color.rgb(red(timecolor), green(timecolor), blue(timecolor)));
      } else {
        remoteviews.setTextColor(R.id.tvTopLeft, Color.rgb(red(alarmcolor), green(alarmcolor), blue(alarmcolor)));
        remoteviews.setTextColor(R.id.tvTopMiddleL,  Color.rgb(red(alarmcolor), green(alarmcolor), blue(alarmcolor)));
        remoteviews.setTextColor(R.id.tvMiddleLeft, Color.rgb(red(alarmcolor), green(alarmcolor), blue(alarmcolor)));
        remoteviews.setTextColor(R.id.tvMiddleRight, Color.rgb(red(alarmcolor), green(alarmcolor), blue(alarmcolor)));
        remoteviews.setTextColor(R.id.tvTopLightningL, Color.rgb(red(alarmcolor), green(alarmcolor), blue(alarmcolor)));
      }

      // Only the width is scaled: textsize 0 gives 0.85, 1 gives 0.95 and 2 gives 1.05.
      float scale = (float) (0.85 + textsize * .10);
      remoteviews.setFloat(R.id.tvTopLeft, "setTextScaleX", scale);
      remoteviews.setFloat(R.id.tvTopMiddleL, "setTextScaleX", scale);
      remoteviews.setFloat(R.id.tvTopRightU, "setTextScaleX", scale);
      remoteviews.setFloat(R.id.tvTopRightL, "setTextScaleX", scale);
      remoteviews.setFloat(R.id.tvMiddleLeft, "setTextScaleX", scale);
      remoteviews.setFloat(R.id.tvMiddleRight, "setTextScaleX", scale);
      remoteviews.setFloat(R.id.tvMiddleRight2, "setTextScaleX", scale);
      remoteviews.setFloat(R.id.tvBottomLeft, "setTextScaleX", scale);
      remoteviews.setFloat(R.id.tvTopMiddleU, "setTextScaleX", scale);

      // tvImage2 opens the chosen touchpackage, or the hourly dialog when it is "hourly forecast".
      Intent intent1 = new Intent(context, ZentaliaWeatherWidget.class);
      // The widget id in the action keeps each widget's tap PendingIntent separate, since extras
      // do not count toward PendingIntent identity.
      intent1.setAction("ACTION_RAVITZWEATHERWIDGET_RUNPACKAGE_2_" + appWidgetId);
      intent1.putExtra("awid", appWidgetId);
      intent1.putExtra("package", touchpackage);
      intent1.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
      PendingIntent pendingintent = PendingIntent.getBroadcast(context, 2, intent1, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
      remoteviews.setOnClickPendingIntent(R.id.tvImage2, pendingintent);

      // tvImage3 always opens this app for the widget.
      Intent intent3 = new Intent(context, ZentaliaWeatherWidget.class);
      intent3.setAction("ACTION_RAVITZWEATHERWIDGET_RUNPACKAGE_1_" + appWidgetId);
      intent3.putExtra("awid", appWidgetId);
      intent3.putExtra("package", "com.zentalia.weatherwidget");
      intent3.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
      PendingIntent pendingintent3 = PendingIntent.getBroadcast(context, 1, intent3, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
      remoteviews.setOnClickPendingIntent(R.id.tvImage3, pendingintent3);

      // tvImage1 starts a new location and weather request through the GETLATLON branch.
      Intent intent4 = new Intent(context, ZentaliaWeatherWidget.class);
      intent4.setAction("ACTION_RAVITZWEATHERWIDGET_GETLATLON_1_" + appWidgetId); // redo
      intent4.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
      PendingIntent pendingintent4 = PendingIntent.getBroadcast(context, 1, intent4, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
      remoteviews.setOnClickPendingIntent(R.id.tvImage1, pendingintent4);

//-------------------------------------------------------------------------------------------

      String cd = getsetting(data, "city", "?");
      // The day name comes from the service's own time of the data, not from the device clock.
      String dayname = new SimpleDateFormat("E").format(Long.parseLong(getsetting(data, "timeweb", "0"))); // current

      String line4 = "";
      // Missing permission is reported alone; otherwise both "location" and "gps" can appear, as
      // in "X location gps".
      if (!locbackgroundaccessgranted || !lmenabled || !gpsenabled) {
        line4 = "X";
        if (!locbackgroundaccessgranted) {
          line4 = line4 + " permissions";
        } else {
          if (!lmenabled) {
            line4 = line4 + " location";
          }
          if (!gpsenabled) {
            line4 = line4 + " gps";
          }
        }
      } else {
        // stamp 0 shows the day and the city. The city is cut to 15 characters with an ellipsis,
        // and a city starting with "?" loses that character.
        if (stamp == 0) {
          // A city equal to "?" is shown as "?".
          if (!cd.equals("?")) {
            if (cd.charAt(0) == "?".charAt(0)) {
              cd = cd.substring(1);
            } else {
              if (cd.length() > 15) {
                cd = cd.substring(0, 15) + "\u2026";
              }
            }
          }
          line4 = dayname + "  " + cd;
        } else if (stamp == 1 || stamp == 2) { // location and data times
          // Stamps 1 and 2 show the day, the city cut to three letters, the location time and the
          // data time.
          String times;
          if (!DateFormat.is24HourFormat(context)) {
            // In 12-hour mode, "7:05PM" becomes "7:05pm" and then "7:05p".
            times = new SimpleDateFormat("h:mma").format(Long.parseLong(getsetting(data, "timeloc", "0"))) + ", " + new SimpleDateFormat("h:mma").format(Long.parseLong(getsetting(data, "timeweb", "0")));
            times = times.toLowerCase();
            times = times.replace("m", "");
          } else { // 24-hour format:
            times = new SimpleDateFormat("HH:mm").format(Long.parseLong(getsetting(data, "timeloc", "0"))) + ", " + new SimpleDateFormat("HH:mm").format(Long.parseLong(getsetting(data, "timeweb", "0")));
          }
          // A city starting with "?" shows as a single "?".
          if (cd.charAt(0) == "?".charAt(0)) {
            line4 = dayname + "  ?  " + times;
          } else {
            if (cd.length() > 3) {
              line4 = dayname + "  " + cd.substring(0, 3) + "…" + "  " + times;
            } else {
              line4 = dayname + "  " + cd + "  " + times;
            }
          }
        } else {
          // Any other stamp shows the stored coordinates in the device locale's number format.
          line4 = dayname + "  " + String.format("%.4f", Double.parseDouble(getsetting(data, "lat", "0"))) + ", " + String.format("%.4f", Double.parseDouble(getsetting(data, "lon", "0")));
        }
      }

//-------------------------------------------------------------------------------------------

      String line1 = getsetting(data, "icon", "?"); // current
      // Humidity is shown as a percentage beside the wind.
      String line2 = getsetting(data, "humidity", "0")+"%";
      String name = getsetting(data, "dayforecast", "?");
      String line1b = getsetting(data, "icon2", "?"); // forecast
      String line1s = "";
      String line1bs = "";

      // Lightning sorts first in fixcond, so its symbol is the label's first character; it moves
      // to its own view, and the rest keeps its leading space.
      if (line1.contains("\u2607")) { // lightning is shown in its own view
        line1 = line1.substring(1);
        line1s = "\u2607";
      }
      if (line1b.contains("\u2607")) {
        line1b = line1b.substring(1);
        line1bs = "\u2607";
      }

      int min;
      int max;
      String temp;
      String wind_deg;
      String speedunit;

      // Data is stored in Celsius and kph. Metric shows it rounded; otherwise 21.5 °C becomes 70.7
      // °F, shown as 71, and 30 kph becomes 19 mph.
      if (units.charAt(0) == "m".charAt(0)) { // metric
        min = Math.round(Float.parseFloat(getsetting(data, "min", "0")));
        max = Math.round(Float.parseFloat(getsetting(data, "max", "0")));
        temp = Math.round(Float.parseFloat(getsetting(data, "temp", "0"))) + "\u00b0";
        wind_deg = direction(Integer.parseInt(getsetting(data, "wind_deg", "0"))) + " " + Math.round(Float.parseFloat(getsetting(data, "wind_speed", "0")));
        speedunit = "kph";
      } else { // degrees F, mph
        min = (int) Math.round(Float.parseFloat(getsetting(data, "min", "0")) * 1.8 + 32);
        max = (int) Math.round(Float.parseFloat(getsetting(data, "max", "0")) * 1.8 + 32);
        temp = Math.round(Float.parseFloat(getsetting(data, "temp", "0")) * 1.8 + 32) + "\u00b0";
        wind_deg = direction(Integer.parseInt(getsetting(data, "wind_deg", "0"))) + " " + Math.round(Float.parseFloat(getsetting(data, "wind_speed", "0")) * 0.62137f);
        speedunit = "mph";
      } 

      remoteviews.setTextViewText(R.id.tvTopLeft, temp);
      remoteviews.setTextViewText(R.id.tvTopMiddleU, " " + name + " - "); // forecast day name + " - "
      remoteviews.setTextViewText(R.id.tvTopLightningU, line1bs); // U lightning
      remoteviews.setTextViewText(R.id.tvTopRightU, line1b); // U conditions
      remoteviews.setTextViewText(R.id.tvTopLightningL, line1s); // L lightning
      remoteviews.setTextViewText(R.id.tvTopMiddleL, line1); // L conditions
      // When no hourly temperature was found, min stays near 9998 and max near -9998, beyond ±500
      // in either unit, and the slots show "? ".
      if (min < 500) {
        remoteviews.setTextViewText(R.id.tvTopRightL, max + "\u00b0"); // high
      } else {
        remoteviews.setTextViewText(R.id.tvTopRightL,"? ");
      }
      if (max > -500) {
        remoteviews.setTextViewText(R.id.tvMiddleRight2, min + "\u00b0");
      } else {
        remoteviews.setTextViewText(R.id.tvMiddleRight2, "? ");
      }
      remoteviews.setTextViewText(R.id.tvMiddleLeft, line2+"  "+wind_deg);
      remoteviews.setTextViewText(R.id.tvMiddleRight, " "+speedunit);
      remoteviews.setTextViewText(R.id.tvBottomLeft, line4);

      // Only the widget named by "awid" is redrawn; the others get their own REDRAW broadcasts.
      appwidgetmanager.updateAppWidget(appWidgetId, remoteviews); // update this widget                      
      return;
    } // REDRAW
    else if (action.contains("APPWIDGET_UPDATE")) {

      // Without location, the not-allowed notification shows and all widgets are redrawn so their
      // status line reads "X ...".
      if (!locbackgroundaccessgranted || !lmenabled || !gpsenabled) {
        setnotification(context, R.drawable.notallowed);
        redrawall(context, appWidgetIds);
        return; // location cannot be obtained

      } else {
        // A request within the busy window is dropped, so repeated taps or updates do not stack
        // location requests.
        if (busy(context, 5)) {
          setnotification(context, R.drawable.notallowed); // avoid busy loop
          return; // service is busy
        }
        // With no data yet, or within 15 minutes of boot, each widget gets a redraw in 5 s so it
        // shows something before the location arrives.
        if (datatime == 0 || SystemClock.elapsedRealtime() < 900000L) { // no data file yet or less than 15 minutes since boot
          AlarmManager alarmmanager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
          for (int i = 0; i < appWidgetIds.length; i++) { // redraw all widgets in 5 sec
            Intent intent3 = new Intent(context, ZentaliaWeatherWidget.class);
            intent3.setAction("ACTION_RAVITZWEATHERWIDGET_REDRAW_2_" + appWidgetIds[i]);
            intent3.putExtra("awid", appWidgetIds[i]);
            intent3.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            PendingIntent pendingintent3 = PendingIntent.getBroadcast(context, 1, intent3, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            // An RTC alarm does not wake the device, and the id in each action keeps each widget's
            // alarm from replacing another's.
            alarmmanager.set(AlarmManager.RTC, System.currentTimeMillis() + 5000L, pendingintent3);
          }
        }

        // The two-minute busy window covers waiting for the location; the GETWEATHER branch
        // shortens it to 15 s once a fetch ends.
        busy(context, 2); // accessing service
        setnotification(context, R.drawable.refresh);
        // Registering again sets the current interval and cancels the previous registration.
        setprovider(context, interval); // 0 kills timer
        return;
      }
    } // APPWIDGET_UPDATE

    else if (action.contains("ACTION_RAVITZWEATHERWIDGET_GETLATLON")) {
      // Same as the update branch, but without the early redraw alarms.
      if (!locbackgroundaccessgranted || !lmenabled || !gpsenabled) {
        setnotification(context, R.drawable.notallowed);
        redrawall(context, appWidgetIds);
        return; // location cannot be obtained
      }
      // A tap while busy only shows the not-allowed notification.
      if (busy(context, 5)) {
        setnotification(context, R.drawable.notallowed);
        return; // service is busy
      }
      // From here on, the flow matches the update branch: busy for two minutes, refresh
      // notification, location request.
      busy(context, 2); // accessing service
      setnotification(context, R.drawable.refresh);
      setprovider(context, interval);
      return;
    } // ACTION_RAVITZWEATHERWIDGET_GETLATLON

    else if (action.contains("ACTION_RAVITZWEATHERWIDGET_GETWEATHER")) {

      // location update delivered by the fused location provider: get weather data and redraw

      Location location = null;

      // Only intents from the fused location service carry a LocationResult; anything else ends
      // with the 15 s busy window.
      if (LocationResult.hasResult(intent)) {
        LocationResult locationresult = LocationResult.extractResult(intent);
        if (locationresult != null) {
          location = locationresult.getLastLocation();
        }

      // A result without a last location still runs the fetch, and getweather then uses the stored
      // coordinates.
      if (locationresult != null) {
        // The fetch waits on the network, so it runs on its own thread, and goAsync keeps the
        // broadcast alive until it ends.
        final Location fix = location;
        // finish must be called on every path of the thread, or the system treats the broadcast as
        // still running.
        final PendingResult pendingresult = goAsync();
        new Thread(new Runnable() {
          @Override
          public void run() {
            // The previous data text acts as getweather's settings, supplying the last coordinates
            // and location time; any non-zero result leaves the data file and widgets as they
            // were.
            if (getweather(context, fix, data) != 0) {
              busy(context, 1); // failure
              pendingresult.finish();
              return;
            }

            redrawall(context, appWidgetIds);
            // Success also ends with the 15 s busy window, which spaces out back-to-back location
            // updates.
            busy(context, 1);
            pendingresult.finish();
          }
        }).start();
        return;
        }

        // A result that could not be extracted ends the request without a fetch.
        busy(context, 1); // error
        return;
      }

      // No result ends the request the same way.
      busy(context, 1); // no location result
      return;
    } // ACTION_RAVITZWEATHERWIDGET_GETWEATHER

    else if (action.contains("ACTION_RAVITZWEATHERWIDGET_RUNPACKAGE")) {
      // "hourly forecast" selects the built-in dialog; any other value is a package name or an
      // https address for runpackage.
      if (intent.getStringExtra("package").equals("hourly forecast")) {
        disphourly(context, appWidgetId);
      } else {
        runpackage(context, intent.getStringExtra("package"), appWidgetId);
      }
    }

  } //onReceive

//-----------------------------------------------------------------------------------------

  public String getcodes() {
    // Maps the service's numeric condition codes to the condition words used by updateconditions,
    // one "code=words" line each, read with getsetting. The first line has no newline before it,
    // so getsetting cannot match it; a code of -1 still yields "?" through the caller's default.
    return
        "-1=?\n" +
                "1000=NoClouds\n" +
                "1003=LtClouds\n" +
                "1006=MdClouds\n" +
                "1009=HvClouds\n" +
                "1030=Mist\n" +
                "1063=MdRain\n" +
                "1066=MdSnow\n" +
                "1069=Sleet\n" +
                "1072=FrzRn\n" +
                "1087=Lightning\n" +
                "1114=MdSnow\n" +
                "1117=HvSnow\n" +
                "1135=Fog\n" +
                "1147=Fog\n" +
                "1150=Drizzle\n" +
                "1153=Drizzle\n" +
                "1168=FrzRn\n" +
                "1171=FrzRn\n" +
                "1180=LtRain\n" +
                "1183=LtRain\n" +
                "1186=MdRain\n" +
                "1189=MdRain\n" +
                "1192=HvRain\n" +
                "1195=HvRain\n" +
                "1198=FrzRn\n" +
                "1201=FrzRn\n" +
                "1204=Sleet\n" +
                "1207=Sleet\n" +
                "1210=LtSnow\n" +
                "1213=LtSnow\n" +
                "1216=MdSnow\n" +
                "1219=MdSnow\n" +
                "1222=HvSnow\n" +
                "1225=HvSnow\n" +
                "1237=Hail\n" +
                "1240=LtRain\n" +
                "1243=MdRain\n" +
                "1246=HvRain\n" +
                "1249=LtSleet\n" +
                "1252=Sleet\n" +
                "1255=LtSnow\n" + 
                "1258=MdSnow\n" + 
                "1261=Hail\n" + 
                "1264=Hail\n" + 
                "1273=Lightning MdRain\n" +
                "1276=Lightning MdRain\n" +
                "1279=Lightning MdSnow\n" +
                "";
  } //getcodes


}
