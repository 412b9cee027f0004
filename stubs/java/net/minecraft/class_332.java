package net.minecraft;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for Minecraft's DrawContext (class_332): it remembers what a screen drew, for the stand-in game to show. */
public class class_332 {
    public final List<Draw> draws = new ArrayList<>();

    public void method_25290(class_2960 texture, int x, int y, float u, float v, int width, int height,
            int textureWidth, int textureHeight) {
        draws.add(new Draw(texture, x, y, u, v, width, height, textureWidth, textureHeight));
    }

    public record Draw(class_2960 texture, int x, int y, float u, float v, int width, int height,
            int textureWidth, int textureHeight) {
    }
}
