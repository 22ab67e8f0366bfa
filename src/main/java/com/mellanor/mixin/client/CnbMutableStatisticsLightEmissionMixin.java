/*
 * Overrides the light emission factor of Chisels & Bits block statistics. Before
 * getLightEmissionFactor runs, it scans the shadowed map from bit kind to count. If any counted
 * bit is a mellanor rgb glow block, it returns 0 without running the original. Keys are read
 * through reflection, so their type never has to be known at compile time.
 */
package com.mellanor.mixin.client;

import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Dynamic;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Makes CNB blocks containing RGB glow bits report no vanilla light emission,
 * leaving their light to the RGB lighting path.
 */
@Pseudo
@Mixin(targets = "mod.chiselsandbits.block.entities.ChiseledBlockEntity$MutableStatistics", remap = false)
public abstract class CnbMutableStatisticsLightEmissionMixin
{
    /**
     * Keys are handled as opaque objects that are expected to expose a blockState accessor, and
     * values are bit counts.
     */
    @Shadow(remap = false)
    @Final
    private Map<?, Integer> countMap;

    @Inject(method = "getLightEmissionFactor()F", at = @At("HEAD"), cancellable = true, require = 0, remap = false)
    @Dynamic("Chisels & Bits 26.1.2 ChiseledBlockEntity.MutableStatistics#getLightEmissionFactor")
    private void mellanor$disableVanillaEmissionForRgbBits(CallbackInfoReturnable<Float> cir)
    {
        if (!mellanor$containsRgbGlowBit())
        {
            return;
        }

        // One qualifying bit is enough: the whole block then reports 0 even if other bits would
        // emit light.
        cir.setReturnValue(0.0f);
    }

    private boolean mellanor$containsRgbGlowBit()
    {
        if (countMap == null || countMap.isEmpty())
        {
            return false;
        }

        for (Map.Entry<?, Integer> entry : countMap.entrySet())
        {
            Integer count = entry.getValue();

            // Entries with a null or non-positive count are skipped, so a kind with no bits left
            // cannot trigger the override.
            if (count == null || count <= 0)
            {
                continue;
            }

            Object information = entry.getKey();

            if (information == null)
            {
                continue;
            }

            try
            {
                // The accessor is looked up by name on every call. If it is missing, throws or
                // returns something other than a BlockState, that entry is skipped.
                Object stateObj = information.getClass().getMethod("blockState").invoke(information);

                if (!(stateObj instanceof BlockState state))
                {
                    continue;
                }

                if (mellanor$isRgbGlowState(state))
                {
                    return true;
                }
            }
            catch (Throwable ignored)
            {
            }
        }

        return false;
    }

    private static boolean mellanor$isRgbGlowState(BlockState state)
    {
        if (state == null)
        {
            return false;
        }

        try
        {
            Identifier id = BuiltInRegistries.BLOCK.getKey(state.getBlock());

            // Only the exact mellanor namespace counts, and a null key returns false.
            if (id == null || !"mellanor".equals(id.getNamespace()))
            {
                return false;
            }

            // Prefix and suffix may share the underscore, so a bare rgb_glow path also matches.
            String path = id.getPath();
            // Only mellanor ids shaped like rgb_<name>_glow count, for example rgb_red_glow.
            return path.startsWith("rgb_") && path.endsWith("_glow");
        }
        catch (Throwable ignored)
        {
            return false;
        }
    }
}
