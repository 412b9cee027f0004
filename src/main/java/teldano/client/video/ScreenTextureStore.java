/*
 * Keeps one registered screen texture per owner UUID and reuses it while the frame dimensions stay
 * the same. update and updateRgba either refresh the existing slot or release the old identifier
 * and register a new texture under the vm_screen prefix. get returns the current identifier, and
 * remove and close release identifiers. The map is a plain HashMap with no locking, in line with
 * the render-thread rule above.
 */
package teldano.client.video;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_1060;
import net.minecraft.class_2960;
import net.minecraft.class_310;

/**
 * Owns one Minecraft texture per screen owner. Textures must be closed/replaced
 * on the render thread.
 */
public final class ScreenTextureStore implements AutoCloseable {
    private final Map<UUID, TextureSlot> textures = new HashMap<>();

    public class_2960 get(UUID owner) {
        TextureSlot slot = textures.get(owner);
        return slot == null ? null : slot.identifier();
    }

    public void update(UUID owner, class_1011 image) {
        // A null image leaves the current texture, if any, in place.
        if (image == null) {
            return;
        }
        class_310 client = class_310.method_1551();
        class_1060 manager = client.method_1531();
        TextureSlot current = textures.get(owner);
        // When the size matches, the image goes to the existing texture and method_4524 is called
        // on it. This keeps the identifier that get returns stable.
        if (current != null && current.width() == image.method_4307() && current.height() == image.method_4323()) {
            current.texture().method_4526(image);
            current.texture().method_4524();
            return;
        }

        if (current != null) {
            // Releases the old identifier before registering a replacement, so a resize does not
            // leave the previous texture registered.
            manager.method_4615(current.identifier());
        }
        class_1043 texture = new class_1043(image);
        class_2960 identifier = manager.method_4617("vm_screen", texture);
        textures.put(owner, new TextureSlot(identifier, texture, image.method_4307(), image.method_4323()));
    }

    /** Copies RGBA pixels into the existing texture when its size matches, otherwise replaces it. */
    public void updateRgba(UUID owner, RgbaFrame frame) {
        TextureSlot current = textures.get(owner);
        if (current != null && current.width() == frame.width() && current.height() == frame.height()) {
            class_1011 image = current.texture().method_4525();
            // The fast path also needs the texture's own image to be in the field_4997 format,
            // which NativeImagePixels.copy requires.
            if (image != null && image.method_4318() == class_1011.class_1012.field_4997) {
                NativeImagePixels.copy(image, frame);
                current.texture().method_4524();
                return;
            }
        }
        // Falls back to a freshly allocated image, for example when a 1024x768 frame arrives for a
        // slot sized 800x600.
        update(owner, NativeImagePixels.create(frame));
    }

    public void remove(UUID owner) {
        TextureSlot slot = textures.remove(owner);
        if (slot != null) {
            class_310.method_1551().method_1531().method_4615(slot.identifier());
        }
    }

    @Override
    public void close() {
        class_1060 manager = class_310.method_1551().method_1531();
        // Releases every owner's texture before the map is emptied.
        for (TextureSlot slot : textures.values()) {
            manager.method_4615(slot.identifier());
        }
        textures.clear();
    }

    private record TextureSlot(class_2960 identifier, class_1043 texture, int width, int height) {
    }
}
