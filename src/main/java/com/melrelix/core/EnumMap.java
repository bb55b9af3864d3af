package com.melrelix.core;

import java.util.HashMap;
import java.util.Map;

/**
 * Pairs the constants of two enums that have the same names, such as a model enum and its
 * protobuf enum, with fallbacks for a constant that has no pair.
 */
public class EnumMap<A extends Enum<A>, B extends Enum<B>>
{
    private final Map<A, B> toB = new HashMap<>();
    private final Map<B, A> toA = new HashMap<>();
    private final A defaultA;
    private final B defaultB;

    public EnumMap(Class<A> typeA, Class<B> typeB)
    {
        this(typeA, typeB, null, null);
    }

    public EnumMap(Class<A> typeA, Class<B> typeB, A defaultA, B defaultB)
    {
        this.defaultA = defaultA;
        this.defaultB = defaultB;
        for (A a : typeA.getEnumConstants())
        {
            for (B b : typeB.getEnumConstants())
            {
                if (a.name().equals(b.name()))
                {
                    toB.put(a, b);
                    toA.put(b, a);
                }
            }
        }
    }

    public A getA(B b)
    {
        return toA.getOrDefault(b, defaultA);
    }

    public B getB(A a)
    {
        return toB.getOrDefault(a, defaultB);
    }
}
