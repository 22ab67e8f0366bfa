// Stand-in for Chisels & Bits' ChiseledBlockModelDataManager; the real mod is not served here.
package mod.chiselsandbits.client.model.data;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import mod.chiselsandbits.block.entities.ChiseledBlockEntity;

/**
 * Counts model bakes per block entity. updateModelData is a mixin target.
 */
public class ChiseledBlockModelDataManager {
    private static final ChiseledBlockModelDataManager INSTANCE = new ChiseledBlockModelDataManager();

    private final Map<ChiseledBlockEntity, Integer> bakes = new ConcurrentHashMap<>();

    private ChiseledBlockModelDataManager() {
    }

    public static ChiseledBlockModelDataManager getInstance() {
        return INSTANCE;
    }

    /**
     * "Bakes" the model of be (counts one bake), then runs onCompleteCallback if given.
     * force is accepted for the caller's signature; every call bakes.
     */
    public void updateModelData(ChiseledBlockEntity be, Runnable onCompleteCallback, boolean force) {
        bakes.merge(be, 1, Integer::sum);
        if (onCompleteCallback != null) {
            onCompleteCallback.run();
        }
    }

    public int bakeCount(ChiseledBlockEntity be) {
        return bakes.getOrDefault(be, 0);
    }
}
