// Stand-in for Minecraft's SavedData (the real game is not served here).
package net.minecraft.world.level.saveddata;

public abstract class SavedData {
    private volatile boolean dirty;

    public void setDirty() {
        setDirty(true);
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    public boolean isDirty() {
        return dirty;
    }
}
