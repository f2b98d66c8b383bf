package com.belvaza.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.viewpager.widget.ViewPager;

import com.tencent.imsdk.v2.V2TIMCallback;
import com.tencent.imsdk.v2.V2TIMManager;
import com.tencent.imsdk.v2.V2TIMUserFullInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class MomentsFragmentTest extends AppTestBase {
    private static final String ME = "20000042", AVATAR = "http://chat.example/avatar.png";

    private static void post(String uid, String content, String... images) throws Exception {
        String enc = URLEncoder.encode(AVATAR, "UTF-8");
        http(API + "post_moment&uid=" + uid + "&content=" + URLEncoder.encode(content, "UTF-8")
            + (images.length > 0 ? "&images=" + String.join(",", images).replace(AVATAR, enc) : ""));
    }

    private static void setProfile(String uid, String nickname) throws Exception {
        login(uid);
        V2TIMUserFullInfo info = new V2TIMUserFullInfo();
        info.setNickname(nickname);
        info.setFaceUrl(AVATAR);
        V2TIMManager.getInstance().setSelfInfo(info, new V2TIMCallback() {
            @Override public void onSuccess() {}
            @Override public void onError(int code, String desc) {}
        });
    }

    private static ListView feed(MainActivity main) {
        text(main.getWindow().getDecorView(), "朋友圈").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return (ListView) main.getSupportFragmentManager().getFragments().get(0).getView();
    }

    private static ListView list(Activity a) {
        for (View v : views(a.getWindow().getDecorView())) if (v instanceof ListView) return (ListView) v;
        return null;
    }

    /** The list position of the moment with that text (the header is position 0), or -1. */
    private static int find(ListView lv, String content) {
        for (int i = 1; i < lv.getAdapter().getCount(); i++) {
            Object item = lv.getAdapter().getItem(i);
            String c = item instanceof MomentsFragment.MomentItem ? ((MomentsFragment.MomentItem) item).content
                : ((UserMomentsActivity.MomentItem) item).content;
            if (content.equals(c)) return i;
        }
        return -1;
    }

    private static View card(ListView lv, String content) throws Exception {
        waitFor(() -> find(lv, content) > 0);
        return lv.getAdapter().getView(find(lv, content), null, lv);
    }

    /** The moment's image cells (long-clickable), or its other clickable images. */
    private static List<ImageView> images(View card, boolean cells) {
        List<ImageView> found = new ArrayList<>();
        for (View v : views(card))
            if (v instanceof ImageView && v.hasOnClickListeners() && v.isLongClickable() == cells) found.add((ImageView) v);
        return found;
    }

    private static void chooseDialogItem() {
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
    }

    private static void waitForToast(String text) throws Exception {
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void feedShowsCustomerServiceMomentsWithItsProfile() throws Exception {
        setProfile(CS, "客服小落");
        post(CS, "官方动态");
        post("20000077", "别人的动态");
        setProfile(ME, "小明");
        ListView lv = feed(startMain());
        card(lv, "官方动态");
        waitFor(() -> "客服小落".equals(((MomentsFragment.MomentItem) lv.getAdapter().getItem(1)).nickname));
        for (int i = 1; i < lv.getAdapter().getCount(); i++)
            assertEquals(CS, ((MomentsFragment.MomentItem) lv.getAdapter().getItem(i)).uid);
        assertNotNull(text(lv.getAdapter().getView(0, null, lv), "小明"));
    }

    /** Camera icon -> picker (two images of 1000 px picked) -> the editor dialog. */
    private static AlertDialog openEditor(MainActivity main) throws Exception {
        ListView lv = feed(main);
        images(lv.getAdapter().getView(0, null, lv), false).get(0).performClick();
        Intent toPicker = shadowOf(main).getNextStartedActivity();
        ImagePickerActivity picker = Robolectric.buildActivity(ImagePickerActivity.class, toPicker).setup().get();
        Intent toSystem = shadowOf(picker).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, toSystem.getAction());
        ClipData clip = null;
        for (String name : new String[]{"a.png", "b.png"}) {
            File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
            Bitmap.createBitmap(1000, 500, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(f));
            if (clip == null) clip = ClipData.newRawUri("", Uri.fromFile(f)); else clip.addItem(new ClipData.Item(Uri.fromFile(f)));
        }
        Intent picked = new Intent();
        picked.setClipData(clip);
        shadowOf(picker).receiveResult(toSystem, Activity.RESULT_OK, picked);
        assertTrue(picker.isFinishing());
        shadowOf(main).receiveResult(toPicker, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle(); // the dialog's show listener sets the 发表 button
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        for (View v : views(dialog.getWindow().getDecorView())) if (v instanceof EditText) ((EditText) v).setText("新动态");
        return dialog;
    }

    @Test
    public void postedMomentUploadsPickedImagesScaledTo800() throws Exception {
        login(ME);
        AlertDialog editor = openEditor(startMain());
        httpsOnly();
        editor.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForToast("发布成功");
        JSONArray data = new JSONObject(http(API + "get_moments")).getJSONArray("data");
        JSONObject posted = data.getJSONObject(0);
        assertEquals("新动态", posted.getString("content"));
        assertEquals(ME, posted.getString("uid"));
        assertEquals(2, posted.getJSONArray("images").length());
        Bitmap uploaded = BitmapFactory.decodeStream(new URL(posted.getJSONArray("images").getString(1).replace("http:", "https:")).openStream());
        assertEquals(800, uploaded.getWidth());
    }

    @Test
    public void postFailsWhenBackendIsUnreachable() throws Exception {
        login(ME);
        AlertDialog editor = openEditor(startMain());
        stopBackend();
        editor.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForToast("发布失败");
    }

    @Test
    public void postEndingAfterFeedWasLeftIsQuiet() throws Exception {
        login(ME);
        MainActivity main = startMain();
        AlertDialog editor = openEditor(main);
        editor.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        text(main.getWindow().getDecorView(), "消息").performClick();
        waitFor(() -> !editor.isShowing());
    }

    @Test
    public void tappedImageOpensViewerAndLongPressSavesIt() throws Exception {
        post(CS, "两张图", AVATAR, AVATAR);
        login(ME);
        List<ImageView> cells = images(card(feed(startMain()), "两张图"), true);
        cells.get(1).performClick();
        ImageViewerActivity viewer = next(ImageViewerActivity.class);
        for (View v : views(viewer.getWindow().getDecorView()))
            if (v instanceof ViewPager) assertEquals(1, ((ViewPager) v).getCurrentItem());
        cells.get(0).performLongClick();
        chooseDialogItem();
        waitForToast("已保存到相册");
    }

    @Test
    public void customerServiceDeletesOwnMomentInFeed() throws Exception {
        post(CS, "要删除的");
        login(CS);
        ListView lv = feed(startMain());
        View card = card(lv, "要删除的");
        httpsOnly();
        text(card, "··").performClick();
        chooseDialogItem();
        waitFor(() -> find(lv, "要删除的") < 0);
    }

    @Test
    public void deleteInFeedFailsWhenBackendIsUnreachable() throws Exception {
        post(CS, "删不掉的");
        login(CS);
        View card = card(feed(startMain()), "删不掉的");
        stopBackend();
        text(card, "··").performClick();
        chooseDialogItem();
        waitForToast("删除失败");
    }

    @Test
    public void avatarOpensProfileWhoseMomentsRowListsThemByDate() throws Exception {
        setProfile(CS, "客服小落");
        post(CS, "主页动态");
        login(ME);
        images(card(feed(startMain()), "主页动态"), false).get(0).performClick();
        ProfileActivity profile = next(ProfileActivity.class);
        View screen = profile.getWindow().getDecorView();
        assertNotNull(text(screen, "客服小落"));
        assertNotNull(text(screen, "落落账号: " + CS));
        text(screen, "朋友圈").performClick();
        ListView lv = list(next(UserMomentsActivity.class));
        View card = card(lv, "主页动态");
        String time = ((UserMomentsActivity.MomentItem) lv.getAdapter().getItem(find(lv, "主页动态"))).time;
        assertNotNull(text(card, time.substring(8, 10) + " " + Integer.parseInt(time.substring(5, 7)) + "月"));
    }

    private static UserMomentsActivity userMoments(String peer) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UserMomentsActivity.class).putExtra("peer", peer);
        return Robolectric.buildActivity(UserMomentsActivity.class, intent).setup().get();
    }

    @Test
    public void userMomentsCopiesSavesAllDeletesAndGoesBack() throws Exception {
        login(ME);
        post(ME, "复制我", AVATAR, AVATAR);
        UserMomentsActivity screen = userMoments(ME);
        ListView lv = list(screen);
        View card = card(lv, "复制我");
        text(card, "复制我").performLongClick();
        chooseDialogItem();
        ClipboardManager cm = (ClipboardManager) screen.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("复制我", cm.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("已复制", ShadowToast.getTextOfLatestToast());
        text(card, "保存全部图片").performClick();
        waitForToast("已保存到相册");
        images(card, true).get(0).performClick();
        next(ImageViewerActivity.class);
        httpsOnly();
        images(card, false).get(0).performClick(); // the trash icon
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForToast("已删除");
        waitFor(() -> find(lv, "复制我") < 0);
        text(screen.getWindow().getDecorView(), "\u3008").performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void closedUserMomentsScreenEndsItsPool() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UserMomentsActivity.class).putExtra("peer", ME);
        UserMomentsActivity screen = Robolectric.buildActivity(UserMomentsActivity.class, intent).setup().destroy().get();
        assertTrue(poolEnds(screen));
    }

    @Test
    public void userMomentsDeleteFailsWhenBackendIsUnreachable() throws Exception {
        login(ME);
        post(ME, "删不掉");
        View card = card(list(userMoments(ME)), "删不掉");
        stopBackend();
        images(card, false).get(0).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForToast("删除失败");
    }
}
