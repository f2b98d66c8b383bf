package com.belvaza.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.tencent.imsdk.v2.V2TIMCallback;
import com.tencent.imsdk.v2.V2TIMConversationManager;
import com.tencent.imsdk.v2.V2TIMManager;
import com.tencent.imsdk.v2.V2TIMMessage;
import com.tencent.imsdk.v2.V2TIMUserFullInfo;
import com.tencent.imsdk.v2.V2TIMValueCallback;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.Test;

public class ConversationListFragmentTest extends AppTestBase {
    private static final String ME = "20000042", PEER = "20000077";

    private static void receive(String peer, String text) {
        V2TIMManager.getMessageManager().insertC2CMessageToLocalStorage(
            V2TIMManager.getMessageManager().createTextMessage(text), peer, peer, new V2TIMValueCallback<V2TIMMessage>() {
                @Override public void onSuccess(V2TIMMessage m) {}
                @Override public void onError(int code, String desc) {}
            });
    }

    private static ListView list(MainActivity main) {
        for (View v : views(main.getWindow().getDecorView())) if (v instanceof ListView) return (ListView) v;
        return null;
    }

    private static ConversationListFragment.ConvItem item(ListView lv, int pos) {
        return (ConversationListFragment.ConvItem) lv.getAdapter().getItem(pos);
    }

    private static int position(ListView lv, String peer) {
        for (int i = 0; i < lv.getAdapter().getCount(); i++) if (peer.equals(item(lv, i).peerId)) return i;
        return -1;
    }

    private static String field(ListView lv, int pos, int id) {
        View v = lv.getAdapter().getView(pos, null, lv).findViewById(id);
        return v.getVisibility() == View.VISIBLE ? ((TextView) v).getText().toString() : null;
    }

    @Test
    public void rowsShowNameLastMessageTimeAndUnreadBadge() throws Exception {
        login(ME);
        for (int i = 1; i <= 100; i++) receive(PEER, "消息" + i);
        ListView lv = list(startMain());
        int pos = position(lv, PEER);
        assertEquals(PEER, field(lv, pos, R.id.title));
        assertEquals("消息100", field(lv, pos, R.id.subtitle));
        assertEquals(true, field(lv, pos, R.id.time).matches("\\d\\d:\\d\\d"));
        assertEquals("99+", field(lv, pos, R.id.badge));
    }

    @Test
    public void customerServiceRowIsPinnedUntilItsConversationExists() throws Exception {
        login(ME);
        receive(PEER, "hi");
        prefs().edit().putString("cs_welcome_peer", CS).putInt("cs_welcome_unread", 2).apply();
        ListView lv = list(startMain());
        waitFor(() -> CS.equals(item(lv, 0).peerId));
        assertEquals("客服", field(lv, 0, R.id.title));
        assertEquals("2", field(lv, 0, R.id.badge));
        assertEquals(PEER, item(lv, 1).peerId);

        receive(CS, "您好");
        assertEquals(2, lv.getAdapter().getCount());
        assertEquals(CS, field(lv, 0, R.id.title));
        assertEquals("1", field(lv, 0, R.id.badge));
    }

    @Test
    public void remoteConfigSetsCustomerServiceIdAndMessage() throws Exception {
        login(ME);
        ListView lv = list(startMain());
        waitFor(() -> CS.equals(item(lv, 0).peerId));
        assertEquals("欢迎来到落落！", field(lv, 0, R.id.subtitle));
        assertEquals(null, field(lv, 0, R.id.badge));
    }

    @Test
    public void unreachableConfigKeepsBuiltInCustomerService() throws Exception {
        stopBackend();
        login(ME);
        ListView lv = list(startMain());
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("10000001", item(lv, 0).peerId);
        assertEquals("有问题欢迎联系客服", field(lv, 0, R.id.subtitle));
    }

    @Test
    public void peerAvatarIsDownloadedAndShown() throws Exception {
        login(PEER);
        V2TIMUserFullInfo info = new V2TIMUserFullInfo();
        info.setFaceUrl("http://chat.example/avatar.png");
        V2TIMManager.getInstance().setSelfInfo(info, new V2TIMCallback() {
            @Override public void onSuccess() {}
            @Override public void onError(int code, String desc) {}
        });
        login(ME);
        receive(PEER, "hi");
        ListView lv = list(startMain());
        waitFor(() -> {
            int pos = position(lv, PEER);
            Drawable d = ((ImageView) lv.getAdapter().getView(pos, null, lv).findViewById(R.id.avatar)).getDrawable();
            return d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap().getWidth() == 64;
        });
    }

    @Test
    public void tappedRowOpensChatWhoseSentMessageEndsTheRow() throws Exception {
        login(ME);
        receive(PEER, "在吗");
        ListView lv = list(startMain());
        int pos = position(lv, PEER);
        lv.performItemClick(lv.getAdapter().getView(pos, null, lv), pos, pos);
        ChatActivity chat = next(ChatActivity.class);
        View screen = chat.getWindow().getDecorView();
        assertNotNull(text(screen, "在吗"));
        EditText input = null;
        for (View v : views(screen)) if (v instanceof EditText) input = (EditText) v;
        input.setText("在的");
        text(screen, "发送").performClick();
        assertNotNull(text(screen, "在的"));
        assertEquals("", input.getText().toString());
        pos = position(lv, PEER);
        assertEquals("在的", field(lv, pos, R.id.subtitle));
        assertEquals(null, field(lv, pos, R.id.badge));
    }

    @Test
    public void leftListReleasesItsListenerAndPool() throws Exception {
        login(ME);
        MainActivity main = startMain();
        Object first = main.getSupportFragmentManager().getFragments().get(0);
        for (String tab : new String[]{"朋友圈", "消息"}) {
            text(main.getWindow().getDecorView(), tab).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(poolEnds(first));
        Field f = V2TIMConversationManager.class.getDeclaredField("listeners");
        f.setAccessible(true);
        assertEquals(1, ((List<?>) f.get(V2TIMManager.getConversationManager())).size());
    }
}
