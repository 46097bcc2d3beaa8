/*
 * Writes the original SVG bytes kept by SVGDecoder to Glide's cache file, not any rendered output,
 * and reports whether the write succeeded. Decoding these cached bytes again with SVGDecoder
 * restores the resource.
 */
package com.pelvalin.integratech.utility.svg;

import android.support.annotation.NonNull;

import com.bumptech.glide.load.EncodeStrategy;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.ResourceEncoder;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.util.ByteBufferUtil;
import com.pelvalin.logger.Log;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

public class SVGEncoder implements ResourceEncoder<ContainerSVG> {

    private static final String TAG = "com.pelvalin.integratech.utility.svg.SVGEncoder";

    @Override
    public boolean encode(@NonNull final Resource<ContainerSVG> RESOURCE, @NonNull final File FILE, @NonNull @SuppressWarnings("unused") final Options options) {
        final ContainerSVG SVG = RESOURCE.get();

        boolean success = false;
        try {
            ByteBufferUtil.toFile(ByteBuffer.wrap(SVG.getInputBuffer()), FILE);
            success = true;
        } catch (final IOException EXCEPTION) {
            // A failed write is logged and reported as false rather than thrown, so Glide simply
            // skips the cache entry.
            Log.e(TAG, "[encode] SVG: " + EXCEPTION);
        }
        return success;
    }

    @NonNull
    @Override
    public EncodeStrategy getEncodeStrategy(@NonNull @SuppressWarnings("unused") final Options options) {
        // TRANSFORMED tells Glide to cache the resource after transformation.
        return EncodeStrategy.TRANSFORMED;
    }
}
