/*
 * Checks the speed-test helper rules under Robolectric. Band edges are checked for speed label,
 * icon and range text, along with the saved-results file round trip, the offline upload path,
 * byte-size text and the ping failure value. Private fragment methods are reached by reflection
 * through call, so their names and single float parameter are part of what is pinned. The
 * saved-records test works in the Robolectric application's files directory and "vpn.prefs"
 * preferences. It borrows the recording server, URL and record count helpers of
 * SpeedDiagnoseJobsTest.
 */
package com.velvovia.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpServer;
import com.velvovia.vpn.app.SpeedtestActivity;
import com.velvovia.vpn.fragment.SpeedTestFragment;
import com.velvovia.vpn.helper.AppUtils;
import com.velvovia.vpn.utils.PingUtils;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import usa.vpn.unblock.proxy.usa.R;

/** The rules under the speed test: result bands, saved records, size text, ping. */
@RunWith(RobolectricTestRunner.class)
public class SpeedRulesTest {
    /**
     * The application Robolectric builds for each test; the results file and the preferences
     * written below belong to it.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void speedLabelIconAndRangeBands() throws Exception {
        // Built with new and never attached, so the three band methods are expected to answer
        // without any activity or view.
        SpeedTestFragment f = new SpeedTestFragment();
        // Each threshold is paired with the value one above it, so the band changes only once the
        // speed exceeds the threshold: 102400 still reads "Slow", 102401 reads "Normal".
        float[] speeds = {0, 102400, 102401, 307200, 307201, 512000, 512001};
        String[] labels = {"Slow", "Slow", "Normal", "Normal", "Fast", "Fast", "Turbo"};
        for (int i = 0; i < speeds.length; i++) {
            assertEquals("label " + speeds[i], labels[i], call(f, "getSpeedLabel", speeds[i]));
        }
        // Icon bands: up to 102400 walking, just above it a bike, 400000 and 512000 both a car,
        // and only 512001 and beyond the plane.
        speeds = new float[]{0, 102400, 102401, 400000, 512000, 512001};
        int[] icons = {R.drawable.ic_directions_walk_green_24dp, R.drawable.ic_directions_walk_green_24dp,
                R.drawable.ic_directions_bike_green_24dp, R.drawable.ic_directions_car_green_24dp,
                R.drawable.ic_directions_car_green_24dp, R.drawable.ic_flight_green_24dp};
        for (int i = 0; i < speeds.length; i++) {
            assertEquals("icon " + speeds[i], icons[i], call(f, "getSpeedIcon", speeds[i]));
        }
        // Trace of the range text: -1 and 0 give "=0K/s", 1 through 10240 give ">0K/s", 10241
        // gives ">10K/s". 1572864 (1.5 × 1024 × 1024) gives ">1M/s", 5242880 (exactly 5 × 1024 ×
        // 1024) still gives ">2M/s", and one more byte gives ">5M/s".
        speeds = new float[]{-1, 0, 1, 10240, 10241, 40000, 60000, 200000, 400000, 600000, 1572864, 5242880, 5242881};
        String[] ranges = {"=0K/s", "=0K/s", ">0K/s", ">0K/s", ">10K/s", ">30K/s", ">50K/s", ">100K/s", ">300K/s",
                ">500K/s", ">1M/s", ">2M/s", ">5M/s"};
        for (int i = 0; i < speeds.length; i++) {
            assertEquals("range " + speeds[i], ranges[i], call(f, "getSpeedRange", speeds[i]));
        }
    }

    @Test
    public void savedRecordsAppendAndStayWhileOffline() throws Exception {
        // A fragment attached to a set-up activity, since saveResult is invoked on an instance;
        // loadResults is static and is invoked with a null receiver and the application context.
        SpeedTestFragment f = (SpeedTestFragment) Robolectric.buildActivity(SpeedtestActivity.class).setup().get()
                .getSupportFragmentManager().findFragmentById(R.id.fragmentSpeedtest);
        Method load = SpeedTestFragment.class.getDeclaredMethod("loadResults", Context.class);
        Method save = SpeedTestFragment.class.getDeclaredMethod("saveResult", String.class);
        load.setAccessible(true);
        save.setAccessible(true);
        // The path where the records are expected, read back directly by the record count at the
        // end.
        File dat = new File(app.getFilesDir(), "speedtest_result.dat");

        // missing or unparsable files read as empty; saving then replaces the bad file
        assertEquals(0, ((JSONArray) load.invoke(null, app)).length());
        Files.write(dat.toPath(), "not json".getBytes(StandardCharsets.UTF_8));
        assertEquals(0, ((JSONArray) load.invoke(null, app)).length());
        // Two saves in call order append two records, and each argument lands under "ping_website"
        // in its own record.
        save.invoke(f, "first");
        save.invoke(f, "second");
        JSONArray saved = (JSONArray) load.invoke(null, app);
        assertEquals(2, saved.length());
        assertEquals("first", saved.getJSONObject(0).getString("ping_website"));
        assertEquals("second", saved.getJSONObject(1).getString("ping_website"));
        // Only the presence of the success flag and the result keys is checked, not their values.
        assertTrue(saved.getJSONObject(1).has("is_success") && saved.getJSONObject(1).has("test_result"));

        // offline nothing is sent and the records stay
        List<String> posts = new CopyOnWriteArrayList<>();
        // A list that tolerates writes from another thread, since the local server handles
        // requests off the test thread.
        HttpServer upload = SpeedDiagnoseJobsTest.recorder(posts);
        // The upload target is pointed at the local server; commit writes it synchronously, before
        // the upload call below reads it.
        app.getSharedPreferences("vpn.prefs", Context.MODE_PRIVATE).edit()
                .putString("upload_url", SpeedDiagnoseJobsTest.url(upload)).commit();
        // With no active network info the shadowed connectivity manager reports the device
        // offline.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        SpeedTestFragment.uploadSavedResults(app);
        // Gives any background upload half a second to reach the server before the counts are
        // checked.
        Thread.sleep(500);
        assertEquals(0, posts.size());
        assertEquals(2, SpeedDiagnoseJobsTest.records(dat));
        // A zero delay stops the server at once and releases its port.
        upload.stop(0);
    }

    @Test
    public void formatFileSizeBands() {
        // Binary units: k is 1024, so m is 1048576 and each step multiplies by 1024.
        long k = 1024, m = k * k, g = m * k, t = g * k;
        long[] sizes = {0, 500, 1536, 10 * k, m, 3 * m / 2, 10 * m, 3 * g / 2, 10 * g, 3 * t / 2, 10 * t};
        // Traces: 500 / 1024 ≈ 0.488 shows as "0.49KB"; 10 × 1024 shows "10KB" with no decimals.
        // Exactly m still shows "1024KB", so the MB unit starts only above 1024 KB, while 3m/2
        // gives "1.5MB".
        String[] texts = {"0.0KB", "0.49KB", "1.5KB", "10KB", "1024KB", "1.5MB", "10MB", "1.5GB", "10GB", "1.5TB",
                "10TB"};
        for (int i = 0; i < sizes.length; i++) {
            assertEquals("size " + sizes[i], texts[i], AppUtils.formatFileSize(sizes[i]));
        }
        // The suffix goes straight after the unit of the same text formatFileSize would give.
        assertEquals("1.5MB/s", AppUtils.formatFileSizeWithSuffix(3 * m / 2, "/s"));
    }

    @Test
    public void pingIsMinusOneForAHostThatNeverAnswers() {
        // The .invalid top-level domain is reserved never to resolve, so the lookup fails. -1 is
        // the failure value, compared with zero tolerance.
        assertEquals(-1f, PingUtils.ping(2, 1, "no-such-host.invalid"), 0f);
    }

    /**
     * Looks the method up among SpeedTestFragment's own declared methods with one float parameter
     * and opens it with setAccessible. It returns the boxed result; a missing method throws
     * NoSuchMethodException, and an exception inside the method arrives wrapped in
     * InvocationTargetException.
     */
    private static Object call(SpeedTestFragment f, String name, float speed) throws Exception {
        Method method = SpeedTestFragment.class.getDeclaredMethod(name, float.class);
        method.setAccessible(true);
        return method.invoke(f, speed);
    }
}
