package teldano.client;

import java.util.UUID;

import teldano.client.input.VmInputBuffer;
import teldano.client.utils.VMRunnable;
import teldano.client.utils.VMwareManage;
import teldano.client.video.ScreenStreamClient;
import teldano.client.video.ScreenTextureStore;
import teldano.client.video.VmFrame;
import teldano.client.video.VmVideoPipeline;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_304;
import net.minecraft.class_310;

import org.lwjgl.glfw.GLFW;

public class ClientMod implements ClientModInitializer {
	public static final VmInputBuffer VM_INPUT = new VmInputBuffer();
	/** Null until `teldano.vmrun` names VMware Workstation's vmrun. */
	public static volatile VMwareManage vmware;
	public static volatile VmVideoPipeline vmVideoPipeline;
	public static volatile boolean vmTurnedOn;
	public static volatile boolean vmTurningOff;
	public static volatile Thread vmUpdateThread;

	static ScreenTextureStore screenTextures;
	static ScreenStreamClient screenStream;

	@Override
	public void onInitializeClient() {
		String vmrun = System.getProperty("teldano.vmrun");
		if (vmrun != null && !vmrun.isBlank()) {
			vmware = new VMwareManage(vmrun, FabricLoader.getInstance().getGameDir().resolve("vmcomputers"));
		}
		screenTextures = new ScreenTextureStore();
		screenStream = new ScreenStreamClient(screenTextures);
		screenStream.registerReceiver();

		class_304 pcScreenKey = KeyBindingHelper.registerKeyBinding(
			new class_304("key.vmcomputers.pc_screen", GLFW.GLFW_KEY_V, "key.categories.vmcomputers"));
		ClientTickEvents.END_CLIENT_TICK.register(client -> {
			while (pcScreenKey.method_1436()) {
				client.method_1507(new PCScreen());
			}
		});
	}

	public static void turnOnVm() {
		vmTurnedOn = true;
		vmTurningOff = false;
		vmUpdateThread = new Thread(new VMRunnable(), "VM Update Thread");
		vmUpdateThread.start();
	}

	public static void turnOffVm() {
		vmTurnedOn = false;
		vmTurningOff = true;
		Thread thread = vmUpdateThread;
		if (thread != null) {
			thread.interrupt();
		}
		screenStream.pauseLocalStream();
	}

	/** Runs on the render thread: shows the newest VM frame on the local player's screen and shares it. */
	public static void generatePCScreen() {
		VmVideoPipeline pipeline = vmVideoPipeline;
		class_310 client = class_310.method_1551();
		if (pipeline == null || vmTurningOff || client.field_1724 == null) {
			return;
		}
		try (VmFrame frame = pipeline.takeFrame()) {
			if (frame == null) {
				return;
			}
			UUID owner = client.field_1724.method_5667();
			if (frame.rgba() != null) {
				screenTextures.updateRgba(owner, frame.rgba());
				screenStream.sendRgba(frame.sequence(), frame.rgba());
			} else {
				screenTextures.update(owner, frame.takeImage());
				screenStream.send(frame.sequence(), frame.png());
			}
		}
	}
}
