/*
 * Checks the hourly dialog activity's text against files written before it starts. The id file
 * picks widget 5, whose settings file sets imperial units, and the data file supplies the times,
 * the place and four hourly entries. The dialog reads these files when it is set up, so every
 * putfile call must come before setupActivity.
 */
package com.zentalia.weatherwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.widget.TextView;

import java.text.SimpleDateFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HourlyDialogTest {

  @Test
  public void showsthetimesplaceandhourlytable() {
    Application app = RuntimeEnvironment.getApplication();
    ZentaliaWeatherWidget widget = new ZentaliaWeatherWidget();
    widget.putfile(app, "5", "ZentaliaWeatherId.txt");
    widget.putfile(app, "C\nsize=1\nunits=i\nR", "ZentaliaWeatherSettings.5.txt");
    // linec holds day labels ending in a colon, each followed by hour numbers. linet, linei and
    // linew give each hour's temperature, condition and wind in the same positions.
    widget.putfile(app, "C\ntimeloc=0\ntimeweb=0\nlat=51.5000\nlon=-0.1200\ncity=London\nsunrise=07:12a\nsunset=04:31p\n"
        + "linec=Thu:,22,23,Fri:,0,1\nlinet=Thu:,21.5,10.0,Fri:,-2.0,0.0\n"
        + "linei=Thu:,Rain,Clear,Fri:,Snow,Clear\nlinew=Thu:,E30,S5,Fri:,N12.5,W0\nR", "ZentaliaWeatherData.txt");

    WidgetDialogActivity dialog = Robolectric.setupActivity(WidgetDialogActivity.class);
    String text = ((TextView) dialog.findViewById(R.id.w_dialog_txt)).getText().toString();
    // timeloc and timeweb of 0 show as the epoch in the default zone, with AM/PM cut to a or p.
    // The expected header is therefore built the same way rather than written out.
    String epoch = new SimpleDateFormat("E h:mma").format(0L).replace("AM", "a").replace("PM", "p");
    assertTrue(text, text.startsWith("Location: " + epoch + "\nWeather:  " + epoch + "\n"));
    assertTrue(text, text.contains("Lat:      51.5000\nLon:      -0.1200\nCity:     London\n"));
    assertTrue(text, text.contains("Sunrise:  7:12a\nSunset:   4:31p\n\n           \u00b0F    MPH\n"));
    // Hours 22, 23, 0 and 1 show as 10p, 11p, 12a and 1a. Celsius becomes whole Fahrenheit, so
    // 21.5 gives 71 and -2.0 gives 28. Wind in kph becomes mph with a lower-case direction, so E30
    // gives e 19 and N12.5 gives n 8. The day label appears only on its first hour.
    assertTrue(text, text.endsWith("Thu 10p   71\u00b0   e 19  Rain\n    11p   50\u00b0   s  3  Clear\n"
        + "Fri 12a   28\u00b0   n  8  Snow\n     1a   32\u00b0   w  0  Clear"));

    dialog.findViewById(R.id.w_dismiss_btn2).performClick();
    assertTrue(dialog.isFinishing());
  }

  @Test
  public void nodatafileyetshowsthedefaultsandnorows() {
    Application app = RuntimeEnvironment.getApplication();
    new ZentaliaWeatherWidget().putfile(app, "5", "ZentaliaWeatherId.txt");

    WidgetDialogActivity dialog = Robolectric.setupActivity(WidgetDialogActivity.class);
    String text = ((TextView) dialog.findViewById(R.id.w_dialog_txt)).getText().toString();
    // With no data file every field reads ?, and the text stops at the units header with no hourly
    // rows.
    assertTrue(text, text.endsWith("City:     ?\nSunrise:  ?\nSunset:   ?\n\n           \u00b0F    MPH"));
  }

  @Test
  public void to24rules() {
    WidgetDialogActivity dialog = new WidgetDialogActivity();
    // A p time has 12 added to its hour and an a time keeps its hour, so 07:51p gives 19:51.
    assertEquals("19:51", dialog.to24("07:51p"));
    assertEquals("07:51", dialog.to24("07:51a"));
    assertEquals("24:05", dialog.to24("12:05p"));
  }
}
