// Stand-in for DataFixerUpper's Codec (not served here): encodes to and decodes from Gson JSON.
package com.mojang.serialization;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

import java.util.function.Function;
import java.util.function.Predicate;

public interface Codec<A> {
    Codec<String> STRING = primitive("a string", JsonPrimitive::isString, JsonPrimitive::getAsString, JsonPrimitive::new);
    Codec<Boolean> BOOL = primitive("a boolean", JsonPrimitive::isBoolean, JsonPrimitive::getAsBoolean, JsonPrimitive::new);
    Codec<Integer> INT = primitive("an int", json -> json.isNumber() && json.getAsDouble() == (int) json.getAsDouble(),
            JsonPrimitive::getAsInt, JsonPrimitive::new);

    JsonElement encodeJson(A value);

    A decodeJson(JsonElement json);

    // A field that decodes to defaultValue when the key is missing.
    default MapCodec<A> optionalFieldOf(String name, A defaultValue) {
        return new MapCodec<>(this, name, defaultValue);
    }

    private static <A> Codec<A> primitive(String what, Predicate<JsonPrimitive> accepts, Function<JsonPrimitive, A> read,
                                          Function<A, JsonPrimitive> write) {
        return new Codec<>() {
            @Override
            public JsonElement encodeJson(A value) {
                return write.apply(value);
            }

            @Override
            public A decodeJson(JsonElement json) {
                if (json instanceof JsonPrimitive primitive && accepts.test(primitive)) {
                    return read.apply(primitive);
                }
                // Fails by throwing in this stub; DataFixerUpper's decode returns an error
                // DataResult instead.
                throw new IllegalArgumentException("Not " + what + ": " + json);
            }
        };
    }
}
