package com.melrelix.messaging;

import com.melrelix.core.Name;

/**
 * A message persisted under its own name.
 */
public interface NamedMessage<T extends Message<T>> extends Message<T>
{
    Name getName();
}
