/*
 * Holds the application object in a static field, which both the constructor and onCreate set, so
 * the static accessors can return it. At startup it begins the LanviZa session and then configures
 * the shared Universal Image Loader singleton. Four getters build DisplayImageOptions on first use
 * and keep them, so screens reuse one object per style. A shared error-message string is also kept
 * here.
 */
package com.norsatra;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;

import com.norsatra.utils.Constants;
import com.norsatra.utils.Preferences;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.lanviza.LanviZa;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class BollywoodToneApplication extends Application {

    /**
     * Each of these is null until its getter first runs. After that, the drawable passed on that
     * first call stays as the placeholder for every later caller, whatever id they pass.
     */
    private DisplayImageOptions notCachedImageOptions;
    private DisplayImageOptions adapterImageOptions;
    private DisplayImageOptions simpleImageOptions;
    private DisplayImageOptions roundedRectangleImageOptions;
    private String errorMessage;
    private ImageLoader imageLoader;

    /**
     * Sets the static reference as soon as Android creates the object, before onCreate runs.
     */
    public BollywoodToneApplication() {
        application = this;
    }

    public static BollywoodToneApplication application;

    @Override
    public void onCreate() {
        super.onCreate();
        application = this;
        lanviZaIntegration();
        imageLoader = ImageLoader.getInstance();
        // Worker threads run two steps below normal priority. The memory cache keeps one decoded
        // size per image, and disk files are named by the MD5 of the URI. The newest queued
        // request is served first.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration
                .Builder(getApplicationContext())

                .threadPriority(Thread.NORM_PRIORITY - 2)
                .denyCacheImageMultipleSizesInMemory()
                .discCacheFileNameGenerator(new Md5FileNameGenerator())
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .writeDebugLogs()
                .build();

        // init must run before any display call on the singleton.
        imageLoader.init(config);
    }

    /**
     * Calls identify only when the stored user-details JSON is non-empty, using its mobile-number
     * field. Read failures and bad or missing JSON are only printed, so startup goes on without
     * identification.
     */
    private void lanviZaIntegration() {
        LanviZa.begin(this, "YOUR_LANVIZA_APP_TOKEN");
        try {
            if (!Preferences.getUserDetails().isEmpty()) {
                JSONObject jObjUserDetail = new JSONObject(Preferences.getUserDetails());
                LanviZa.identify(jObjUserDetail.getString(Constants.mobile_no));
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static synchronized BollywoodToneApplication getInstance() {
        return application;
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String message) {
        this.errorMessage = message;
    }

    /**
     * Corner radius 4 with memory and disk caching; the drawable shows while loading, for an empty
     * URI and on failure.
     */
    public DisplayImageOptions getAdapterImageOptions(int drawableResources) {

        if (adapterImageOptions == null)
            adapterImageOptions = new DisplayImageOptions.Builder()
                    .displayer(new RoundedBitmapDisplayer(4))
                    .showStubImage(drawableResources)
                    .showImageForEmptyUri(drawableResources)
                    .showImageOnFail(drawableResources)
                    .cacheInMemory(true)
                    .cacheOnDisc(true)
                    .build();

        return adapterImageOptions;

    }

    /**
     * Uses the same rounding but no caching, and clears the view before loading. No failure image
     * is set.
     */
    public DisplayImageOptions getAdapterNotCatchImageOptions(int drawableResources) {

        if (notCachedImageOptions == null)
            notCachedImageOptions = new DisplayImageOptions.Builder()
                    .displayer(new RoundedBitmapDisplayer(4))
                    .showStubImage(drawableResources)
                    .resetViewBeforeLoading(true)
                    .showImageForEmptyUri(drawableResources)
                    .build();

        return notCachedImageOptions;

    }

    /**
     * RGB_565 uses two bytes per pixel instead of four, which halves bitmap memory but drops
     * alpha.
     */
    public DisplayImageOptions getRoundedRectangleImageOptions(int drawableResources) {

        if (roundedRectangleImageOptions == null)
            roundedRectangleImageOptions = new DisplayImageOptions.Builder()
                    .showStubImage(drawableResources) // resource or drawable
                    .showImageForEmptyUri(drawableResources) // resource or drawable
                    .showImageOnFail(drawableResources) // resource or drawable
                    .cacheInMemory(true)
                    .cacheOnDisc(true)
                    .displayer(new RoundedBitmapDisplayer(15))
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .build();

        return roundedRectangleImageOptions;

    }

    public DisplayImageOptions getSimpleImageOptions(int drawableResources) {

        if (simpleImageOptions == null)
            simpleImageOptions = new DisplayImageOptions.Builder()
                    .showStubImage(drawableResources) // resource or drawable
                    .showImageForEmptyUri(drawableResources) // resource or drawable
                    .showImageOnFail(drawableResources) // resource or drawable
                    .cacheInMemory(true)
                    .cacheOnDisc(true)
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .build();

        return simpleImageOptions;

    }

    public ImageLoader getImageLoader() {

        return imageLoader;
    }

    /**
     * When no instance is set yet, it falls back to a plain constructor call; that object has not
     * been through onCreate.
     */
    public static BollywoodToneApplication getApp() {
        if (application == null) {
            application = new BollywoodToneApplication();
        }
        return application;
    }

    public static Context getAppContext() {
        if (application == null) {
            application = new BollywoodToneApplication();
        }

        return application;
    }
}
