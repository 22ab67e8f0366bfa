// Stand-in for Chisels & Bits' ChiseledBlockEntity; the real mod is not served here.
package mod.chiselsandbits.block.entities;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import mod.chiselsandbits.api.blockinformation.BlockInformation;
import mod.chiselsandbits.api.multistate.accessor.IAreaAccessor;
import mod.chiselsandbits.api.multistate.accessor.IStateEntryInfo;
import mod.chiselsandbits.client.model.data.ChiseledBlockModelDataManager;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * A block made of 16x16x16 bits. Bit i is at x = i % 16, z = (i / 16) % 16, y = i / 256, so
 * filling the first 256 bits fills the bottom layer. Every bit starts as air.
 * setLevel, receivePayload, setChanged and setRemoved are mixin targets and are declared here.
 */
public class ChiseledBlockEntity extends BlockEntity implements IAreaAccessor {
    public static final int SIZE = 16;
    public static final int BIT_COUNT = SIZE * SIZE * SIZE;

    private final BlockState[] bits = new BlockState[BIT_COUNT];
    private final MutableStatistics statistics = new MutableStatistics();

    public ChiseledBlockEntity(BlockPos pos, BlockState state) {
        super(pos, state);
        Arrays.fill(bits, Blocks.AIR.defaultBlockState());
        statistics.recompute(bits);
    }

    /**
     * Sets the first count bits (in stream order) to state and the rest to air, then marks the
     * block entity changed.
     */
    public void fill(BlockState state, int count) {
        applyFill(state, count);
        setChanged();
    }

    /**
     * Applies content sent by the server: the same fill, without setChanged, followed by a
     * model update.
     */
    public void receivePayload(Payload payload) {
        applyFill(payload.state(), payload.bits());
        ChiseledBlockModelDataManager.getInstance().updateModelData(this, () -> { }, false);
    }

    private void applyFill(BlockState state, int count) {
        int filled = Math.max(0, Math.min(count, BIT_COUNT));
        BlockState air = Blocks.AIR.defaultBlockState();
        for (int i = 0; i < BIT_COUNT; i++) {
            bits[i] = i < filled ? state : air;
        }
        statistics.recompute(bits);
    }

    @Override
    public Stream<IStateEntryInfo> stream() {
        return IntStream.range(0, BIT_COUNT).mapToObj(i -> new BitEntry(i, bits[i]));
    }

    public MutableStatistics getStatistics() {
        return statistics;
    }

    @Override
    public void setLevel(Level level) {
        super.setLevel(level);
    }

    @Override
    public void setChanged() {
        super.setChanged();
    }

    @Override
    public void setRemoved() {
        super.setRemoved();
    }

    /**
     * Content sent by the server: the first bits bits are state, the rest air.
     */
    public record Payload(BlockState state, int bits) {
    }

    /**
     * One bit as an area entry, with its 1/16 box relative to the block.
     */
    public static final class BitEntry implements IStateEntryInfo {
        private final BlockInformation information;
        private final Vec3 start;
        private final Vec3 end;

        BitEntry(int index, BlockState state) {
            int x = index % SIZE;
            int z = (index / SIZE) % SIZE;
            int y = index / (SIZE * SIZE);
            this.information = new BlockInformation(state);
            this.start = new Vec3(x / 16.0, y / 16.0, z / 16.0);
            this.end = new Vec3((x + 1) / 16.0, (y + 1) / 16.0, (z + 1) / 16.0);
        }

        @Override
        public BlockInformation getBlockInformation() {
            return information;
        }

        @Override
        public Vec3 getStartPoint() {
            return start;
        }

        @Override
        public Vec3 getEndPoint() {
            return end;
        }
    }

    /**
     * How many bits hold each state. getLightEmissionFactor is a mixin target, and a mixin
     * shadows countMap.
     */
    public static final class MutableStatistics {
        private final Map<BlockInformation, Integer> countMap = new HashMap<>();

        void recompute(BlockState[] states) {
            countMap.clear();
            for (BlockState state : states) {
                countMap.merge(new BlockInformation(state), 1, Integer::sum);
            }
        }

        /**
         * The block's share of full emission: each bit adds its state's emission / 15, averaged
         * over all 4096 bits.
         */
        public float getLightEmissionFactor() {
            float sum = 0.0f;
            for (Map.Entry<BlockInformation, Integer> entry : countMap.entrySet()) {
                sum += entry.getValue() * entry.getKey().blockState().getLightEmission();
            }
            return sum / (BIT_COUNT * 15.0f);
        }
    }
}
