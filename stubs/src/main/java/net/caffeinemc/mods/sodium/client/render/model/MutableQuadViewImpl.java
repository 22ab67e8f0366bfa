// Stand-in for Sodium's MutableQuadViewImpl (write side of a quad); the real mod is not served here.
package net.caffeinemc.mods.sodium.client.render.model;

/**
 * Writes vertex words into the inherited data array. setColor and setLight are mixin targets:
 * each has a single return so a TAIL injection runs after the word is stored.
 */
public class MutableQuadViewImpl extends QuadViewImpl {
    public MutableQuadViewImpl setPos(int vertexIndex, float x, float y, float z) {
        data[index(vertexIndex, VERTEX_X)] = Float.floatToRawIntBits(x);
        data[index(vertexIndex, VERTEX_Y)] = Float.floatToRawIntBits(y);
        data[index(vertexIndex, VERTEX_Z)] = Float.floatToRawIntBits(z);
        return this;
    }

    public MutableQuadViewImpl setColor(int vertexIndex, int color) {
        data[index(vertexIndex, VERTEX_COLOR)] = color;
        return this;
    }

    public MutableQuadViewImpl setLight(int vertexIndex, int lightmap) {
        data[index(vertexIndex, VERTEX_LIGHTMAP)] = lightmap;
        return this;
    }
}
