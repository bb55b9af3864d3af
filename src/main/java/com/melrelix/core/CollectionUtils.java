package com.melrelix.core;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Collection helpers. Each returns a new mutable set that keeps the order of its input.
 */
public class CollectionUtils
{
    /**
     * Returns the union of the collections.
     */
    @SafeVarargs
    public static <T> Set<T> join(Collection<? extends T>... collections)
    {
        Set<T> set = new LinkedHashSet<>();

        for (Collection<? extends T> c : collections)
            set.addAll(c);
        return set;
    }

    /**
     * Returns the items of a that are not in b.
     */
    public static <T> Set<T> not(Set<? extends T> a, Set<?> b)
    {
        Set<T> set = new LinkedHashSet<>(a);

        set.removeAll(b);
        return set;
    }
}
