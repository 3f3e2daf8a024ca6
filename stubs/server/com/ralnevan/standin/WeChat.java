/*
 * Stand-in for the WeChat app on the device, which the WeChat open SDK hands shares to: installing it puts its
 * package, signed with the certificate the SDK checks for, on the device; its answer to a share goes through the
 * SDK's channel to the app's wxapi.WXEntryActivity, as WeChat sends it. The start console's "wechat" lines and
 * tests use it.
 */
package com.ralnevan.standin;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;

import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WeChat {

    /** WeChat as the served SDK recognises it: its package, signed with the certificate the SDK checks for. */
    public static void install(Context context) throws IOException {
        byte[] sdk = WXAPIFactory.class.getResourceAsStream("WXApiImplComm.class").readAllBytes();
        Matcher cert = Pattern.compile("308202[0-9a-f]{200,}").matcher(new String(sdk, StandardCharsets.ISO_8859_1));
        if (!cert.find()) throw new IllegalStateException("no WeChat certificate in the SDK");
        PackageInfo wx = new PackageInfo();
        wx.packageName = "com.tencent.mm";
        wx.signatures = new Signature[] { new Signature(cert.group()) };
        shadowOf(context.getPackageManager()).installPackage(wx);
    }

    /** WeChat answers a share as it does: through the SDK's channel, to the app's wxapi.WXEntryActivity. */
    public static void answer(Context context, int errCode) {
        SendMessageToWX.Resp resp = new SendMessageToWX.Resp();
        resp.errCode = errCode;
        Bundle extras = new Bundle();
        resp.toBundle(extras);
        extras.putString("wx_token_key", "com.tencent.mm.openapi.token");
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = context.getPackageName();
        args.content = "weixin://sendresp";
        args.bundle = extras;
        MMessageActV2.send(new ContextWrapper(context) {
            @Override
            public String getPackageName() {
                return "com.tencent.mm";
            }
        }, args);
    }
}
