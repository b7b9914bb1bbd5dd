/*
 * Collects view helpers for list screens: loading remote images into ImageViews through Universal
 * Image Loader, trimming spaces, formatting a count of seconds as minutes and seconds, and
 * switching a screen between its error state and its list state. The loader, its configuration and
 * its display options are static, so every UIUtils instance shares them. The placeholder id they
 * were built with is kept per instance, and setImage rebuilds the shared three whenever that id
 * does not match the request.
 */
package com.evlevex.vkMusic3;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.concurrent.TimeUnit;

public class UIUtils {
    private static ImageLoaderConfiguration config;
    private static ImageLoader imageLoader;
    private static DisplayImageOptions options;

    /**
     * Placeholder resource that this instance last built the shared options with. It starts at 0,
     * so the first setImage call with any other id rebuilds the loader.
     */
    private int resId;

    private void initImageLoader(Context context, int resId) {
        this.resId = resId;
        imageLoader = ImageLoader.getInstance();

        config = new ImageLoaderConfiguration.Builder(context).build();
        imageLoader.init(config);

        // Images are cached in memory, and the target view is cleared before each load so a
        // recycled row never shows the old image. A resId of -1 means no loading placeholder.
        DisplayImageOptions.Builder opt = new DisplayImageOptions.Builder().cacheInMemory()
                .resetViewBeforeLoading();
        if (resId != -1) {
            opt.showImageOnLoading(resId);
        }
        options = opt.build();
    }

    public void setImage(String imageUrl, final ImageView imageView, int bgRes, Context context) {
        // Re-create the loader when it is missing or the placeholder image changes
        if (imageLoader == null | bgRes != resId | bgRes == -1) {
            initImageLoader(context, bgRes);
        }

        imageLoader.displayImage(imageUrl, imageView, options,
                new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {

                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {

                    }
                });
    }

    public String removeSpacesFromString(String text) {
        String temp = text;
        // Each pass strips at most one space from each end, and the loop stops when a pass changes
        // nothing. Null or empty input comes back as is, and only the space character is removed.
        // Example: "  ab " becomes " ab", then "ab", then stays "ab", which is returned.
        while (true) {
            if (temp == null || temp.length() == 0) {
                break;
            }
            if (temp.charAt(temp.length() - 1) == ' ') {
                temp = temp.substring(0, temp.length() - 1);
            }
            if (temp.length() > 0 && temp.charAt(0) == ' ') {
                temp = temp.substring(1, temp.length());
            }
            if (temp.equals(text)) {
                break;
            } else {
                text = temp;
            }
        }
        return temp;
    }

    public void showError(ListView listView, SwipeRefreshLayout swipeRefreshLayout_list,
                          ProgressBar progressBar, TextView textView, Button button, int textId) {
        // Error state: the retry button and the message appear. The list, its pull-to-refresh
        // wrapper (stopped and disabled so it can't be pulled) and the progress bar are hidden.
        button.setVisibility(View.VISIBLE);
        swipeRefreshLayout_list.setRefreshing(false);
        swipeRefreshLayout_list.setVisibility(View.GONE);
        swipeRefreshLayout_list.setEnabled(false);
        progressBar.setVisibility(View.GONE);
        listView.setVisibility(View.GONE);
        textView.setText(textId);
        textView.setVisibility(View.VISIBLE);
    }

    public void showList(ListView listView, SwipeRefreshLayout swipeRefreshLayout_list,
                         ProgressBar progressBar, TextView textView, Button button) {
        // Reverse of showError. The message text is left as it was and only hidden.
        textView.setVisibility(View.GONE);
        listView.setVisibility(View.VISIBLE);
        swipeRefreshLayout_list.setVisibility(View.VISIBLE);
        swipeRefreshLayout_list.setEnabled(true);
        progressBar.setVisibility(View.GONE);
        button.setVisibility(View.GONE);
    }

    public String formatTime(String s) {
        // s must hold a whole number of seconds, or Long.valueOf throws NumberFormatException.
        // Example: "245" gives 4 minutes and 245 - 240 = 5 seconds, shown as "4:05". Minutes are
        // never folded into hours.
        Long d = Long.valueOf(s);
        return String.format("%d:%02d",
                TimeUnit.SECONDS.toMinutes(d),
                d - TimeUnit.SECONDS.toMinutes(d) * 60);
    }
}
