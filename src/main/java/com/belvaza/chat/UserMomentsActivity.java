/*
 * Shows one peer's moments feed, with the whole screen built in code: a list whose header holds a
 * generated cover gradient, a round avatar, the nickname and the account id, plus a back control
 * floating on top. onCreate reads the peer id from the launching intent, then loadProfile asks the
 * IM SDK for the peer's profile while loadMoments fetches the full moments list over HTTP and
 * keeps only entries whose uid equals that peer id. Downloads, decoding and saves run on a
 * three-thread pool, and their results reach views through runnables posted to the main-thread
 * handler or runOnUiThread. MomAdapter builds each row from dataList, with a date separator, text,
 * an image grid and, on the logged-in user's own posts, a delete control whose successful request
 * reloads the list.
 */
package com.belvaza.chat;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.tencent.imsdk.v2.V2TIMManager;
import com.tencent.imsdk.v2.V2TIMUserFullInfo;
import com.tencent.imsdk.v2.V2TIMValueCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserMomentsActivity extends AppCompatActivity {

    /**
     * Holds the header view from createHeader, followed by one adapter row per moment.
     */
    private ListView listView;
    private ImageView headerAvatar;
    /**
     * Both start with the raw peer id in loadProfile; only a successful profile lookup replaces
     * the name with the nickname.
     */
    private TextView headerName, headerId;

    /**
     * peerId comes from the "peer" intent extra and is the filter key for loadMoments; peerName
     * starts as peerId and becomes the nickname; peerAvatar is set only when the profile has a
     * non-empty face URL, and loadAvatar reads it.
     */
    private String peerId, peerName, peerAvatar;
    /**
     * Read once in onCreate and compared with each item's uid to decide whether a row gets a
     * delete control; when it is null, no row gets one.
     */
    private String myUserId;

    /**
     * One parsed moment; time is the server's string as is, and its first ten characters double as
     * the date key for separators, while imageUrls holds only non-empty URLs.
     */
    static class MomentItem {
        String uid, content, time;
        List<String> imageUrls = new ArrayList<>();
    }

    /**
     * Read by the adapter on the main thread and only replaced as a whole inside a runnable posted
     * to the main thread, so the adapter never sees a half-filled list.
     */
    private List<MomentItem> dataList = new ArrayList<>();
    private MomAdapter adapter;
    /**
     * Shared by avatar, moment list, thumbnail, save and delete tasks; at most three run at once
     * and the rest queue in order.
     */
    private ExecutorService executor = Executors.newFixedThreadPool(3);
    /**
     * Bound to the main looper so worker tasks can hand bitmaps and toasts back to the UI thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Extra name the launching screen must use; every later lookup and the moments filter
        // depend on it.
        peerId = getIntent().getStringExtra("peer");
        peerName = peerId;
        // Logged-in account per the IM SDK at creation time; not refreshed later.
        myUserId = V2TIMManager.getInstance().getLoginUser();

        // Root layout
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.WHITE);

        // ListView
        listView = new ListView(this);
        listView.setDivider(null);
        listView.setDividerHeight(0);
        listView.setBackgroundColor(Color.WHITE);
        root.addView(listView);

        // Header
        View header = createHeader();
        // Passing false makes the header non-selectable; adapter positions still start at zero, so
        // the header does not shift dataList indices.
        listView.addHeaderView(header, null, false);

        adapter = new MomAdapter();
        listView.setAdapter(adapter);

        // Back button
        FrameLayout overlay = new FrameLayout(this);
        // Added to root after the list, so this 44dp strip is drawn on top of the cover instead of
        // scrolling with it.
        overlay.setLayoutParams(new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, dp(44)));
        // Horizontal padding is 12 raw pixels, while the top padding goes through dp.
        overlay.setPadding(12, dp(6), 12, 0);

        TextView backBtn = new TextView(this);
        backBtn.setText("\u3008");
        backBtn.setTextSize(24);
        backBtn.setTextColor(Color.WHITE);
        backBtn.setShadowLayer(1, 0, 1, 0x40000000);
        backBtn.setPadding(dp(8), 0, dp(8), 0);
        FrameLayout.LayoutParams bp = new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        bp.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
        backBtn.setLayoutParams(bp);
        // Closes the screen; the queued worker tasks are left to onDestroy's shutdown.
        backBtn.setOnClickListener(v -> finish());
        overlay.addView(backBtn);

        // More button
        TextView moreBtn = new TextView(this);
        moreBtn.setText("\u2022\u2022\u2022");
        moreBtn.setTextSize(18);
        moreBtn.setTextColor(Color.WHITE);
        moreBtn.setPadding(dp(8), 0, dp(8), 0);
        FrameLayout.LayoutParams mp = new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mp.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
        moreBtn.setLayoutParams(mp);
        overlay.addView(moreBtn);

        root.addView(overlay);

        // createHeader has already assigned headerName, headerId and headerAvatar, which
        // loadProfile and loadAvatar write to, so this order has to stay.
        setContentView(root);
        loadProfile();
        loadMoments();
    }

    @Override
    protected void onDestroy() {
        // shutdown lets queued tasks finish but rejects new ones; loadAvatar and loadMoments check
        // isShutdown before submitting.
        executor.shutdown();
        super.onDestroy();
    }

    private View createHeader() {
        LinearLayout header = new LinearLayout(this);
        header.setOrientation(LinearLayout.VERTICAL);

        // Cover
        int coverH = (int) (getResources().getDisplayMetrics().widthPixels / 3.0f);
        FrameLayout cover = new FrameLayout(this);
        cover.setLayoutParams(new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, coverH));

        ImageView coverImg = new ImageView(this);
        coverImg.setLayoutParams(new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        coverImg.setScaleType(ImageView.ScaleType.CENTER_CROP);
        coverImg.setBackgroundColor(Color.parseColor("#D4C5B9"));

        // Generate warm gradient cover
        coverImg.post(() -> {
            int w = coverImg.getWidth(), h = coverImg.getHeight();
            Bitmap bm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(bm);
            Paint p = new Paint();
            // Top-to-bottom gradient; with null positions the three colors are spaced evenly at 0,
            // 0.5 and 1, and CLAMP holds the end colors beyond the bounds.
            LinearGradient g = new LinearGradient(0, 0, 0, h,
                new int[]{Color.parseColor("#E8DDD4"), Color.parseColor("#C4B5A5"), Color.parseColor("#B8A899")},
                null, Shader.TileMode.CLAMP);
            p.setShader(g);
            c.drawRect(0, 0, w, h, p);
            coverImg.setImageBitmap(bm);
        });
        cover.addView(coverImg);

        View scrim = new View(this);
        // Alpha 51 of 255 is about 20% white, laid over the gradient to lighten it.
        scrim.setBackgroundColor(Color.argb(51, 255, 255, 255));
        cover.addView(scrim, new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        header.addView(cover);

        // Profile area
        LinearLayout profile = new LinearLayout(this);
        profile.setOrientation(LinearLayout.VERTICAL);
        profile.setGravity(Gravity.CENTER_HORIZONTAL);
        // Negative top padding, together with the avatar's negative top margin, pulls the profile
        // block up so the avatar overlaps the bottom of the cover.
        profile.setPadding(0, dp(-30), 0, 0);
        profile.setBackgroundColor(Color.WHITE);

        // Avatar
        headerAvatar = new ImageView(this);
        // 64dp avatar with a -32dp margin, so half its height sits over the cover.
        int avatarSize = dp(64);
        LinearLayout.LayoutParams avParams = new LinearLayout.LayoutParams(avatarSize, avatarSize);
        avParams.topMargin = dp(-32);
        headerAvatar.setLayoutParams(avParams);
        // Placeholder shown until loadAvatar posts the circular bitmap; it stays if the download
        // fails.
        headerAvatar.setImageResource(android.R.drawable.ic_menu_gallery);
        headerAvatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
        profile.addView(headerAvatar);

        // Name
        headerName = new TextView(this);
        headerName.setTextSize(20);
        headerName.setTextColor(Color.parseColor("#333333"));
        headerName.setTypeface(null, android.graphics.Typeface.BOLD);
        headerName.setPadding(0, dp(8), 0, dp(2));
        profile.addView(headerName);

        // ID
        headerId = new TextView(this);
        headerId.setTextSize(14);
        headerId.setTextColor(Color.parseColor("#999999"));
        headerId.setPadding(0, 0, 0, dp(20));
        profile.addView(headerId);

        header.addView(profile);
        return header;
    }

    private void loadProfile() {
        // Fills the header with the peer id at once, so it isn't blank while the SDK answers.
        headerName.setText(peerId);
        headerId.setText("\u843d\u843d\u8d26\u53f7: " + peerId);

        // Only the first returned profile is used; onError does nothing, so the header keeps the
        // peer id and placeholder avatar.
        V2TIMManager.getInstance().getUsersInfo(Arrays.asList(peerId),
            new V2TIMValueCallback<List<V2TIMUserFullInfo>>() {
                @Override public void onSuccess(List<V2TIMUserFullInfo> users) {
                    if (users != null && !users.isEmpty()) {
                        V2TIMUserFullInfo u = users.get(0);
                        runOnUiThread(() -> {
                            String nick = u.getNickName();
                            if (nick != null && !nick.isEmpty()) {
                                peerName = nick;
                                headerName.setText(nick);
                            }
                            // Writes the same id line again; only the nickname and avatar actually
                            // change here.
                            headerId.setText("\u843d\u843d\u8d26\u53f7: " + peerId);
                            if (u.getFaceUrl() != null && !u.getFaceUrl().isEmpty()) {
                                peerAvatar = u.getFaceUrl();
                                loadAvatar();
                            }
                        });
                    }
                }
                @Override public void onError(int code, String desc) {}
            });
    }

    private void loadAvatar() {
        // Skips the download once onDestroy has shut down the pool.
        if (executor.isShutdown()) return;
        executor.execute(() -> {
            try {
                // Fresh download on each call, no caching; any exception is swallowed and the
                // placeholder stays.
                HttpURLConnection conn = (HttpURLConnection) new URL(peerAvatar).openConnection();
                conn.setConnectTimeout(5000);
                InputStream is = conn.getInputStream();
                Bitmap bm = BitmapFactory.decodeStream(is);
                is.close();
                if (bm != null) {
                    // The circular crop is done on the worker thread, so only setImageBitmap runs
                    // on the main thread.
                    Bitmap circle = toCircle(bm);
                    handler.post(() -> headerAvatar.setImageBitmap(circle));
                }
            } catch (Exception e) {}
        });
    }

    private Bitmap toCircle(Bitmap bm) {
        // Crops to a circle: a square of the shorter side gets an opaque disc, then SRC_IN keeps
        // bitmap pixels only inside it, with the source centered; a 200x300 image gives size 200
        // and a y offset of -50, so its middle 200 rows show.
        int size = Math.min(bm.getWidth(), bm.getHeight());
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(output);
        Paint p = new Paint(); p.setAntiAlias(true);
        c.drawCircle(size/2f, size/2f, size/2f, p);
        p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        c.drawBitmap(bm, (size-bm.getWidth())/2f, (size-bm.getHeight())/2f, p);
        return output;
    }

    private void loadMoments() {
        if (executor.isShutdown()) return;
        executor.execute(() -> {
            try {
                URL url = new URL("https://chat-backend.example/app_server_im.php?action=get_moments");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setConnectTimeout(5000);
                InputStream is = conn.getInputStream();
                // The \A delimiter makes the whole stream one token; an empty body makes next()
                // throw, which the catch swallows and leaves the list unchanged.
                String result = new Scanner(is).useDelimiter("\\A").next();
                conn.disconnect();

                // Expects an object with a "data" array; a missing key or malformed JSON throws
                // and is silently ignored.
                JSONObject root = new JSONObject(result);
                JSONArray data = root.getJSONArray("data");
                // Built off the UI thread, swapped into the adapter's list on the UI thread
                List<MomentItem> loaded = new ArrayList<>();
                for (int i = 0; i < data.length(); i++) {
                    JSONObject obj = data.getJSONObject(i);
                    String uid = obj.optString("uid", "");
                    // All moments come back from the server and are filtered here; entries without
                    // a uid read as empty and never match.
                    if (peerId.equals(uid)) {
                        MomentItem item = new MomentItem();
                        item.uid = uid;
                        item.content = obj.optString("content", "");
                        item.time = obj.optString("time", "");

                        // An "images" array takes priority; the single "image" field is read only
                        // when that array is absent, and empty strings are skipped either way.
                        JSONArray images = obj.optJSONArray("images");
                        if (images != null) {
                            for (int j = 0; j < images.length(); j++) {
                                String iu = images.optString(j, "");
                                if (!iu.isEmpty()) item.imageUrls.add(iu);
                            }
                        } else {
                            String img = obj.optString("image", "");
                            if (!img.isEmpty()) item.imageUrls.add(img);
                        }
                        loaded.add(item);
                    }
                }
                // Replaces the whole list on the main thread in one step, then tells the list to
                // redraw.
                handler.post(() -> {
                    dataList.clear();
                    dataList.addAll(loaded);
                    adapter.notifyDataSetChanged();
                });
            } catch (Exception e) {}
        });
    }

    /**
     * Ignores convertView and builds a fresh view tree on every call, so each bind also starts new
     * image downloads.
     */
    class MomAdapter extends BaseAdapter {

        @Override public int getCount() { return dataList.size(); }
        @Override public Object getItem(int p) { return dataList.get(p); }
        /**
         * Row id is just the position, which is enough for this list.
         */
        @Override public long getItemId(int p) { return p; }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final MomentItem item = dataList.get(position);
            LinearLayout wrapper = new LinearLayout(UserMomentsActivity.this);
            wrapper.setOrientation(LinearLayout.VERTICAL);

            // Date header when date changes
            String date = item.time.length() >= 10 ? item.time.substring(0, 10) : item.time;
            String prevDate = "";
            // Item 0 compares against an empty string, so it gets a separator unless its own date
            // key is empty too.
            if (position > 0) {
                String prevTime = dataList.get(position - 1).time;
                prevDate = prevTime.length() >= 10 ? prevTime.substring(0, 10) : prevTime;
            }
            if (!date.equals(prevDate)) {
                LinearLayout dateHeader = new LinearLayout(UserMomentsActivity.this);
                dateHeader.setGravity(Gravity.CENTER);
                dateHeader.setPadding(0, dp(16), 0, dp(16));
                TextView dateText = new TextView(UserMomentsActivity.this);
                // Fallback for other formats: dashes become spaces.
                String displayDate = date.replace("-", " ");
                // "yyyy-MM-dd" is shown as day followed by month name
                if (date.matches("\\d{4}-\\d{2}-\\d{2}")) {
                    String[] parts = date.split("-");
                    String[] monthNames = {"1月", "2月", "3月", "4月", "5月", "6月", "7月",
                        "8月", "9月", "10月", "11月", "12月"};
                    // Month field is one-based, so a "yyyy-07-dd" date picks monthNames[6] and
                    // shows as the day, a space and that label.
                    int month = Integer.parseInt(parts[1]) - 1;
                    displayDate = parts[2] + " " + monthNames[month];
                }
                dateText.setText(displayDate);
                dateText.setTextSize(13);
                dateText.setTextColor(Color.parseColor("#999999"));
                dateHeader.addView(dateText);
                wrapper.addView(dateHeader);
            }

            // Card
            LinearLayout card = new LinearLayout(UserMomentsActivity.this);
            card.setOrientation(LinearLayout.VERTICAL);
            card.setPadding(dp(16), dp(8), dp(16), dp(16));

            // Text content
            if (item.content != null && !item.content.isEmpty()) {
                TextView text = new TextView(UserMomentsActivity.this);
                text.setText(item.content);
                text.setTextSize(16);
                text.setTextColor(Color.BLACK);
                text.setLineSpacing(dp(2), 1);
                text.setTextIsSelectable(true);
                // Long press tints the text, offers a single copy action for the full content, and
                // clears the tint when the dialog closes by any route; returning true consumes the
                // press.
                text.setOnLongClickListener(v -> {
                    // Highlight
                    text.setBackgroundColor(Color.parseColor("#E5E5E5"));
                    // Show copy option
                    new AlertDialog.Builder(UserMomentsActivity.this)
                        .setItems(new String[]{"复制"}, (d, w) -> {
                            ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                            cm.setPrimaryClip(ClipData.newPlainText("moment", item.content));
                            Toast.makeText(UserMomentsActivity.this, "已复制", Toast.LENGTH_SHORT).show();
                        })
                        .setOnDismissListener(d -> text.setBackgroundColor(Color.TRANSPARENT))
                        .show();
                    return true;
                });
                card.addView(text);
            }

            // Images
            if (!item.imageUrls.isEmpty()) {
                // One image is a 180dp single tile; two or three are 110dp tiles in one row; four
                // are a 2x2 grid of 100dp; five or more are 100dp tiles in three columns.
                int count = item.imageUrls.size();
                int tileSize, cols;
                if (count == 1) {
                    tileSize = dp(180);
                    cols = 1;
                } else if (count <= 3) {
                    tileSize = dp(110);
                    cols = count == 2 ? 2 : 3;
                } else {
                    tileSize = dp(100);
                    cols = count <= 4 ? 2 : 3;
                }
                int gap = dp(3);

                LinearLayout imgGrid = new LinearLayout(UserMomentsActivity.this);
                imgGrid.setOrientation(LinearLayout.VERTICAL);
                imgGrid.setPadding(0, dp(8), 0, 0);

                // Row count is count/cols rounded up; five images in three columns give (5+2)/3 =
                // 2 rows, the second holding two tiles.
                for (int row = 0; row < (count + cols - 1) / cols; row++) {
                    LinearLayout rowLayout = new LinearLayout(UserMomentsActivity.this);
                    rowLayout.setOrientation(LinearLayout.HORIZONTAL);
                    if (row > 0) rowLayout.setPadding(0, gap, 0, 0);

                    // The second condition stops the last, partly filled row at the final image.
                    for (int c = 0; c < cols && row * cols + c < count; c++) {
                        final int idx = row * cols + c;
                        ImageView iv = new ImageView(UserMomentsActivity.this);
                        LinearLayout.LayoutParams pp = new LinearLayout.LayoutParams(tileSize, tileSize);
                        // The gap goes only between tiles, never before the first one in a row.
                        if (c > 0) pp.leftMargin = gap;
                        iv.setLayoutParams(pp);
                        iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        iv.setBackgroundColor(Color.parseColor("#F0F0F0"));

                        // Each tile gets its own copy of the URL list, which it passes to the
                        // viewer together with its own index.
                        final List<String> allUrls = new ArrayList<>(item.imageUrls);
                        String url = allUrls.get(idx);
                        loadImage(url, iv);

                        iv.setOnClickListener(v -> {
                            Intent intent = new Intent(UserMomentsActivity.this, ImageViewerActivity.class);
                            intent.putStringArrayListExtra("urls", new ArrayList<>(allUrls));
                            intent.putExtra("index", idx);
                            startActivity(intent);
                        });

                        // Long press → save
                        iv.setOnLongClickListener(v -> {
                            new AlertDialog.Builder(UserMomentsActivity.this)
                                .setItems(new String[]{"保存图片"}, (d, w) ->
                                    saveImage(item.imageUrls.get(idx)))
                                .show();
                            return true;
                        });

                        rowLayout.addView(iv);
                    }
                    imgGrid.addView(rowLayout);
                }
                card.addView(imgGrid);

                // Save all button for multi-image moments
                if (count > 1) {
                    TextView saveAll = new TextView(UserMomentsActivity.this);
                    saveAll.setText("保存全部图片");
                    saveAll.setTextSize(13);
                    saveAll.setTextColor(Color.parseColor("#576B95"));
                    saveAll.setPadding(0, dp(6), 0, 0);
                    saveAll.setOnClickListener(v -> {
                        for (String iu : item.imageUrls) saveImage(iu);
                    });
                    card.addView(saveAll);
                }
            }

            // Time + delete row
            LinearLayout timeRow = new LinearLayout(UserMomentsActivity.this);
            timeRow.setOrientation(LinearLayout.HORIZONTAL);
            timeRow.setGravity(Gravity.CENTER_VERTICAL);
            timeRow.setPadding(0, dp(8), 0, 0);
            TextView time = new TextView(UserMomentsActivity.this);
            time.setText(item.time);
            time.setTextSize(13);
            time.setTextColor(Color.parseColor("#999999"));
            timeRow.addView(time);

            // Delete button (if own post)
            if (myUserId != null && myUserId.equals(item.uid)) {
                ImageView del = new ImageView(UserMomentsActivity.this);
                // 16dp icon drawn inside a 20dp view.
                del.setImageBitmap(makeTrashIcon(dp(16), Color.parseColor("#AAAAAA")));
                LinearLayout.LayoutParams delParams = new LinearLayout.LayoutParams(dp(20), dp(20));
                delParams.setMargins(dp(8), 0, 0, 0);
                del.setLayoutParams(delParams);
                del.setOnClickListener(v -> confirmDelete(item));
                timeRow.addView(del);
            }
            card.addView(timeRow);

            wrapper.addView(card);

            // Divider
            View div = new View(UserMomentsActivity.this);
            div.setBackgroundColor(Color.parseColor("#F0F0F0"));
            LinearLayout.LayoutParams divParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 1);
            divParams.leftMargin = dp(16); divParams.rightMargin = dp(16);
            div.setLayoutParams(divParams);
            wrapper.addView(div);

            return wrapper;
        }
    }

    // --- Helpers ---

    private void loadImage(String urlStr, ImageView iv) {
        // Downloads and decodes at full size on the pool, then posts the bitmap to whichever
        // ImageView was passed in; failures leave the grey background.
        executor.execute(() -> {
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL(urlStr).openConnection();
                conn.setConnectTimeout(5000);
                InputStream is = conn.getInputStream();
                Bitmap bm = BitmapFactory.decodeStream(is);
                is.close();
                if (bm != null) handler.post(() -> iv.setImageBitmap(bm));
            } catch (Exception e) {}
        });
    }

    private void saveImage(String urlStr) {
        executor.execute(() -> {
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL(urlStr).openConnection();
                // Saving allows a 10 second connect timeout, twice the one used for display loads.
                conn.setConnectTimeout(10000);
                InputStream is = conn.getInputStream();
                Bitmap bm = BitmapFactory.decodeStream(is);
                is.close();
                if (bm != null) {
                    // Name from current milliseconds; on Android 10 and later MediaStore files it
                    // under a subfolder of Pictures.
                    String fileName = "moment_" + System.currentTimeMillis() + ".jpg";
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        // Android 10+ — use MediaStore
                        ContentValues values = new ContentValues();
                        values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
                        values.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
                        values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/落落");
                        Uri uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                        if (uri != null) {
                            OutputStream os = getContentResolver().openOutputStream(uri);
                            // Re-encodes as JPEG at quality 95 whatever the source format was.
                            bm.compress(Bitmap.CompressFormat.JPEG, 95, os);
                            os.close();
                        }
                    } else {
                        // Android 9 and below — use legacy path
                        File dir = new File(
                            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "落落");
                        dir.mkdirs();
                        // createTempFile picks a unique name with the moment_ prefix and .jpg
                        // suffix inside the folder.
                        File file = File.createTempFile("moment_", ".jpg", dir);
                        FileOutputStream fos = new FileOutputStream(file);
                        bm.compress(Bitmap.CompressFormat.JPEG, 95, fos);
                        fos.close();
                    }
                    // Shown only when decoding produced a bitmap; a null decode shows neither
                    // toast.
                    handler.post(() -> Toast.makeText(this, "已保存到相册", Toast.LENGTH_SHORT).show());
                }
            } catch (Exception e) {
                // Any exception, from network, decode or storage, ends here.
                handler.post(() -> Toast.makeText(this, "保存失败", Toast.LENGTH_SHORT).show());
            }
        });
    }

    /**
     * Asks for confirmation; only the positive button calls deleteMoment, and the negative one
     * just closes the dialog.
     */
    private void confirmDelete(MomentItem item) {
        new AlertDialog.Builder(this)
            .setMessage("确定删除这条朋友圈？")
            .setPositiveButton("删除", (d, w) -> deleteMoment(item))
            .setNegativeButton("取消", null)
            .show();
    }

    private void deleteMoment(MomentItem item) {
        executor.execute(() -> {
            try {
                // The server identifies a moment by uid plus time string; only time is
                // URL-encoded, uid is appended as is.
                String deleteUrl = "https://chat-backend.example/app_server_im.php?action=delete_moment"
                    + "&uid=" + item.uid + "&time=" + URLEncoder.encode(item.time, "UTF-8");
                HttpURLConnection conn = (HttpURLConnection) new URL(deleteUrl).openConnection();
                conn.setConnectTimeout(5000);
                // Opening the input stream sends the request; HttpURLConnection throws for 4xx and
                // 5xx codes, which leads to the failure toast, and the response body is never
                // read.
                conn.getInputStream();
                conn.disconnect();
                handler.post(() -> {
                    Toast.makeText(this, "已删除", Toast.LENGTH_SHORT).show();
                    // On success the list is fetched again rather than edited locally.
                    loadMoments();
                });
            } catch (Exception e) {
                handler.post(() -> Toast.makeText(this, "删除失败", Toast.LENGTH_SHORT).show());
            }
        });
    }

    /**
     * Draws a stroked trash-can outline: lid line at 28% height, a small handle above it, the body
     * below, and two thinner inner lines; at size 32 the outline stroke is about 4.6 px and the
     * inner lines about 3.6 px.
     */
    private Bitmap makeTrashIcon(int size, int color) {
        Bitmap bm = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bm);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(color); p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(size / 7f); p.setStrokeCap(Paint.Cap.ROUND); p.setStrokeJoin(Paint.Join.ROUND);
        c.drawLine(size*0.12f, size*0.28f, size*0.88f, size*0.28f, p);
        c.drawRoundRect(size*0.36f, size*0.08f, size*0.64f, size*0.28f, size*0.06f, size*0.06f, p);
        c.drawRoundRect(size*0.18f, size*0.32f, size*0.82f, size*0.94f, size*0.08f, size*0.08f, p);
        p.setStrokeWidth(size / 9f);
        c.drawLine(size*0.38f, size*0.44f, size*0.38f, size*0.82f, p);
        c.drawLine(size*0.62f, size*0.44f, size*0.62f, size*0.82f, p);
        return bm;
    }

    /**
     * Converts dp to pixels and truncates toward zero; at density 2.75, dp(3) is 8.25 and becomes
     * 8, and dp(-30) is -82.5 and becomes -82.
     */
    private int dp(int dp) {
        return (int)(dp * getResources().getDisplayMetrics().density);
    }
}
