// Stand-in for Mojang's DataFixerUpper Encoder (com.mojang.serialization), written for this project.
package com.mojang.serialization;

public interface Encoder<A> {
    /** Encodes input; prefix is what to add to (usually ops.empty()). */
    <T> DataResult<T> encode(A input, DynamicOps<T> ops, T prefix);

    default <T> DataResult<T> encodeStart(DynamicOps<T> ops, A input) {
        return encode(input, ops, ops.empty());
    }
}
