package com.belvaza.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import com.tencent.imsdk.v2.V2TIMConversation;
import com.tencent.imsdk.v2.V2TIMConversationResult;
import com.tencent.imsdk.v2.V2TIMManager;
import com.tencent.imsdk.v2.V2TIMUserFullInfo;
import com.tencent.imsdk.v2.V2TIMValueCallback;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

import stubs.server.BackendServer;

public class SplashActivityTest extends AppTestBase {

    private static SplashActivity start() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        waitFor(splash::isFinishing);
        return splash;
    }

    private static String status(SplashActivity splash) {
        return ((TextView) splash.findViewById(R.id.splashStatus)).getText().toString();
    }

    @Test
    public void firstStartRegistersSignsInAndShowsConversations() throws Exception {
        httpsOnly();
        start();
        String userId = prefs().getString("user_id", null);
        assertEquals(BackendServer.sig(userId), prefs().getString("user_sig", null));
        assertEquals(userId, V2TIMManager.getInstance().getLoginUser());
        MainActivity main = next(MainActivity.class);
        assertTrue(main.getSupportFragmentManager().getFragments().get(0) instanceof ConversationListFragment);
    }

    @Test
    public void unreachableBackendIsRetriedFiveTimes() throws Exception {
        stopBackend();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        for (int n = 1; n <= 5; n++) {
            String expected = "连接中... (" + n + "/5)";
            waitFor(() -> expected.equals(status(splash)));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        }
        waitFor(() -> "网络连接失败，请检查网络后重启".equals(status(splash)));
        assertEquals(null, prefs().getString("user_id", null));
    }

    @Test
    public void returningUserSignsInWithStoredUser() throws Exception {
        prefs().edit().putString("user_id", "20000042").putString("user_sig", BackendServer.sig("20000042")).apply();
        start();
        assertEquals("20000042", V2TIMManager.getInstance().getLoginUser());
        next(MainActivity.class);
        start(); // already signed in
        next(MainActivity.class);
    }

    @Test
    public void refusedLoginIsRetriedOnceThenReported() throws Exception {
        prefs().edit().putString("user_id", "20000042").putString("user_sig", "wrong").apply();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("正在登录...", status(splash));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("登录失败 (70001)，请重启应用", status(splash));
        assertEquals(null, V2TIMManager.getInstance().getLoginUser());
        start(); // the restart registers again
        next(MainActivity.class);
    }

    private static V2TIMConversation csConversation() {
        V2TIMConversation[] found = new V2TIMConversation[1];
        V2TIMManager.getConversationManager().getConversationList(0, 100, new V2TIMValueCallback<V2TIMConversationResult>() {
            @Override public void onSuccess(V2TIMConversationResult r) {
                for (V2TIMConversation c : r.getConversationList()) if (CS.equals(c.getUserID())) found[0] = c;
            }
            @Override public void onError(int code, String desc) {}
        });
        return found[0];
    }

    @Test
    public void welcomeMessagesArriveOnceFromCustomerService() throws Exception {
        start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        V2TIMConversation cs = csConversation();
        assertEquals(2, cs.getUnreadCount());
        assertEquals("有问题可以随时在这里留言，客服会尽快回复。", cs.getLastMessage().getTextElem().getText());
        assertEquals(CS, cs.getLastMessage().getSender());
        assertTrue(prefs().getBoolean("welcomed", false));
        assertEquals(2, prefs().getInt("cs_welcome_unread", 0));
        assertEquals(CS, prefs().getString("cs_welcome_peer", null));

        prefs().edit().remove("user_id").apply(); // registers again: no second welcome
        start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        assertEquals(2, csConversation().getUnreadCount());
    }

    @Test
    public void initialProfileIsSetFiveSecondsLater() throws Exception {
        start();
        String userId = prefs().getString("user_id", null);
        V2TIMUserFullInfo[] info = new V2TIMUserFullInfo[1];
        V2TIMValueCallback<List<V2TIMUserFullInfo>> read = new V2TIMValueCallback<List<V2TIMUserFullInfo>>() {
            @Override public void onSuccess(List<V2TIMUserFullInfo> l) { info[0] = l.get(0); }
            @Override public void onError(int code, String desc) {}
        };
        V2TIMManager.getInstance().getUsersInfo(Arrays.asList(userId), read);
        assertEquals(null, info[0].getNickName());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        V2TIMManager.getInstance().getUsersInfo(Arrays.asList(userId), read);
        assertEquals("落落用户" + userId, info[0].getNickName());
        assertEquals("http://chat.example/avatar.png", info[0].getFaceUrl());
    }

    @Test
    public void momentsTabShowsMomentsFragment() throws Exception {
        login("20000042");
        MainActivity main = startMain();
        TextView tab = text(main.getWindow().getDecorView(), "朋友圈");
        tab.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.getSupportFragmentManager().getFragments().get(0) instanceof MomentsFragment);
        assertTrue(tab.isSelected());
        assertTrue(!text(main.getWindow().getDecorView(), "消息").isSelected());
    }
}
