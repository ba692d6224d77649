/*
 * Static entry points for the Unity side that forward requests to a single NtModuleImpl delegate
 * and report results back through UnityPlayer.UnitySendMessage to the object "NtModule". Most
 * calls are posted to the UI thread of UnityPlayer.currentActivity and do nothing while the
 * delegate is null. appStartup has to run first: it caches the system service handles, initializes
 * the Facebook SDK, routes activity results into the shared callbackManager, builds the invite
 * dialog and only then creates the delegate and sends _OnAppLoaded. A few info and utility methods
 * read device state directly and never touch the delegate.
 */
package com;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.share.model.AppInviteContent;
import com.facebook.share.widget.AppInviteDialog;
import com.rendanex.sdk.IJMFActivityResultCallback;
import com.rendanex.sdk.unity3d.Unity3DEntryActivity;
import com.unity3d.player.UnityPlayer;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class NtModule {
    /**
     * The only delegate, null until the appStartup runnable assigns it as its last step; every
     * forwarding method checks it, so calls made before startup are dropped without notice, and
     * appStartup uses the same null check so its setup runs once.
     */
    private static NtModuleImpl mModule = null;
    /**
     * Cached by appStartup; while it is null, infoTelecomOper returns an empty string.
     */
    private static TelephonyManager mTelephonyManager = null;
    /**
     * Cached by appStartup; infoNetworkType uses it inside a try, so before startup the exception
     * is swallowed and "None" is returned.
     */
    private static ConnectivityManager mConnectivityManager = null;
    public static String mUserID = "";
    public static String mUserKey = "";
    public static String mPayToken = "";
    public static String mRefreshToken = "";
    public static int mPlatform = 0;

//region IAP functions

    public static void iapGetProductInfo(String jsonStrings) {
        // Unlike most forwarders this runs on the caller's thread instead of being posted to the
        // UI thread.
        if (mModule != null) {
            mModule.iapGetProductInfo(jsonStrings);
        }
    }

    public static boolean iapBuyProduct(final String productID, final String orderSerial, final int balance) {
        // The purchase is queued for the UI thread, so it runs after this method has already
        // returned.
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                if (mModule != null) {
                    mModule.iapBuyProduct(productID, orderSerial, balance);
                }
            }
        });
        // Returns true once the task is queued; the delegate's boolean result and a null delegate
        // are not reflected here.
        return true;
    }

    public static void iapFinishOrder(String orderSerial, int ret) {
        if (mModule != null) {
            mModule.iapFinishOrder(orderSerial, ret);
        }
    }

    public static String iapGetPayInfo() {
        if (mModule != null) {
            return mModule.iapGetPayInfo();
        }
        // Same empty value as NtModuleImpl's default, so callers get "" both before startup and
        // with the default delegate.
        return "";
    }

//endregion

//region Auth functions
    public static boolean isNetworkAvailable(Context context) {
        // Queries the service from the given context rather than the cached handle, so it works
        // before appStartup.
        ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // Only a CONNECTED active network counts; no active network or any other state, such as
        // CONNECTING, gives false.
        return (info != null && info.getState() == NetworkInfo.State.CONNECTED);
    }

    public static void authLogin(final String options) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mModule != null) {
                    // The check runs on the UI thread just before forwarding; when offline the
                    // delegate is skipped and Unity gets _OnLogin with {"Error":"Login Failed"}
                    // instead.
                    if (isNetworkAvailable(UnityPlayer.currentActivity)) {
                        mModule.authLogin(options);
                    }else{
                        try{
                            JSONObject obj = new JSONObject();
                            obj.put("Error", "Login Failed");
                            UnityPlayer.UnitySendMessage("NtModule", "_OnLogin", obj.toString());

                        }catch (JSONException e){
                            // Reached only if building the error JSON fails; it shows the exit
                            // prompt instead of the login failure message.
                            noNetAndExit();
                        }
                        Log.w("Unity","no internet..........");
                    }
                }
            }
        });
    }

    /**
     * No body: the account and server ID are ignored.
     */
    public static void authLogined(String account, int serverID) {
    }

    public static void authLogout(final String options) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mModule != null) {
                    mModule.authLogout(options);
                }
            }
        });
    }

    public static void authQuerySelfInfo(final String platform) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mModule != null) {
                    mModule.authQuerySelfInfo(platform);
                }
            }
        });
    }

    public static void authQueryFriendsInfo(final String platform) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mModule != null) {
                    mModule.authQueryFriendsInfo(platform);
                }
            }
        });
    }

