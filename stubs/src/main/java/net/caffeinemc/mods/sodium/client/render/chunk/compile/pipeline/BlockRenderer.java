// Stand-in for Sodium's BlockRenderer (chunk-build block meshing); the real mod is not served here.
package net.caffeinemc.mods.sodium.client.render.chunk.compile.pipeline;

import net.caffeinemc.mods.sodium.client.render.model.MutableQuadViewImpl;
import net.caffeinemc.mods.sodium.client.world.LevelSlice;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Meshes only the top face of a block, into one reusable quad.
 */
public class BlockRenderer {
    private static final float[][] TOP_FACE = {
        {0.0f, 1.0f, 0.0f},
        {0.0f, 1.0f, 1.0f},
        {1.0f, 1.0f, 1.0f},
        {1.0f, 1.0f, 0.0f}
    };

    public final MutableQuadViewImpl quad = new MutableQuadViewImpl();
    private final LevelSlice slice;

    public BlockRenderer(LevelSlice slice) {
        this.slice = slice;
    }

    /**
     * Writes the top face of the block at pos, with positions relative to origin (the section
     * origin, as in a chunk mesh), white colour and the level's packed light above the block.
     * Air is not meshed. The model is not read: every block gets the same face.
     * The method has a single return, so a TAIL injection runs for air too.
     */
    public void renderModel(Object model, BlockState state, BlockPos pos, BlockPos origin) {
        if (!state.isAir()) {
            float ox = pos.getX() - origin.getX();
            float oy = pos.getY() - origin.getY();
            float oz = pos.getZ() - origin.getZ();
            int light = slice.getLightCoords(pos.above());
            for (int v = 0; v < 4; v++) {
                quad.setPos(v, ox + TOP_FACE[v][0], oy + TOP_FACE[v][1], oz + TOP_FACE[v][2]);
                quad.setColor(v, 0xFFFFFFFF);
                quad.setLight(v, light);
            }
        }
    }
}
