/*
 * Stand-in for the musicg Resampler (com.musicg.dsp), which no registry serves here. Written from the call of
 * media/AudioChannel, not from the library's code: it resamples 16-bit little-endian PCM by linear interpolation.
 */
package com.musicg.dsp;

public class Resampler {

    /**
     * Resamples mono PCM of the given sample size (only 16 bits is supported) from one rate to another.
     */
    public byte[] reSample(byte[] sourceData, int bitsPerSample, int sourceRate, int targetRate) {
        if (bitsPerSample != 16) {
            throw new IllegalArgumentException("Only 16-bit samples are supported");
        }
        int sourceCount = sourceData.length / 2;
        int targetCount = (int) ((long) sourceCount * targetRate / sourceRate);
        byte[] target = new byte[targetCount * 2];
        for (int i = 0; i < targetCount; i++) {
            double position = (double) i * sourceRate / targetRate;
            int index = (int) position;
            double fraction = position - index;
            int first = sample(sourceData, index);
            int second = index + 1 < sourceCount ? sample(sourceData, index + 1) : first;
            int value = (int) Math.round(first + (second - first) * fraction);
            target[2 * i] = (byte) value;
            target[2 * i + 1] = (byte) (value >> 8);
        }
        return target;
    }

    private static int sample(byte[] data, int index) {
        return (short) ((data[2 * index] & 0xFF) | (data[2 * index + 1] << 8));
    }
}
