// Stand-in for Mojang's QuadInstance (the real game is not served here): per-vertex light and colour of one quad.
package com.mojang.blaze3d.vertex;

public class QuadInstance {
    private final int[] lightCoords = new int[4];
    private final int[] colors = new int[4];

    public int getLightCoords(int vertex) {
        return lightCoords[vertex];
    }

    public void setLightCoords(int vertex, int packedLight) {
        lightCoords[vertex] = packedLight;
    }

    public int getColor(int vertex) {
        return colors[vertex];
    }

    public void setColor(int vertex, int argb) {
        colors[vertex] = argb;
    }
}
