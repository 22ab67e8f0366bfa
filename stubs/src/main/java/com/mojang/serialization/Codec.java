// Stand-in for DataFixerUpper's Codec (not served here): encodes to and decodes from Gson JSON.
package com.mojang.serialization;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

public interface Codec<A> {
    Codec<String> STRING = new Codec<>() {
        @Override
        public JsonElement encodeJson(String value) {
            return new JsonPrimitive(value);
        }

        @Override
        public String decodeJson(JsonElement json) {
            if (json instanceof JsonPrimitive primitive && primitive.isString()) {
                return primitive.getAsString();
            }
            throw new IllegalArgumentException("Not a string: " + json);
        }
    };

    Codec<Boolean> BOOL = new Codec<>() {
        @Override
        public JsonElement encodeJson(Boolean value) {
            return new JsonPrimitive(value);
        }

        @Override
        public Boolean decodeJson(JsonElement json) {
            if (json instanceof JsonPrimitive primitive && primitive.isBoolean()) {
                return primitive.getAsBoolean();
            }
            throw new IllegalArgumentException("Not a boolean: " + json);
        }
    };

    Codec<Integer> INT = new Codec<>() {
        @Override
        public JsonElement encodeJson(Integer value) {
            return new JsonPrimitive(value);
        }

        @Override
        public Integer decodeJson(JsonElement json) {
            if (json instanceof JsonPrimitive primitive && primitive.isNumber()) {
                double value = primitive.getAsDouble();
                if (value == (int) value) {
                    return (int) value;
                }
            }
            throw new IllegalArgumentException("Not an int: " + json);
        }
    };

    JsonElement encodeJson(A value);

    A decodeJson(JsonElement json);

    // A field that decodes to defaultValue when the key is missing.
    default MapCodec<A> optionalFieldOf(String name, A defaultValue) {
        return new MapCodec<>(this, name, defaultValue);
    }
}
