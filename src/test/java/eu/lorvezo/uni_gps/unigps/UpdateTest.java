/*
 * Tests the Update activity, which downloads the APK through DownloadManager and hands it to the
 * installer only if its signature matches the one installed. herunterladen puts an old APK in the
 * Downloads folder, checks that it is deleted and the request filled in, then fakes the finished
 * download and the signatures, and sends the completion broadcast. The tests check the installer
 * intent, repeat requests when the activity is rebuilt, and the receiver being released.
 */
package eu.lorvezo.uni_gps.unigps;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Environment;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

    final File APK = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "FLENSOR_GPS.apk");

    // Update holt die APK und wartet auf das Ende des Downloads, den das Gerät erledigt
    Update herunterladen(String signatur) throws Exception {
        // Both calls can be true; the or makes the assertion pass whether or not the folder
        // already existed.
        assertTrue(APK.getParentFile().mkdirs() || APK.getParentFile().isDirectory());
        assertTrue(APK.createNewFile());
        Update update = Robolectric.buildActivity(Update.class).create().get();
        // The old file must be gone before the download starts.
        assertFalse(APK.exists()); // alte Datei gelöscht

        ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf((DownloadManager) update.getSystemService(Context.DOWNLOAD_SERVICE)).getRequest(0));
        assertEquals("http://updates.example/flensor/FLENSOR_GPS.apk", request.getUri().toString());
        assertEquals("file://" + APK, request.getDestination().toString());
        assertEquals("GPS-Logger", request.getTitle());

        Signature[] installiert = {new Signature("0a0b0c")};
        shadowOf(update.getPackageManager()).getInternalMutablePackageInfo(update.getPackageName()).signatures = installiert;
        // The file was deleted above, so it is created again as the finished download.
        assertTrue(APK.createNewFile());
        PackageInfo archiv = new PackageInfo();
        archiv.packageName = update.getPackageName();
        archiv.signatures = new Signature[]{new Signature(signatur)};
        shadowOf(update.getPackageManager()).setPackageArchiveInfo(APK.getPath(), archiv);

        // Idling the main looper delivers the broadcast to the receiver, which must then finish
        // the activity whatever the signature check finds.
        update.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(update.isFinishing());
        return update;
    }

    @Test
    public void gleicheSignaturGehtZumInstaller() throws Exception {
        Intent installer = shadowOf(herunterladen("0a0b0c")).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertEquals(APK.getPath(), installer.getData().getPath());
    }

    @Test
    public void andereSignaturNicht() throws Exception {
        // A differing signature must start no activity at all.
        assertNull(shadowOf(herunterladen("ffff")).getNextStartedActivity());
    }

    @Test
    public void neuAufbauLaedtNichtNochmalUndEndeGibtDenEmpfaengerFrei() {
        ActivityController<Update> controller = Robolectric.buildActivity(Update.class).setup();
        controller.recreate(); // z. B. gedrehter Bildschirm
        // After recreate there is still only one request, so a rebuilt activity does not download
        // again.
        assertEquals(1, shadowOf((DownloadManager) controller.get().getSystemService(Context.DOWNLOAD_SERVICE)).getRequestCount());
        assertEquals(1, shadowOf(controller.get().getApplication()).getRegisteredReceivers().size());
        controller.destroy();
        assertEquals(0, shadowOf(controller.get().getApplication()).getRegisteredReceivers().size());
    }
}
