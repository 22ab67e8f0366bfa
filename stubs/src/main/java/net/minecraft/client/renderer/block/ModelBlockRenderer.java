// Stand-in for Minecraft's ModelBlockRenderer (the real game is not served here); renders only a block's top face.
package net.minecraft.client.renderer.block;

import com.mojang.blaze3d.vertex.QuadInstance;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.BlockPos;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Vector3f;

public class ModelBlockRenderer {
    private final QuadInstance quadInstance = new QuadInstance();

    public void tesselateTopFace(BlockAndTintGetter level, BlockState state, BlockPos pos, BlockQuadOutput output) {
        BakedQuad quad = new BakedQuad(new Vector3f(0, 1, 0), new Vector3f(0, 1, 1), new Vector3f(1, 1, 1), new Vector3f(1, 1, 0));
        int light = level instanceof ClientLevel clientLevel ? clientLevel.getLightCoords(pos.above()) : LightCoordsUtil.pack(0, 15);
        for (int vertex = 0; vertex < 4; vertex++) {
            quadInstance.setLightCoords(vertex, light);
            quadInstance.setColor(vertex, 0xFFFFFFFF);
        }
        putQuadWithTint(output, 0, 0, 0, level, state, pos, quad);
    }

    /**
     * This stub applies no tint and passes the quad on as it is; the game multiplies in the
     * block's tint colour for tinted quads here.
     */
    public void putQuadWithTint(BlockQuadOutput output, float x, float y, float z, BlockAndTintGetter level, BlockState state, BlockPos pos, BakedQuad quad) {
        output.put(x, y, z, quad, quadInstance);
    }
}
