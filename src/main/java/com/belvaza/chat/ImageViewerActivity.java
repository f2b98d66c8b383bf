package com.belvaza.chat;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Shows the image at "index" full screen and pages through "urls"; a tap closes it. */
public class ImageViewerActivity extends AppCompatActivity {

    private static final ExecutorService executor = Executors.newFixedThreadPool(3);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        List<String> urls = getIntent().getStringArrayListExtra("urls");
        ViewPager pager = new ViewPager(this);
        pager.setBackgroundColor(Color.BLACK);
        pager.setAdapter(new PagerAdapter() {
            @Override public int getCount() { return urls.size(); }
            @Override public boolean isViewFromObject(View v, Object o) { return v == o; }
            @Override public Object instantiateItem(ViewGroup container, int pos) {
                ImageView iv = new ImageView(ImageViewerActivity.this);
                iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
                iv.setOnClickListener(v -> finish());
                container.addView(iv);
                loadImage(urls.get(pos), iv);
                return iv;
            }
            @Override public void destroyItem(ViewGroup container, int pos, Object o) { container.removeView((View) o); }
        });
        pager.setCurrentItem(getIntent().getIntExtra("index", 0));
        setContentView(pager);
    }

    /** Downloads the image off the main thread and shows it in iv. */
    static void loadImage(String url, ImageView iv) {
        executor.execute(() -> {
            try {
                HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
                c.setConnectTimeout(5000);
                InputStream is = c.getInputStream();
                Bitmap b = BitmapFactory.decodeStream(is); is.close();
                if (b != null) iv.post(() -> iv.setImageBitmap(b));
            } catch (Exception ignored) {}
        });
    }
}
