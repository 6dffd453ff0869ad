/*
 * Robolectric test base that builds and starts MainActivity before every test, then keeps the
 * activity and its Cordova web view for subclasses. Call is a CallbackContext that stores each
 * plug-in result in a queue instead of passing it to a page, so a test can run an action and wait
 * for its answer.
 */
package com.melvirex.pushapp;

import static java.util.concurrent.TimeUnit.SECONDS;

import java.lang.reflect.Field;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Launches MainActivity as the app starts and keeps its Cordova web view. */
@RunWith(RobolectricTestRunner.class)
public abstract class LaunchedApp {
    protected MainActivity activity;
    protected CordovaWebView webView;

    @Before
    public void launch() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The web view is read from CordovaActivity's appView field by reflection, and
        // setAccessible lets it be read whatever its access modifier.
        Field appView = CordovaActivity.class.getDeclaredField("appView");
        appView.setAccessible(true);
        webView = (CordovaWebView) appView.get(activity);
    }

    /** A call's callback: keeps the plug-in's results, which the page would get through the bridge. */
    protected class Call extends CallbackContext {
        private final BlockingQueue<PluginResult> results = new LinkedBlockingQueue<>();

        public Call() {
            super("test", webView);
        }

        @Override
        public void sendPluginResult(PluginResult result) {
            // Results may arrive from any thread, and the blocking queue hands them over to the
            // test thread in the order they were sent.
            results.add(result);
        }

        public PluginResult result() throws InterruptedException {
            // Returns the oldest unread result, or null if none comes within 15 seconds, so a test
            // that then reads its status fails rather than hangs.
            return results.poll(15, SECONDS);
        }
    }
}
