// Stand-in for Minecraft's LocalPlayer (the real game is not served here).
package net.minecraft.client.player;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;

public class LocalPlayer {
    public final ClientLevel level;
    private volatile BlockPos pos;

    public LocalPlayer(ClientLevel level, BlockPos pos) {
        this.level = level;
        this.pos = pos.immutable();
    }

    public BlockPos blockPosition() {
        return pos;
    }

    public void setPos(BlockPos pos) {
        this.pos = pos.immutable();
    }
}
