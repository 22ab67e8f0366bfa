// Stand-in for DataFixerUpper's Products (not served here): a group of record fields awaiting a constructor.
package com.mojang.datafixers;

import com.mojang.datafixers.util.Function4;
import com.mojang.serialization.codecs.RecordCodecBuilder;

public interface Products {
    final class P4<O, T1, T2, T3, T4> {
        private final RecordCodecBuilder<O, T1> f1;
        private final RecordCodecBuilder<O, T2> f2;
        private final RecordCodecBuilder<O, T3> f3;
        private final RecordCodecBuilder<O, T4> f4;

        public P4(RecordCodecBuilder<O, T1> f1, RecordCodecBuilder<O, T2> f2, RecordCodecBuilder<O, T3> f3, RecordCodecBuilder<O, T4> f4) {
            this.f1 = f1;
            this.f2 = f2;
            this.f3 = f3;
            this.f4 = f4;
        }

        /**
         * instance is ignored in this stub; DataFixerUpper's P4.apply builds the result through
         * the given instance.
         */
        public <R> RecordCodecBuilder<O, R> apply(RecordCodecBuilder.Instance<O> instance, Function4<T1, T2, T3, T4, R> function) {
            return new RecordCodecBuilder<>(
                (owner, json) -> {
                    f1.encode(owner, json);
                    f2.encode(owner, json);
                    f3.encode(owner, json);
                    f4.encode(owner, json);
                },
                json -> function.apply(f1.decode(json), f2.decode(json), f3.decode(json), f4.decode(json)));
        }
    }
}
