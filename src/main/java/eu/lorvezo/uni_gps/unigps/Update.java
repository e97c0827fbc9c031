/*
 * Downloads the app's APK with the DownloadManager into the public Downloads folder. When a
 * download finishes, it opens the package installer only if the file has the installed package
 * name and signatures. onCreate deletes the old file and enqueues only on a fresh start, so a
 * recreated activity waits for the download already running. The receiver unregisters itself and
 * clears onComplete, so onDestroy unregisters only when no completion arrived.
 */
package eu.lorvezo.uni_gps.unigps;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.util.Arrays;

public class Update extends Activity {

    BroadcastReceiver onComplete;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String destination = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/";
        destination += "FLENSOR_GPS.apk";

        final Uri uri = Uri.parse("file://" + destination);
        final String dest;
        //Delete update file if exists

        final File file = new File(destination);
        Log.w("F I L E - 1 ", file.toString());
        if (file.exists()) {
            Log.w("F I L E ", "" + file.toString());
        }
        // The old file is deleted only on a fresh start; on recreation it is kept, because the
        // running download writes to that path.
        if (savedInstanceState == null) file.delete(); // neu aufgebaut: der Download läuft schon
        //get url of app on server
        String url = "http://updates.example/flensor/FLENSOR_GPS.apk";
        Log.w("kein Fehler ", "" + Uri.parse(url).toString());

        //set downloadmanager
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setDescription("");
        request.setTitle("GPS-Logger");

        request.setDestinationUri(uri);

        // get download service and enqueue file
        final DownloadManager manager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        dest = destination;
        // Enqueuing again on recreation would start a second download to the same path.
        if (savedInstanceState == null) manager.enqueue(request);


        //set BroadcastReceiver to install app when .apk is downloaded
        onComplete = new BroadcastReceiver() {
            public void onReceive(Context ctxt, Intent intent) {
                Log.w("onReceive ", "");
                File apkFile = new File(dest);
                Intent intt = new Intent(Intent.ACTION_VIEW);
                Log.w("F I L E ", "" + Uri.fromFile(apkFile).toString());
                intt.setDataAndType(Uri.fromFile(apkFile),"application/vnd.android.package-archive");

                // The installer opens only when hasSameSignature accepts the file; otherwise the
                // mismatch is just logged.
                if (hasSameSignature(apkFile)) {
                    startActivity(intt);
                } else {
                    Log.w("F I L E ", "signature mismatch " + apkFile.toString());
                }
                // Clearing onComplete after unregistering keeps onDestroy from unregistering a
                // second time, which would throw IllegalArgumentException.
                unregisterReceiver(this);
                onComplete = null;
                finish();
            }
        };
        //register receiver for when .apk download is complete
        registerReceiver(onComplete, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (onComplete != null) unregisterReceiver(onComplete);
    }

    private boolean hasSameSignature(File apkFile) {
        // Returns false when the archive can't be parsed, has no signatures or has another package
        // name. Otherwise it returns true only when Arrays.equals finds both signature arrays
        // equal in length, order and content.
        PackageManager pm = getPackageManager();
        PackageInfo archive = pm.getPackageArchiveInfo(apkFile.getPath(), PackageManager.GET_SIGNATURES);
        if (archive == null || archive.signatures == null || archive.signatures.length == 0
                || !getPackageName().equals(archive.packageName)) {
            return false;
        }
        try {
            PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            return Arrays.equals(installed.signatures, archive.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
