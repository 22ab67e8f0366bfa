package com.mellanor.client.lighting;

/**
 * Accessor exposing a quad's underlying int[] vertex data and its base offset.
 */
public interface SodiumQuadDataAccessor {
    /**
     * Raw vertex data array; the quad's vertices start at mellanor$getBaseIndex.
     */
    int[] mellanor$getData();
    int mellanor$getBaseIndex();
}
