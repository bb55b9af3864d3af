package com.melrelix.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Array helpers.
 */
public class ArrayUtils
{
    /**
     * Returns the items as a new mutable list, unlike Arrays.asList.
     */
    @SafeVarargs
    public static <T> List<T> asList(T... items)
    {
        return new ArrayList<>(Arrays.asList(items));
    }
}
