// Stand-in for DataFixerUpper's RecordCodecBuilder (not served here): builds a JSON-object codec from fields.
package com.mojang.serialization.codecs;

import java.util.function.BiConsumer;
import java.util.function.Function;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.datafixers.Products;
import com.mojang.serialization.Codec;

public final class RecordCodecBuilder<O, F> {
    private final BiConsumer<O, JsonObject> encoder;
    private final Function<JsonObject, F> decoder;

    public RecordCodecBuilder(BiConsumer<O, JsonObject> encoder, Function<JsonObject, F> decoder) {
        this.encoder = encoder;
        this.decoder = decoder;
    }

    public void encode(O owner, JsonObject json) {
        encoder.accept(owner, json);
    }

    public F decode(JsonObject json) {
        return decoder.apply(json);
    }

    public static <O> Codec<O> create(Function<Instance<O>, RecordCodecBuilder<O, O>> builder) {
        RecordCodecBuilder<O, O> record = builder.apply(new Instance<>());
        return new Codec<>() {
            @Override
            public JsonElement encodeJson(O value) {
                JsonObject json = new JsonObject();
                record.encode(value, json);
                return json;
            }

            @Override
            public O decodeJson(JsonElement json) {
                if (!json.isJsonObject()) {
                    // Throws here rather than returning an error DataResult as DataFixerUpper
                    // does.
                    throw new IllegalArgumentException("Not an object: " + json);
                }
                return record.decode(json.getAsJsonObject());
            }
        };
    }

    public static final class Instance<O> {
        private Instance() {
        }

        /**
         * Only four-field groups exist in this stub; DataFixerUpper's Instance.group takes one to
         * sixteen fields.
         */
        public <T1, T2, T3, T4> Products.P4<O, T1, T2, T3, T4> group(RecordCodecBuilder<O, T1> f1, RecordCodecBuilder<O, T2> f2,
                RecordCodecBuilder<O, T3> f3, RecordCodecBuilder<O, T4> f4) {
            return new Products.P4<>(f1, f2, f3, f4);
        }
    }
}
