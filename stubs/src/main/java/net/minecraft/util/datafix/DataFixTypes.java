// Stand-in for Minecraft's DataFixTypes (the real game is not served here).
package net.minecraft.util.datafix;

public enum DataFixTypes {
    SAVED_DATA_COMMAND_STORAGE
}
