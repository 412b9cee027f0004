package teldano.mixins;

import net.minecraft.class_1011;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Exposes NativeImage's native pixel pointer for bulk RGBA copies. */
@Mixin(class_1011.class)
public interface NativeImageAccessor {
    @Accessor("field_4988")
    long vmcomputers$getPointer();
}
