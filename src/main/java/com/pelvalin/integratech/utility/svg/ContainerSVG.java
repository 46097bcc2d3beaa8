/*
 * Holds an SVG parsed by SVGDecoder together with the raw bytes it came from and the width
 * requested at decode time. SVGEncoder writes those bytes to the cache, and SVGDrawableTranscoder
 * renders the parsed SVG, using the width when the document has no size.
 */
package com.pelvalin.integratech.utility.svg;

import com.caverock.androidsvg.SVG;
import com.caverock.androidsvg.SVGParseException;

public class ContainerSVG {

    private int height;
    private byte[] inputBuffer;
    private SVG svg;
    private int width;

    public int getHeight() {
        return height;
    }

    public byte[] getInputBuffer() {
        return inputBuffer;
    }

    public SVG getSvg() {
        return svg;
    }

    public int getWidth() {
        return width;
    }

    public void setHeight(final int HEIGHT) {
        this.height = HEIGHT;
    }

    public void setInputBuffer(final byte[] INPUT_BUFFER) {
        this.inputBuffer = INPUT_BUFFER;
    }

    /**
     * Only stores the reference; no parsing happens here.
     */
    public void setSVG(final SVG SVG) throws SVGParseException {
        this.svg = SVG;
    }

    public void setWidth(final int WIDTH) {
        this.width = WIDTH;
    }
}
