// Stand-in for Chisels & Bits' ChiseledBlockStateModel; the real mod is not served here.
package mod.chiselsandbits.client.model.block;

import java.util.List;

import mod.chiselsandbits.api.blockinformation.BlockInformation;
import mod.chiselsandbits.api.multistate.accessor.IStateEntryInfo;
import mod.chiselsandbits.block.entities.ChiseledBlockEntity;
import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Model of a chiseled block. collectParts is a mixin target.
 */
public class ChiseledBlockStateModel {
    /**
     * Adds one part per distinct non-air bit state of the chiseled block entity at pos (in first
     * bit order); adds nothing when pos holds no chiseled block entity.
     */
    public void collectParts(BlockAndTintGetter level, BlockPos pos, BlockState state, RandomSource random,
                             List<Object> parts) {
        if (level.getBlockEntity(pos) instanceof ChiseledBlockEntity chiseled) {
            chiseled.stream()
                    .map(IStateEntryInfo::getBlockInformation)
                    .filter(info -> !info.blockState().isAir())
                    .distinct()
                    .forEach(info -> parts.add(new ModelPart(info)));
        }
    }
}
