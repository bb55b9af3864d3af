package com.melrelix.messaging;

import com.melrelix.core.Name;

/**
 * A message persisted under a name that differs from the name it has.
 */
public interface PersistMessage<T extends Message<T>> extends Message<T>
{
    Name getPersistName();
}
