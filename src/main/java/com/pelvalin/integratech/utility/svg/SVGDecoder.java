/*
 * Turns an input stream into a ContainerSVG for Glide by reading every byte into memory, parsing
 * them with AndroidSVG and recording the requested width. The kept bytes are what SVGEncoder later
 * writes to disk. The parsed SVG and the width are what SVGDrawableTranscoder renders.
 */
package com.pelvalin.integratech.utility.svg;

import android.support.annotation.NonNull;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.ResourceDecoder;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.resource.SimpleResource;
import com.caverock.androidsvg.SVG;
import com.caverock.androidsvg.SVGParseException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class SVGDecoder implements ResourceDecoder<InputStream, ContainerSVG> {
    @Override
    public Resource<ContainerSVG> decode(@NonNull final InputStream STREAM, final int WIDTH, @SuppressWarnings("unused") final int HEIGHT,
                                         @NonNull @SuppressWarnings("unused") final Options options) throws IOException {
        try {
            final ContainerSVG CONTAINER = new ContainerSVG();
            final ByteArrayOutputStream OUTPUT = new ByteArrayOutputStream();
            // Copies in 8192-byte chunks until read returns -1. This consumes the whole stream
            // before parsing, so the same bytes serve both parsing and caching.
            final byte[] CHUNK = new byte[8192];
            int count;
            while ((count = STREAM.read(CHUNK)) != -1) {
                OUTPUT.write(CHUNK, 0, count);
            }
            final byte[] INPUT_BUFFER = OUTPUT.toByteArray();
            CONTAINER.setInputBuffer(INPUT_BUFFER);
            // Parses from a fresh stream over the copy because the original stream is already
            // exhausted.
            CONTAINER.setSVG(SVG.getFromInputStream(new ByteArrayInputStream(INPUT_BUFFER)));
            CONTAINER.setWidth(WIDTH);
            return new SimpleResource<>(CONTAINER);
        } catch (final SVGParseException PARSE_EXCEPTION) {
            throw new IOException("Cannot load SVG from stream", PARSE_EXCEPTION);
        }
    }

    @Override
    public boolean handles(@NonNull @SuppressWarnings("unused") final InputStream STREAM, @NonNull @SuppressWarnings("unused") final Options options) {
        // Every stream is accepted; its content is not checked here
        return true;
    }
}
