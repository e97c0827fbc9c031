/*
 * Records GPS fixes from the location service into a CSV file in the public Downloads folder, and
 * can post that file to a server afterwards. onCreate checks the storage permission, a fixed
 * cutoff date and whether GPS is on, then asks the server for a newer version. onResume builds the
 * screen and the number format and starts updates with writing turned off. The start button
 * toggles recording: openFile creates the writer and clears closed, onLocationChanged appends rows
 * at the chosen interval, and closeFile or any pause ends it. After a stop, a dialog offers the
 * upload, which runs on its own thread.
 */
package eu.lorvezo.uni_gps.unigps;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.format.Time;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class UniGPS extends AppCompatActivity implements LocationListener {

    /**
     * Platform line separator, used to end every line written to the CSV file.
     */
    public static final String newLine = System.getProperty("line.separator");

    //Variablendeklaration
    public Button startButton;
    public EditText input;
    public DecimalFormat df;
    /**
     * Writer for the current recording; created by openFile and closed by closeFile, which onPause
     * and onDestroy also call.
     */
    public Writer fw; // Das Schreibobjekt
    public Time dtNow;
    Calendar c = Calendar.getInstance();
    /**
     * Toggled by OnStartButtonClick and cleared on resume, pause and destroy; it decides whether
     * the button starts or stops a recording.
     */
    public boolean rec = false; // merker, ob schon auf/zugemacht
    public Date today;
    public String formattedDateString;
    /**
     * Set once in onCreate; while true, OnStartButtonClick does nothing and the button shows the
     * GPS warning.
     */
    public boolean gpsNichtFreigegeben = false;
    int serverResponseCode = 0;
    /**
     * Stays null until the upload dialog's yes button sets it, which happens before uploadFile
     * runs.
     */
    String upLoadServerUri = null;
    public SharedPreferences prefs;
    public String serverUsername;
    public String serverPassword;
    /**
     * Static prefix for the uploaded file name, set by loadPref and given a trailing underscore
     * when not empty.
     */
    public static String serverKennung;
    private LocationManager locManager;
    public DecimalFormatSymbols symbols;
    private TextView altText;
    TextView latText;
    TextView lonText;
    TextView zeitText;
    TextView GeschwindigkeitkmhText;
    TextView GeschwindigkeitmsText;
    TextView infoText;
    /**
     * Milliseconds since the recording started, on the same modulo-1000000000 clock as startTime.
     */
    long mseconds;
    /**
     * The next row is written only once mseconds is greater than this; 0 lets the next fix write
     * at once.
     */
    long nextTime;
    double boglat;
    double boglong;
    /**
     * Previous position for the distance step; both start at 0, so the first step is measured from
     * latitude 0, longitude 0.
     */
    double boglatAlt=0;
    double boglongAlt=0;
    public long msecondsAlt;
    double strecke;
    double zeit;
    public double geschwindigkeit;
    long startTime;
    String filename;
    String filenameOhneDir;
    /**
     * onLocationChanged writes only while this is false, so fixes before the first start or after
     * a stop only refresh the screen.
     */
    boolean closed;
    String versionName="";

//Prüfen, ob Zugriff auf SDKarte erteilt wurde
public  boolean isStoragePermissionGranted() {
    // On API 23 and later returns whether writing to external storage is granted and, if not,
    // starts the system request with request code 1 and returns false at once without waiting for
    // the answer. Below API 23 the permission is granted at install, so it returns true.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        if (checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            ActivityCompat.requestPermissions(this,
                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
            return false;
        }
    } else { //permission is automatically granted on sdk<23 upon installation
        return true;
    }

}

/**
 * Runs the one-time start checks in order: storage permission, the cutoff date, the GPS provider
 * state, then location updates, the version lookup and the preferences. The result of the
 * permission request is not used here.
 */
