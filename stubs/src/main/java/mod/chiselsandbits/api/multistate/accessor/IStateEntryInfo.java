// Stand-in for Chisels & Bits' IStateEntryInfo; the real mod is not served here.
package mod.chiselsandbits.api.multistate.accessor;

import mod.chiselsandbits.api.blockinformation.BlockInformation;
import net.minecraft.world.phys.Vec3;

/**
 * One entry of an area: its content and its box, in block-local coordinates.
 */
public interface IStateEntryInfo {
    BlockInformation getBlockInformation();

    Vec3 getStartPoint();

    Vec3 getEndPoint();
}
