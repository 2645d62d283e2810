/*
 * Hosts a WebView page that runs the widget's settings screen and talks to Java through a bridge
 * named "Android". onCreate first walks the user through notification and location permission
 * requests. setupwebview then loads the bundled page: right away, after a declined consent dialog,
 * or once onRequestPermissionsResult sees the final answer. The page calls callandroid with short
 * command strings to read and write text files in the app's external files directory, set
 * orientation, list widget ids and ask the widget provider to refresh. Pause, resume,
 * configuration and back-key events are forwarded to named functions on the page.
 */
package com.zentalia.weatherwidget;

import android.Manifest;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

public class MainActivity extends AppCompatActivity {

    /**
     * Set once the page is loaded. Several paths call setupwebview (both "No" buttons and most
     * permission results), and this flag keeps the bridge from being added and the page reloaded a
     * second time.
     */
    boolean webviewloaded = false;

    /**
     * Looks up the WebView by id, so it needs setContentView to have run first. The bridge is
     * registered before loadUrl so the page can reach it from its first script.
     */
    public void setupwebview(){
        if(webviewloaded){return;}
        WebView wview = findViewById(R.id.webview);
        wview.getSettings().setJavaScriptEnabled(true);
        wview.addJavascriptInterface(new WebAppInterface(this), "Android");
        wview.setBackgroundColor(0xFF002040);
        wview.loadUrl("file:///android_asset/weather.htm");
        webviewloaded=true;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // permits ends up holding at most one code: "|l" when fine location is missing, or "|a"
        // when on API 29+ fine location is held but background is not. An empty string means there
        // is nothing to ask, and the page loads at once.
        String permits="";
        boolean has29=false;
        String locmsg="RS Weather Widget tracks your location to show local weather data. Location permission is required.\n\n";
        locmsg+="Touch \"I Consent\" (below) - Android will prompt you for permission, choose \"Allow\".\n\n";
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){// api 29, background location is a separate permission
            has29=true;
            locmsg="RS Weather Widget tracks your location to show local weather data. Foreground and background location permissions are required.\n\n";
            locmsg+="Touch \"I  Consent\" (below) - Android will prompt you for foreground access, choose \"While using the app\". Then it will prompt you for background permission, choose \"Allow all the time\".\n\n";
        }
        locmsg+="Bluefield Software Weather Widget accesses your phone location, when the widget is visible or not, to provide current local weather conditions. ";
        locmsg+="The current user location (latitude, longitude, city) is sent to a weather service via HTTPS, with no other personal information, to retrieve weather data. ";
        locmsg+="Old location information is deleted when new location information is obtained. Other than this, no user information is accessed, stored, used, shared, sold, or uploaded.";

