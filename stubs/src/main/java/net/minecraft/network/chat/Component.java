// Stand-in for Minecraft's chat Component (the real game is not served here).
package net.minecraft.network.chat;

public interface Component {
    static Component literal(String text) {
        return () -> text;
    }

    String getString();
}
