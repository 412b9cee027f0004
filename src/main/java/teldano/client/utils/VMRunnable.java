package teldano.client.utils;

import java.util.List;

import teldano.client.ClientMod;
import teldano.client.input.VmInputBuffer;
import teldano.client.video.VmVideoPipeline;

import net.minecraft.class_310;

public final class VMRunnable implements Runnable {
	private static final String VM_NAME = "VmComputersVm";
	private static final long STATE_CHECK_MILLIS = 2_000L;
	private static final long INPUT_IDLE_WAIT_MILLIS = 1_000L;

	@Override
	public void run() {
		Thread currentThread = Thread.currentThread();
		VmVideoPipeline video = null;
		Thread stateMonitor = null;
		try {
			class_310 client = class_310.method_1551();
			VMwareManage backend = ClientMod.vmware;
			if (backend == null) {
				BackendErrorReporter.report("VMware backend", "starting the VM console", new IllegalStateException(
					"VMware Workstation has not been configured"
				));
				return;
			}

			if (!ensureVmIsRunning(backend, backend.getVmState(VM_NAME))) {
				return;
			}

			video = new VmVideoPipeline(
				backend,
				VM_NAME,
				() -> class_310.method_1551().execute(ClientMod::generatePCScreen)
			);
			ClientMod.vmVideoPipeline = video;
			video.start();

			stateMonitor = Thread.ofVirtual()
				.name("VM State Monitor")
				.start(() -> monitorVmState(currentThread, backend));

			while (ClientMod.vmTurnedOn && !ClientMod.vmTurningOff && !currentThread.isInterrupted()) {
				VmInputBuffer.Batch batch = ClientMod.VM_INPUT.awaitBatch(INPUT_IDLE_WAIT_MILLIS);
				forward(backend, batch, client.method_22683().method_4480(), client.method_22683().method_4507());
			}
		} catch (InterruptedException exception) {
			currentThread.interrupt();
		} catch (RuntimeException exception) {
			BackendErrorReporter.report("VMware backend", "running the VM console", exception);
		} finally {
			if (stateMonitor != null) {
				stateMonitor.interrupt();
			}
			ClientMod.VM_INPUT.requestReleaseAll();
			if (video != null) {
				video.close();
				if (ClientMod.vmVideoPipeline == video) {
					ClientMod.vmVideoPipeline = null;
				}
			}
			if (ClientMod.vmUpdateThread == currentThread) {
				ClientMod.vmUpdateThread = null;
			}
		}
	}

	private void monitorVmState(Thread consoleThread, VMwareManage backend) {
		try {
			while (ClientMod.vmTurnedOn && !ClientMod.vmTurningOff && !consoleThread.isInterrupted()) {
				Thread.sleep(STATE_CHECK_MILLIS);
				if (!ensureVmIsRunning(backend, backend.getVmState(VM_NAME))) {
					consoleThread.interrupt();
					return;
				}
			}
		} catch (InterruptedException exception) {
			Thread.currentThread().interrupt();
		} catch (RuntimeException exception) {
			BackendErrorReporter.reportRateLimited("VMware backend", "monitoring VM state", exception);
			consoleThread.interrupt();
		}
	}

	private boolean ensureVmIsRunning(VMwareManage backend, String state) {
		if ("saved".equals(state)) {
			backend.discardSavedState(VM_NAME);
			state = "poweroff";
		}
		if (!"poweroff".equals(state) && !"aborted".equals(state)) {
			return true;
		}
		if (!ClientMod.vmTurnedOn || ClientMod.vmTurningOff) {
			return false;
		}
		try {
			backend.startVm(VM_NAME);
			return true;
		} catch (Exception exception) {
			BackendErrorReporter.report("VMware backend", "starting a powered-off VM", exception);
			return false;
		}
	}

	private void forward(VMwareManage backend, VmInputBuffer.Batch batch, int sourceWidth, int sourceHeight) {
		if (batch.isEmpty()) {
			return;
		}
		if (batch.releaseAll()) {
			backend.releaseKeys(VM_NAME);
		}
		if (!batch.scancodes().isEmpty()) {
			backend.putScancodes(VM_NAME, batch.scancodes());
		}
		forwardMouse(backend, batch, sourceWidth, sourceHeight);
	}

	private void forwardMouse(VMwareManage backend, VmInputBuffer.Batch batch, int sourceWidth, int sourceHeight) {
		List<Integer> states = batch.buttonStates();
		if (states.isEmpty()) {
			if (batch.deltaX() != 0 || batch.deltaY() != 0 || batch.wheel() != 0) {
				backend.putMouseEvent(
					VM_NAME,
					batch.deltaX(),
					batch.deltaY(),
					batch.wheel(),
					batch.finalButtonState(),
					sourceWidth,
					sourceHeight
				);
			}
			return;
		}

		// Motion goes with the first button transition; later transitions are sent without motion.
		backend.putMouseEvent(
			VM_NAME,
			batch.deltaX(),
			batch.deltaY(),
			batch.wheel(),
			states.get(0),
			sourceWidth,
			sourceHeight
		);
		for (int index = 1; index < states.size(); index += 1) {
			backend.putMouseEvent(VM_NAME, 0, 0, 0, states.get(index), sourceWidth, sourceHeight);
		}
	}
}
