/*
 * Checks WelcomeActivity's countdown label and the StatService start logged on creation. It checks
 * the switch to MainActivity after three seconds, or at once on a tap and only once. It also
 * checks the H5 address from the config server handed on as ossweburl, and the toast with no
 * request when there is no network.
 */
package com.valroto.h5mcolor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

public class WelcomeActivityTest extends AppTest {

    private WelcomeActivity start() {
        return Robolectric.buildActivity(WelcomeActivity.class).setup().get();
    }

    private Intent nextStarted(WelcomeActivity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void countdownOpensMainAfterThreeSecondsAndStartsStatistics() {
        WelcomeActivity activity = start();
        TextView tvTime = (TextView) activity.findViewById(R.id.tv_time);
        // The label is 跳过 plus the seconds left, 0 to 3, depending on how far the countdown has
        // run.
        assertTrue(tvTime.getText().toString().matches("跳过[0-3]s"));
        // The StatService stub logs this line; false means no setAuthorizedState(true) came before
        // start.
        assertEquals("start com.valroto.h5mcolor, authorized false", ShadowLog.getLogsForTag("StatService").get(0).msg);

        // At 2.5 s MainActivity must not have started yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertNull(nextStarted(activity));
        assertFalse(activity.isFinishing());

        // At 3 s in total the countdown opens MainActivity and finishes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(MainActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void tapOpensMainOnceAtOnce() {
        WelcomeActivity activity = start();
        activity.findViewById(R.id.tv_time).performClick();
        assertEquals(MainActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
        assertTrue(activity.isFinishing());

        // Idling past the countdown must not start MainActivity a second time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertNull(nextStarted(activity));
    }

    @Test
    public void h5AddressFromConfigServerIsHandedOn() throws Exception {
        answer("/h5config.example/geth5url.json", "{\"url\":\"https://page.example/index.html\"}");
        WelcomeActivity activity = start();
        // The address must have arrived before the tap, since it is put on the intent when
        // MainActivity is started.
        idleNetwork();
        activity.findViewById(R.id.tv_time).performClick();
        assertEquals("https://page.example/index.html", nextStarted(activity).getStringExtra("ossweburl"));
    }

    @Test
    public void noNetworkToastsAndRequestsNothing() {
        ConnectivityManager manager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // A null active network is what isNetSystemUsable reads as not usable.
        shadowOf(manager).setActiveNetworkInfo(null);
        start();
        assertEquals("请检测当前网络是否可用！", latestToast());
        // No request reached the server, not even the config request.
        assertEquals(0, server.getRequestCount());
    }
}
