/*
 * Base for the Robolectric tests, giving each test a fresh UpgradeAppManager and a client routed
 * to the mock server. startServer resets the singleton, installs the dispatcher and hands
 * OkHttpUtils a client whose interceptor moves every request to the server. A test calls answer
 * before starting an activity, then idleNetwork. After that it reads requested, latestToast or
 * dialogTitle to see what the app did. stopServer shuts the server after each test.
 */
package com.valroto.h5mcolor;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;
import android.widget.Toast;

import com.blankj.utilcode.util.Utils;
import com.zhy.http.okhttp.OkHttpUtils;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Sends the app's fixed https addresses to a local MockWebServer as /host/path: each path in
 * answers gets a 200 with its body, any other a 404. requested records the paths in order.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * A version answer with version_code 2, which the app treats as newer than the installed one,
     * and a download address on dl.example that the download tests answer.
     */
    static final String NEWER =
            "{\"version_code\":2,\"version_desc\":\"新功能\",\"apk_downurl\":\"https://dl.example/app.apk\"}";
    final MockWebServer server = new MockWebServer();
    final Map<String, MockResponse> answers = new HashMap<>();
    /**
     * CopyOnWriteArrayList because MockWebServer's threads add to it while the test thread reads
     * and clears it.
     */
    final List<String> requested = new CopyOnWriteArrayList<>();
    OkHttpClient client;

    @Before
    public void startServer() throws Exception {
        // Initialises the blankj utilcode library with the test application before any app code
        // runs.
        Utils.init(RuntimeEnvironment.getApplication());
        // The singleton and its host list are static: each test starts as the app does.
        Field singleton = UpgradeAppManager.class.getDeclaredField("upgradeAppManager");
        singleton.setAccessible(true);
        singleton.set(null, null);
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                requested.add(request.getPath());
                // A path without an answer falls through to a 404, which the app sees as a failed
                // request.
                MockResponse answer = answers.get(request.getPath());
                return answer != null ? answer : new MockResponse().setResponseCode(404);
            }
        });
        server.start();
        client = new OkHttpClient.Builder().addInterceptor(chain -> {
            HttpUrl url = chain.request().url();
            HttpUrl local = server.url("/" + url.host() + url.encodedPath());
            return chain.proceed(chain.request().newBuilder().url(local).build());
        }).build();
        // Every later OkHttpUtils request from the app goes through this client.
        OkHttpUtils.initClient(client);
    }

    @After
    public void stopServer() throws Exception {
        server.shutdown();
    }

    void answer(String path, String body) {
        // A second call for the same path replaces the first answer; the response code defaults to
        // 200.
        answers.put(path, new MockResponse().setBody(body));
    }

    /** Runs the main looper until no request is running and every callback has run. */
    void idleNetwork() throws InterruptedException {
        // The test fails if the network has not gone quiet within 10 seconds.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            assertTrue("requests still running", System.currentTimeMillis() < end);
            if (client.dispatcher().runningCallsCount() == 0) {
                shadowOf(Looper.getMainLooper()).idle();
                // Idling can run a callback that starts a new request, such as the next host after
                // a failure, so the count is checked again; only zero on both checks means done.
                if (client.dispatcher().runningCallsCount() == 0) {
                    return;
                }
            }
            Thread.sleep(10);
        }
    }

    static String latestToast() {
        // Toasts are shown from posted callbacks, so the looper is idled first.
        shadowOf(Looper.getMainLooper()).idle();
        Toast toast = ShadowToast.getLatestToast();
        return toast == null ? null
                : ((TextView) toast.getView().findViewById(android.R.id.message)).getText().toString();
    }

    static String dialogTitle() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Reads appcompat's alertTitle view, so the latest dialog must be an appcompat
        // AlertDialog.
        return dialog == null ? null
                : ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString();
    }
}
