package com.melrelix.core.job;

import com.google.protobuf.InvalidProtocolBufferException;

import java.util.ArrayList;
import java.util.List;

/**
 * The final status of one run together with every trigger that asked for that run.
 */
public class ConsolidatedStatus extends Status
{
    private final List<Trigger> triggers = new ArrayList<>();

    public ConsolidatedStatus()
    {
    }

    public ConsolidatedStatus(Status status, List<Trigger> triggers)
    {
        try
        {
            fromProto(status.toProto().build().toByteArray());
        }
        catch (InvalidProtocolBufferException e)
        {
            throw new IllegalStateException(e);
        }
        this.triggers.addAll(triggers);
    }

    public List<Trigger> getTriggers()
    {
        return triggers;
    }
}
