/*
 * Renders the parsed SVG held in a ContainerSVG onto a new ARGB_8888 bitmap, which is handed to
 * Glide as the final resource.
 */
package com.pelvalin.integratech.utility.svg;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.resource.SimpleResource;
import com.bumptech.glide.load.resource.transcode.ResourceTranscoder;

public class SVGDrawableTranscoder implements ResourceTranscoder<ContainerSVG, Bitmap> {
    @Nullable
    @Override
    public Resource<Bitmap> transcode(@NonNull final Resource<ContainerSVG> IN_RESOURCE, @NonNull @SuppressWarnings("unused") final Options options) {
        final ContainerSVG CONTAINER_SVG = IN_RESOURCE.get();
        final Bitmap.Config CONFIGURATION = Bitmap.Config.ARGB_8888;
        // A document with positive width and height sets the bitmap size, truncated by the int
        // cast; e.g. 48.7 by 24.2 gives 48 by 24. Otherwise the decode width becomes the height
        // and is scaled by the aspect ratio for the width; e.g. width 100 and ratio 1.5 give 150
        // by 100.
        final Bitmap bitmap =
                CONTAINER_SVG.getSvg().getDocumentWidth() > 0 && CONTAINER_SVG.getSvg().getDocumentHeight() > 0
                ? Bitmap.createBitmap(
                (int) CONTAINER_SVG.getSvg().getDocumentWidth(),
                (int) CONTAINER_SVG.getSvg().getDocumentHeight(),
                CONFIGURATION)
                : Bitmap.createBitmap(
                (int) (CONTAINER_SVG.getWidth() * CONTAINER_SVG.getSvg().getDocumentAspectRatio()),
                CONTAINER_SVG.getWidth(), CONFIGURATION);

        final Canvas canvas = new Canvas(bitmap);

        // The canvas draws into the bitmap, so rendering fills the bitmap returned below.
        CONTAINER_SVG.getSvg().renderToCanvas(canvas);

        return new SimpleResource<>(bitmap);
    }
}