        // These requests are fired without waiting. A notification result matches nothing in
        // onRequestPermissionsResult's loop, so it falls through and loads the page.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {// 33
            if(ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED)
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, 7);
        }

        // An INTERNET entry in a result makes onRequestPermissionsResult return early, so that
        // result never loads the page.
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED)
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.INTERNET}, 3);

        locmsg+="\n\nPrivacy Policy - https://privacy.bluefield.example/rsprivacy.htm";

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) permits+="|l";
        else if(has29&&ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED) permits+="|a";

        if(permits.length()>0){
            // With fine location missing, the dialog asks for it with request code 1. On API 29+,
            // a grant then chains the background request in onRequestPermissionsResult.
            if( permits.indexOf("|l")==0){
                AlertDialog alert=new AlertDialog.Builder(this).setTitle("Location Permission").setMessage(locmsg)
                .setPositiveButton("I Consent",new DialogInterface.OnClickListener(){
                    public void onClick(DialogInterface dialog, int which) { ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION }, 1);
                }}).setNegativeButton("No",new DialogInterface.OnClickListener(){
                    // Declining still loads the page, just without location access.
                    public void onClick(DialogInterface dialog, int which) {setupwebview();
                }}).create();alert.show();
            }
            else if(has29){
                // Here fine location is already held on API 29+, so only background location is
                // asked for, with code 2.
                AlertDialog alert=new AlertDialog.Builder(this).setTitle("Location Permission").setMessage(locmsg)
                        .setPositiveButton("I Consent",new DialogInterface.OnClickListener(){
                            public void onClick(DialogInterface dialog, int which) { ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION }, 2);
                            }}).setNegativeButton("No",new DialogInterface.OnClickListener(){
                            public void onClick(DialogInterface dialog, int which) {setupwebview();
                            }}).create();alert.show();
            }else setupwebview();
        }
        else
            setupwebview();


    }

    @Override
    public void onRequestPermissionsResult(int reqcode, String perms[], int gres[]) {
        boolean has29=false;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)has29=true;// 29
        for( int jx = 0; jx < perms.length; jx++) {
            if(perms[jx].equals(Manifest.permission.INTERNET)){
                return;}
            if((!has29)&&(perms[jx].equals(Manifest.permission.ACCESS_FINE_LOCATION)))
                break;
            if((has29)&&(perms[jx].equals(Manifest.permission.ACCESS_BACKGROUND_LOCATION)))
                break;
            if(has29){// foreground granted, now ask for background
                // The page loads only after the chained background result arrives.
                if(perms[jx].equals(Manifest.permission.ACCESS_FINE_LOCATION)&&(gres[jx]==PackageManager.PERMISSION_GRANTED)){
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION }, 2);
                    return;
                }
            }
        }
        setupwebview();
    }

    @Override
    protected void onPause() {
        super.onPause();
        WebView wview=findViewById(R.id.webview);
        // Pause and resume are handed to the page's own focus functions; a null callback discards
        // whatever the script returns.
        wview.evaluateJavascript("androidlosefocus();",null);
    }
    @Override
    protected void onResume() {
        super.onResume();
        WebView wview=findViewById(R.id.webview);
        wview.evaluateJavascript("androidgainfocus();",null);
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        WebView wview=findViewById(R.id.webview);
        wview.evaluateJavascript("androidreshapescreen();",null);
    }

    @Override
    public void onBackPressed()
    {
        // super is not called, so back never closes the activity by itself. The page's
        // androidbackkey decides what happens, and it can close the activity by sending "O" to
        // callandroid.
        WebView wview=findViewById(R.id.webview);
        wview.evaluateJavascript("androidbackkey();",null);
    }

    public class WebAppInterface {
        Context mContext;

        WebAppInterface(Context c) {
            mContext = c;
        }

        @JavascriptInterface
        public String callandroid(String wintent)
        {
            String text="";
            String result="";
            String spreturn;
            if(wintent.charAt(0)==("O").charAt(0)){finish();}
            else if(wintent.charAt(0)==("I").charAt(0)){
                // "IG" returns the stored id text, or "-1" when the file is missing or empty. "IP"
                // stores "-1". Any other "I" command stores everything after its first two
                // characters, so "IX42" stores "42".
                if(wintent.charAt(1)==("G").charAt(0)){
                    result=getfile(mContext,"ZentaliaWeatherId.txt");
                    if(result.length()==0)result="-1";
                    return result;
                }
                else if(wintent.equals("IP")){
                    result=putfile(mContext,"-1","ZentaliaWeatherId.txt");
                }
                else{
                    result=putfile(mContext,wintent.substring(2),"ZentaliaWeatherId.txt");
                }
            }
            else if(wintent.charAt(0)==("S").charAt(0)){
                // "SP" locks portrait, "SL" locks landscape, and any other second character
                // returns to sensor rotation; the command is echoed back.
                if(wintent.charAt(1)==("P").charAt(0))setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                else if(wintent.charAt(1)==("L").charAt(0))setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                else setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                return wintent;
            }
            else if(wintent.charAt(0)==("W").charAt(0)){
                // Replies with each placed widget id plus 10000, each preceded by a comma: ids 5
                // and 12 give ",10005,10012", and no widgets give "".
                ComponentName widget=new ComponentName(mContext,ZentaliaWeatherWidget.class);
                AppWidgetManager man=AppWidgetManager.getInstance(mContext);
                int[] ids = man.getAppWidgetIds(widget);
                for (int i=0; i < ids.length; i++) {
                    text+=","+String.valueOf(ids[i]+10000);
                }
                return text;
            }
            else if(wintent.charAt(0)==("F").charAt(0)){
                // Returns the contents of the named file in the external files directory, or ""
                // when it is missing or unreadable.
                return getfile(mContext,wintent.substring(1));
            }
            else if(wintent.charAt(0)==("R").charAt(0)){
                // "R" with no id reads the default settings, while "R7" reads widget 7's settings,
                // creating that file from the defaults if needed.
                text=wintent.substring(1);
                if(text.length()==0)text=getsettings(mContext,-1);
                else text=getsettings(mContext,Integer.parseInt(text));
                if(text.length()==0)text="-";// misload trap
                // Lists installed apps whose label or package name contains "weather" in any case,
                // one " label  |  package" per line, skipping labels that begin with one fixed
                // prefix, then adds a fixed line for this widget. The reply is the settings, "P",
                // that list and "R" on separate lines.
                PackageManager pm = mContext.getPackageManager();
                List< PackageInfo > tmplist = pm.getInstalledPackages(0);
                int tmpcnt=0;
                for( int jx = 0; jx < tmplist.size(); jx++) {
                    PackageInfo pck = tmplist.get(jx);
                    String currx= pm.getApplicationLabel(pck.applicationInfo) + "  |  " + pck.packageName;
                    if(currx.indexOf("Make Your Clock Widget ")==0)continue;
                    if(currx.toLowerCase().contains("weather")){
                        if(tmpcnt!=0)result+="\n";
                        result+=" "+currx;
                        ++tmpcnt;
                    }
                }
                result +="\n Bluefield Software Weather Widget  |  hourly forecast";
                text=text+"\nP\n"+result+"\nR";
                return text;
            }
            else if(wintent.charAt(0)==("U").charAt(0)){

                    // "U" asks the widget provider to fetch a new location by broadcasting a fixed
                    // action to it; a cancelled PendingIntent is silently ignored.
                    Intent intent=new Intent(mContext,ZentaliaWeatherWidget.class);
                    intent.setAction("ACTION_RAVITZWEATHERWIDGET_GETLATLON_3");
                    intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                    PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, 3, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                    try {
                        pendingIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                    }

                // result is still "" here.
                return result; //ignore return value
            }
            else if(wintent.charAt(0)==("C").charAt(0)){
                // settings id is chars 1 to end of first line
                String spfile="";
                String fbuffer;
                // savemode only changes from -100 when the "sC" prefix is seen; the two values are
                // only compared, never used as numbers.
                int savemode=-100;
                // wintent must contain a newline. The text between 'C' and the first newline is
                // the settings id. For example, "C12\n...R" saves to ZentaliaWeatherSettings.12.txt.
                fbuffer=wintent.substring(1,wintent.indexOf("\n"));
                // For example, "CsC12\nsize=1\nR" gives fbuffer "12" and wintent "C12\nsize=1\nR".
                // The stored file therefore still starts with C and ends with R, so it passes the
                // check in getsettings.
                if(fbuffer.indexOf("sC")==0){   //"sC" prefix saves without toast and redraw
                    fbuffer=fbuffer.substring(2);
                    wintent=wintent.substring(2);
                    savemode=1234567890; // silent
                }
                // An empty id and "-1" both write the default file. The toast below still shows
                // "-1" for the latter, since only an empty id is labelled default.
                if(fbuffer.length()==0||fbuffer.equals("-1"))spfile="ZentaliaWeatherSettings.txt";
                else spfile="ZentaliaWeatherSettings."+fbuffer+".txt";
                // The whole command text, header line included, is stored as the settings, and
                // putfile's "writegood" or "writebad" becomes the reply.
                spreturn=putfile(mContext,wintent,spfile);
                if(savemode!=1234567890) {// not silent
                    if(fbuffer.length()==0){
                        Toast.makeText(mContext, "RS weather save/redraw - default", Toast.LENGTH_LONG).show();
                    }else{
                        Toast.makeText(mContext, "RS weather save/redraw - "+fbuffer, Toast.LENGTH_LONG).show();
                    }
                    // Each placed widget gets its own redraw broadcast carrying its id as the
                    // "awid" extra. Putting the id in the action makes the intents differ, so each
                    // gets its own PendingIntent instead of sharing one under request code 5.
                    ComponentName widget=new ComponentName(mContext,ZentaliaWeatherWidget.class);
                    AppWidgetManager man=AppWidgetManager.getInstance(mContext);
                    int[] ids = man.getAppWidgetIds(widget);
                    for (int i=0; i < ids.length; i++) {
                        Intent intent=new Intent(mContext,ZentaliaWeatherWidget.class);
                        intent.setAction("ACTION_RAVITZWEATHERWIDGET_REDRAW_5_"+String.valueOf(ids[i]));
                        intent.putExtra("awid",ids[i]);
                        intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                        PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, 5, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                        try {
                            pendingIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                        }

                    }
                }
                return spreturn;
            }
            else{
                spreturn="x";
                return spreturn;
            }
            return result;
        }
    }

    /**
     * Opening the FileOutputStream creates or truncates the file in the app-specific external
     * files directory. data is encoded in the platform default charset, and any IOException turns
     * the reply into "writebad".
     */
    public String putfile(Context cx,String data,String filename){
        File file=new File(cx.getExternalFilesDir(null),filename);
        String result="writegood";
        try (FileOutputStream stream=new FileOutputStream(file)) {
            if(!file.exists())file.createNewFile();
            stream.write(data.getBytes());
            stream.flush();
        }catch(IOException e){result="writebad";}
        return result;
    }

    /**
     * A negative id reads the default settings file. For id >= 0, the per-id file is read if it
     * exists. Otherwise the default content is copied into a new per-id file; for example, id=7
     * with no file creates ZentaliaWeatherSettings.7.txt.
     */
    public String getsettings(Context con,int id){
        String filename="ZentaliaWeatherSettings.txt";
        boolean savedefaultwanted=false;
        if(id>=0){
            String widgetfile="ZentaliaWeatherSettings."+id+".txt";
            File file=new File(con.getExternalFilesDir(null),widgetfile);
            if(!file.exists()){savedefaultwanted=true;}
            else filename=widgetfile;
        }
        String settings=getfile(con,filename);
        String defaults="C\nsize=1\ntouchpackage=hourly forecast\n" +
                "backgroundopacity=50\n" +
                "backgroundcolor=0,0,0\n" +
                "backgroundcorners=4\n" +
                "timecolor=100,100,100\n" +
                "alarmcolor=0,100,100\n" +
                "textsize=0\n" +
                "units=i\n" +
                "interval=1060\n" +
                "stamp=2\n" +
                "R"; //defaults
        // A stored file must be at least 4 characters long, start with C and end with R, or the
        // built-in defaults replace it. A missing file reads as "", and "C\nR" is only 3
        // characters, so both yield the defaults.
        if(settings.length()<4||
                settings.charAt(0)!=defaults.charAt(0)||   //starts with C
                settings.charAt(settings.length()-1)!=defaults.charAt(defaults.length()-1))  //ends with R
            settings=defaults;
        // The copied text is the validated content of the default file, or the built-in defaults
        // if that file was invalid.
        if(savedefaultwanted)putfile(con,settings,"ZentaliaWeatherSettings."+id+".txt");// writes the missing settings file for this id
        return settings;
    }

    /**
     * Reads the whole file in the platform default charset. It returns "" both when the file is
     * missing and when reading fails, so callers cannot tell the two apart.
     */
    public String getfile(Context cx,String filename){
        String gr="";
        try{   File dr=new File(cx.getExternalFilesDir(null),filename);
            if(dr.exists()){
                return new String(Files.readAllBytes(Paths.get(dr.toString())));
            }
        }
        catch(IOException e){}
        return gr;
    }

}
