/*
 * Custom banner view that, as soon as it is constructed, fetches an ad description over HTTP,
 * converts the XML reply to JSON and copies the image and link of the check1two-ads/ad element
 * into a BannerAdVo. setAd then adds a click handler that opens the link and passes the image
 * address to GlideLoader, which draws it into the inflated ImageView. Nothing is shown until a
 * request succeeds.
 */
package com.renrino.jukebox.ads;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.renrino.jukebox.R;
import com.renrino.jukebox.util.GlideLoader;
import com.renrino.jukebox.util.HttpTask;
import com.renrino.jukebox.util.JSONHelper;
import com.renrino.jukebox.util.TaskHelper;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class Check1TwoBanner extends LinearLayout {
    private ImageView imageView;

    public Check1TwoBanner(Context context) {
        super(context);
        initialize(context);
    }

    public Check1TwoBanner(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    public Check1TwoBanner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize(context);
    }

    /**
     * Inflates with attachToRoot true so the layout's children become children of this view, and
     * findViewById has to run after that to find adView. Every constructor ends here, so each
     * instance starts one request.
     */
    private void initialize(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.check1two_banner_layout, this, true);
        imageView = findViewById(R.id.adView);
        loadAd();
    }

    private void loadAd() {
        String url = "https://media-host.example/ads/api/AD_UNIT_ID.xml";
        HashMap<String, String> headers = new HashMap<>();
        HttpTask task = new HttpTask(false, url, headers, new HttpTask.IHttpTask() {
            @Override
            public void onResult(String res, HttpTask task) {
                try {
                    // A conversion failure, or a missing check1two-ads, ad, image or link key,
                    // throws into the empty catch and leaves the banner blank.
                    JSONObject object = JSONHelper.xmlToJson(res);
                    Log.v("json_resp", object.toString());
                    if (object != null && object.length() != 0) {
                        JSONObject jsonObject = object.getJSONObject("check1two-ads").getJSONObject("ad");
                        BannerAdVo bannerAdVo = new BannerAdVo();
                        bannerAdVo.setImageUrl(jsonObject.getString("image"));
                        bannerAdVo.setClickLink(jsonObject.getString("link"));
                        setAd(bannerAdVo);
                    }
                } catch (Exception e) {
                }
            }
        });
        TaskHelper.execute(task);
    }

    private void setAd(final BannerAdVo bannerAdVo) {
        // An empty or null image address leaves the view untouched and adds no click handler.
        if (TextUtils.isEmpty(bannerAdVo.getImageUrl())) {
            return;
        }
        imageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                // ACTION_VIEW with the BROWSABLE category lets a browser-capable activity handle
                // the link URI.
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setData(Uri.parse(bannerAdVo.getClickLink()));
                getContext().startActivity(intent);
            }
        });
        loadImage(bannerAdVo.getImageUrl());
    }

    private void loadImage(String imageUrl) {
        GlideLoader.loadImage(imageView, imageUrl, 0);
    }
}
