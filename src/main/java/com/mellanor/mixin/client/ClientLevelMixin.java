/*
 * Decides, after a vanilla block change on the client, whether RGB light near a position must be
 * rebuilt. Each hook first tests the change for light relevance and, failing that, runs
 * RGBLightEngine's occluder test. It then calls either invalidateAround for an immediate rebuild
 * or settleAfterServerSync for a deferred check. setBlock and block entity additions choose
 * between the two by whether the client is on a remote server, while sendBlockUpdated chooses by
 * whether the state really changed.
 */
package com.mellanor.mixin.client;

import com.mellanor.client.cnb.RGBCnbReloadWakeup;
import com.mellanor.client.lighting.RGBLightEngine;
import com.mellanor.client.lighting.RGBRealLightEngine;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Fast-path RGB invalidation for local edits and light-source/occluder updates.
 * On remote multiplayer, local block changes only wake the post-sync settle checker.
 */
@Mixin(ClientLevel.class)
public abstract class ClientLevelMixin
{
    @Inject(method = "setBlock", at = @At("TAIL"))
    private void mellanor$updateRgbStorageAfterSetBlock(
            BlockPos pos,
            BlockState state,
            int flags,
            int recursionLeft,
            CallbackInfoReturnable<Boolean> cir
    )
    {
        // setBlock returns true only when it applied the change, and Boolean.TRUE.equals also
        // reads a null return value as false, so edits that did not happen never trigger work.
        if (!Boolean.TRUE.equals(cir.getReturnValue()) || pos == null)
        {
            return;
        }

        boolean lightRelevant = mellanor$isLightRelevant(state);
        boolean occluderRelevant = !lightRelevant
                && RGBLightEngine.shouldInvalidateForOccluder((ClientLevel) (Object) this, pos, state);

        if (!lightRelevant && !occluderRelevant)
        {
            return;
        }

        if (mellanor$isRemoteMultiplayer())
        {
            RGBRealLightEngine.settleAfterServerSync(pos);
            return;
        }

        RGBRealLightEngine.invalidateAround(pos);
    }

    @Inject(method = "sendBlockUpdated", at = @At("TAIL"))
    private void mellanor$updateRgbStorageAfterBlockUpdate(
            BlockPos pos,
            BlockState oldState,
            BlockState newState,
            int flags,
            CallbackInfo ci
    )
    {
        if (pos == null)
        {
            return;
        }

        // The states count as changed unless they are the same object or equal. Old air with new
        // stone gives true, old null with new stone gives true, and null with null gives false
        // because the reference check matches first.
        boolean changed = oldState != newState && (oldState == null || !oldState.equals(newState));
        boolean relevant = mellanor$isLightRelevant(oldState) || mellanor$isLightRelevant(newState);
        // As in setBlock, the occluder test runs only when neither state is light relevant, and it
        // passes if either the old or the new state qualifies.
        boolean occluderRelevant = !relevant
                && (RGBLightEngine.shouldInvalidateForOccluder((ClientLevel) (Object) this, pos, oldState)
                || RGBLightEngine.shouldInvalidateForOccluder((ClientLevel) (Object) this, pos, newState));

        if (!relevant && !occluderRelevant)
        {
            return;
        }

        // Both branches apply the same rule: a real state change rebuilds at once, while a resend
        // of an unchanged state only wakes the settle checker.
        if (mellanor$isRemoteMultiplayer())
        {
            if (changed)
            {
                RGBRealLightEngine.invalidateAround(pos);
            }
            else
            {
                RGBRealLightEngine.settleAfterServerSync(pos);
            }
            return;
        }

        if (changed)
        {
            RGBRealLightEngine.invalidateAround(pos);
        }
        else
        {
            RGBRealLightEngine.settleAfterServerSync(pos);
        }
    }

    /**
     * Wakes the CNB reload detector for every new client block entity, and refreshes RGB light
     * around light-relevant ones.
     */
    @Inject(method = "onBlockEntityAdded", at = @At("TAIL"))
    private void mellanor$updateRgbStorageAfterBlockEntityAdded(BlockEntity blockEntity, CallbackInfo ci)
    {
        if (blockEntity == null)
        {
            return;
        }

        // The wakeup is fed before the relevance filter, so it sees every block entity. Its errors
        // are swallowed so the light refresh below still runs.
        try
        {
            RGBCnbReloadWakeup.onBlockEntityAdded(blockEntity);
        }
        catch (Throwable ignored)
        {
        }

        BlockPos pos = blockEntity.getBlockPos();
        BlockState state = null;

        try
        {
            state = blockEntity.getBlockState();
        }
        catch (Throwable ignored)
        {
        }

        if (!mellanor$isLightRelevant(state))
        {
            return;
        }

        if (mellanor$isRemoteMultiplayer())
        {
            RGBRealLightEngine.settleAfterServerSync(pos);
            return;
        }

        RGBRealLightEngine.invalidateAround(pos);
    }

    private static boolean mellanor$isRemoteMultiplayer()
    {
        try
        {
            Minecraft minecraft = Minecraft.getInstance();
            // Remote means a level is loaded, a server entry is set and no integrated or local
            // server is running. Any exception counts as not remote, so callers fall back to the
            // immediate rebuild.
            return minecraft != null
                    && minecraft.level != null
                    && minecraft.getCurrentServer() != null
                    && !minecraft.hasSingleplayerServer()
                    && !minecraft.isLocalServer();
        }
        catch (Throwable ignored)
        {
            return false;
        }
    }

    /**
     * A block counts when it emits vanilla light or its registry id mentions the mellanor or
     * chiselsandbits namespace, because chiseled blocks may hold glow bits while reporting no
     * emission.
     */
    private static boolean mellanor$isLightRelevant(BlockState state)
    {
        if (state == null)
        {
            return false;
        }

        try
        {
            if (state.getLightEmission() > 0)
            {
                return true;
            }
        }
        catch (Throwable ignored)
        {
        }

        try
        {
            // String.valueOf turns a null key into the text null, which matches neither namespace,
            // so an unregistered block returns false instead of throwing.
            String id = String.valueOf(BuiltInRegistries.BLOCK.getKey(state.getBlock()));
            return id.contains("mellanor:") || id.contains("chiselsandbits:");
        }
        catch (Throwable ignored)
        {
            return false;
        }
    }
}
