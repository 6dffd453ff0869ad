/*
 * Tests that WeChat login and payment responses reach the plug-in call waiting for them. Each test
 * puts its own Call into Wechat's static currentCallbackContext field and builds the entry
 * activity with Robolectric. It then passes a response straight to onResp and reads the result the
 * plug-in sent to that Call. Login success becomes an OK result carrying the code and state, while
 * a cancelled payment becomes an ERROR result with the plug-in's cancel message.
 */
package com.melvirex.pushapp.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.melvirex.pushapp.LaunchedApp;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelpay.PayResp;

import java.lang.reflect.Field;

import org.apache.cordova.PluginResult;
import org.junit.Test;
import org.robolectric.Robolectric;

import xu.li.cordova.wechat.Wechat;

/** WeChat's part is played by handing its response to the activity, as its SDK does after handleIntent. */
public class WXEntryActivityTest extends LaunchedApp {
    /** The call in progress, which the plug-in keeps once WeChat has taken the request. */
    private Call callInProgress() throws Exception {
        Call call = new Call();
        Field current = Wechat.class.getDeclaredField("currentCallbackContext");
        current.setAccessible(true);
        // The field is static, so the target object is null, and the response handlers send their
        // result to whatever Call this field holds.
        current.set(null, call);
        return call;
    }

    @Test
    public void loginResponseReachesTheWaitingCall() throws Exception {
        Call call = callInProgress();
        WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class).setup().get();
        // The API object can be obtained from the entry activity as its context.
        assertNotNull(Wechat.getWxAPI(entry));
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = BaseResp.ErrCode.ERR_OK;
        resp.code = "auth-code";
        resp.state = "login-state";
        entry.onResp(resp);
        PluginResult result = call.result();
        assertEquals(PluginResult.Status.OK.ordinal(), result.getStatus());
        assertTrue(result.getMessage(), result.getMessage().contains("\"code\":\"auth-code\""));
        assertTrue(result.getMessage(), result.getMessage().contains("\"state\":\"login-state\""));
        // The activity finishes itself once it has handled the response.
        assertTrue(entry.isFinishing());
    }

    @Test
    public void cancelledPaymentReachesTheWaitingCall() throws Exception {
        Call call = callInProgress();
        WXPayEntryActivity entry = Robolectric.buildActivity(WXPayEntryActivity.class).setup().get();
        PayResp resp = new PayResp();
        resp.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
        entry.onResp(resp);
        PluginResult result = call.result();
        assertEquals(PluginResult.Status.ERROR.ordinal(), result.getStatus());
        // getStrMessage gives the message as plain text, without the JSON quoting that getMessage
        // adds.
        assertEquals(Wechat.ERROR_WECHAT_RESPONSE_USER_CANCEL, result.getStrMessage());
    }
}
