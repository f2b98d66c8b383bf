/*
 * Decides at launch whether to go straight to the main screen, sign in to the IM SDK with saved
 * credentials, or first fetch credentials from an HTTP endpoint keyed by the device's Android ID.
 * onCreate picks the path from the user id and signature stored in shared preferences.
 * autoRegister fetches and saves them on a worker thread, then hands off to loginIM on the main
 * thread. After a login that followed a fresh registration, welcome texts from the server response
 * are written into local chat history, and the profile is set after a delay. All UI changes and
 * delayed steps go through one main-thread Handler, and goMain closes the splash once login
 * succeeds.
 */
package com.belvaza.chat;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONObject;

public class SplashActivity extends AppCompatActivity {

    private static final String PREFS = "belvaza_prefs";
    private static final String KEY_USER_ID = "user_id";
    private static final String KEY_USER_SIG = "user_sig";
    private static final String KEY_WELCOMED = "welcomed";

    /**
     * Main-looper handler used both to touch views from the worker thread and to schedule the
     * retry, welcome-message and profile delays.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Welcome data kept from the registration response until login succeeds; it is only filled
     * when the response carries a welcome object, so both fields stay null on the
     * saved-credentials path.
     */
    private String pendingCsId;
    private JSONArray pendingMessages;
    /**
     * Counts failed registration attempts; retry allows five more attempts before giving up.
     */
    private int retryCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        String userId = prefs.getString(KEY_USER_ID, null);
        String userSig = prefs.getString(KEY_USER_SIG, null);

