/*
 * Configures Glide for the whole app and wraps its common calls in static helpers. Glide reads
 * this module at startup: applyOptions sizes the bitmap pool and disk cache and sets default
 * request options, and registerComponents adds SVG support, so later loads use these settings. The
 * download helpers check that the activity or fragment can still host a load, start the request
 * and log failures instead of throwing. pause, resume and cancelDownload act on the request
 * manager for the given context, and clearMemory empties Glide's memory caches.
 */
package com.pelvalin.integratech.utility;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.annotation.IntRange;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.Priority;
import com.bumptech.glide.Registry;
import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.bitmap_recycle.LruBitmapPool;
import com.bumptech.glide.load.engine.cache.InternalCacheDiskCacheFactory;
import com.bumptech.glide.module.AppGlideModule;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;
import com.pelvalin.integratech.utility.svg.ContainerSVG;
import com.pelvalin.integratech.utility.svg.SVGDecoder;
import com.pelvalin.integratech.utility.svg.SVGDrawableTranscoder;
import com.pelvalin.integratech.utility.svg.SVGEncoder;
import com.pelvalin.logger.Log;

import java.io.InputStream;

/**
 * This class is used to download images through Glide and configures the Glide module
 */
@GlideModule
public class ImageDownloader extends AppGlideModule
{
    private static final String TAG = ImageDownloader.class.getCanonicalName();

    /**
     * 50 MiB, that is 52,428,800 bytes.
     */
    private static final int BITMAP_POOL_SIZE_BYTES = 50 * 1024 * 1024; // size of the bitmap pool in bytes
    /**
     * 150 MiB, that is 157,286,400 bytes.
     */
    private static final int DISK_CACHE_SIZE_BYTES = 150 * 1024 * 1024; // size of the disk cache in bytes
    @IntRange(from = 0, to = 100) private static final int IMAGE_QUALITY = 80; // quality of images stored to disk

    /**
     * The module keeps one instance of each SVG component and hands them to the registry in
     * registerComponents.
     */
    private SVGDecoder decoder = new SVGDecoder();
    private SVGDrawableTranscoder transcoder = new SVGDrawableTranscoder();
    private SVGEncoder encoder = new SVGEncoder();

    public static void cancelDownload(@NonNull final AppCompatActivity activity, @NonNull final ImageView view)
    {
        try
        {
            // Clearing through the activity's manager stops the request bound to the view and
            // releases its resources; any failure is only logged.
            Glide.with(activity).clear(view);
        }
        catch (Exception e)
        {
            Log.e(TAG, "download: Exception while stopping downloads: " + e.getMessage());
        }
    }

    public static void clearMemory(@NonNull final Context context)
    {
        Glide.get(context).clearMemory();
    }

    public static void download(@NonNull final AppCompatActivity activity, @Nullable String url, @NonNull final SimpleTarget<Drawable> target)
    {
        // Glide.with rejects a destroyed activity with an exception, so this returns early with a
        // warning instead.
        if (activity.isDestroyed())
        {
            Log.w(TAG, "[download] You cannot start a load for a destroyed activity!");
            return;
        }

        try
        {
            Glide.with(activity).load(url).into(target);
        }
        catch (Exception e)
        {
            Log.e(TAG, "download: Exception while downloading: " + e.getMessage());
        }
    }

    public static void download(@NonNull final Fragment fragment, @Nullable String url, @NonNull final SimpleTarget<Drawable> target)
    {
        // A detached fragment is skipped with a warning; any other exception from starting the
        // load is caught and logged below.
        if (fragment.isDetached())
        {
            Log.w(TAG, "[download] You cannot start a load for a detached fragment!");
            return;
        }

        try
        {
            Glide.with(fragment).load(url).into(target);
        }
        catch (Exception e)
        {
            Log.e(TAG, "download: Exception while downloading: " + e.getMessage());
        }
    }

    public static void downloadMap(@NonNull final AppCompatActivity activity, @Nullable String url, @NonNull final Target<Bitmap> target)
    {
        if (activity.isDestroyed())
        {
            Log.w(TAG, "[download] You cannot start a load for a destroyed activity!");
            return;
        }

        // HIGH priority puts map loads ahead of queued normal-priority requests. These options are
        // merged with the defaults set in applyOptions.
        RequestOptions options = new RequestOptions()
                .priority(Priority.HIGH);

        try {
            // as(Bitmap.class) decodes straight into a Bitmap for the target, instead of the
            // Drawable that download produces.
            Glide.with(activity)
                    .as(Bitmap.class)
                    .apply(options)
                    .load(url)
                    .into(target);
        }
        catch (Exception e)
        {
            Log.e(TAG, "download: Exception while downloading the map: " + e.getMessage());
        }
    }

    public static void pause(@NonNull final Context context)
    {
        Log.d(TAG, "[pause]");

        // Pause and resume act on the request manager Glide picks for this context, so resume must
        // get the same context to restart the requests paused here.
        Glide.with(context).pauseRequests();
    }

    public static void resume(@NonNull final Context context)
    {
        Log.d(TAG, "[resume]");

        Glide.with(context).resumeRequests();
    }

    /**
     * This method is used to change the options of the image downloading process
     *
     * @param context Used to specify the folder to save our images to
     * @param builder The Glide builder to configure
     */
    @Override
    public void applyOptions(@NonNull final Context context, @NonNull GlideBuilder builder)
    {
        builder.setBitmapPool(new LruBitmapPool(BITMAP_POOL_SIZE_BYTES));
        builder.setDiskCache(new InternalCacheDiskCacheFactory(context, DISK_CACHE_SIZE_BYTES));

        // RGB_565 uses 2 bytes per pixel against 4 for ARGB_8888, which halves memory for opaque
        // images. RESOURCE stores the decoded, transformed result on disk rather than the source
        // data, and IMAGE_QUALITY sets its compression.
        builder.setDefaultRequestOptions(new RequestOptions()
                .format(DecodeFormat.PREFER_RGB_565) // 565 doesn't use alpha
                .disallowHardwareConfig() // disable hardware bitmaps
                .dontAnimate() // disable animations for the download
                .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                .encodeQuality(IMAGE_QUALITY)
                .fitCenter() // maintains the aspect ratio of the image
        );

        // Glide writes its own log output at DEBUG level and above.
        builder.setLogLevel(android.util.Log.DEBUG);
    }

    @Override
    public void registerComponents(@NonNull final Context context, @NonNull final Glide glide, @NonNull Registry registry) {
        // The three registrations form one path. The decoder turns an InputStream into a
        // ContainerSVG, the encoder lets Glide write that type to its disk cache, and the
        // transcoder turns it into a Bitmap when a Bitmap is requested. append places the decoder
        // after Glide's built-in InputStream decoders, so those are tried first.
        registry.register(ContainerSVG.class, Bitmap.class, transcoder);
        registry.append(ContainerSVG.class, encoder);
        registry.append(InputStream.class, ContainerSVG.class, decoder);
    }

    @Override
    public boolean isManifestParsingEnabled()
    {
        // Returning false stops Glide from scanning the manifest for module entries, so
        // configuration comes from annotated modules such as this one.
        return false;
    }
    
}
