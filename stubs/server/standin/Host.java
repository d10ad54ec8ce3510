// Stand-in for the Android host (the device and its system) around the app under Robolectric: it gives the
// device a location fix, a SIM country, a network and the permissions, starts the activities and services the
// app asks for, runs the main looper while the app's background work goes on, and clears the app's static
// state the way a new process would. Used by the start command (StartApp) and by the tests.
// Intents for other apps (browser, mail, store...) are received by those apps: received() lists them.
// refreshInstanceId(): Play services renews the app's InstanceID token and tells the app's listener service.
// The gallery answers a pick (ACTION_PICK) with its one picture; the user allows the permissions the app
// asks for; later(ms) lets the device's clock move on.
// The system's alarm clock: fireAlarm() makes the app's next scheduled alarm go off and delivers its broadcast.
// onlyInstalledApps(): from then on an intent that no installed activity takes (the app's own, or one of install())
// fails to start with ActivityNotFoundException, as on a device.
// The camera (ACTION_IMAGE_CAPTURE) saves a photo to its EXTRA_OUTPUT file (/mnt/sdcard being the external
// storage). mail(address) reads the mailbox (what the stand-in server sent); view(uri) opens a link as the
// browser hands it on: to the activity whose intent filter takes it.
// Its geocoder (android.location.Geocoder) is HostGeocoder, registered for every test in robolectric.properties:
// it knows the cities of the stand-in server's seed data, by name and by position.
package standin;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.net.Uri;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.facebook.AccessToken;
import com.facebook.share.ShareApi;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.obdalia.gasvisor.activity.SplashActivity;
import com.obdalia.gasvisor.app.GasVisorApp;
import com.obdalia.gasvisor.core.ContextWrapper;
import com.obdalia.gasvisor.db.DBHelper;
import com.obdalia.gasvisor.fragment.MapFragment;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

import javax.imageio.ImageIO;

import static org.robolectric.Shadows.shadowOf;

public final class Host {
    /** Near the seed stations of the stand-in server (Ivano-Frankivsk, UA). */
    public static final double LAT = 48.92, LNG = 24.71;

    private static final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    private static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private static final List<Intent> received = new ArrayList<>();
    private static Location fix;
    private static boolean httpInstalled;

    private Host() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * A device with a network, location permission, the given SIM country and a location fix (null for none);
     * the app's static state is cleared as in a new process.
     */
    public static void device(String simCountry, Double lat, Double lng) throws Exception {
        newProcess();
        deviceHttp();
        Application app = app();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-" + SystemClock.uptimeMillis());
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso(simCountry);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        fix = null;
        received.clear();
        if (lat != null) moveTo(lat, lng);
        StandInServer.start();
        StandInServer.reset();
    }

    /**
     * The device's own HTTP stack (Android's okhttp, in android-all) instead of the JDK's, as on a device: the
     * JDK's throws on a 401 answer to a streamed POST where the device's hands the status to the app.
     */
    private static void deviceHttp() {
        if (httpInstalled) return;
        httpInstalled = true;
        URL.setURLStreamHandlerFactory(protocol -> "http".equals(protocol) ? new com.android.okhttp.HttpHandler()
                : "https".equals(protocol) ? new com.android.okhttp.HttpsHandler() : null);
    }

    /** The device's position changes; every location listener hears it on the next step. */
    public static void moveTo(double lat, double lng) {
        fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        fix.setAccuracy(10);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
    }

    /** Clears what a process restart clears: the app's static fields that hold the activity, map and database. */
    public static void newProcess() throws Exception {
        // the background tasks still running end in the old process, not after its state is cleared
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        for (long end = System.currentTimeMillis() + 10000; tasks.getActiveCount() > 0 && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        for (ActivityController<? extends Activity> c : activities) {
            try {
                if (!c.get().isDestroyed()) c.pause().stop().destroy();
            } catch (IllegalStateException e) {
                // a window whose layout pass was still due on the last test's main looper, which is gone
            }
        }
        activities.clear();
        services.clear();
        clear(DBHelper.class, "dbHelper");
        clear(MapFragment.class, "view", "mapFragment");
        clear(ContextWrapper.class, "activity", "shareOpenGraphContent");
        clear(GasVisorApp.class, "googleMap", "location");
        // a background task of the old process that never ends (e.g. waiting on the old main looper) must not
        // hold up the new process's serial AsyncTask queue
        Object serial = AsyncTask.SERIAL_EXECUTOR;
        synchronized (serial) {
            Field active = serial.getClass().getDeclaredField("mActive"), queue = serial.getClass().getDeclaredField("mTasks");
            active.setAccessible(true);
            queue.setAccessible(true);
            active.set(serial, null);
            ((java.util.Collection<?>) queue.get(serial)).clear();
        }
        clear(AccessToken.class, "currentAccessToken");
        ShareApi.shared().clear();
    }

    private static void clear(Class<?> cls, String... names) throws Exception {
        for (String name : names) {
            Field f = cls.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, null);
        }
    }

    /** The launcher starts the app: SplashActivity. */
    public static ActivityController<SplashActivity> launch() {
        return launch(SplashActivity.class, new Intent(Intent.ACTION_MAIN));
    }

    public static <T extends Activity> ActivityController<T> launch(Class<T> cls, Intent intent) {
        intent.setComponent(new ComponentName(app(), cls));
        ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
        activities.add(c);
        return c;
    }

