// Stand-in for DataFixerUpper's Codec: a value's way to its saved form and back. Here a saved form is
// always an nbt Tag, and the host's data storage writes and reads it (no DynamicOps).
package com.mojang.serialization;

import java.util.function.Function;

import net.minecraft.nbt.Tag;

public interface Codec<A> {
    /** the host's: the saved form of a value */
    Tag write(A value);

    /** the host's: a value read back from its saved form */
    A read(Tag saved);

    default <S> Codec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
        Codec<A> codec = this;
        return new Codec<>() {
            public Tag write(S value) {
                return codec.write(from.apply(value));
            }

            public S read(Tag saved) {
                return to.apply(codec.read(saved));
            }
        };
    }
}