@Override
//Erzeugung der App
protected void onCreate(Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);
    isStoragePermissionGranted();

    @SuppressLint("SimpleDateFormat") SimpleDateFormat sdf=new SimpleDateFormat("dd/MM/yyyy");
    Date strDate=null;
    try
    {
        strDate = sdf.parse("31/12/2018");
    }
    catch (ParseException e)
    {
        e.printStackTrace();
    }
    //wenn Datum auf dem Smartphone später ist, dann App ist nicht im Testzeitraum
    if (new Date().after(strDate))
    {
        Toast.makeText(getBaseContext(), "abgelaufen", Toast.LENGTH_LONG).show();
        // After the toast the task goes to the background and the process is killed, so nothing
        // after this block runs once the device date is past the cutoff.
        moveTaskToBack(true);
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(1);
    }

    LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
    boolean gps_enabled = false;

    // gpsNichtFreigegeben is decided only here, for the life of the activity; onResume and
    // OnStartButtonClick only read it.
    if(lm.isProviderEnabled(LocationManager.GPS_PROVIDER))
    {
        gps_enabled=true;
        Toast.makeText(getBaseContext(), "GPS ist freigegeben", Toast.LENGTH_LONG).show();
        gpsNichtFreigegeben=false;
    }
    if(!gps_enabled)
    {
        Toast.makeText(getBaseContext(), "GPS ist nicht freigegeben", Toast.LENGTH_LONG).show();
        gpsNichtFreigegeben=true;
    }
    // Asks for GPS fixes at most every 500 ms; onResume registers this same listener again with no
    // minimum time.
    lm.requestLocationUpdates(LocationManager.GPS_PROVIDER,500, 0, this); //registerating for location updates.

    PackageInfo pinfo = null;
    try {
        pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
    } catch (PackageManager.NameNotFoundException e) {
        e.printStackTrace();
    }
    // The installed version name is kept for getServerVersion, which falls back to it and compares
    // against it.
    versionName = pinfo.versionName;

    // The version check starts only with a connected network; its result arrives later on the UI
    // thread in onPostExecute.
    if(isNetworkAvailable(this)) {
        new getServerVersion().execute("");}

        loadPref();
    }

    /**
     * Rebuilds the layout and view references on every resume, so onLocationChanged updates the
     * current views, and resets the recording state because onPause has closed any open file.
     */
    protected void onResume() {
        super.onResume();
        setContentView(R.layout.layout_umi_gps);
        startButton = findViewById(R.id.startButton);
        input = findViewById(R.id.editText);

        // Read again on each resume, so a changed Country setting applies to both the screen and
        // the file.
        prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

        rec = false;
        startButton.setText("Aufnahme starten");
        if (gpsNichtFreigegeben){startButton.setText("GPS nicht freigegeben!");  }

        msecondsAlt = 0;
        latText = findViewById( R.id.textView1 );
        lonText = findViewById( R.id.textView2 );
        altText = findViewById( R.id.textView3 );
        zeitText=findViewById( R.id.textView5 );
        GeschwindigkeitkmhText=findViewById( R.id.textView4 );
        infoText=findViewById( R.id.textView );

        GeschwindigkeitkmhText.setText("");
        locManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE); //Liste wird mit den GPS werten gemeldet
        // Registers again because onPause removed the updates; the 0, 0 arguments ask for every
        // fix regardless of time or distance.
        locManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,0, 0, this);

        // Country picks the decimal separator: a point for the US setting, a comma for the DE
        // setting, with a space for grouping in both. The same setting later picks comma or
        // semicolon between the CSV fields.
        if (prefs.getString ("Country","DE (Komma/Semikolon)" ).equals("US (Punkt/Komma)")) {
            df = new DecimalFormat();
            symbols = new DecimalFormatSymbols();
            symbols.setDecimalSeparator('.');
            symbols.setGroupingSeparator(' ');
        }

        if (prefs.getString ("Country","DE (Komma/Semikolon)" ).equals("DE (Komma/Semikolon)")) {
            df = new DecimalFormat();
            symbols = new DecimalFormatSymbols();
            symbols.setDecimalSeparator(',');
            symbols.setGroupingSeparator(' ');
        }

        // With at least one fraction digit, 52 is shown as 52.0 or 52,0; up to 14 digits keep the
        // full coordinate precision.
        df.setDecimalFormatSymbols(symbols);
        df.setMinimumFractionDigits(1);
        df.setMaximumFractionDigits(14);
        // Keeps the screen on and fixes portrait orientation, so a rotation does not run onPause,
        // which would close the recording.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
