/*
 * Runs the app's main activity and its update flow under Robolectric and checks what a user would
 * see. The tests cover the start-up check, the display of fixes, writing fixes to a CSV file, the
 * settings and the upload and version requests. The helpers drive the shared steps: the start
 * through the check, setting preferences, simulated GPS fixes and polling the main looper. For
 * network cases, serverStarten points the JVM's HTTP and HTTPS proxy properties at StubServer and
 * its CONNECT tunnel in the temporary folder, and the @After method clears them again.
 */
package eu.lorvezo.uni_gps.unigps;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Permission;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

import stubs.StubServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UniGPSTest {

    @Rule
    public TemporaryFolder ordner = new TemporaryFolder();
    private HttpServer server;
    private ServerSocket tunnel;

    // Start wie unter Android: onCreate endet in der Prüfung des Testzeitraums mit System.exit,
    // das hier eine Ausnahme wird; liefert den Status, mit dem die App enden wollte
    static int starteBisZurPruefung(ActivityController<UniGPS> controller) {
        // Only exit is blocked: the two empty checkPermission overrides let every other permission
        // check pass, so Robolectric and the activity keep working while the manager is installed.
        System.setSecurityManager(new SecurityManager() {
            public void checkPermission(Permission perm) { }
            public void checkPermission(Permission perm, Object context) { }
            public void checkExit(int status) { throw new SecurityException("exit " + status); }
        });
        try {
            controller.create();
            // -1 means create finished without trying to exit, which no real exit status here
            // uses.
            return -1;
        } catch (SecurityException e) {
            // The message is "exit " plus the status, and "exit " has five characters, so "exit 1"
            // becomes "1" and then 1.
            return Integer.parseInt(e.getMessage().substring(5));
        } finally {
            // This is in finally so the manager is removed even when create throws for another
            // reason, and later tests run without it.
            System.setSecurityManager(null);
        }
    }

    // hinter der Prüfung geht es mit demselben Controller weiter
    static ActivityController<UniGPS> hinterDerPruefung() {
        // onCreate has already run in starteBisZurPruefung, so callers go on with start or resume
        // and must not call create again.
        ActivityController<UniGPS> controller = Robolectric.buildActivity(UniGPS.class);
        starteBisZurPruefung(controller);
        return controller;
    }

    static UniGPS hauptbildschirm() {
        return hinterDerPruefung().start().resume().visible().get();
    }

    static void einstellen(String schluessel, String wert) {
        // commit writes synchronously, so an activity built after this call reads the value in its
        // own onCreate.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString(schluessel, wert).commit();
    }

    static void fix(Context context, double lat, double lon, double alt) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAltitude(alt);
        location.setTime(System.currentTimeMillis());
        // Robolectric hands the simulated location to the registered listeners, and idling the
        // main looper runs any callbacks posted there before the caller asserts on the views.
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String text(UniGPS activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static void warten(BooleanSupplier bedingung) throws InterruptedException {
        // Polls at most 100 times with 50 ms sleeps, about five seconds in all, and idles the
        // looper each round so results posted by background work reach the main thread.
        for (int i = 0; i < 100 && !bedingung.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(bedingung.getAsBoolean());
    }

    void serverStarten() throws Exception {
        // Each test starts the servers at most once, so one test can call versionPruefen several
        // times with the same ports and folder.
        if (server != null) return;
        // Port 0 lets the system pick free ports, so the real ports are read back below.
        server = StubServer.start(0, ordner.getRoot().toPath());
        tunnel = StubServer.tunnel(0, ordner.getRoot().toPath());
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(tunnel.getLocalPort()));
        // This must come after tunnel, because that call creates schluessel.p12, and the default
        // factory then trusts the certificate stored in it.
        HttpsURLConnection.setDefaultSSLSocketFactory(StubServer.ssl(ordner.getRoot().toPath().resolve("schluessel.p12")).getSocketFactory());
    }

    @After
    public void serverStoppen() throws Exception {
        // Without this, later tests in the same JVM would still send their requests through the
        // closed proxy ports.
        for (String p : new String[]{"http.proxyHost", "http.proxyPort", "https.proxyHost", "https.proxyPort"}) System.clearProperty(p);
        if (server != null) server.stop(0);
        if (tunnel != null) tunnel.close();
    }

    @Test
    public void startEndetNachDemTestzeitraum() {
        ActivityController<UniGPS> controller = Robolectric.buildActivity(UniGPS.class);
        // Expected order: a REQUEST_PERMISSIONS activity is started and the "abgelaufen" toast
        // shown before the app exits with status 1.
        assertEquals(1, starteBisZurPruefung(controller));
        assertEquals("abgelaufen", ShadowToast.getTextOfLatestToast());
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(controller.get()).getNextStartedActivity().getAction());
    }

    @Test
    public void hauptbildschirmZeigtStartknopfUndIntervall() {
        UniGPS activity = hauptbildschirm();
        assertEquals("Aufnahme starten", text(activity, R.id.startButton));
        assertTrue(text(activity, R.id.textView).contains("Intervall"));
        assertSame(activity.input, activity.findViewById(R.id.editText));
    }

    @Test
    public void ohneGpsBleibtDerKnopfOhneWirkung() {
        ActivityController<UniGPS> controller = hinterDerPruefung();
        controller.get().gpsNichtFreigegeben = true; // wie onCreate bei ausgeschaltetem GPS
        UniGPS activity = controller.start().resume().get();
        activity.startButton.performClick();
        assertEquals("GPS nicht freigegeben!", text(activity, R.id.startButton));
        assertNull(activity.filename);
    }

    @Test
    public void positionWirdAngezeigt() {
        UniGPS activity = hauptbildschirm();
        fix(activity, 52.5, 13.25, 34);
        assertTrue(text(activity, R.id.textView5).startsWith("Zeit: "));
        // With the default German format the decimal point becomes a comma, so 52.5 is shown as
        // "52,5".
        assertEquals("Latitude: 52,5 Grad n.B.", text(activity, R.id.textView1));
        assertEquals("Longitude: 13,25 Grad ö.L.", text(activity, R.id.textView2));
    }

    @Test
    public void aufnahmeSchreibtJedePositionInDieDatei() throws Exception {
        UniGPS activity = hauptbildschirm();
        fix(activity, 52.5, 13.25, 34); // Position schon vor der Aufnahme
        activity.startButton.performClick();
        assertEquals("Aufnahme beenden", text(activity, R.id.startButton));
        fix(activity, 52.5, 13.25, 34);
        fix(activity, 52.75, 13.5, 35);
        activity.startButton.performClick();
        assertEquals("Daten gespeichert", ShadowToast.getTextOfLatestToast());
        File datei = new File(activity.filename);
        assertEquals(new File(android.os.Environment.getExternalStoragePublicDirectory("Download"), "Data/GPS"), datei.getParentFile());
        assertTrue(datei.getName().matches("GPS_[-_0-9]+\\.csv"));
        String inhalt = Files.readString(datei.toPath());
        assertTrue(inhalt.contains("Time [ms];Latitude [Grad n.B.];Longitude [Grad oe.L.]\n"));
        // Rows hold time;latitude;longitude in German format with no altitude, and the file must
        // end with the two fixes taken while recording.
        assertTrue(inhalt, inhalt.matches("(?s).*\n\\d+;52,5;13,25\n\\d+;52,75;13,5\n"));

        // auch eine zweite Aufnahme zählt die Zeit ab ihrem Start
        activity.startButton.performClick();
        fix(activity, 52.5, 13.25, 34);
        activity.startButton.performClick();
        inhalt = Files.readString(Path.of(activity.filename));
        // The replaceAll keeps only the time of the last row; a value under 60000 shows the second
        // recording counts from its own start and not from the first one.
        assertTrue(inhalt, Long.parseLong(inhalt.replaceAll("(?s).*\n(\\d+);52,5;13,25\n", "$1")) < 60000);
    }

    @Test
    public void usFormatUndIntervall() throws Exception {
        einstellen("Country", "US (Punkt/Komma)");
        UniGPS activity = hauptbildschirm();
        // With this interval only the first of two quick fixes reaches the file, while the display
        // already shows the second one, 52.75.
        activity.input.setText("3600");
        activity.startButton.performClick();
        fix(activity, 52.5, 13.25, 34);
        fix(activity, 52.75, 13.5, 35);
        assertEquals("Latitude: 52.75 Grad n.B.", text(activity, R.id.textView1));
        activity.startButton.performClick();
        String inhalt = Files.readString(Path.of(activity.filename));
        // The US format uses commas between fields and points as decimal marks, and it adds the
        // altitude, 34.0.
        assertTrue(inhalt, inhalt.matches("(?s).*\n\\d+,52.5,13.25,34.0\n"));
    }

    @Test
    public void verlassenSchliesstDieDatei() throws Exception {
        ActivityController<UniGPS> controller = hinterDerPruefung();
        UniGPS activity = controller.start().resume().get();
        activity.startButton.performClick();
        fix(activity, 52.5, 13.25, 34);
        // Pausing alone has to end the recording and save the file, with no second click on the
        // button.
        controller.pause();
        assertEquals("Daten gespeichert", ShadowToast.getTextOfLatestToast());
        assertTrue(Files.readString(Path.of(activity.filename)).endsWith(";52,5;13,25\n"));
    }

    @Test
    public void einstellungenWerdenGespeichertUndGelesen() {
        UniGPS activity = hauptbildschirm();
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        // Settings open with startActivityForResult, and receiveResult below delivers even a
        // cancelled result, which makes the activity read the user ID again.
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(SetPreferenceActivity.class.getName(), intent.getComponent().getClassName());

        PreferenceActivity einstellungen = Robolectric.buildActivity(SetPreferenceActivity.class, intent).setup().get();
        assertNotNull(einstellungen.findPreference("Country"));
        assertNotNull(einstellungen.findPreference("user_preference"));
        assertNotNull(einstellungen.findPreference("password_preference"));
        ((EditTextPreference) einstellungen.findPreference("user_kennung")).setText("K7");

        shadowOf(activity).receiveResult(intent, android.app.Activity.RESULT_CANCELED, null);
        // The ID from settings, K7, is kept with an underscore appended.
        assertEquals("K7_", UniGPS.serverKennung);
    }

    @Test
    public void ueberZeigtDieVersion() {
        UniGPS activity = hauptbildschirm();
        shadowOf(activity).clickMenuItem(R.id.action_about);
        assertEquals("Version: 1.0", ShadowToast.getTextOfLatestToast());
    }

    // Aufnahme beenden; liefert den Dialog, der den Upload anbietet
    static AlertDialog aufnahmeBeenden(UniGPS activity) {
        // The first click starts recording, one fix is written and the second click ends it, which
        // raises the upload dialog when a user is set and a network is up.
        activity.startButton.performClick();
        fix(activity, 52.5, 13.25, 34);
        activity.startButton.performClick();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void uploadZumServer() throws Exception {
        serverStarten();
        einstellen("user_preference", "hans");
        einstellen("password_preference", "geheim");
        einstellen("user_kennung", "K7");
        UniGPS activity = hauptbildschirm();
        AlertDialog dialog = aufnahmeBeenden(activity);
        assertEquals("zum Server übertragen?", shadowOf(dialog).getMessage().toString());
        // After Yes, the server stores the file in the folder under serverKennung plus the file
        // name, and its reply ends up as the latest toast.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        File angekommen = new File(ordner.getRoot(), "K7_" + new File(activity.filename).getName());
        warten(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith(angekommen.getName() + " gespeichert"));
        // The uploaded bytes must match the local file exactly.
        assertArrayEquals(Files.readAllBytes(Path.of(activity.filename)), Files.readAllBytes(angekommen.toPath()));
    }

    @Test
    public void uploadNeinOhneNetzOhneBenutzer() {
        einstellen("user_preference", "hans");
        UniGPS activity = hauptbildschirm();
        AlertDialog dialog = aufnahmeBeenden(activity);
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());

        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setDefaultNetworkActive(false);
        // With no active network, no dialog is shown and a toast reports this instead.
        assertFalse(aufnahmeBeenden(activity).isShowing());
        assertEquals("Kein Netzwerk, upload nicht möglich", ShadowToast.getTextOfLatestToast());

        einstellen("user_preference", "");
        // An empty user name also suppresses the dialog, on a fresh main screen.
        assertFalse(aufnahmeBeenden(hauptbildschirm()).isShowing());
    }

    // die Versionsprüfung, wie onCreate sie startet, gegen den Stand-in mit dieser Versionsdatei (null: keine)
    void versionPruefen(UniGPS activity, String versionsdatei) throws Exception {
        serverStarten();
        Path datei = ordner.getRoot().toPath().resolve("FLENSOR_GPS.txt");
        // null removes the version file, so the server answers 404 for it.
        if (versionsdatei == null) Files.deleteIfExists(datei); else Files.writeString(datei, versionsdatei);
        activity.versionName = "1.0";
        // Clears activities started earlier, for example by the start check, so only those from
        // this version check are seen.
        shadowOf(activity).clearNextStartedActivities();
        // getServerVersion is a non-static inner class, so its constructor takes the UniGPS
        // instance and is reached by reflection.
        java.lang.reflect.Constructor<?> konstruktor = Class.forName(UniGPS.class.getName() + "$getServerVersion").getDeclaredConstructor(UniGPS.class);
        konstruktor.setAccessible(true);
        @SuppressWarnings("unchecked")
        AsyncTask<String, Void, String> task = (AsyncTask<String, Void, String>) konstruktor.newInstance(activity);
        task.execute("");
        // onPostExecute runs on the main looper, which warten idles until the task reports
        // FINISHED.
        warten(() -> task.getStatus() == AsyncTask.Status.FINISHED);
    }

    @Test
    public void neueVersionStartetUpdate() throws Exception {
        UniGPS activity = hauptbildschirm();
        // With the current version set to "1.0", the final line "1.1" must start the update; the
        // next test shows "1.1" before "1.0" does not.
        versionPruefen(activity, "0.9\n1.1\n");
        assertEquals("Neue Version verfuegbar 1.1", ShadowToast.getTextOfLatestToast());
        assertEquals(Update.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void gleicheVersionOderKeinServerStartetNichts() throws Exception {
        UniGPS activity = hauptbildschirm();
        versionPruefen(activity, "1.1\n1.0\n");
        assertNull(shadowOf(activity).getNextStartedActivity());
        versionPruefen(activity, null);
        assertNull(shadowOf(activity).getNextStartedActivity());
        // "1.1.2" is not a single number, so nothing may start and no "Neue Version" toast may
        // appear.
        versionPruefen(activity, "1.1.2\n"); // keine Zahl
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Neue Version"));
    }
}
