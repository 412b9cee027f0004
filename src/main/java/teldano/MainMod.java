package teldano;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import teldano.networking.ScreenStreamServer;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.class_1297;

public class MainMod implements ModInitializer {
	/** Owner UUID to the entity that carries the owner's screen; the players tracking it see the screen. */
	public static final Map<UUID, class_1297> computers = new ConcurrentHashMap<>();

	@Override
	public void onInitialize() {
		ScreenStreamServer.register();
		ServerPlayConnectionEvents.JOIN.register((handler, sender, server) ->
			computers.put(handler.field_14140.method_5667(), handler.field_14140));
		ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
			UUID owner = handler.field_14140.method_5667();
			computers.remove(owner);
			ScreenStreamServer.remove(owner);
		});
		ServerLifecycleEvents.SERVER_STOPPED.register(server -> {
			computers.clear();
			ScreenStreamServer.clear();
		});
	}
}
