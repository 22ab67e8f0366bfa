/*
 * Holds the light of one 16×16×16 section as three bytes per cell (red, green, blue) in a flat
 * array, and keeps a running count of cells with any non-zero channel so isEmpty needs no scan.
 */
package com.mellanor.client.lighting;

final class RGBLightSection {
    /**
     * 4,096 cells × 3 channels = 12,288 bytes; persistence checks stored sections against this
     * length.
     */
    static final int DATA_LENGTH = 16 * 16 * 16 * 3;
    private final byte[] data = new byte[DATA_LENGTH];
    private int activeCells;

    RGBLightColor4 get(int x, int y, int z) {
        int i = index(x, y, z);
        return new RGBLightColor4(data[i] & 0xF, data[i + 1] & 0xF, data[i + 2] & 0xF);
    }

    /**
     * Raises each channel to the larger of the stored and given value and reports whether anything
     * changed; an unchanged cell skips the writes and the count update.
     */
    boolean setMax(int x, int y, int z, RGBLightColor4 color) {
        int i = index(x, y, z);
        boolean wasActive = activeAt(i);
        int nr = Math.max(data[i] & 0xF, color.r());
        int ng = Math.max(data[i + 1] & 0xF, color.g());
        int nb = Math.max(data[i + 2] & 0xF, color.b());
        if (nr == (data[i] & 0xF) && ng == (data[i + 1] & 0xF) && nb == (data[i + 2] & 0xF)) {
            return false;
        }
        data[i] = (byte) nr;
        data[i + 1] = (byte) ng;
        data[i + 2] = (byte) nb;
        updateActiveCount(wasActive, activeAt(i));
        return true;
    }

    void set(int x, int y, int z, RGBLightColor4 color) {
        int i = index(x, y, z);
        boolean wasActive = activeAt(i);
        data[i] = (byte) color.r();
        data[i + 1] = (byte) color.g();
        data[i + 2] = (byte) color.b();
        updateActiveCount(wasActive, activeAt(i));
    }

    boolean isEmpty() {
        return activeCells <= 0;
    }

    byte[] copyData() {
        return data.clone();
    }

    /**
     * Rejects null or wrong-length input without touching the data; otherwise copies it and
     * recounts active cells from scratch.
     */
    boolean loadData(byte[] source) {
        if (source == null || source.length != DATA_LENGTH) {
            return false;
        }
        System.arraycopy(source, 0, data, 0, DATA_LENGTH);
        activeCells = 0;
        for (int i = 0; i < DATA_LENGTH; i += 3) {
            if (activeAt(i)) activeCells++;
        }
        return true;
    }

    private boolean activeAt(int index) {
        return (data[index] & 0xF) != 0 || (data[index + 1] & 0xF) != 0
                || (data[index + 2] & 0xF) != 0;
    }

    private void updateActiveCount(boolean wasActive, boolean isActive) {
        if (wasActive == isActive) {
            return;
        }
        activeCells += isActive ? 1 : -1;
    }

    /**
     * Orders cells by y, then z, then x, each masked to 0 to 15; for example, x=1, y=2, z=3 gives
     * (512 + 48 + 1) × 3 = 1683, the red byte of that cell.
     */
    private static int index(int x, int y, int z) {
        return (((y & 15) << 8) | ((z & 15) << 4) | (x & 15)) * 3;
    }
}
