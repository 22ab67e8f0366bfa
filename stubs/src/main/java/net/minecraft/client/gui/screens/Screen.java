// Stand-in for Minecraft's Screen (the real game is not served here).
package net.minecraft.client.gui.screens;

public class Screen {
}
