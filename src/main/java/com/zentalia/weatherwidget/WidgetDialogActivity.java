/*
 * Builds a plain-text weather report from files in the app's external files directory and shows it
 * in a scrolling dialog. onCreate reads a widget index, that widget's settings (for units) and the
 * weather data, pulls each value out with getsetting, and formats times to match the device's 12-
 * or 24-hour setting. It then lays out an hourly table in fixed-width columns, scrolls so the
 * table header sits at the top, and closes when the dismiss button is pressed.
 */
package com.zentalia.weatherwidget;

import android.app.Activity;
import android.content.Context;
import android.icu.text.SimpleDateFormat;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Date;

public class WidgetDialogActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.widgetdialog_activity);

        // The id file holds the index of the widget whose numbered settings file is read next.
        int index = Integer.parseInt(getfile(this, "ZentaliaWeatherId.txt"));
        String settings = getfile(this, "ZentaliaWeatherSettings." + index + ".txt");
        String units = getsetting(settings, "units", "i");

        String weatherData = getfile(this, "ZentaliaWeatherData.txt");
        String actiontext = "";
        if (!DateFormat.is24HourFormat(this)) {
            SimpleDateFormat spf = new SimpleDateFormat("E h:mma");
            // timeloc and timeweb are epoch milliseconds; a missing key becomes 0.
            Date loc = new Date(Long.parseLong(getsetting(weatherData, "timeloc", "0")));
            actiontext = "Location: " + spf.format(loc) + "\n";
            Date web = new Date(Long.parseLong(getsetting(weatherData, "timeweb", "0")));
            actiontext += "Weather:  " + spf.format(web) + "\n";
            // Shortens the suffix, so "Mon 3:05PM" becomes "Mon 3:05p".
            actiontext = actiontext.replaceAll("PM", "p").replaceAll("AM", "a");
        } else {
            SimpleDateFormat spf = new SimpleDateFormat("E HH:mm");
            Date loc = new Date(Long.parseLong(getsetting(weatherData, "timeloc", "0")));
            actiontext = "Location: " + spf.format(loc) + "\n";
            Date web = new Date(Long.parseLong(getsetting(weatherData, "timeweb", "0")));
            actiontext += "Weather:  " + spf.format(web) + "\n";
        }
        actiontext += "Lat:      " + getsetting(weatherData, "lat", "?") + "\n";
        actiontext += "Lon:      " + getsetting(weatherData, "lon", "?") + "\n";
        actiontext += "City:     " + getsetting(weatherData, "city", "?") + "\n";
        String rise = getsetting(weatherData, "sunrise", "?");
        // Stored times look like "07:51a"; 12-hour display drops the leading zero, and 24-hour
        // display goes through to24.
        if (rise.length() == 0) rise = "?";
        else if (!rise.equals("?")) if (!DateFormat.is24HourFormat(this)) {
            if (rise.indexOf("0")==0) rise = rise.substring(1);  //07:51a -> 7:51a
        } else rise = to24(rise);
        actiontext += "Sunrise:  " + rise + "\n";
        String set = getsetting(weatherData, "sunset", "?");
        if (set.length() == 0) set = "?";
        else if (!set.equals("?")) if (!DateFormat.is24HourFormat(this)) {
            if (set.indexOf("0")==0) set = set.substring(1);  //07:51a -> 7:51a
        } else set = to24(set); else set = "?";
        actiontext += "Sunset:   " + set + "\n\n";
        // The unit labels line up over the temperature and wind-speed columns of the rows below.
        if (units.equals("i")) actiontext += "           °F    MPH\n";
        else actiontext += "           °C    KPH\n";

        // Four blanks match the width of a day label such as "Mon ", so rows without a label stay
        // aligned.
        final String hdtemp = "    ";
        String pmtxt = "";

        // These lists are parallel by position to linec. Each one needs at least as many entries
        // as linec. Without hourly lines each holds only the placeholder "-", which shows no row.
        String[] tdt = getsetting(weatherData, "linet", "-").split(",");
        String[] tdc = getsetting(weatherData, "linec", "-").split(",");
        String[] tdi = getsetting(weatherData, "linei", "-").split(",");
        String[] tdw = getsetting(weatherData, "linew", "-").split(",");

        String dt = hdtemp;
        for (int n = 0; n < tdc.length; n++) {
            // An entry with a colon is a day marker; its first three characters label only the
            // next printed hour row, after which dt goes back to blanks.
            if (tdc[n].contains(":")) {
                dt = tdc[n].substring(0, 3) + " ";
            } else if (!tdc[n].equals("-")) {
                if (!DateFormat.is24HourFormat(this)) {
                    int hour = Integer.parseInt(tdc[n]);
                    // convert to 12-hour clock
                    if (hour >= 12) {
                        hour -= 12;
                        tdc[n] = "" + hour;
                        pmtxt = "p";
                    } else pmtxt = "a";
                    if (hour == 0) tdc[n] = "12";
                } else {
                    pmtxt = " ";  // no a/p in 24-hour time; the hour is padded below
                }
                if (units.equals("i")) {
                    float tt = Float.parseFloat(tdt[n]);
                    // Temperatures are read as Celsius, so 21.5 gives 21.5*9/5+32 = 70.7, which
                    // rounds to "71°".
                    tdt[n] = Math.round(tt * 9f / 5f + 32f) + "°";
                } else {
                    float tt = Float.parseFloat(tdt[n]);
                    tdt[n] = Math.round(tt) + "°";
                }
                // The two pads right-align to four characters, so "5°" becomes "  5°" while "-12°"
                // is left alone.
                if (tdt[n].length() < 4) tdt[n] = " " + tdt[n];
                if (tdt[n].length() < 4) tdt[n] = " " + tdt[n];
                // Removing digits, '/' and '.' leaves the direction letters, so "12.5NE" gives
                // "ne"; the next step removes those letters to leave the speed.
                String wd = tdw[n].replaceAll("[0-9/.]", "").toLowerCase();
                if (wd.length() < 2) wd = " " + wd;
                float ws = Float.parseFloat(tdw[n].replaceAll("[NESW]", ""));
                String wst;
                // The speed is taken as km/h, so 20 gives 20*0.62137 = 12.43, shown as "12" mph.
                if (units.equals("i")) wst = "" + Math.round(ws * 0.62137f);
                else wst = "" + Math.round(ws);
                if (wst.length() < 2) wst = " " + wst;
                if (tdc[n].length() == 1) tdc[n] = " " + tdc[n];  //pad hour to two characters
                actiontext += dt + tdc[n] + pmtxt + "  " + tdt[n] + "  " + wd + " " + wst + "  " + tdi[n] + "\n";
                dt = hdtemp;
            }
        }

        // Each appended segment ends in a newline, so this removes only the final one.
        actiontext = actiontext.substring(0, actiontext.length() - 1);

        TextView tv = findViewById(R.id.w_dialog_txt);
        ScrollView sv = findViewById(R.id.w_dialog_scroll);
        tv.setText(actiontext);

        // Posting waits until setText's text has been laid out, because getLayout is needed to
        // find the line position.
        sv.post(new Runnable() {
            @Override
            public void run() {
                TextView tt = findViewById(R.id.w_dialog_txt);
                ScrollView ss = findViewById(R.id.w_dialog_scroll);
                ss.scrollTo(0, tt.getLayout().getLineTop(8));
            }
        });

        Button dismissbutton = findViewById(R.id.w_dismiss_btn2);
        dismissbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Morning times only lose the "a", so "07:51a" gives "07:51". Afternoon times add twelve to
     * the hour, so "07:51p" gives "19:51" and "12:15p" gives "24:15".
     */
    public String to24(String aptime) {
        if (aptime.contains("a")) aptime = aptime.replace("a", "");
        else {
            aptime = aptime.replace("p", "");

            aptime = aptime.replace("01:", "13:");
            aptime = aptime.replace("02:", "14:");
            aptime = aptime.replace("03:", "15:");
            aptime = aptime.replace("04:", "16:");
            aptime = aptime.replace("05:", "17:");
            aptime = aptime.replace("06:", "18:");
            aptime = aptime.replace("07:", "19:");
            aptime = aptime.replace("08:", "20:");
            aptime = aptime.replace("09:", "21:");
            aptime = aptime.replace("10:", "22:");
            aptime = aptime.replace("11:", "23:");
            aptime = aptime.replace("12:", "24:");
        }
        return aptime;
    }

    /**
     * Returns the whole file decoded with the platform's default charset, or "" if the file is
     * missing or a read fails.
     */
    public String getfile(Context context, String filename) {
        File wfile = new File(context.getExternalFilesDir(null), filename);
        if (wfile.exists()) {
            try {
                byte[] bytes = Files.readAllBytes(Paths.get(wfile.toString()));
                return new String(bytes);
            } catch (IOException e) {
            }
        }
        return "";
    }

    /**
     * Uses the numbered file for a non-negative index if it exists, otherwise the shared file.
     */
    public String getsettings(Context context, int whichone) {
        String filename = "ZentaliaWeatherSettings.txt";
        if (whichone >= 0) {
            String filename2 = "ZentaliaWeatherSettings." + whichone + ".txt";
            File wfile = new File(context.getExternalFilesDir(null), filename2);
            if (wfile.exists()) filename = filename2;
        }
        String altset = "C\nsize=1\ntouchpackage=com.zentalia.weatherwidget\n" +
                "backgroundopacity=50\nbackgroundcolor=0,0,0\nbackgroundcorners=4\n" +
                "timecolor=100,100,100\nalarmcolor=0,100,100\ntextsize=0\n" +
                "units=i\ninterval=1060\nstamp=1\nR";
        String settings = getfile(context, filename);
        // Valid content must start with 'C' and end with 'R', the same as the built-in defaults.
        // Anything shorter than four characters or not framed that way is replaced by those
        // defaults.
        if (settings.length() < 4 || settings.charAt(0) != altset.charAt(0) ||
                settings.charAt(settings.length() - 1) != altset.charAt(altset.length() - 1))
            settings = altset;
        return settings;
    }

    /**
     * Searches for a newline followed by key and '=', so a key on the first line is never matched,
     * and the first match wins when a key is duplicated. The value runs up to the next newline, so
     * one must follow it. For "C\nunits=m\nR" and key units, start is 1 and the value starts at
     * 1+2+5 = 8, giving "m".
     */
    public String getsetting(String settings, String key, String def) {
        int start = settings.indexOf("\n" + key + "=");
        if (start < 0) return def;
        int end = start + 2 + key.length();
        while (settings.charAt(end) != "\n".charAt(0)) ++end;
        return settings.substring(start + 2 + key.length(), end);
    }
}
