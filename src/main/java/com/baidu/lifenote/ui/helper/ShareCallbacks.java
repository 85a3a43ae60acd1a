/*
 * Records share results as statistics events, tied to the card type of the share in progress.
 * setCardType stores that type in static state before a share. Each outcome callback reads it, may
 * log one or more events through StatisticManager, and then resets it to null, so one share is
 * counted once and a callback that finds no type records nothing. Errors, cancellations and array
 * results only log and clear.
 */
package com.baidu.lifenote.ui.helper;

import android.content.Context;
import android.text.TextUtils;

import com.baidu.cloudsdk.BaiduException;
import com.baidu.lifenote.common.Config;
import com.baidu.lifenote.common.NoteLog;
import com.baidu.lifenote.statistic.StatisticManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShareCallbacks {

    private static final String LOG_TAG = ShareCallbacks.class.getSimpleName();

    /**
     * Shared by all callbacks without synchronisation; null means no share is awaiting a result.
     */
    private static String cardType;

    public static void setCardType(String type, boolean hasImage) {
        // An empty type falls back to custom when the card has an image, and to normal otherwise.
        if (TextUtils.isEmpty(type)) {
            if (hasImage) {
                type = "custom";
            } else {
                type = "normal";
            }
        }
        cardType = type;
    }

    public static void onShareError(BaiduException arg0) {
        if (Config.enabled) {
            NoteLog.debug(LOG_TAG, "onShareSDKCallbackError cardType = " + cardType + ", arg0: " + arg0);
        }
        cardType = null;
    }

    public static void onShareArrayComplete(JSONArray arg0, Context context) {
        if (Config.enabled) {
            NoteLog.debug(LOG_TAG, "onShareSDKCallbackComplete cardType = " + cardType + ", arg0: " + arg0);
        }
        cardType = null;
    }

    public static void onShareObjectComplete(JSONObject arg0, Context context) {
        if (Config.enabled) {
            NoteLog.debug(LOG_TAG, "onShareSDKCallbackComplete cardType = " + cardType + ", arg0: " + arg0);
        }

        // Nothing is recorded without a pending card type or with a null result object, but the
        // type is still cleared at the end.
        if (cardType != null) {
            String shareType = null;
            if (arg0 != null) {
                // Maps the SDK media type to the statistic's share name; custom1 is reported as
                // local, and when no known media type matches, an object with ret 0 counts as
                // QQ_friend.
                String mediaType = arg0.optString("mediatype");
                if ("renren".equalsIgnoreCase(mediaType)) {
                    shareType = "renrenwang";
                } else if ("sinaweibo".equalsIgnoreCase(mediaType)) {
                    shareType = "sina_weibo";
                } else if ("qqweibo".equalsIgnoreCase(mediaType)) {
                    shareType = "tencent_weibo";
                } else if ("custom1".equalsIgnoreCase(mediaType)) {
                    shareType = "local";
                } else if (arg0.has("ret")) {
                    try {
                        if (arg0.getInt("ret") == 0) {
                            shareType = "QQ_friend";
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                //百度分享即时分享成员解析
                if (shareType == null) {
                    // When no single target was identified, a comma-separated success list records
                    // one event per name, so "renren,sinaweibo" gives renrenwang and then
                    // sina_weibo; the type is cleared and the method returns early.
                    final String shareList = arg0.optString("success");
                    if (!TextUtils.isEmpty(shareList)) {
                        final String[] shareSuccessList = shareList.split(",");
                        for(String shareName : shareSuccessList) {
                            if ("renren".equalsIgnoreCase(shareName)) {
                                shareType = "renrenwang";
                            } else if ("sinaweibo".equalsIgnoreCase(shareName)) {
                                shareType = "sina_weibo";
                            } else if ("qqweibo".equalsIgnoreCase(shareName)) {
                                shareType = "tencent_weibo";
                            }
                            StatisticManager.appendTypesContent(context,
                                    "300031", cardType, shareType, null);
                        }
                        cardType = null;
                        return;
                    }
                }

                // Otherwise exactly one event is recorded, with a null share name when nothing
                // matched.
                StatisticManager.appendTypesContent(context, "300031",
                        cardType, shareType, null);
            }
        }
        cardType = null;
    }

    public static void onShareComplete(Context context) {
        if (Config.enabled) {
            NoteLog.debug(LOG_TAG, "onShareSDKCallbackComplete cardType = " + cardType);
        }
        // Completion without a result object records the event with no share name.
        if (cardType != null) {
            StatisticManager.appendTypesContent(context, "300031",
                    cardType, null, null);
        }
        cardType = null;
    }

    public static void onShareCancel() {
        if (Config.enabled) {
            NoteLog.debug(LOG_TAG, "onShareSDKCallbackCancel cardType = " + cardType);
        }
        cardType = null;
    }

    public static void onWeixinCallback(Context context) {
        if (Config.enabled) {
            NoteLog.debug(LOG_TAG, "onShareSDKWeixinCallback cardType = " + cardType);
        }
        // WeChat completion is recorded here as wechat_friend when a card type is pending.
        if (cardType != null) {
            StatisticManager.appendTypesContent(context, "300031",
                    cardType, "wechat_friend", null);
        }
        cardType = null;
    }

}
