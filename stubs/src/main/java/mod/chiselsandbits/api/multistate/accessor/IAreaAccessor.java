// Stand-in for Chisels & Bits' IAreaAccessor; the real mod is not served here.
package mod.chiselsandbits.api.multistate.accessor;

import java.util.stream.Stream;

public interface IAreaAccessor {
    Stream<IStateEntryInfo> stream();
}
