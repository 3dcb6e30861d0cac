// Stand-in for ProtocolLib's com.comphenix.protocol.reflect.StructureModifier: reads and writes the packet fields of one type.
package com.comphenix.protocol.reflect;

import java.util.stream.IntStream;

public class StructureModifier<T> {
    private final Object[] values;
    private final Class<?>[] types;
    /** The indices, in the packet, of the fields this modifier reaches. */
    private final int[] fields;

    public StructureModifier(Object[] values, Class<?>[] types) {
        this(values, types, IntStream.range(0, types.length).toArray());
    }

    private StructureModifier(Object[] values, Class<?>[] types, int[] fields) {
        this.values = values;
        this.types = types;
        this.fields = fields;
    }

    public int size() {
        return fields.length;
    }

    /** The fields among these whose type is the given type or one of its subtypes. */
    public <R> StructureModifier<R> withType(Class<?> type) {
        return new StructureModifier<>(values, types,
                IntStream.of(fields).filter(field -> type.isAssignableFrom(types[field])).toArray());
    }

    public StructureModifier<T> write(int index, T value) {
        values[field(index)] = value;
        return this;
    }

    @SuppressWarnings("unchecked")
    public T read(int index) {
        return (T) values[field(index)];
    }

    private int field(int index) {
        if (index < 0 || index >= fields.length) {
            throw new IllegalArgumentException("No field with index " + index);
        }
        return fields[index];
    }
}
