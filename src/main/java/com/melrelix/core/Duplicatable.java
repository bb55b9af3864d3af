package com.melrelix.core;

/**
 * An object that makes a deep copy of itself.
 */
public interface Duplicatable<T>
{
    T duplicate();
}
