package teldano.client;

import teldano.client.utils.KeyConverter;

import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_332;
import net.minecraft.class_437;

import org.lwjgl.glfw.GLFW;

/** The VM console: shows the local player's VM screen and sends keys and the mouse into the VM. */
public class PCScreen extends class_437 {
	private int buttonMask;

	public PCScreen() {
		super(class_2561.method_43470("VM Computer"));
	}

	@Override
	protected void method_25426() {
		if (!ClientMod.vmTurnedOn || ClientMod.vmTurningOff) {
			ClientMod.turnOnVm();
		}
		ClientMod.VM_INPUT.beginFocus();
	}

	@Override
	public boolean method_25404(int keyCode, int scanCode, int modifiers) {
		if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
			return super.method_25404(keyCode, scanCode, modifiers);
		}
		ClientMod.VM_INPUT.offerScancodes(KeyConverter.toSet1Scancodes(keyCode, GLFW.GLFW_PRESS));
		return true;
	}

	@Override
	public boolean method_16803(int keyCode, int scanCode, int modifiers) {
		ClientMod.VM_INPUT.offerScancodes(KeyConverter.toSet1Scancodes(keyCode, GLFW.GLFW_RELEASE));
		return true;
	}

	@Override
	public void method_16014(double mouseX, double mouseY) {
		// Window coordinates: VMRunnable scales deltas from the window size to the VM's.
		ClientMod.VM_INPUT.offerPointerPosition(field_22787.field_1729.method_1603(), field_22787.field_1729.method_1604());
	}

	@Override
	public boolean method_25402(double mouseX, double mouseY, int button) {
		return updateButton(button, true);
	}

	@Override
	public boolean method_25406(double mouseX, double mouseY, int button) {
		return updateButton(button, false);
	}

	@Override
	public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
		ClientMod.VM_INPUT.offerScroll(verticalAmount);
		return true;
	}

	@Override
	public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
		class_2960 texture = ClientMod.screenTextures.get(field_22787.field_1724.method_5667());
		if (texture != null) {
			context.method_25290(texture, 0, 0, 0, 0, field_22789, field_22790, field_22789, field_22790);
		}
	}

	@Override
	public void method_25432() {
		ClientMod.turnOffVm();
	}

	/** Left, right and middle buttons are bits 1, 2 and 4 of the mask. */
	private boolean updateButton(int button, boolean pressed) {
		if (button < 0 || button > 2) {
			return false;
		}
		buttonMask = pressed ? buttonMask | 1 << button : buttonMask & ~(1 << button);
		ClientMod.VM_INPUT.offerButtonMask(buttonMask);
		return true;
	}
}