//endregion

//region Info functions

    public static void infoUpdate(final String jsonStrings) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mModule != null) {
                    mModule.infoUpdate(jsonStrings);
                }
            }
        });
    }

    /**
     * No body: share requests are ignored.
     */
    public static void infoShareLink(final String link, final String title, final String description, final String imageUrl) {
    }

    public static void infoSharePhoto(final String photo, final String description) {
    }
    private static AppInviteDialog mAppInviteDialog;
    /**
     * Relies on appStartup having built mAppInviteDialog; the outcome arrives later as _infoInvite
     * through the callback registered there, not as a return value.
     */
    public static void infoInvite(final String url, final String imageUrl) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable(){
            @Override
            public void run() {
                // canShow is checked on the UI thread each time, so the fallback alert appears
                // whenever the dialog cannot be shown.
                if (AppInviteDialog.canShow()) {
                    AppInviteContent content = new AppInviteContent.Builder()
                        .setApplinkUrl(url)
                        .setPreviewImageUrl(imageUrl)
                        .build();
                    mAppInviteDialog.show(content);
                }else{
                    //弹出alert，告诉用户当前没安装
                    new AlertDialog.Builder(UnityPlayer.currentActivity)
                            .setTitle("提示")
                            .setMessage("當前沒有安裝facebook，無法使用該功能。")
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .setPositiveButton("確定", new DialogInterface.OnClickListener() {
                                // The OK button only closes the alert; nothing is sent back to
                                // Unity for this case.
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .show();
                }
            }
        });
    }

    public static String infoTelecomOper() {
        String providersName= "";
        try
        {
            // Before appStartup the handle is null and the result stays "".
            if(mTelephonyManager != null)
            {
                // The subscriber ID may be null; any exception from the lookup, such as a
                // SecurityException when the phone-state permission is missing, is turned into the
                // fixed error string below.
                String IMSI = mTelephonyManager.getSubscriberId();
                if (IMSI != null) {
                    // Matching is by prefix in this order, so an ID starting with "46002" takes
                    // this first branch; an ID matching none of the prefixes leaves "".
                    if (IMSI.startsWith("46000")
                            || IMSI.startsWith("46002")) {
                        providersName = "中国移动";
                    } else if (IMSI.startsWith("46001")) {
                        providersName = "中国联通";
                    } else if (IMSI.startsWith("46003")) {
                        providersName = "中国电信";
                    }
                }
            }
        }
        catch(Exception e)
        {
            providersName = "获取异常";
        }

        return providersName;
    }

    public static String infoNetworkType() {
        String network = "None";
        try
        {
            // A null mConnectivityManager throws here and the empty catch leaves "None".
            NetworkInfo info = mConnectivityManager.getActiveNetworkInfo();
            if(info != null)
            {
                // Only Wi-Fi and mobile are classified; any other connection type, or no active
                // network, returns "None".
                switch(info.getType())
                {
                    case ConnectivityManager.TYPE_WIFI:
                    {
                        network = "Wifi";
                    }
                    break;
                    case ConnectivityManager.TYPE_MOBILE:
                    {
                        // For mobile networks the subtype picks the generation label; a subtype
                        // not listed below leaves "None".
                        int netType = info.getSubtype();
                        switch(netType)
                        {
                            // For example an EDGE subtype falls through to this group and yields
                            // "2G".
                            case TelephonyManager.NETWORK_TYPE_GPRS: //gprs
                            case TelephonyManager.NETWORK_TYPE_EDGE:
                            case TelephonyManager.NETWORK_TYPE_CDMA:
                            case TelephonyManager.NETWORK_TYPE_1xRTT:
                            case TelephonyManager.NETWORK_TYPE_IDEN:
                            {
                                network = "2G";
                            }
                            break;
                            case TelephonyManager.NETWORK_TYPE_UMTS: //3g
                            case TelephonyManager.NETWORK_TYPE_EVDO_0:
                            case TelephonyManager.NETWORK_TYPE_EVDO_A:
                            case TelephonyManager.NETWORK_TYPE_HSDPA:
                            case TelephonyManager.NETWORK_TYPE_HSUPA:
                            case TelephonyManager.NETWORK_TYPE_HSPA:
                            case TelephonyManager.NETWORK_TYPE_EVDO_B:
                            case TelephonyManager.NETWORK_TYPE_EHRPD:
                            case TelephonyManager.NETWORK_TYPE_HSPAP:
                            {
                                network = "3G";
                            }
                            break;
                            case TelephonyManager.NETWORK_TYPE_LTE:
                            {
                                network = "4G";
                            }
                            break;
                        }
                    }
                    break;
                }
            }
        }
        catch(Exception e)
        {

        }

        return network;
    }

    public static String infoRegisterChannel() {
        if (mModule != null) {
            // Forwards on the caller's thread and returns "" when no delegate exists.
            return mModule.infoRegisterChannel();
        }
        return "";
    }

    public static String infoAppID(String key) {
      // Returns "" for every key; the argument is not read.
      return "";
    }

    public static String infoAppVersion() {
      // Default returned only when the package lookup throws NameNotFoundException; otherwise the
      // manifest's versionName is returned as is.
      String versionName = "0.0.1";
        try {
            PackageInfo pInfo = UnityPlayer.currentActivity.getPackageManager().getPackageInfo(UnityPlayer.currentActivity.getPackageName(), 0);
            versionName = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }

    public static String infoAppPackageName() {
        // Reads from UnityPlayer.currentActivity, so it needs an activity to be set.
        return UnityPlayer.currentActivity.getPackageName();
    }

    public static void infoDungeonStart(int levelID) {
    }

    public static void infoDungeonFinish(int levelID, int result) {
    }

//endregion

//region APP functions
    public static void appStartup(final String params) {
        // The whole setup runs on the UI thread, so calls to it are handled one at a time and the
        // mModule check makes later calls no-ops.
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (mModule == null) {
                    if (mTelephonyManager == null) {
                        mTelephonyManager = (TelephonyManager)UnityPlayer.currentActivity.getSystemService(Context.TELEPHONY_SERVICE);
                    }

                    if (mConnectivityManager == null) {
                        mConnectivityManager = (ConnectivityManager)UnityPlayer.currentActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
                    }

                    // App activation is logged only from the callback, after the SDK reports that
                    // initialization has finished.
                    FacebookSdk.sdkInitialize(UnityPlayer.currentActivity.getApplicationContext(), new FacebookSdk.InitializeCallback() {
                        @Override
                        public void onInitialized() {
                            AppEventsLogger.activateApp(UnityPlayer.currentActivity);
                        }
                    });
                    //获取facebook invite的回调
                    callbackManager = CallbackManager.Factory.create();
                    // Invite results come back through onActivityResult, so the entry activity has
                    // to hand every result to callbackManager or the invite callbacks below would
                    // never fire.
                    IJMFActivityResultCallback _onActivityResultCallback = new IJMFActivityResultCallback() {
                        @Override
                        public void onActivityResult(int requestCode, int resultCode, Intent data) {
                            callbackManager.onActivityResult(requestCode, resultCode, data);
                        }
                    };
                    // Registers the forwarding callback with the current activity, which is cast
                    // to Unity3DEntryActivity.
                    Unity3DEntryActivity unity3DEntryActivityInstance = (Unity3DEntryActivity) UnityPlayer.currentActivity;
                    if (unity3DEntryActivityInstance != null) {
                        unity3DEntryActivityInstance.setActivityResultCallback(_onActivityResultCallback);
                    }

                    //初始化变量
                    mAppInviteDialog = new AppInviteDialog(UnityPlayer.currentActivity);
                    // The three outcomes are each reported as _infoInvite with ResultState "1" for
                    // success, "0" for cancel and "-1" for error, plus an Info string.
                    mAppInviteDialog.registerCallback(
                        callbackManager,
                        new FacebookCallback<AppInviteDialog.Result>() {
                            //邀请成功
                            @Override
                            public void onSuccess(AppInviteDialog.Result result) {
                                try{
                                    JSONObject AppInviteobj = new JSONObject();
                                    AppInviteobj.put("ResultState", "1");
                                    // Info carries the string form of the result's data bundle.
                                    AppInviteobj.put("Info", result.getData().toString());
                                    UnityPlayer.UnitySendMessage("NtModule", "_infoInvite", AppInviteobj.toString());
                                } catch (JSONException e) {
                                    noNetAndExit();
                                }
                            }
                            //邀请取消
                            @Override
                            public void onCancel() {
                                try{
                                    JSONObject AppInviteobj = new JSONObject();
                                    AppInviteobj.put("ResultState", "0");
                                    AppInviteobj.put("Info", "");
                                    UnityPlayer.UnitySendMessage("NtModule", "_infoInvite", AppInviteobj.toString());
                                } catch (JSONException e) {
                                    noNetAndExit();
                                }
                            }

                            //邀请出错
                            @Override
                            public void onError(FacebookException fbe) {
                                try{
                                    JSONObject AppInviteobj = new JSONObject();
                                    AppInviteobj.put("ResultState", "-1");
                                    AppInviteobj.put("Info", fbe.toString());
                                    UnityPlayer.UnitySendMessage("NtModule", "_infoInvite", AppInviteobj.toString());
                                } catch (JSONException e) {
                                    noNetAndExit();
                                }
                            }
                        }
                    );
                    // Created only after all listeners are wired, so the non-null delegate and the
                    // _OnAppLoaded message both mean the setup has finished.
                    mModule = new NtModuleImpl();
                    JSONObject obj = new JSONObject();
                    // The payload is an empty JSON object, "{}".
                    UnityPlayer.UnitySendMessage("NtModule", "_OnAppLoaded", obj.toString());
                }
            }
        });
    }

    public static void appShowExit() {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (mModule != null) {
                    mModule.appShowExit();
                }
            }
        });
    }

    public static void appUpdate(final String jsonStrings) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (mModule != null) {
                    mModule.appUpdate(jsonStrings);
                }
            }
        });
    }

    /**
     * Shows the alert directly, without runOnUiThread; the callers shown here already run on the
     * UI thread.
     */
    public static void noNetAndExit() {
        //弹出alert，告诉用户当前没网
        new AlertDialog.Builder(UnityPlayer.currentActivity)
                .setTitle("提示")
                .setMessage("當前沒有網絡，是否退出遊戲")
                .setIcon(android.R.drawable.ic_dialog_info)
                .setPositiveButton("確定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Pressing the only button ends the whole process with status 0; there is
                        // no button that keeps the game running.
                        System.exit(0);
                    }
                })
                .show();
    }

    /**
     * Returns the first line of /proc/meminfo converted from kB to MB, or 0 when the file cannot
     * be read.
     */
    public static long getTotalMemory() {
        String path = "/proc/meminfo";
        long totalMemory = 0;

        try {
            FileReader fileReader = new FileReader(path);
            BufferedReader bufferedReader = new BufferedReader(fileReader, 8192);
            // The first line is split on runs of whitespace and field 1 is taken; for "MemTotal:
            // 3882148 kB" that gives 3882148, and integer division by 1024 yields 3791.
            totalMemory = Integer.parseInt(bufferedReader.readLine().split("\\s+")[1]) / 1024;
            bufferedReader.close();
        } catch (IOException e) {
        }
        return totalMemory;
    }

    /**
     * Builds and shows the dialog on the calling thread without posting to the UI thread; the OK
     * button only dismisses it.
     */
    public static void showDialog(final String string){

        AlertDialog alertDialog = new AlertDialog
            .Builder(UnityPlayer.currentActivity)
            .setTitle("提示")
            .setMessage(string)
            .setPositiveButton("確定",null)
            .create();
        alertDialog.show();
    }
//endregion

    private static CallbackManager callbackManager;
}