// Orientation einstellen
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        closed=true; // damit onLocationChanged nicht in die Datei schreibt
        loadPref();
}

 // die Hauptroutine ist in der Methode onLocationChanged
 public void onLocationChanged(Location location) {
    // Called for each GPS fix: it updates the screen, computes the step distance and speed from
    // the previous fix, and appends a CSV row when the interval has passed and a file is open.
    // Example: with startTime 200000 and the clock at 500000 (both modulo 1000000000), mseconds is
    // 300000 and the screen shows "Zeit: 300".
    mseconds = (System.currentTimeMillis()) %1000000000L-startTime;
    // The shared format switches between 14 fraction digits for coordinates and 1 for other
    // values, so each use sets the count it needs first.
    df.setMaximumFractionDigits(14);
    zeitText.setText("Zeit: "+String.valueOf(mseconds / 1000));
    latText.setText("Latitude: "+df.format(location.getLatitude()) + " Grad n.B.");  //Update latitutde value
    lonText.setText("Longitude: "+df.format(location.getLongitude()) + " Grad ö.L.");  //Update longitude value
    df.setMaximumFractionDigits(1);
    // Both coordinates are scaled by the same constant before they go into the trigonometric
    // formula below.
    boglat = 0.017453277777777776 * location.getLatitude();
    boglong = 0.017453277777777776 * location.getLongitude();
    // The division is on longs, so zeit is whole seconds: a 1500 ms gap gives 1 and a 900 ms gap
    // gives 0, which skips the speed update below.
    zeit=(mseconds-msecondsAlt)/1000;
    msecondsAlt=mseconds;
    // Spherical law of cosines: strecke is the arccos of the central angle term, multiplied by
    // 6378.137 * 1000.
    strecke=(Math.acos( Math.sin(boglat) * Math.sin(boglatAlt) + Math.cos(boglat) * Math.cos(boglatAlt) * Math.cos(boglongAlt-boglong) ) * 6378.137 * 1000 );
    boglatAlt=boglat;
    boglongAlt=boglong;
     // msecondsAlt already holds the current mseconds here, so a fix is skipped when mseconds is 0
     // or the gap is under one second; geschwindigkeit then keeps its previous value.
     if ((msecondsAlt!=0)&& (zeit!=0)){
         geschwindigkeit=strecke/zeit;
     df.setMaximumFractionDigits(1);
 }
     // Example: an interval of 5 in the input gives nextTime = mseconds + 5000, so fixes up to
     // that time are skipped; an empty input sets nextTime to 0, and every fix is written.
     if (mseconds > nextTime) // Schreiben in die Datei
        {
          nextTime = 0;
          if (!("".equals(input.getText().toString())))
             {nextTime = mseconds+ (Integer.parseInt(input.getText().toString())*1000);}

            if (rec){
                df.setMaximumFractionDigits(14);
            }
            // closed is cleared only by openFile, so rows are written only between an open and the
            // next close.
            if (!closed) {
                try{
                    //in die Datei schreiben
                    df.setMaximumFractionDigits(14);
                    // The US setting writes time, latitude, longitude and altitude separated by
                    // commas; the DE setting writes time, latitude and longitude separated by
                    // semicolons.
                    if (prefs.getString ("Country","DE (Komma/Semikolon)" ).equals("US (Punkt/Komma)")) {
                        fw.append(String.valueOf(mseconds) + "," + df.format(location.getLatitude()) + "," + df.format(location.getLongitude()) + "," + df.format(location.getAltitude()) + newLine); }
                    if (prefs.getString ("Country","DE (Komma/Semikolon)" ).equals("DE (Komma/Semikolon)")) {
                        fw.append(String.valueOf(mseconds) + ";" + df.format(location.getLatitude()) + ";" + df.format(location.getLongitude()) + newLine); }
                }
                catch(IOException e){
                    Toast.makeText(getBaseContext(), "Error onLocationChanged", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

        // wird durch den Start-Button ausgelöst
    public void OnStartButtonClick(View view){
        // Starting a recording hides the interval input and the info text. Stopping closes the
        // file, shows them again and offers the upload.
        if (!gpsNichtFreigegeben) {
            if (!rec) {
                rec = true;
                // openFile catches its own errors, so rec is set and the button label changes even
                // when the file could not be created.
                openFile();
                startButton.setText("Aufnahme beenden");
                infoText.setVisibility(View.INVISIBLE);
                input.setVisibility(View.INVISIBLE);
            } else {
                rec = false;
                closeFile();
                startButton.setText("Aufnahme starten");
                infoText.setVisibility(View.VISIBLE);
                input.setVisibility(View.VISIBLE);
                // alertdialog runs after closeFile, so any upload reads the file after its writer
                // is closed.
                alertdialog();
            }
        }
    }

   // wird ausgelöst, wenn ein Provider aktiviert wird
       public void onProviderEnabled(String provider) {
        // Only shows the provider name; gpsNichtFreigegeben is not changed here, so the button
        // stays inactive until the activity is created again.
        Toast.makeText(getApplicationContext(), provider, Toast.LENGTH_LONG).show();
        }

       @Override
       public void onStatusChanged(String provider, int status, Bundle extras) {
       }

       public void onProviderDisabled(String provider) {
}

       //Put my menu items to the menu selection
       @Override
       public boolean onCreateOptionsMenu(Menu menu) {
           // Inflate the menu; this adds items to the action bar if it is present.
           getMenuInflater().inflate(R.menu.pref, menu);
           return super.onCreateOptionsMenu(menu);
       }


       //Manage the menu selection
       @Override
       public boolean onOptionsItemSelected(MenuItem item) {
           // Handle item selection
           int id = item.getItemId();
           // Settings start with request code 0; onActivityResult reloads the preferences for any
           // result.
           switch (id) {
               case R.id.action_settings:
                   Intent intent = new Intent();
                   intent.setClass(this, SetPreferenceActivity.class);
                   startActivityForResult(intent, 0);
                   return true;

               case R.id.action_about:
                   try {
                       // About reads the version name again from the package manager and shows it,
                       // or shows the exception message if that fails.
                       PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                       String versionName = pinfo.versionName;
                       Toast.makeText(getBaseContext(),"Version: " + versionName,Toast.LENGTH_SHORT).show();
                   } catch (Exception e) {
                       Toast.makeText(getBaseContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
                   }
                   return true;
               default:
                   return super.onOptionsItemSelected(item);
           }
       }

       // Datei für unsere Daten öffnen
       public void openFile(){
           // Creates Download/Data/GPS if needed, opens a new file named GPS_ plus the current
           // date and time, and writes the header. It also sets startTime and clears nextTime, so
           // the next fix is written at once.
           try {
               File myRoot = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
               File file = new File(myRoot+ "/Data/GPS");
               if (!file.isDirectory())
                   file.mkdirs();

               today = Calendar.getInstance().getTime();
               // The kk pattern gives hours 1 to 24, so a start just after midnight gets hour 24
               // in the name.
               SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd_kk-mm-ss");
               formattedDateString = formatter.format(today);

               filename = myRoot +"/Data/GPS/"+"GPS_"+formattedDateString.toString()+ ".csv";
               filenameOhneDir = "GPS_" + formattedDateString.toString() + ".csv";

               fw = new FileWriter(filename);
               // closed is cleared as soon as the writer exists; onLocationChanged may append from
               // then on.
               closed = false;

               // startTime uses the same modulo-1000000000 clock as onLocationChanged, so mseconds
               // counts from this moment.
               startTime=(System.currentTimeMillis()) %1000000000L;

               fw.write("Systemzeit (ms) : " +  ((System.currentTimeMillis()) %1000000000L) + newLine);

               fw.write("GPS" + newLine);
               fw.write(filename+ newLine + newLine);
               fw.write("Date_Time: " + formattedDateString+ newLine + newLine + newLine);

               fw.append("Time [ms];Latitude [Grad n.B.];Longitude [Grad oe.L.]" + newLine);

               // This is the raw clock value; the next fix replaces it with the time since
               // startTime.
               mseconds = (System.currentTimeMillis()) %1000000000L;
               nextTime = 0;
           }
           catch (Exception e)
           {Toast.makeText(getBaseContext(), filename+ "ERROR openFile", Toast.LENGTH_SHORT).show(); }
       }

       // Dateizugriff beenden
       public void closeFile()
        {
        // Acts only when a writer exists. After closing, it asks the media scanner to index the
        // file so other apps can see it, and sets closed so later fixes stop writing. It also runs
        // from onPause and onDestroy, not only from the button.
        if (fw != null)
            try{
                fw.close();
                Uri uri=Uri.fromFile(new File(filename));
                sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
                closed = true;
                Toast.makeText(getBaseContext(), "Daten gespeichert", Toast.LENGTH_LONG).show();
            }
            catch (IOException e)
            {
                Toast.makeText(getBaseContext(), "ERROR closeFile", Toast.LENGTH_SHORT).show();
            }
        }


       /**
        * Closes any open recording and stops GPS updates; onResume turns the updates back on but
        * does not reopen the file, so leaving the screen ends a recording.
        */
       public void onPause() {
           super.onPause();
           closeFile();
           rec = false; // merker, ob schon auf/zugemacht

           locManager.removeUpdates(this);
       }

       public void onDestroy() {
           // Ends a recording and GPS updates in the same way as onPause.
           super.onDestroy();
           closeFile();
           rec = false; // merker, ob schon auf/zugemacht
           locManager.removeUpdates(this);
       }

    // Datei per POST an den Server senden
    public int uploadFile(String sourceFileUri) {

        // Runs on the worker thread started by the dialog. It checks that the given path is a
        // file, then reads the file at filename into a string. It posts that text form-encoded,
        // together with username, password and serverKennung plus filenameOhneDir, to
        // upLoadServerUri, and shows the response body through runOnUiThread, because toasts need
        // the UI thread.
        if (!new File(sourceFileUri).isFile()) {
            Log.e("uploadFile", "Source File not exist");
            runOnUiThread(new Runnable() {
                public void run() {
                }
            });

            return 0;
        }

        else
        {
                String responseString = null;
            try {
                FileInputStream fileInputStream = new FileInputStream(filename);
                String data = getFileContent(fileInputStream);
                fileInputStream.close();

                String urlParameters =
                        "un=" + URLEncoder.encode(serverUsername, "UTF-8") + "&pw=" + URLEncoder.encode(serverPassword, "UTF-8")
                        + "&fn=" + URLEncoder.encode(serverKennung+filenameOhneDir, "UTF-8") + "&data=" + URLEncoder.encode(data, "UTF-8");

                byte[] postData = new byte[0];
                // StandardCharsets exists only from API 19 (KITKAT); below that postData stays
                // empty and Content-Length is 0.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    postData = urlParameters.getBytes(StandardCharsets.UTF_8);
                }
                int postDataLength = postData.length;
                URL url = new URL(upLoadServerUri);  // Adresse des Servers
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setDoOutput(true);
                // Redirect responses are not followed, so whatever body a redirect returns is what
                // gets shown.
                conn.setInstanceFollowRedirects(false);
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                conn.setRequestProperty("charset", "utf-8");
                conn.setRequestProperty("Content-Length", Integer.toString(postDataLength));
                conn.setUseCaches(false);
                DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
                try {
                    wr.write( postData );
                } finally {
                    wr.close();
                }


                InputStream is = conn.getInputStream();
                try {
                    // The response is decoded as ISO-8859-1 and its lines are joined with \n, so
                    // the toast shows the whole body.
                    BufferedReader reader = new BufferedReader(new InputStreamReader(is, "iso-8859-1"), 8);
                    StringBuilder sb = new StringBuilder();
                    String line = null;
                    while ((line = reader.readLine()) != null)
                    {
                        sb.append(line + "\n");
                    }
                    responseString = sb.toString();
                } finally {
                    is.close();
                    conn.disconnect();
                }

                final String stringResponse = responseString;
                runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(UniGPS.this,stringResponse,Toast.LENGTH_SHORT).show();
                    }
                });

                } catch (MalformedURLException ex) {
                ex.printStackTrace();

                runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(UniGPS.this, "Upload fehlgeschlagen", Toast.LENGTH_LONG).show();
                    }
                });

                Log.e("Upload file to server", "error: " + ex.getMessage(), ex);
            } catch (Exception e) {
                e.printStackTrace();

                runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(UniGPS.this, "Upload fehlgeschlagen", Toast.LENGTH_LONG).show();
                    }
                });
                Log.e("Upload file  Exception", "Exception : " + e.getMessage(), e);
            }
            return serverResponseCode;
        }

    }

    public void alertdialog()
    {

       // The dialog is shown only with a connected network and a non-empty username. With a
       // network but no username nothing is shown; without a network a toast says so.
       AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder.setTitle("Datei");
            alertDialogBuilder.setMessage("zum Server übertragen?").setCancelable(false)
                .setPositiveButton("ja",new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {

                    // The URI is set just before the thread starts, so uploadFile does not see it
                    // null on this path.
                    upLoadServerUri = "https://upload.example/post_it.php";
                    String uploadFileName= filename;

                        // The upload runs on a new thread because Android refuses network access
                        // on the main thread.
                        new Thread(new Runnable() {
                         public void run() {
                         runOnUiThread(new Runnable() {
                         public void run() {
                         }
                         });
                          uploadFile(""+uploadFileName);
                         }
                        }).start();

                    }

               })
                .setNegativeButton("nein",new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int id) {
                    // Wenn man nein anklickt wird die Dialogbox geschlossen
                    dialog.cancel();
                }
               });
            AlertDialog alertDialog = alertDialogBuilder.create();
            if ((isNetworkAvailable(this))&&(!("".equals(serverUsername)))) {
            alertDialog.show();}
            else {if (!isNetworkAvailable(this))
                {Toast.makeText(this, "Kein Netzwerk, upload nicht möglich", Toast.LENGTH_LONG).show();}
            }
        }

    public String getFileContent(FileInputStream fis) {
        // Reads the stream as UTF-8 in chunks of 1024 chars until read returns -1 or 0; a
        // 2500-char file takes reads of 1024, 1024 and 452, then -1 ends the loop. The caller
        // closes the stream.
        StringBuilder sb = new StringBuilder();

        Reader r = null;
        try {
            r = new InputStreamReader(fis, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        char[] buf = new char[1024];
        int amt = 0;

        try {
            amt = r.read(buf);
        } catch (IOException e) {
            e.printStackTrace();
        }

        while( amt > 0 ) {
            sb.append(buf,0,amt);

            try {
                amt = r.read(buf);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return sb.toString();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Runs when the settings screen returns, whatever the request or result code, so new server
    // credentials apply to the next upload.
    loadPref();
    }

    //load preferences
    private void loadPref() {

        SharedPreferences mySharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Empty by default; an empty username keeps alertdialog from showing the upload question.
        serverUsername=mySharedPreferences.getString("user_preference", "");
        serverPassword=mySharedPreferences.getString("password_preference", "");
        serverKennung=mySharedPreferences.getString("user_kennung", "");
        // Example: the Kennung "abc" becomes "abc_", so the uploaded name starts abc_GPS_; an
        // empty value stays empty.
        if (!"".equals(serverKennung)) {serverKennung = serverKennung+"_";}
    }

    public boolean isNetworkAvailable(Context context)
    {
        // Returns true as soon as any network reports CONNECTED, and false when the service or its
        // list is null.
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity != null)
        {
           NetworkInfo[] info = connectivity.getAllNetworkInfo();
           if (info != null)
            {
              for (int i = 0; i < info.length; i++)
              {
                 if (info[i].getState() == NetworkInfo.State.CONNECTED)
                 {
                   return true;
                 }
              }
            }
        }
        return false;
    }

    /**
     * Fetches a text file in the background and keeps its last line as the server version; if it
     * can't be read, the installed version comes back, which compares equal and starts nothing.
     */
    private class getServerVersion extends AsyncTask<String,Void, String> {
        protected void onPreExecute() {
        }

        protected String doInBackground(String... params) {
            String wert = versionName; //Standard: eigene Version, falls der Server nicht erreichbar ist

            try {
                URL url = new URL("http://updates.example/flensor/FLENSOR_GPS.txt");
                BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()));

                String str;

                while ((str = in.readLine()) != null) {
                    // str is one line of text; readLine() strips the newline character(s)
                    wert = str;
                }
                in.close();
            } catch (MalformedURLException e) {
            } catch (IOException e) {
            }

            return wert;

        }

        protected void onPostExecute(String result) {
            try {
            // Both values are compared as floats, so a server "1.3" against an installed "1.2"
            // opens Update; a value that is not a number lands in the catch.
            float versionNamefloat = Float.parseFloat (versionName);
            float resultFloat = Float.parseFloat (result);
            if ( resultFloat > versionNamefloat   ) {
            Toast.makeText(getBaseContext(), "Neue Version verfuegbar " + result, Toast.LENGTH_LONG).show();
            startActivity(new Intent(UniGPS.this, Update.class)); }
            } catch (NumberFormatException e) {
                // keine Zahl: wie ohne Server, kein Update
            }
        }

        protected void onProgressUpdate(Void... values) {
        }
    }
}
