/*
 * Runs the MQTT plug-in's connect, subscribe, publish, unsubscribe and disconnect actions the way
 * the page would, against an in-memory Moquette broker that is started once for the whole class on
 * a free local port. Each test gets a freshly launched activity and looks the plug-in up by name.
 * Results come back through Call objects. Incoming messages are checked either as javascript: URLs
 * loaded into the web view or as badge counts and notifications, depending on which package the
 * shadowed task list puts in front. A Paho client acts as a second party on the same broker.
 */
package com.melvirex.pushapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Looper;
import android.webkit.WebView;

import de.appplant.cordova.plugin.badge.BadgeImpl;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;

import java.net.ServerSocket;
import java.util.Collections;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** MQTTPlugin's actions as the page calls them, against a real broker on 127.0.0.1. */
public class MQTTPluginTest extends LaunchedApp {
    private static Server broker;
    private static int port;
    /**
     * Shared by plug-in connections and peers, and never reset, so every client id in the class
     * run stays unique.
     */
    private static int clients;
    private CordovaPlugin plugin;

    @BeforeClass
    public static void startBroker() throws Exception {
        port = freePort();
        Properties props = new Properties();
        props.setProperty("host", "127.0.0.1");
        props.setProperty("port", String.valueOf(port));
        // Anonymous logins must be allowed because the peer clients connect without credentials.
        props.setProperty("allow_anonymous", "true");
        props.setProperty("persistence_enabled", "false");
        props.setProperty("telemetry_enabled", "false");
        broker = new Server();
        broker.startServer(new MemoryConfig(props));
    }

    @AfterClass
    public static void stopBroker() {
        broker.stopServer();
    }

    @Before
    public void findPlugin() {
        // LaunchedApp's @Before runs first, because JUnit runs superclass @Before methods before
        // subclass ones, so webView is already set here.
        plugin = webView.getPluginManager().getPlugin("MQTTPlugin");
    }

