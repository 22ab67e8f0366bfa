// Stand-in for Minecraft's BakedQuad (the real game is not served here): the four corner positions of a quad.
package net.minecraft.client.resources.model.geometry;

import org.joml.Vector3fc;

public class BakedQuad {
    private final Vector3fc[] positions;

    public BakedQuad(Vector3fc p0, Vector3fc p1, Vector3fc p2, Vector3fc p3) {
        this.positions = new Vector3fc[] {p0, p1, p2, p3};
    }

    public Vector3fc position(int vertex) {
        return positions[vertex];
    }
}
