// Stand-in for DataFixerUpper's MapCodec (not served here): one named field of a JSON object.
package com.mojang.serialization;

import java.util.function.Function;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.codecs.RecordCodecBuilder;

public final class MapCodec<A> {
    private final Codec<A> codec;
    private final String name;
    private final A defaultValue;

    MapCodec(Codec<A> codec, String name, A defaultValue) {
        this.codec = codec;
        this.name = name;
        this.defaultValue = defaultValue;
    }

    public A decode(JsonObject json) {
        JsonElement element = json.get(name);
        return element == null || element.isJsonNull() ? defaultValue : codec.decodeJson(element);
    }

    public void encode(A value, JsonObject json) {
        // Always writes the field here; DataFixerUpper's optionalFieldOf leaves out a value equal
        // to its default.
        json.add(name, codec.encodeJson(value));
    }

    public <O> RecordCodecBuilder<O, A> forGetter(Function<O, A> getter) {
        return new RecordCodecBuilder<>((owner, json) -> encode(getter.apply(owner), json), this::decode);
    }
}
