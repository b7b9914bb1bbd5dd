/*
 * Constructing one stores the given Context in DownloaderService's static context field.
 */
package com.evlevex.vkMusic3;

import android.app.Activity;
import android.content.Context;

public class Downloader {

    private DataController dc = new DataController();

    public Downloader(Context context, Activity activity){
        DownloaderService.context = context;
    }
}
