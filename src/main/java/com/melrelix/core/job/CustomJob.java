package com.melrelix.core.job;

import com.melrelix.core.ArrayUtils;
import com.melrelix.core.Name;
import com.melrelix.core.Property;

import java.util.List;

/**
 * A job with no action of its own: it exists to be started, killed and reported on from outside
 * (its statuses come from whoever runs it), and to chain other jobs by its events.
 */
public class CustomJob extends Job
{
    private static final List<Property.Type> propertyTypes = ArrayUtils.asList(Property.Type.VARIABLE, Property.Type.ENVIRONMENT,
            Property.Type.PARAMETER, Property.Type.HEADER, Property.Type.RESOURCE);

    public CustomJob()
    {
        addAction(Action.START);
        addAction(Action.KILL);
    }

    public CustomJob(Name name)
    {
        super(name);
        addAction(Action.START);
        addAction(Action.KILL);
    }

    @Override
    public Type getType() { return Type.CUSTOM; }
    @Override
    public Property.Type getDefaultPropertyType() { return Property.Type.VARIABLE; }
    @Override
    public List<Property.Type> getPropertyTypes() { return propertyTypes; }
    @Override
    public boolean isEchoJob() { return false; }

    /** Marks the run as started, or a killed run as KILLED; whoever runs it reports the rest. */
    @Override
    public void execute(Action action, long timestamp, Trigger trigger, Status triggerStatus)
    {
        if (action == Action.KILL)
            setStatus(new Status(getName(), Status.Result.KILLED).setTrigger(trigger));
        else if (isAction(action))
            setStatus(new Status(getName(), Status.State.RUNNING).setTrigger(trigger));
        else
            setStatus(new Status(getName(), Status.Result.ERROR).setMessage("Action " + action + " not supported by " + getName()));
    }
}
