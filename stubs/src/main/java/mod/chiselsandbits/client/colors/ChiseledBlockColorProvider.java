// Stand-in for Chisels & Bits' ChiseledBlockColorProvider; the real mod is not served here.
package mod.chiselsandbits.client.colors;

import it.unimi.dsi.fastutil.ints.IntList;
import mod.chiselsandbits.api.multistate.accessor.IStateEntryInfo;
import mod.chiselsandbits.block.entities.ChiseledBlockEntity;
import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Tints of a chiseled block. collect is a mixin target.
 */
public class ChiseledBlockColorProvider {
    public static final int UNTINTED = 0xFFFFFF;

    /**
     * Adds one untinted (0xFFFFFF) entry per distinct non-air bit state of the chiseled block
     * entity at pos; adds nothing when pos holds no chiseled block entity.
     */
    public void collect(BlockState state, BlockAndTintGetter level, BlockPos pos, IntList tints) {
        if (level.getBlockEntity(pos) instanceof ChiseledBlockEntity chiseled) {
            chiseled.stream()
                    .map(IStateEntryInfo::getBlockInformation)
                    .filter(info -> !info.blockState().isAir())
                    .distinct()
                    .forEach(info -> tints.add(UNTINTED));
        }
    }
}
