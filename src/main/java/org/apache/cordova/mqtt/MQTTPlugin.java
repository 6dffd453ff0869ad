/*
 * Bridges a Cordova web page to an MQTT broker through the Paho synchronous client. execute
 * dispatches each JavaScript action, and each action copies the current callback context before
 * running its blocking network work on Cordova's thread pool, replying with a JSON status or an
 * error message. The client, its options, host and port are static, so one connection is shared by
 * every plugin instance, and the other actions only succeed after connect has. Incoming messages
 * reach the page through sendMsg when this app's task is on top; otherwise they raise the launcher
 * badge and post a notification.
 */
package org.apache.cordova.mqtt;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.melvirex.pushapp.MainActivity;
import com.melvirex.pushapp.R;

import de.appplant.cordova.plugin.badge.BadgeImpl;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttClientPersistence;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MQTTPlugin extends CordovaPlugin {

    private final String TAG = "MQTTPlugin";
    /**
     * Null until the first connect, so an earlier disconnect, subscribe, unsubscribe or publish
     * throws inside its try block and reports the exception message as an error.
     */
    private static MqttClient client;
    private static MqttConnectOptions conOpt;
    /**
     * Host and port keep their last values, so a connect call without a port reuses the previous
     * one, starting from 1883.
     */
    private static String host = "";
    private static int port = 1883;
    /**
     * Overwritten on every execute call, which is why each action copies it into a final local
     * before going asynchronous, so a later call cannot take over an earlier call's reply.
     */
    private CallbackContext onCallbackContext;
    private Context context;
    private BadgeImpl badgeImp;

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        onCallbackContext = callbackContext;
        context = cordova.getActivity();
        boolean result = false;

        // Arguments are host, an optional port and an optional options object; with no options
        // object the empty JSON makes connect's getString("clientId") throw, and the caller gets
        // an error.
        if (action.equals("connect")) {
            host = args.getString(0);
            if (args.length() > 1) {
                port = args.getInt(1);
            }
            JSONObject opts = null;
            if (args.length() > 2) {
                opts = args.getJSONObject(2);
            } else {
                opts = new JSONObject();
            }
            Log.d(TAG, host + " : " + port);
            connect(opts);
            result = true;
        } else if (action.equals("disconnect")) {
            disconnect();
            result = true;
        } else if (action.equals("subscribe")) {
            String topic = args.getString(0);
            // A comma-separated list of QoS levels that lines up with the comma-separated topic
            // list.
            String qos = args.getString(1);
            this.subscribe(topic, qos);
            result = true;
        } else if (action.equals("unsubscribe")) {
            String topic = args.getString(0);
            this.unsubscribe(topic);
            result = true;
        } else if (action.equals("publish")) {
            // optInt yields 0 when the id is missing, while the other publish arguments are
            // required and throw JSONException out of execute.
            int msgId = args.optInt(0);
            String topic = args.getString(1);
            String msg = args.getString(2);
            int qos = args.getInt(3);
            boolean retained = args.getBoolean(4);
            this.publish(msgId, topic, msg, qos, retained);
            result = true;
        }
        // Unknown actions return false, so Cordova treats them as not handled.
        return result;
    }


    /*
        连接mqtt服务器
     */
    private void connect(final JSONObject options) {
        final CallbackContext callbackContext = onCallbackContext;
        cordova.getThreadPool().execute(new Runnable() {
            public void run() {
                try {
                    // Host and port are read when the task runs, not when connect was called.
                    String url = "tcp://" + host + ":" + port;
                    MqttClientPersistence persistence = new MemoryPersistence();
                    // Any previous client is disconnected and closed before the static reference
                    // is replaced, so its connection is shut rather than left open with nothing
                    // pointing to it.
                    if (client != null) {
                        if (client.isConnected()) client.disconnect();
                        client.close();
                    }
                    client = new MqttClient(url, options.getString("clientId"), persistence);
                    client.setCallback(mqttCallback);

                    conOpt = new MqttConnectOptions();
                    // Every option key is required; a missing key throws JSONException, which the
                    // catch below turns into an error reply carrying its message.
                    conOpt.setCleanSession(options.getBoolean("cleanSession"));
                    conOpt.setConnectionTimeout(options.getInt("timeout"));
                    conOpt.setKeepAliveInterval(options.getInt("keepAlive"));
                    conOpt.setMqttVersion(options.getInt("protocol"));
                    conOpt.setUserName(options.getString("username"));
                    conOpt.setPassword(options.getString("password").toCharArray());
                    // Blocks this pool thread until the broker accepts, refuses or the timeout
                    // passes; a failure lands in the catch, so success normally reports status 1.
                    client.connectWithResult(conOpt);
                    JSONObject object = new JSONObject();
                    object.put("status", client.isConnected() ? 1 : 0);
                    callbackContext.success(object);

                } catch (Exception e) {
                    callbackContext.error(e.getMessage());
                }
            }
        });
    }

    /*
        断开服务器
     */
    private void disconnect() {
        final CallbackContext callbackContext = onCallbackContext;
        cordova.getThreadPool().execute(new Runnable() {
            public void run() {
                try {
                    // After a normal disconnect the reported status is 0.
                    client.disconnect();
                    JSONObject _disconnect = new JSONObject();
                    _disconnect.put("status", client.isConnected() ? 1 : 0);
                    callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, _disconnect));

                } catch (Exception e) {
                    callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, e.getMessage()));
                }
            }
        });
    }

    /**
     * 订阅主题
     */
    public void subscribe(final String topic, final String qos) {

        // Runs on the calling thread before the async task, so a non-integer level throws
        // NumberFormatException out of execute instead of reaching the error callback. Example:
        // topic "a,b" with qos "0,1" becomes topics [a, b] and levels [0, 1]; unequal counts make
        // client.subscribe throw, which comes back as an error.
        String[] qosParts = qos.split(",");
        final int[] qoss = new int[qosParts.length];
        for (int i = 0; i < qosParts.length; i++) {
            qoss[i] = Integer.parseInt(qosParts[i]);
        }

        final CallbackContext callbackContext = onCallbackContext;
        cordova.getThreadPool().execute(new Runnable() {
            public void run() {
                try {
                    // Checked first so a disconnected client gets the explicit "Client is not
                    // connected" message instead of Paho's exception text.
                    if (client.isConnected()) {
                        final String[] topics = topic.split(",");
                        client.subscribe(topics, qoss);
                        JSONObject _subscribe = new JSONObject();
                        _subscribe.put("status", client.isConnected() ? 1 : 0);
                        callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, _subscribe));
                    } else {
                        callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, "Client is not connected"));
                    }
                } catch (Exception e) {
                    callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, e.getMessage()));
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 取消订阅某主题
     */
    public void unsubscribe(final String topic) {
        final CallbackContext callbackContext = onCallbackContext;
        cordova.getThreadPool().execute(new Runnable() {
            public void run() {
                try {
                    client.unsubscribe(topic);
                    JSONObject _unsubscribe = new JSONObject();
                    // Status is always 1 here, unlike connect and disconnect, which report the
                    // live connection state.
                    _unsubscribe.put("status", 1);
                    callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, _unsubscribe));
                } catch (Exception e) {
                    callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, e.getMessage()));
                }
            }
        });
    }

    /**
     * 发布主题消息
     */
    public void publish(final int id, final String topic, final String message, final int qos, final boolean retained) {
        final CallbackContext callbackContext = onCallbackContext;
        cordova.getThreadPool().execute(new Runnable() {
            public void run() {
                try {
                    // The text is encoded with the platform default charset, the same charset
                    // messageArrived uses to decode payloads.
                    client.publish(topic, message.getBytes(), qos, retained);
                    JSONObject _publish = new JSONObject();
                    _publish.put("status", 1);
                    callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, _publish));
                } catch (Exception e) {
                    callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, e.getMessage()));
                }
            }
        });
    }

    /*
    监测当前手机网络是否正常
     */
    private boolean isConnectIsNomarl() {
        // Returns true only when an active network exists and reports itself available, logging
        // its type name.
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        if (info != null && info.isAvailable()) {
            String name = info.getTypeName();
            Log.i(TAG, "MQTT当前网络名称：" + name);
            return true;
        } else {
            Log.i(TAG, "MQTT 没有可用网络");
            return false;
        }
    }

    /*
    判断应用是否在前台运行
     */
    private boolean isRunningForeground() {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Compares the package of the top activity in the most recent task with this app's package
        // to decide whether the app is in front.
        ComponentName cn = am.getRunningTasks(1).get(0).topActivity;
        String currentPackageName = cn.getPackageName();
        if (!TextUtils.isEmpty(currentPackageName) && currentPackageName.equals(context.getPackageName()))
            return true;
        return false;
    }

    /*
      mqtt 返回信息回调
     */
    private MqttCallback mqttCallback = new MqttCallback() {

        // Only logs; nothing reconnects, so after a drop the other actions fail until connect is
        // called again.
        public void connectionLost(Throwable cause) {
            Log.i(TAG, "connectionLost");
        }

        public void messageArrived(String topic, MqttMessage message) throws Exception {
            // Foreground messages go to the page as JSON with topic, payload text, QoS and the
            // retain and duplicate flags.
            if (isRunningForeground()) {
                JSONObject messageobj = new JSONObject();
                messageobj.put("topic", topic);
                messageobj.put("message", new String(message.getPayload()));
                messageobj.put("qos", message.getQos());
                messageobj.put("retain", message.isRetained());
                messageobj.put("isduplicate", message.isDuplicate());
                Log.i(TAG, new String(message.getPayload()));
                Log.i(TAG, "APP位于前台");
                sendMsg(messageobj);
            } else {
                Log.i(TAG, "APP位于后台");
                //加角标处理
                badgeImp = new BadgeImpl(context);
                int badgenum = badgeImp.getBadge() + 1;
                badgeImp.setBadge(badgenum);
                //先实例化对象
                NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                //获取跳转 intent
                Intent intent = new Intent(context, MainActivity.class);
                // Request code 0 with FLAG_CANCEL_CURRENT replaces any earlier pending intent, so
                // tapping the notification opens MainActivity.
                PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
                //获取大图标
                Resources res = context.getResources();
                Bitmap btm = BitmapFactory.decodeResource(res, R.drawable.push);
                NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                        .setSmallIcon(R.drawable.push)
                        .setLargeIcon(btm)
                        .setTicker("您有一条新消息！")
                        .setContentTitle("您有一条新消息！")//设置通知栏的标题内容
                        .setAutoCancel(true)
                        .setContentIntent(pendingIntent)
                        .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
                //获取Notification对象
                Notification notification = builder.build();
                //发送通知
                nm.notify(1, notification);//如果相同的通知已经被发送并且没有被取消，这次的通知将替换那个通知。
            }
        }

        public void deliveryComplete(IMqttDeliveryToken token) {
            try {
                // The returned message is discarded; the method's only other effect is the log
                // line.
                token.getMessage();
            } catch (MqttException e) {
                e.printStackTrace();
            }
            Log.i(TAG, "deliveryComplete");
        }
    };


    /**
     * Posts to the UI thread because the web view must be driven from there; the page must define
     * mqtt.onMessage. Example: {"topic":"a","message":"hi"} becomes
     * javascript:mqtt.onMessage({"topic":"a","message":"hi"}); with the JSON passed as an object
     * literal.
     */
    public void sendMsg(final JSONObject message) throws JSONException {
        cordova.getActivity().runOnUiThread(new Runnable() {
            public void run() {
                webView.loadUrl(String.format("javascript:mqtt.onMessage(%s);", message.toString()));
            }
        });

    }
}
