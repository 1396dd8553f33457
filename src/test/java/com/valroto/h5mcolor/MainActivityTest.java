/*
 * Starts MainActivity with and without the ossweburl extra and checks what its WebView loads. With
 * NEWER served from upgrade1.example, it also checks that the automatic check opens the update
 * dialog with version_desc as its message.
 */
package com.valroto.h5mcolor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class MainActivityTest extends AppTest {

    @Test
    public void showsPageAndOffersNewerVersion() throws Exception {
        answer("/upgrade1.example/updatedhapp.json", NEWER);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("ossweburl", "https://page.example/index.html");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        WebView webView = (WebView) activity.findViewById(R.id.webview);
        assertEquals("https://page.example/index.html", shadowOf(webView).getLastLoadedUrl());

        // The version check answers asynchronously, so the dialog exists only after idleNetwork
        // has run its callbacks.
        idleNetwork();
        assertEquals("检测到新版本，确定下载更新？", dialogTitle());
        TextView message = (TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals("新功能", message.getText().toString());
    }

    @Test
    public void withoutAddressLoadsNothing() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Without the extra, loadUrl is never called, so the shadow has no last URL.
        assertNull(shadowOf((WebView) activity.findViewById(R.id.webview)).getLastLoadedUrl());
    }
}
