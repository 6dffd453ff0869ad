/*
 * Checks that launching the app loads the bundled start page, exposes the wechatappid preference
 * from the app's configuration and registers the MQTT plug-in under the name the page uses.
 */
package com.melvirex.pushapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.apache.cordova.mqtt.MQTTPlugin;
import org.junit.Test;

public class MainActivityTest extends LaunchedApp {
    @Test
    public void startsWithConfigAndFindsTheMqttPluginByName() {
        // The web view's shadow records the last URL passed to it, which here is the launch URL
        // from MainActivity.onCreate.
        assertEquals("file:///android_asset/www/index.html", shadowOf((WebView) webView.getView()).getLastLoadedUrl());
        assertEquals("wx0000000000000000", webView.getPreferences().getString("wechatappid", null));
        assertTrue(webView.getPluginManager().getPlugin("MQTTPlugin") instanceof MQTTPlugin);
    }
}