        // Both values must be non-empty, so once the login failure handler removes the signature,
        // the next launch goes back through registration.
        if (!TextUtils.isEmpty(userId) && !TextUtils.isEmpty(userSig)) {
            // If the SDK still reports a logged-in session, no login call is made at all.
            if (com.tencent.imsdk.v2.V2TIMManager.getInstance().getLoginStatus()
                    == com.tencent.imsdk.v2.V2TIMManager.V2TIM_STATUS_LOGINED) {
                goMain();
            } else {
                setStatus("正在登录...");
                loginIM(userId, userSig, false);
            }
        } else {
            setStatus("正在注册...");
            autoRegister();
        }
    }

    /**
     * Posts to the main thread so the registration thread can call it too; the null check skips
     * the update if the status view is not found.
     */
    private void setStatus(String text) {
        mainHandler.post(() -> {
            TextView tv = findViewById(R.id.splashStatus);
            if (tv != null) tv.setText(text);
        });
    }

    private void autoRegister() {
        new Thread(() -> {
            try {
                String deviceId = android.provider.Settings.Secure.getString(
                        getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
                // A null Android ID falls back to a fixed device value, so every such device sends
                // the same device parameter.
                String apiUrl = "https://im.server.example/app_server_im.php?action=im_login&device="
                        + (deviceId != null ? deviceId : "android");
                HttpURLConnection conn = (HttpURLConnection) new URL(apiUrl).openConnection();
                conn.setConnectTimeout(8000);
                conn.setReadTimeout(8000);
                InputStream is = conn.getInputStream();
                // The \\A delimiter makes next() return the whole response body as one token.
                String result = new Scanner(is).useDelimiter("\\A").next();
                conn.disconnect();

                JSONObject json = new JSONObject(result);
                // A code other than 0, a missing userId or userSig (getString throws), or any
                // network or parse error all end in retry.
                if (json.getInt("code") == 0) {
                    String userId = json.getString("userId");
                    String userSig = json.getString("userSig");
                    String avatar = json.optString("avatar", "");
                    String nickname = json.optString("nickname", "");

                    JSONObject welcome = json.optJSONObject("welcome");
                    if (welcome != null) {
                        pendingCsId = welcome.optString("cs_id", "");
                        pendingMessages = welcome.optJSONArray("push_messages");
                    }

                    // Credentials are saved before login, so a later launch can log in without
                    // registering again.
                    getSharedPreferences(PREFS, MODE_PRIVATE).edit()
                            .putString(KEY_USER_ID, userId)
                            .putString(KEY_USER_SIG, userSig)
                            .apply();

                    setStatus("正在登录...");

                    // isNew is true here, so a successful login will also insert the welcome
                    // messages.
                    mainHandler.post(() -> {
                        loginIM(userId, userSig, true);
                        // 写入后台昵称和头像（延后5秒）
                        if (!avatar.isEmpty() || !nickname.isEmpty()) {
                            setInitialProfile(userId, avatar, nickname);
                        }
                    });
                } else {
                    retry();
                }
            } catch (Exception e) {
                retry();
            }
        }).start();
    }

    /**
     * Example: the first five failures show 1/5 to 5/5 and each re-runs autoRegister 2 seconds
     * later; the sixth failure finds retryCount at 5, shows the final network error and stops.
     */
    private void retry() {
        if (retryCount < 5) {
            retryCount++;
            setStatus("连接中... (" + retryCount + "/5)");
            mainHandler.postDelayed(this::autoRegister, 2000);
        } else {
            setStatus("网络连接失败，请检查网络后重启");
        }
    }

    /**
     * Tries the SDK login at most twice: a first failure schedules one more attempt 2 seconds
     * later, and only a second failure clears the stored signature and leaves the user on the
     * splash with the error code.
     */
    private void loginIM(String userId, String userSig, boolean isNew) {
        com.tencent.imsdk.v2.V2TIMManager.getInstance().login(userId, userSig, new com.tencent.imsdk.v2.V2TIMCallback() {
            @Override
            public void onError(int code, String desc) {
                // 2秒后重试一次
                mainHandler.postDelayed(() -> {
                    com.tencent.imsdk.v2.V2TIMManager.getInstance().login(userId, userSig,
                            new com.tencent.imsdk.v2.V2TIMCallback() {
                                @Override public void onError(int c, String d) {
                                    // 签名失效时下次启动重新注册
                                    getSharedPreferences(PREFS, MODE_PRIVATE).edit().remove(KEY_USER_SIG).apply();
                                    setStatus("登录失败 (" + c + ")，请重启应用");
                                }
                                @Override public void onSuccess() {
                                    // Errors from welcome insertion are swallowed so they cannot
                                    // block the move to the main screen.
                                    try { if (isNew) insertWelcomeMessages(); } catch (Exception e) {}
                                    goMain();
                                }
                            });
                }, 2000);
            }
            @Override public void onSuccess() {
                try { if (isNew) insertWelcomeMessages(); } catch (Exception e) {}
                goMain();
            }
        });
    }

    /**
     * Runs only while the welcomed flag is unset, and only when registration supplied a non-empty
     * message list and a service peer id.
     */
    private void insertWelcomeMessages() {
        SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        // 已经处理过则跳过
        if (prefs.getBoolean(KEY_WELCOMED, false)) return;
        if (pendingMessages == null || pendingMessages.length() == 0) return;
        if (TextUtils.isEmpty(pendingCsId)) return;
        // 标记已处理
        prefs.edit().putBoolean(KEY_WELCOMED, true)
            .putInt("cs_welcome_unread", pendingMessages.length())
            .putString("cs_welcome_peer", pendingCsId)
            .apply();

        // 逐条写入本地消息库（首条延迟1秒，之后每条间隔600毫秒）
        for (int i = 0; i < pendingMessages.length(); i++) {
            String text;
            try {
                // An entry that getString cannot return is skipped, but the unread count stored
                // above still used the full array length.
                text = pendingMessages.getString(i);
            } catch (Exception e) { continue; }
            final int idx = i;
            final String csId = pendingCsId;
            // Delays are 1000 + index × 600 ms, so the third text (index 2) is inserted at 2200
            // ms; the service id is passed as both the conversation user and the sender.
            mainHandler.postDelayed(() -> {
                com.tencent.imsdk.v2.V2TIMMessage msg =
                    com.tencent.imsdk.v2.V2TIMManager.getMessageManager()
                        .createTextMessage(text);
                // A null message from createTextMessage drops only that one text.
                if (msg == null) return;
                com.tencent.imsdk.v2.V2TIMManager.getMessageManager()
                    .insertC2CMessageToLocalStorage(msg, csId, csId,
                        new com.tencent.imsdk.v2.V2TIMValueCallback<com.tencent.imsdk.v2.V2TIMMessage>() {
                            @Override public void onSuccess(com.tencent.imsdk.v2.V2TIMMessage m) {}
                            @Override public void onError(int c, String d) {}
                        });
            }, 1000L + idx * 600L);
        }
    }

    /**
     * Only called when the server sent a non-empty avatar or nickname, and empty fields are never
     * set on the info object.
     */
    private void setInitialProfile(String userId, String avatarUrl, String nickname) {
        // 该账号不设置头像和昵称
        if ("1234567890".equals(userId)) return;
        // Scheduled independently of login, so it runs 5 seconds later whether or not login has
        // succeeded by then, and its result is ignored.
        mainHandler.postDelayed(() -> {
            com.tencent.imsdk.v2.V2TIMUserFullInfo info = new com.tencent.imsdk.v2.V2TIMUserFullInfo();
            if (!avatarUrl.isEmpty()) info.setFaceUrl(avatarUrl);
            if (!nickname.isEmpty()) info.setNickname(nickname);
            com.tencent.imsdk.v2.V2TIMManager.getInstance().setSelfInfo(info,
                new com.tencent.imsdk.v2.V2TIMCallback() {
                    @Override public void onSuccess() {}
                    @Override public void onError(int code, String desc) {}
                });
        }, 5000);
    }

    /**
     * Posted to the main thread so any callback can call it; finish removes the splash so Back
     * does not return to it.
     */
    private void goMain() {
        mainHandler.post(() -> {
            startActivity(new Intent(this, MainActivity.class));
            finish();
        });
    }
}
