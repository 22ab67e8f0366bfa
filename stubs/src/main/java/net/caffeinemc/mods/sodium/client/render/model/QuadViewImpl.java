// Stand-in for Sodium's QuadViewImpl (read side of a quad); the real mod is not served here.
package net.caffeinemc.mods.sodium.client.render.model;

/**
 * One quad stored as ints: a header of 4 words, then 4 vertices of 8 words each.
 * Vertex v's word k sits at baseIndex + v * VERTEX_STRIDE + k, k counted from the quad start
 * (header included): x, y, z float bits at 4..6, colour at 7, lightmap at 10.
 */
public class QuadViewImpl {
    public static final int HEADER_STRIDE = 4;
    public static final int VERTEX_STRIDE = 8;
    public static final int VERTEX_X = HEADER_STRIDE;
    public static final int VERTEX_Y = HEADER_STRIDE + 1;
    public static final int VERTEX_Z = HEADER_STRIDE + 2;
    public static final int VERTEX_COLOR = HEADER_STRIDE + 3;
    public static final int VERTEX_LIGHTMAP = HEADER_STRIDE + 6;
    public static final int QUAD_STRIDE = HEADER_STRIDE + 4 * VERTEX_STRIDE;

    public int[] data = new int[QUAD_STRIDE];
    public int baseIndex = 0;

    protected int index(int vertexIndex, int offset) {
        if (vertexIndex < 0 || vertexIndex > 3) {
            throw new IndexOutOfBoundsException("vertex " + vertexIndex);
        }
        return baseIndex + vertexIndex * VERTEX_STRIDE + offset;
    }

    public float x(int vertexIndex) {
        return Float.intBitsToFloat(data[index(vertexIndex, VERTEX_X)]);
    }

    public float y(int vertexIndex) {
        return Float.intBitsToFloat(data[index(vertexIndex, VERTEX_Y)]);
    }

    public float z(int vertexIndex) {
        return Float.intBitsToFloat(data[index(vertexIndex, VERTEX_Z)]);
    }

    public int color(int vertexIndex) {
        return data[index(vertexIndex, VERTEX_COLOR)];
    }

    public int lightmap(int vertexIndex) {
        return data[index(vertexIndex, VERTEX_LIGHTMAP)];
    }
}
