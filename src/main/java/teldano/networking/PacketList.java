package teldano.networking;

import net.minecraft.class_2960;

public final class PacketList {
    public static final class_2960 C2S_SCREEN = class_2960.method_60655("vmcomputers", "screen_chunk");
    public static final class_2960 S2C_SCREEN = class_2960.method_60655("vmcomputers", "screen_frame");

    private PacketList() {
    }
}
