// Stand-in for a Chisels & Bits model part (the element type of collectParts' list); the real mod is not served here.
package mod.chiselsandbits.client.model.block;

import mod.chiselsandbits.api.blockinformation.BlockInformation;

public record ModelPart(BlockInformation source) {
}
