// Stand-in for Chisels & Bits' BlockInformation; the real mod is not served here.
package mod.chiselsandbits.api.blockinformation;

import net.minecraft.world.level.block.state.BlockState;

public record BlockInformation(BlockState blockState) {
}