    private static int freePort() throws Exception {
        // Binding to port 0 lets the system pick a free port; the socket closes on return, so
        // nothing listens there until the broker binds it.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * The arguments are a JSON array in text, and the result is the first one the plug-in sends,
     * or null after 15 seconds.
     */
    private PluginResult call(String action, String args) throws Exception {
        Call call = new Call();
        plugin.execute(action, args, call);
        return call.result();
    }

    private PluginResult connect(int toPort) throws Exception {
        // For example, the third client made in the run connects with clientId 'app3'.
        return call("connect", "['127.0.0.1'," + toPort + ",{clientId:'app" + (++clients) + "',cleanSession:true,"
                + "timeout:5,keepAlive:60,protocol:4,username:'user',password:'secret'}]");
    }

    private static void assertResult(PluginResult.Status status, String message, PluginResult result) {
        // getStatus returns the status as an int, so it is compared with the enum's ordinal.
        assertEquals(status.ordinal(), result.getStatus());
        assertEquals(message, result.getMessage());
    }

    /** Another client of the broker. */
    private static MqttClient peer() throws Exception {
        MqttClient peer = new MqttClient("tcp://127.0.0.1:" + port, "peer" + (++clients), null);
        peer.connect();
        return peer;
    }

    /** The device's task list: the app's own activity in front, or another app's. */
    private void topActivity(String packageName) {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(packageName, "Top");
        ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setTasks(Collections.singletonList(task));
    }

    private String awaitPage(String expected) throws Exception {
        // String.valueOf turns a null URL into "null", which keeps contains from throwing before
        // anything has loaded.
        String url = "";
        // Polls at most 200 times with 50 ms pauses, about 10 seconds, and returns the last URL
        // even when it never matches, so the assertion message shows what did load.
        for (int i = 0; i < 200 && !url.contains(expected); i++) {
            Thread.sleep(50);
            // Running the main looper's pending tasks lets URL loads that were posted to the main
            // thread take effect.
            shadowOf(Looper.getMainLooper()).idle();
            url = String.valueOf(shadowOf((WebView) webView.getView()).getLastLoadedUrl());
        }
        return url;
    }

    @Test
    public void connect() throws Exception {
        assertResult(PluginResult.Status.OK, "{\"status\":1}", connect(port));
    }

    @Test
    public void subscribedMessagesReachThePageWhenTheAppIsInFront() throws Exception {
        topActivity(activity.getPackageName());
        connect(port);
        // Topics and QoS values are paired by position in the two comma-separated lists: front/1
        // at QoS 0 and front/2 at QoS 1.
        assertResult(PluginResult.Status.OK, "{\"status\":1}", call("subscribe", "['front/1,front/2','0,1']"));
        MqttClient peer = peer();
        peer.publish("front/1", "first".getBytes(), 1, false);
        peer.publish("front/2", "second".getBytes(), 1, false);
        // Only the most recently loaded URL can be seen, so the test waits for the later message;
        // its topic appears with the slash escaped as \/.
        String url = awaitPage("second");
        assertTrue(url, url.startsWith("javascript:mqtt.onMessage({") && url.contains("\"topic\":\"front\\/2\"")
                && url.contains("\"message\":\"second\"") && url.contains("\"qos\":1"));
        peer.disconnect();
    }

    @Test
    public void subscribedMessagesBadgeAndNotifyWhenTheAppIsBehind() throws Exception {
        // With the launcher's package on top, the app counts as behind.
        topActivity("com.android.launcher");
        connect(port);
        call("subscribe", "['behind','1']");
        MqttClient peer = peer();
        BadgeImpl badge = new BadgeImpl(activity);
        assertEquals(0, badge.getBadge());
        // Waiting for a count of 1 and then 2 shows that each message raises the badge by one
        // instead of setting a fixed value.
        for (int count = 1; count <= 2; count++) {
            peer.publish("behind", "news".getBytes(), 1, false);
            for (int i = 0; i < 200 && badge.getBadge() < count; i++) {
                Thread.sleep(50);
            }
            assertEquals(count, badge.getBadge());
        }
        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Checks the first posted notification's title and that its content intent opens
        // MainActivity.
        Notification notification = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("您有一条新消息！", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        peer.disconnect();
    }

    @Test
    public void publishReachesAnotherClient() throws Exception {
        BlockingQueue<String> received = new LinkedBlockingQueue<>();
        MqttClient peer = peer();
        // The peer subscribes before the plug-in connects and publishes, so the message arrives
        // after the subscription is in place.
        peer.subscribe("news", (topic, message) -> received.add(topic + " " + new String(message.getPayload())));
        connect(port);
        assertResult(PluginResult.Status.OK, "{\"status\":1}", call("publish", "[7,'news','hello',1,false]"));
        assertEquals("news hello", received.poll(10, TimeUnit.SECONDS));
        peer.disconnect();
    }

    @Test
    public void unsubscribedMessagesStopArriving() throws Exception {
        topActivity(activity.getPackageName());
        connect(port);
        call("subscribe", "['off,on','1,1']");
        assertResult(PluginResult.Status.OK, "{\"status\":1}", call("unsubscribe", "['off']"));
        MqttClient peer = peer();
        peer.publish("off", "dropped".getBytes(), 1, false);
        peer.publish("on", "kept".getBytes(), 1, false);
        // Only the last loaded URL is checked, and 'dropped' was published before 'kept'.
        String url = awaitPage("kept");
        assertTrue(url, url.contains("\"message\":\"kept\""));
        assertFalse(url, url.contains("dropped"));
        peer.disconnect();
    }

    @Test
    public void eachCallGetsItsOwnResult() throws Exception {
        connect(port);
        Call publish = new Call();
        // Both actions start before either result is read, so each answer must reach the Call it
        // was started with and not the other.
        plugin.execute("publish", "[1,'news','hello',2,false]", publish);
        Call subscribe = new Call();
        plugin.execute("subscribe", "['other','1']", subscribe);
        assertResult(PluginResult.Status.OK, "{\"status\":1}", publish.result());
        assertResult(PluginResult.Status.OK, "{\"status\":1}", subscribe.result());
    }

    @Test
    public void disconnect() throws Exception {
        connect(port);
        // A status of 0 after disconnecting, against 1 after connecting.
        assertResult(PluginResult.Status.OK, "{\"status\":0}", call("disconnect", "[]"));
    }

    @Test
    public void errors() throws Exception {
        PluginResult noClientId = call("connect", "['127.0.0.1'," + port + ",{cleanSession:true}]");
        // The missing key's error text comes back as a JSON string, hence the quotes inside the
        // expected message.
        assertResult(PluginResult.Status.ERROR, "\"No value for clientId\"", noClientId);
        // A port from freePort has no listener, so the connection attempt fails.
        assertEquals(PluginResult.Status.ERROR.ordinal(), connect(freePort()).getStatus());
        // This plug-in instance never connected successfully, so disconnect fails too.
        assertEquals(PluginResult.Status.ERROR.ordinal(), call("disconnect", "[]").getStatus());
        assertResult(PluginResult.Status.ERROR, "\"Client is not connected\"", call("subscribe", "['news','1']"));
    }
}