    /**
     * One step of the host: delivers the location fix to the listeners, runs what is due on the main looper,
     * and starts the activities and services the app asked for.
     */
    @SuppressWarnings("unchecked")
    public static void step() throws Exception {
        if (fix != null) {
            LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
            fix.setTime(System.currentTimeMillis());
            fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            shadowOf(lm).simulateLocation(fix);
            Location network = new Location(fix);
            network.setProvider(LocationManager.NETWORK_PROVIDER);
            shadowOf(lm).simulateLocation(network);
        }
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedActivity()) != null) {
            if (Intent.ACTION_PICK.equals(intent.getAction())) {
                pick(intent);
                continue;
            }
            if (MediaStore.ACTION_IMAGE_CAPTURE.equals(intent.getAction())) {
                capture(intent);
                continue;
            }
            // Every permission asked for is granted without a dialog; on a device the user may
            // deny it.
            if ("android.content.pm.action.REQUEST_PERMISSIONS".equals(intent.getAction())) { // the user allows
                shadowOf(app()).grantPermissions(intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"));
                continue;
            }
            // Intents for other apps are only recorded here, and no result ever comes back from
            // them; on a device they would start those apps.
            ComponentName to = intent.getComponent();
            if (to == null || !to.getPackageName().equals(app().getPackageName())) {
                received.add(intent);
                continue;
            }
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            launch(cls, intent);
        }
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> c = services.get(name);
            if (c == null || c.get() == null) {
                c = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
                services.put(name, c);
            }
            // The start id is the number of services seen so far, not the per-service count
            // Android raises on each start.
            c.withIntent(intent).startCommand(0, services.size());
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The gallery answers a pick with its one picture: a small PNG of one colour. */
    private static void pick(Intent intent) throws Exception {
        File file = new File(app().getCacheDir(), "gallery.png");
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(0x2E7D32));
        g.fillRect(0, 0, 64, 64);
        ImageIO.write(image, "png", file);
        Activity top = activities.get(activities.size() - 1).get();
        shadowOf(top).receiveResult(intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    /** The app's next scheduled alarm goes off; its broadcast reaches the receiver on this step. */
    public static void fireAlarm() throws Exception {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        step();
    }

    /** The camera takes a photo (a JPEG of one colour) into the file the app named. */
    private static void capture(Intent intent) throws Exception {
        Uri out = intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        File file = new File(out.getPath().replaceFirst("^/mnt/sdcard", Environment.getExternalStorageDirectory().getPath()));
        file.getParentFile().mkdirs();
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(0x1565C0));
        g.fillRect(0, 0, 64, 64);
        ImageIO.write(image, "jpg", file);
        Activity top = activities.get(activities.size() - 1).get();
        shadowOf(top).receiveResult(intent, Activity.RESULT_OK, null);
    }

    /** The text of the last mail the stand-in server sent to the address, or null. */
    public static String mail(String address) {
        return StandInServer.lastMail(address);
    }

    /**
     * A tapped link: the activity whose intent filter takes the VIEW intent starts with it; a link that no activity
     * takes goes to the browser (recorded), which loads its page, and null is returned.
     */
    public static Activity view(String uri) throws Exception {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addCategory(Intent.CATEGORY_BROWSABLE);
        ResolveInfo info = app().getPackageManager().resolveActivity(intent, 0);
        if (info == null) {
            received.add(intent);
            ((HttpURLConnection) new URL(uri).openConnection()).getResponseCode();
            return null;
        }
        return launch(Class.forName(info.activityInfo.name).asSubclass(Activity.class), intent).get();
    }

    /** Runs the host until the condition holds; fails after the timeout. */
    public static void runUntil(String what, long timeoutMs, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            step();
            if (Boolean.TRUE.equals(condition.call())) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            Thread.sleep(25);
        }
    }

    /** Runs the host for a while, letting the app's work go on. */
    public static void run(long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            step();
            Thread.sleep(25);
        }
    }

    /** The first download is over and the map shows stations (besides the my-location marker). */
    public static boolean stationsShown() {
        return ContextWrapper.getActivity() != null && DBHelper.isDatabaseFile() && markers().size() > 1
                && ContextWrapper.getActivity().getSupportFragmentManager().findFragmentByTag("DownloadingFragment") == null;
    }

    /** The intents the app has sent to other apps on this device. */
    public static List<Intent> received() {
        return received;
    }

    /** Play services drops the app's InstanceID tokens and starts the app's service that listens for that. */
    public static void refreshInstanceId() {
        app().getSharedPreferences("com.google.android.gms.iid.InstanceID", Context.MODE_PRIVATE).edit().clear().commit();
        Intent intent = new Intent("com.google.android.gms.iid.InstanceID").setPackage(app().getPackageName());
        ServiceInfo s = app().getPackageManager().resolveService(intent, 0).serviceInfo;
        app().startService(intent.setClassName(s.packageName, s.name));
    }

    /** Time passes on the device: the main looper's clock moves on by ms and what falls due runs. */
    public static void later(long ms) throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ms));
        step();
    }

    /** From now on only activities that are installed can be started. */
    public static void onlyInstalledApps() {
        shadowOf(app()).checkActivities(true);
    }

    /** Installs another app whose activity ("package/class") takes VIEW intents for URIs of the scheme. */
    public static void install(String activity, String scheme) {
        ComponentName c = ComponentName.unflattenFromString(activity);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(c);
        shadowOf(app().getPackageManager()).addIntentFilterForActivity(c, filter);
    }

    /** The station markers on the app's map. */
    public static List<Marker> markers() {
        GoogleMap map = GasVisorApp.getGoogleMap();
        return map == null ? new ArrayList<Marker>() : map.getMarkers();
    }
}
