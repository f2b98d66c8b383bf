/*
 * Shows a feed of image-and-text posts that keeps only posts whose uid matches csId, and lets the
 * user pick images and publish a new post. onCreateView builds a ListView with a hand-laid header,
 * then starts two lookups at once: the logged-in user's IM profile for the header, and a config
 * request that may replace csId before the feed is fetched. Every network job runs on one shared
 * three-thread executor and hands its results back to the main thread through the Handler or
 * runOnUiThread. Posting goes from the camera button to ImagePickerActivity, then
 * onActivityResult, the editor dialog and uploadAndPost, which uploads each image before sending
 * the post and then reloads the feed.
 */
package com.belvaza.chat;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.tencent.imsdk.v2.V2TIMManager;
import com.tencent.imsdk.v2.V2TIMUserFullInfo;
import com.tencent.imsdk.v2.V2TIMValueCallback;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class MomentsFragment extends Fragment {

    /**
     * csId is volatile because the config job writes it on a worker thread while loadMoments reads
     * it on a worker and on the main thread. It keeps this default when the config call fails or
     * returns no cs_id.
     */
    private volatile String csId = "1000000001"; // 客服ID，可由配置接口返回的 cs_id 覆盖
    private static final String CONFIG_API = "https://api.example/api.php";
    private String myUserId;
    private String myNickname;
    private ListView listView;
    private MomAdapter adapter;
    /**
     * Backs MomAdapter. It is refilled in place (clear, then addAll), so the adapter keeps the
     * same list reference.
     */
    private List<MomentItem> dataList = new ArrayList<>();
    /**
     * One pool of three threads runs every network job here: config, feed, avatars, grid images,
     * uploads, saves and deletes. A long upload with its pauses holds one worker while the other
     * two keep loading images. onDestroy shuts the pool down.
     */
    private ExecutorService executor = Executors.newFixedThreadPool(3);
    /**
     * Bound to the main looper. Worker threads post UI updates and toasts through it, or through
     * runOnUiThread where the Activity is used.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    /** 刷新页头头像和昵称 */
    private void loadMyProfile() {
        // Shows the raw user id first so the name is not blank, then replaces it with the IM
        // nickname if the lookup returns one. onCreateView calls this right after building the
        // header views.
        if (headerNameView != null) {
            headerNameView.setText(myUserId != null ? myUserId : "");
        }
        // The request is asynchronous. Only the first entry is read because one id was asked for.
        // An empty result, a detached fragment or an error leaves the id text and the placeholder
        // avatar in place.
        V2TIMManager.getInstance().getUsersInfo(Arrays.asList(myUserId), new V2TIMValueCallback<List<V2TIMUserFullInfo>>() {
            @Override public void onSuccess(List<V2TIMUserFullInfo> list) {
                if (list == null || list.isEmpty() || getActivity() == null) return;
                V2TIMUserFullInfo info = list.get(0);
                // The header views are changed on the UI thread. An empty nickname or face URL
                // leaves the earlier text or image.
                getActivity().runOnUiThread(() -> {
                    myNickname = info.getNickName();
                    if (myNickname != null && !myNickname.isEmpty() && headerNameView != null)
                        headerNameView.setText(myNickname);
                    String face = info.getFaceUrl();
                    if (face != null && !face.isEmpty() && headerAvatarView != null)
                        loadAvatar(face, headerAvatarView);
                });
            }
            @Override public void onError(int code, String msg) {}
        });
    }

    /**
     * Downloads the image on the executor and sets it on the given view from the UI thread. Any
     * network or decode failure is swallowed, so the view keeps what it showed. Only a 5 s connect
     * timeout is set.
     */
    private void loadAvatar(String url, ImageView iv) {
        executor.execute(() -> {
            try {
                HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
                c.setConnectTimeout(5000);
                InputStream is = c.getInputStream();
                Bitmap b = BitmapFactory.decodeStream(is); is.close();
                if (b != null && getActivity() != null)
                    getActivity().runOnUiThread(() -> iv.setImageBitmap(b));
            } catch (Exception ignored) {}
        });
    }
    /**
     * Created in onCreateView and null until then, which is why loadMyProfile checks them before
     * use.
     */
    private ImageView headerAvatarView;
    private TextView headerNameView;

    /**
     * Request code that ties the picker launched in showPostDialog to the result handled in
     * onActivityResult.
     */
    private static final int PICK_IMAGE = 2001;

    @Override
    public void onDestroy() {
        // After shutdown, queued jobs still finish but new ones are rejected. loadMoments checks
        // isShutdown because its Handler posts can arrive after this point.
        executor.shutdown();
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The logged-in IM user id. It can be null, so the header text falls back to an empty
        // string. It is sent as uid on uploads and posts, and it decides whether the delete option
        // appears.
        myUserId = V2TIMManager.getInstance().getLoginUser();
        listView = new ListView(getContext());
        listView.setDivider(null); listView.setDividerHeight(0);
        listView.setBackgroundColor(Color.parseColor("#EDEDED"));

        // 页头：上图下白，人物在分界线处微微超出
        int screenH = getResources().getDisplayMetrics().heightPixels;
        // Example with a 2000 px tall screen at density 3: imgH = 860, aSize = 204, aOverlap = 78,
        // and headerH = 860 + 78 + 66 = 1004 px.
        int imgH = (int)(screenH * 0.43f);
        int aSize   = dp(68);
        int aOverlap = dp(26);
        int headerH = imgH + aOverlap + dp(22);

        FrameLayout header = new FrameLayout(getContext());
        header.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, headerH));

        // 图部分（只有上半部分）
        ImageView bgImg = new ImageView(getContext());
        FrameLayout.LayoutParams iLp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, imgH);
        iLp.gravity = Gravity.TOP;
        bgImg.setLayoutParams(iLp);
        bgImg.setScaleType(ImageView.ScaleType.CENTER_CROP);
        bgImg.setBackgroundColor(Color.parseColor("#9B8D7A"));
        header.addView(bgImg);

        // 白色底条（贯穿屏幕宽度）
        int whiteH = aOverlap + dp(22) + dp(4);
        // The strip is bottom-aligned and whiteH tall. With the numbers above, whiteH = 78 + 66 +
        // 12 = 156, so its top sits at 1004 − 156 = 848 and overlaps the image bottom at 860 by
        // dp(4).
        View white = new View(getContext());
        FrameLayout.LayoutParams wLp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, whiteH);
        wLp.gravity = Gravity.BOTTOM;
        white.setBackgroundColor(Color.WHITE);
        white.setLayoutParams(wLp);
        header.addView(white);

        // 顶部相机按钮
        int topPad = getStatusBarHeight();
        // Its top margin is the status-bar height from getStatusBarHeight plus 12 dp. Tapping it
        // opens the image picker.
        ImageView cam = new ImageView(getContext());
        cam.setImageBitmap(makeCameraIcon(dp(26), Color.WHITE));
        FrameLayout.LayoutParams cLp = new FrameLayout.LayoutParams(dp(26), dp(26));
        cLp.gravity = Gravity.TOP | Gravity.END; cLp.topMargin = topPad + dp(12); cLp.rightMargin = dp(14);
        cam.setLayoutParams(cLp);
        cam.setOnClickListener(v -> showPostDialog());
        header.addView(cam);

        // 头像（右下角，突出分界线）
        headerAvatarView = new ImageView(getContext());
        // A top margin of imgH − aSize + aOverlap puts the avatar's bottom edge aOverlap below the
        // image. With the example numbers the top is 860 − 204 + 78 = 734 and the bottom is 938,
        // which is 78 px into the white strip.
        FrameLayout.LayoutParams aLp = new FrameLayout.LayoutParams(aSize, aSize);
        aLp.gravity = Gravity.TOP | Gravity.END;
        aLp.topMargin = imgH - aSize + aOverlap; aLp.rightMargin = dp(12);
        headerAvatarView.setLayoutParams(aLp);
        headerAvatarView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // Placeholder until loadMyProfile supplies a face URL. The rounded GradientDrawable
        // background plus setClipToOutline clips the bitmap to 8 dp corners.
        headerAvatarView.setImageResource(android.R.drawable.ic_menu_gallery);
        GradientDrawable aBg = new GradientDrawable();
        aBg.setShape(GradientDrawable.RECTANGLE); aBg.setCornerRadius(dp(8));
        headerAvatarView.setBackground(aBg);
        headerAvatarView.setClipToOutline(true);
        header.addView(headerAvatarView);

        // 名字（头像左侧）
        headerNameView = new TextView(getContext());
        headerNameView.setText(myUserId != null ? myUserId : "");
        headerNameView.setTextSize(18); headerNameView.setTextColor(Color.WHITE);
        headerNameView.setTypeface(null, Typeface.BOLD);
        headerNameView.setShadowLayer(4, 0, 2, Color.argb(130, 0, 0, 0));
        FrameLayout.LayoutParams nLp = new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        nLp.gravity = Gravity.TOP | Gravity.END;
        // The name sits 14 dp below the avatar top. Its right margin skips the avatar width, the
        // avatar's 12 dp margin and a 10 dp gap, so the text ends just left of the avatar.
        nLp.topMargin = imgH - aSize + aOverlap + dp(14); nLp.rightMargin = aSize + dp(12) + dp(10);
        headerNameView.setLayoutParams(nLp);
        header.addView(headerNameView);

        // Added as a non-selectable header. MomAdapter positions still index dataList from zero.
        listView.addHeaderView(header, null, false);

        adapter = new MomAdapter();
        listView.setAdapter(adapter);

        // The two loads run in parallel. The feed waits for the config request but not for the
        // profile.
        loadMyProfile();
        fetchCsIdThenLoad();
        return listView;
    }

    /**
     * Fetches the config on the executor and loads the feed afterwards on the same worker, so
     * loadMoments sees any new csId. Any failure keeps the current csId: a timeout, a non-JSON
     * body, a code other than 0, or a blank cs_id. The feed still loads in every case because the
     * loadMoments call sits after the catch.
     */
    private void fetchCsIdThenLoad() {
        executor.execute(() -> {
            try {
                HttpURLConnection c=(HttpURLConnection)new URL(CONFIG_API).openConnection();
                c.setConnectTimeout(4000); c.setReadTimeout(4000);
                // A Scanner with the \A delimiter returns the whole stream as one token. An empty
                // body throws, and the catch treats that like any other failure.
                String r=new java.util.Scanner(c.getInputStream()).useDelimiter("\\A").next(); c.disconnect();
                JSONObject j=new JSONObject(r);
                if (j.optInt("code",-1)==0) { String id=j.optString("cs_id","").trim(); if (!id.isEmpty()) csId=id; }
            } catch (Exception ignored) {}
            loadMoments();
        });
    }

    // ── 发表 ──────────────────────────────────────────────────────
    private void showPostDialog() {
        // Images are chosen in ImagePickerActivity. The editor opens only after at least one image
        // comes back, so there is no text-only entry path.
        Intent i = new Intent(getActivity(), ImagePickerActivity.class);
        startActivityForResult(i, PICK_IMAGE);
    }

    @Override
    public void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        // Only this fragment's picker request with RESULT_OK and non-null data is handled. A
        // cancel leaves selectedUris unchanged.
        if (req == PICK_IMAGE && res == Activity.RESULT_OK && data != null) {
            // The old selection is cleared first so URIs from an earlier pick never carry into
            // this post. The picker is expected to return the URIs as a parcelable ArrayList under
            // "uris".
            selectedUris.clear();
            ArrayList<Uri> receivedUris = data.getParcelableArrayListExtra("uris");
            if (receivedUris != null) selectedUris.addAll(receivedUris);
            if (!selectedUris.isEmpty()) showEditorDialog();
        }
    }

    /**
     * The currently picked images. The editor preview reads this list, uploadAndPost copies it,
     * and the cleanup after posting clears it.
     */
    private List<Uri> selectedUris = new ArrayList<>();

    private void showEditorDialog() {
        // Builds the editor content: a four-line text field above a horizontal row of thumbnails,
        // one per selected URI.
        LinearLayout dLayout = new LinearLayout(getContext());
        dLayout.setOrientation(LinearLayout.VERTICAL); dLayout.setPadding(dp(16),dp(16),dp(16),dp(16));
        final EditText input = new EditText(getContext());
        input.setHint("这一刻的想法..."); input.setMinLines(4); input.setTextSize(16);
        dLayout.addView(input);

        // 缩略图
        LinearLayout previewRow = new LinearLayout(getContext());
        previewRow.setOrientation(LinearLayout.HORIZONTAL);
        previewRow.setPadding(0,dp(12),0,0);
        // Each thumbnail is decoded synchronously at full resolution and shown in a 60 dp square.
        // A URI that fails to open or decode leaves an empty cell instead of aborting the dialog.
        for (Uri uri : selectedUris) {
            ImageView iv = new ImageView(getContext());
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(60), dp(60));
            lp.rightMargin = dp(6); iv.setLayoutParams(lp);
            iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
            try {
                InputStream is = getActivity().getContentResolver().openInputStream(uri);
                Bitmap b = BitmapFactory.decodeStream(is); is.close();
                if (b != null) iv.setImageBitmap(b);
            } catch (Exception e) {}
            previewRow.addView(iv);
        }
        dLayout.addView(previewRow);

        // The positive button gets a null listener here. Its real listener is attached once the
        // dialog is shown.
        AlertDialog dialog = new AlertDialog.Builder(getContext())
            .setTitle("发表图文").setView(dLayout)
            .setPositiveButton("发表", null)
            .setNegativeButton("取消", null).create();
        // A click listener set through the builder closes the dialog after the click. Setting the
        // listener directly on the shown button keeps the dialog open while the upload runs.
        dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(vd -> {
            String text = input.getText().toString().trim();
            // Nothing happens when both the text and the image list are empty. The button is
            // disabled before uploading so a second tap cannot start a duplicate post, and it
            // stays disabled until the job dismisses the dialog.
            if (text.isEmpty() && selectedUris.isEmpty()) return;
            vd.setEnabled(false);
            uploadAndPost(text, selectedUris, dialog);
        }));
        dialog.show();
    }

    /**
     * Runs entirely on one executor thread. Images are uploaded one at a time and their returned
     * URLs are collected in order; the post request is sent only after every upload succeeds. Any
     * exception skips the post and shows the failure toast: an unreadable stream, a non-zero code
     * or a network error. A URI that decodes to null is simply skipped.
     */
    private void uploadAndPost(String text, List<Uri> uris, AlertDialog dlg) {
        executor.execute(() -> {
            try {
                List<String> urls = new ArrayList<>();
                // Loops over a copy, so the later clear of selectedUris on the main thread cannot
                // change this loop.
                List<Uri> queue = new ArrayList<>(uris);
                for (int qi = 0; qi < queue.size(); qi++) {
                    // Waits 1.2 s between uploads but not before the first. Three images therefore
                    // add about 2.4 s of pauses.
                    if (qi > 0) try { Thread.sleep(1200); } catch (InterruptedException ignored) {}
                    Uri uri = queue.get(qi);
                    InputStream is = getActivity().getContentResolver().openInputStream(uri);
                    Bitmap bmp = BitmapFactory.decodeStream(is); is.close();
                    if (bmp == null) continue;
                    // 宽度缩小到 800px
                    int w = bmp.getWidth(), h = bmp.getHeight();
                    // Example: a 1200×900 image gives r = 0.6667 and is scaled to 800×600. Images
                    // 800 px wide or narrower keep their size. The result is JPEG-compressed at
                    // quality 75 and sent as the raw POST body.
                    if (w > 800) { float r = 800f/w; bmp = Bitmap.createScaledBitmap(bmp, 800, (int)(h*r), true); }
                    java.io.ByteArrayOutputStream baos = new java.io.ByteArrayOutputStream();
                    bmp.compress(Bitmap.CompressFormat.JPEG, 75, baos);
                    // The current-millisecond t parameter makes each upload URL different. The uid
                    // is the logged-in id.
                    URL url = new URL("https://chat.example/app_server_im.php?action=upload_moment_image&uid="+myUserId+"&t="+System.currentTimeMillis());
                    HttpURLConnection c = (HttpURLConnection)url.openConnection();
                    c.setDoOutput(true); c.setRequestMethod("POST"); c.setRequestProperty("Content-Type","application/octet-stream");
                    c.setConnectTimeout(10000);
                    java.io.OutputStream os = c.getOutputStream(); os.write(baos.toByteArray()); os.close();
                    InputStream ris = c.getInputStream();
                    String r = new java.util.Scanner(ris).useDelimiter("\\A").next(); c.disconnect();
                    JSONObject j = new JSONObject(r);
                    // The reply must carry code 0 and a url. Otherwise the raw reply becomes the
                    // exception message and the whole post is abandoned.
                    if (j.getInt("code")!=0) throw new java.io.IOException(r);
                    urls.add(j.getString("url"));
                }
                // 发表
                if (!urls.isEmpty() || !text.isEmpty()) {
                    // The enclosing check is false only when every image decoded to null and the
                    // text is empty. In that case no post is sent and no toast appears, though the
                    // dialog is still dismissed.
                    StringBuilder imgParam = new StringBuilder();
                    for (String u2 : urls) {
                        if (imgParam.length()>0) imgParam.append(",");
                        // Each URL is encoded on its own and joined with literal commas, so the
                        // separators stay unencoded. Two URLs give images=enc(u1),enc(u2).
                        imgParam.append(java.net.URLEncoder.encode(u2,"UTF-8"));
                    }
                    String u = "https://chat.example/app_server_im.php?action=post_moment&uid="+myUserId
                        +"&content="+java.net.URLEncoder.encode(text,"UTF-8");
                    if (imgParam.length()>0) u += "&images="+imgParam;
                    HttpURLConnection pc = (HttpURLConnection)new URL(u).openConnection();
                    pc.setConnectTimeout(5000);
                    String pr = new java.util.Scanner(pc.getInputStream()).useDelimiter("\\A").next(); pc.disconnect();
                    if (new JSONObject(pr).getInt("code")!=0) throw new java.io.IOException(pr);
                    // On success the feed is reloaded. The getContext check skips this when the
                    // fragment is detached.
                    handler.post(() -> { if (getContext() == null) return; Toast.makeText(getContext(),"发布成功",Toast.LENGTH_SHORT).show(); loadMoments(); });
                }
            } catch (Exception e) { handler.post(() -> { if (getContext() != null) Toast.makeText(getContext(),"发布失败",Toast.LENGTH_SHORT).show(); }); }
            // Follows the try-catch, so it runs after both success and failure.
            handler.post(() -> { selectedUris.clear(); if (dlg != null) dlg.dismiss(); });
        });
    }

    // ── 加载 ──────────────────────────────────────────────────────
    private void loadMoments() {
        // Returns quietly once onDestroy has shut the pool down, since execute on a shut-down
        // executor throws RejectedExecutionException.
        if (executor.isShutdown()) return;
        executor.execute(() -> {
            try {
                HttpURLConnection c = (HttpURLConnection)new URL(
                    "https://chat.example/app_server_im.php?action=get_moments").openConnection();
                c.setConnectTimeout(5000);
                InputStream is = c.getInputStream();
                String r = new java.util.Scanner(is).useDelimiter("\\A").next();
                c.disconnect(); JSONObject j = new JSONObject(r);
                // A reply without a data array throws here and the exception is swallowed, leaving
                // the current list on screen.
                JSONArray arr = j.getJSONArray("data");
                List<MomentItem> filtered = new ArrayList<>();
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject o = arr.getJSONObject(i);
                    String uid = o.optString("uid", "");
                    // Entries from any uid other than csId are dropped, so the feed shows one
                    // account's posts.
                    if (!uid.equals(csId)) continue;
                    MomentItem item = new MomentItem();
                    item.uid = uid;
                    // Falls back to uid. Below, it is overwritten by the IM profile nickname if
                    // that lookup returns a non-empty one.
                    item.nickname = o.optString("nickname", uid);
                    item.content = o.optString("content", "");
                    item.time = o.optString("time", "");
                    // 优先读images数组，否则读image字段
                    JSONArray imgs = o.optJSONArray("images");
                    // An images array wins even when it is empty. The single image field is used
                    // only when the array is absent, and a blank image adds nothing.
                    if (imgs != null) for (int k = 0; k < imgs.length(); k++) item.images.add(imgs.optString(k));
                    else { String img = o.optString("image", ""); if (!img.isEmpty()) item.images.add(img); }
                    filtered.add(item);
                }
                // The list is swapped on the main thread, so the adapter never sees a half-built
                // list.
                handler.post(() -> {
                    dataList.clear(); dataList.addAll(filtered);
                    adapter.notifyDataSetChanged();
                    if (!filtered.isEmpty()) {
                        // Every kept item has uid equal to csId, so one profile lookup for csId
                        // supplies the nickname and avatar for all of them. Empty profile values
                        // leave each item's own values.
                        List<String> uids = new ArrayList<>(); uids.add(csId);
                        V2TIMManager.getInstance().getUsersInfo(uids, new V2TIMValueCallback<List<V2TIMUserFullInfo>>() {
                            @Override public void onSuccess(List<V2TIMUserFullInfo> infoList) {
                                if (infoList == null || infoList.isEmpty()) return;
                                V2TIMUserFullInfo info = infoList.get(0);
                                for (MomentItem it : dataList) {
                                    if (info.getNickName()!=null && !info.getNickName().isEmpty()) it.nickname = info.getNickName();
                                    if (info.getFaceUrl()!=null && !info.getFaceUrl().isEmpty()) it.avatar = info.getFaceUrl();
                                }
                                // Redraws so the cards show the new names and start loading the
                                // avatars.
                                adapter.notifyDataSetChanged();
                            }
                            @Override public void onError(int c, String m) {}
                        });
                    }
                });
            } catch (Exception e) {}
        });
    }

    /**
     * Same download-and-set pattern as loadAvatar, used by the adapter for avatars and grid cells.
     * A failure leaves the placeholder or the grey cell background.
     */
    private void loadImage(String url, ImageView iv) {
        executor.execute(() -> {
            try {
                HttpURLConnection c = (HttpURLConnection)new URL(url).openConnection();
                c.setConnectTimeout(5000); InputStream is = c.getInputStream();
                Bitmap b = BitmapFactory.decodeStream(is); is.close();
                if (b != null && getActivity() != null) getActivity().runOnUiThread(() -> iv.setImageBitmap(b));
            } catch (Exception e) {}
        });
    }

    // ── 保存图片 ──────────────────────────────────────────────────
    private void saveImage(String url) {
        // Downloads the full image, re-encodes it as JPEG at quality 95 and inserts it into
        // MediaStore. It goes under a Pictures subfolder with a moment_ plus millisecond file
        // name.
        executor.execute(() -> {
            try {
                HttpURLConnection c = (HttpURLConnection)new URL(url).openConnection();
                c.setConnectTimeout(10000); InputStream is = c.getInputStream();
                Bitmap b = BitmapFactory.decodeStream(is); is.close();
                // A body that does not decode ends the job silently, with no toast.
                if (b == null) return;
                String fn = "moment_" + System.currentTimeMillis() + ".jpg";
                ContentValues v = new ContentValues();
                v.put(MediaStore.Images.Media.DISPLAY_NAME, fn);
                v.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
                v.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/落落");
                // insert returns the new entry's content URI, which is then opened for writing.
                Uri uri = getActivity().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
                if (uri != null) {
                    java.io.OutputStream os = getActivity().getContentResolver().openOutputStream(uri);
                    b.compress(Bitmap.CompressFormat.JPEG, 95, os); os.close();
                }
                handler.post(() -> { if (getContext() != null) Toast.makeText(getContext(), "已保存到相册", Toast.LENGTH_SHORT).show(); });
            } catch (Exception e) { handler.post(() -> { if (getContext() != null) Toast.makeText(getContext(), "保存失败", Toast.LENGTH_SHORT).show(); }); }
        });
    }

    /**
     * Checks pos against the current list and captures that item before going async, so a later
     * refresh cannot change which post is deleted. The post is identified on the server by uid
     * plus the URL-encoded time string, and the feed is then reloaded. The reply body is not read;
     * only an exception triggers the failure toast, such as the one getInputStream throws for an
     * HTTP error status.
     */
    private void deleteMoment(int pos) {
        if (pos < 0 || pos >= dataList.size()) return;
        MomentItem item = dataList.get(pos);
        executor.execute(() -> {
            try {
                String u = "https://chat.example/app_server_im.php?action=delete_moment&uid="+item.uid
                    +"&time="+java.net.URLEncoder.encode(item.time,"UTF-8");
                HttpURLConnection c=(HttpURLConnection)new URL(u).openConnection();
                c.getInputStream(); c.disconnect();
                handler.post(() -> loadMoments());
            } catch (Exception e) { handler.post(() -> { if (getContext() != null) Toast.makeText(getContext(),"删除失败",Toast.LENGTH_SHORT).show(); }); }
        });
    }

    // ── 数据 ──────────────────────────────────────────────────────
    static class CommentItem { String fromName, toName, text; }
    /**
     * One feed entry. uid, nickname, content and time come from the feed JSON; avatar comes only
     * from the IM profile lookup; images hold the URLs in display order.
     */
    static class MomentItem {
        String uid, nickname, avatar, content, time;
        List<String> images = new ArrayList<>();
        List<CommentItem> comments = new ArrayList<>();
    }

    // ── 适配器 ────────────────────────────────────────────────────
    class MomAdapter extends android.widget.BaseAdapter {
        /**
         * Counts only dataList. The ListView header is outside this adapter.
         */
        @Override public int getCount() { return dataList.size(); }
        @Override public Object getItem(int i) { return dataList.get(i); }
        @Override public long getItemId(int i) { return i; }

        @Override
        public View getView(int pos, View cv, ViewGroup parent) {
            // Builds a new card on every call without reusing cv, so scrolling a card back into
            // view requests its avatar and grid images through loadImage again.
            MomentItem item = dataList.get(pos);
            LinearLayout card = new LinearLayout(getContext());
            card.setOrientation(LinearLayout.VERTICAL);
            card.setBackgroundColor(Color.WHITE);
            card.setPadding(dp(12), dp(14), dp(12), dp(12));
            LinearLayout.LayoutParams cparams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            cparams.bottomMargin = dp(1);
            card.setLayoutParams(cparams);

            LinearLayout main = new LinearLayout(getContext());
            main.setOrientation(LinearLayout.HORIZONTAL); main.setGravity(Gravity.TOP);

            // 头像
            ImageView av = new ImageView(getContext());
            int as = dp(48); av.setLayoutParams(new LinearLayout.LayoutParams(as, as));
            av.setScaleType(ImageView.ScaleType.CENTER_CROP);
            av.setImageResource(android.R.drawable.ic_menu_gallery);
            GradientDrawable ab = new GradientDrawable();
            ab.setShape(GradientDrawable.RECTANGLE); ab.setCornerRadius(dp(6));
            av.setBackground(ab); av.setClipToOutline(true);
            if (item.avatar != null && !item.avatar.isEmpty()) loadImage(item.avatar, av);
            // Tapping the avatar opens ProfileActivity for the poster's uid.
            av.setOnClickListener(v -> startActivity(new Intent(getActivity(), ProfileActivity.class).putExtra("peer", item.uid)));
            main.addView(av);

            // 右侧
            LinearLayout rightLayout = new LinearLayout(getContext());
            rightLayout.setOrientation(LinearLayout.VERTICAL);
            LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            rlp.leftMargin = dp(10); rightLayout.setLayoutParams(rlp);

            // 昵称
            TextView name = new TextView(getContext());
            // Shows the uid when the nickname is null or empty.
            name.setText(item.nickname != null && !item.nickname.isEmpty() ? item.nickname : item.uid);
            name.setTextSize(15); name.setTextColor(Color.parseColor("#4A6FA5"));
            name.setTypeface(null, Typeface.BOLD); rightLayout.addView(name);

            // 文字
            if (item.content != null && !item.content.isEmpty()) {
                TextView tv = new TextView(getContext());
                tv.setText(item.content); tv.setTextSize(15);
                tv.setTextColor(Color.parseColor("#1A1A1A"));
                LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                tp.topMargin = dp(4); tv.setLayoutParams(tp);
                rightLayout.addView(tv);
            }

            // 多图网格
            if (!item.images.isEmpty()) {
                // Cell size by count: 1 image gives one 160 dp cell, 2 or 3 give 96 dp cells, and
                // 4 or more give 88 dp cells.
                int cnt = item.images.size();
                // 单张大图；多张正方格
                int cellSize = cnt == 1 ? dp(160) : (cnt <= 3 ? dp(96) : dp(88));
                // 单张一列，2张或4张两列，其余三列
                int cols;
                // Examples: 4 images form a 2×2 grid, 5 form rows of 3 and 2, and 9 form a 3×3
                // grid.
                if (cnt == 1) cols = 1;
                else if (cnt == 2 || cnt == 4) cols = 2;
                else cols = 3;
                int spacing = dp(4);
                LinearLayout grid = new LinearLayout(getContext());
                grid.setOrientation(LinearLayout.VERTICAL);
                LinearLayout.LayoutParams glp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                glp.topMargin = dp(6);
                grid.setLayoutParams(glp);

                // Ceiling division. 5 images with 3 columns give (5 + 2) / 3 = 2 rows; 4 images
                // with 2 columns give 2 rows.
                int rows = (cnt + cols - 1) / cols;
                for (int ri = 0; ri < rows; ri++) {
                    LinearLayout row = new LinearLayout(getContext());
                    row.setOrientation(LinearLayout.HORIZONTAL);
                    if (ri > 0) {
                        LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        rp.topMargin = spacing; row.setLayoutParams(rp);
                    }
                    for (int ci = 0; ci < cols; ci++) {
                        int imgIdx = ri * cols + ci;
                        // Stops the last row early. For 5 images, ri = 1 and ci = 2 give imgIdx =
                        // 5, so that row holds two cells.
                        if (imgIdx >= cnt) break;
                        // Each cell keeps its own copy of the URL list. The viewer gets the full
                        // set plus this cell's index, while a long press saves only this cell's
                        // URL.
                        final List<String> allImgs = new ArrayList<>(item.images);
                        final String imgUrl = allImgs.get(imgIdx);
                        ImageView iv = new ImageView(getContext());
                        LinearLayout.LayoutParams icp = new LinearLayout.LayoutParams(cellSize, cellSize);
                        // Spacing goes only between cells, and only rows after the first get a top
                        // margin, so the grid has no outer gap.
                        if (ci > 0) icp.leftMargin = spacing;
                        iv.setLayoutParams(icp);
                        iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        iv.setBackgroundColor(Color.parseColor("#F0F0F0"));
                        loadImage(imgUrl, iv);
                        iv.setOnClickListener(v -> {
                            Intent vi = new Intent(getActivity(), ImageViewerActivity.class);
                            vi.putStringArrayListExtra("urls", new ArrayList<>(allImgs));
                            vi.putExtra("index", imgIdx);
                            startActivity(vi);
                        });
                        iv.setOnLongClickListener(v -> {
                            new AlertDialog.Builder(getContext())
                                .setItems(new String[]{"保存图片"}, (d, w) -> saveImage(imgUrl)).show();
                            return true;
                        });
                        row.addView(iv);
                    }
                    grid.addView(row);
                }
                rightLayout.addView(grid);
            }

            // 底部行：时间 + 更多操作按钮
            LinearLayout footer = new LinearLayout(getContext());
            footer.setOrientation(LinearLayout.HORIZONTAL);
            footer.setGravity(Gravity.CENTER_VERTICAL);
            LinearLayout.LayoutParams flp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            flp.topMargin = dp(8); footer.setLayoutParams(flp);

            TextView time = new TextView(getContext());
            time.setText(item.time); time.setTextSize(12); time.setTextColor(Color.parseColor("#9E9E9E"));
            footer.addView(time);

            // 弹性空白，把按钮推到右边
            View spacer = new View(getContext());
            spacer.setLayoutParams(new LinearLayout.LayoutParams(0, 1, 1));
            footer.addView(spacer);

            // 更多按钮（有操作才弹出菜单）
            TextView moreBtn = new TextView(getContext());
            moreBtn.setText("··"); moreBtn.setTextSize(15);
            moreBtn.setTextColor(Color.parseColor("#9E9E9E"));
            moreBtn.setPadding(dp(8), dp(4), dp(0), dp(4));
            moreBtn.setOnClickListener(v -> {
                List<String> opts = new ArrayList<>();
                // Delete is offered only when the logged-in user is the poster. Since the feed
                // holds only csId's posts, that means only when logged in as csId. With no
                // options, the tap does nothing.
                if (myUserId != null && myUserId.equals(item.uid)) opts.add("删除");
                if (!opts.isEmpty()) {
                    new AlertDialog.Builder(getContext())
                        .setItems(opts.toArray(new String[0]), (d,w) -> {
                            // pos is the position captured when this card was built. deleteMoment
                            // checks it again against the current list.
                            if ("删除".equals(opts.get(w))) deleteMoment(pos);
                        }).show();
                }
            });
            footer.addView(moreBtn);

            rightLayout.addView(footer);
            main.addView(rightLayout);
            card.addView(main);
            return card;
        }
    }

    // 画相机图标 bitmap
    private Bitmap makeCameraIcon(int size, int color) {
        // Draws a stroked camera outline scaled to size. The body runs from 5% to 95% across and
        // 34% to 90% down. The lens has a 20% radius and is centred at the body's vertical middle
        // (62%). A top bump spans 36% to 64% across and rises to 18%. The stroke is size / 8,
        // about 3 dp at 26 dp.
        Bitmap bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmp);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(color); p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(size / 8f); p.setStrokeCap(Paint.Cap.ROUND);
        p.setStrokeJoin(Paint.Join.ROUND);
        float rx = size*0.05f, rt = size*0.34f, rr = size*0.95f, rb = size*0.9f;
        float r = size*0.12f;
        c.drawRoundRect(rx, rt, rr, rb, r, r, p);
        c.drawCircle(size/2f, (rt+rb)/2f, size*0.2f, p);
        Path top = new Path();
        top.moveTo(size*0.36f, rt);
        top.lineTo(size*0.36f, size*0.18f);
        top.lineTo(size*0.64f, size*0.18f);
        top.lineTo(size*0.64f, rt);
        c.drawPath(top, p);
        return bmp;
    }

    private int getStatusBarHeight() {
        // Looks up the platform status_bar_height dimension by name. When it is missing the id is
        // 0 and 24 dp is used instead.
        int id = getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? getResources().getDimensionPixelSize(id) : dp(24);
    }

    private int dp(int dp) {
        // Multiplies by density and truncates: at density 2.75, dp(26) = 71.5, which becomes 71
        // px.
        return (int)(dp * getResources().getDisplayMetrics().density);
    }
}
