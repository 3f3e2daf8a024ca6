/*
 * Shares images, text and web pages to WeChat through the WeChat open SDK, driven by JSON strings
 * from Unity. Each share type has three layers: a String overload parses the JSON, a JSONObject
 * overload pulls out fields and loads bitmaps from file paths, and a typed overload builds a
 * WXMediaMessage and sends a SendMessageToWX request. regToWechat must run first, because the
 * typed overloads use wxapi without a null check. Results reach Unity through doShareCallback,
 * either as "not installed" or as the SDK response code.
 */
package com.melteza.android.unity3d;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.FileInputStream;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class WechatShare {
  /**
   * Single shared instance that UnityProxy calls; regToWechat sets up the API on it.
   */
  public static final WechatShare instance = new WechatShare();

  public boolean isWechatShare;
  
  private IWXAPI wxapi;
  
  public void regToWechat(Context context) {
    wxapi = WXAPIFactory.createWXAPI(context, Constants.APP_ID);
    wxapi.registerApp(Constants.APP_ID);
  }
  
  public boolean isWXAppInstalled() {
    // Null-safe, so it returns false before regToWechat has run.
    return wxapi != null && wxapi.isWXAppInstalled();
  }
  
  public void shareImage(String params) {
    try {
      JSONObject jsonObject = new JSONObject(params);
      shareImage(jsonObject);
    } catch (JSONException e) {
      // Malformed JSON is only printed; nothing is sent and no callback reaches Unity.
      e.printStackTrace();
    }
  }
  
  public void shareImage(JSONObject jsonObject) {
    
    try {
      // getString and getInt throw JSONException on a missing key, and that is caught below, so a
      // missing title, descript, image, thumbWidth, thumbHeight or scene drops the share without a
      // callback.
      String title = jsonObject.getString("title");
      
      String descript = jsonObject.getString("descript");
      
      String imagePath = jsonObject.getString("image");
      
      Bitmap imgToShare = null;
      
      // A missing or unreadable file leaves imgToShare null, and decodeStream also returns null
      // for data it cannot decode; in both cases the typed overload returns without sending.
      try {
        FileInputStream fis = new FileInputStream(imagePath);  
        imgToShare = BitmapFactory.decodeStream(fis); 
        fis.close();
      } catch (IOException e) {
        e.printStackTrace();
      }      
      
      int thumbWidth = jsonObject.getInt("thumbWidth");
      int thumbHeight = jsonObject.getInt("thumbHeight");
      
      int shareScene = jsonObject.getInt("scene");
      
      shareImage(title, descript, imgToShare, thumbWidth, thumbHeight, shareScene);
    } catch (JSONException e) {
      e.printStackTrace();
    }
    
  }

  public void shareImage(String title, String descript, Bitmap img, int thumbWidth, int thumbHeight, int shareScene) {    
    
    // This check runs before the image check, so a missing WeChat app is reported even when the
    // image is null.
    if (!wxapi.isWXAppInstalled()) {
      doShareCallback("not installed");
      return;
    }
    // Without a readable image there is nothing to share, so nothing is sent.
    if (img == null) {
      return;
    }
    
    WXImageObject imgObj = new WXImageObject(img);
    
    WXMediaMessage msg = new WXMediaMessage();
    msg.title = title;
    msg.description = descript;
    msg.mediaObject = imgObj;
    
    // Scales to exactly the requested size without keeping the aspect ratio: an 800x600 image with
    // 100 and 100 gives a square thumbnail. A width or height of zero or less makes
    // createScaledBitmap throw IllegalArgumentException.
    Bitmap thumbBmp = Bitmap.createScaledBitmap(img, thumbWidth, thumbHeight, true);
    msg.thumbData = WechatUtil.bmpToByteArray(thumbBmp, true);
    
    SendMessageToWX.Req req = new SendMessageToWX.Req();
    req.transaction = buildTransaction("img");
    req.message = msg;
    req.scene = shareScene;
    
    wxapi.sendReq(req);
  }

  public void shareText(String params) {
    try {
      JSONObject jsonObject = new JSONObject(params);
      shareText(jsonObject);
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }
  
  public void shareText(JSONObject jsonObject) {
    
    try {
      String title = jsonObject.getString("title");
      
      String descript = jsonObject.getString("descript");
      
      String text = jsonObject.getString("text");
      
      // Any of title, descript, text or scene missing ends the share here without a callback.
      int shareScene = jsonObject.getInt("scene");
      
      shareText(title, descript, text, shareScene);
    } catch (JSONException e) {
      e.printStackTrace();
    }
    
  }

  public void shareText(String title, String descript, String text, int shareScene) {    
    
    if (!wxapi.isWXAppInstalled()) {
      doShareCallback("not installed");
      return;
    }
    
    // The text message sets only the text and the description on the media message.
    WXTextObject textObj = new WXTextObject();
    textObj.text = text;
    
    WXMediaMessage msg = new WXMediaMessage();
    msg.mediaObject = textObj;
    msg.description = descript;
    
    SendMessageToWX.Req req = new SendMessageToWX.Req();
    req.transaction = buildTransaction("text");
    req.message = msg;
    req.scene = shareScene;
    
    wxapi.sendReq(req);
  }
  
  public void shareWebpage(String params) {
    try {
      JSONObject jsonObject = new JSONObject(params);
      shareWebpage(jsonObject);
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }
  
  public void shareWebpage(JSONObject jsonObject) {
    
    try {
      String title = jsonObject.getString("title");
      
      String descript = jsonObject.getString("descript");
      
      String url = jsonObject.getString("url");
      
      // "image" holds a file path for the thumbnail; if it cannot be read, thumbBmp stays null and
      // the share still goes ahead.
      String thumb = jsonObject.getString("image");
      
      Bitmap thumbBmp = null;
      
      try {
        FileInputStream fis = new FileInputStream(thumb);  
        thumbBmp = BitmapFactory.decodeStream(fis); 
        fis.close();
      } catch (IOException e) {
        e.printStackTrace();
      }      
      
      int shareScene = jsonObject.getInt("scene");
      
      shareWebpage(title, descript, url, thumbBmp, shareScene);
    } catch (JSONException e) {
      e.printStackTrace();
    }
    
  }

  public void shareWebpage(String title, String descript, String url, Bitmap thumbBmp, int shareScene) {    
    
    if (!wxapi.isWXAppInstalled()) {
      doShareCallback("not installed");
      return;
    }
    
    WXWebpageObject webpage = new WXWebpageObject();
    webpage.webpageUrl = url;

    // The webpage object is passed through the constructor rather than assigned to mediaObject.
    WXMediaMessage msg = new WXMediaMessage(webpage);
    msg.title = title;
    msg.description = descript;
    
    msg.thumbData = WechatUtil.bmpToByteArray(thumbBmp, true);
    
    SendMessageToWX.Req req = new SendMessageToWX.Req();
    req.transaction = buildTransaction("webpage");
    req.message = msg;
    req.scene = shareScene;
    
    wxapi.sendReq(req);

  }

  // 用类型前缀加时间戳生成唯一的 transaction
  private String buildTransaction(final String type) {
    // Example: type "img" at time 123 ms gives "img123"; a null type gives just "123".
    return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
  }
  
  public void doShareCallback(final BaseResp resp) {    
    // Logs errStr under the errorCode label, then forwards the numeric errCode as a decimal
    // string, so 0 becomes "0".
    Log.i("WechatShare: ", "errorCode: " + resp.errStr);
    doShareCallback(Integer.toString(resp.errCode));
  }
  
  public void doShareCallback(String errorCode) {
    // Also used directly with "not installed", so Unity receives both kinds of result on the same
    // callback.
    UnityProxy.wechatShareCallback(errorCode);
  }
}
