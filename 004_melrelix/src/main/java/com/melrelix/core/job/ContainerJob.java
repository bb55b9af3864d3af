package com.melrelix.core.job;

import com.melrelix.core.ArrayUtils;
import com.melrelix.core.Diff;
import com.melrelix.core.Name;
import com.melrelix.core.Property;
import com.melrelix.core.PropertyDefaults;
import com.melrelix.core.StringUtils;
import com.melrelix.messaging.proto.ProtoJob;
import com.google.protobuf.InvalidProtocolBufferException;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A container image run with an optional command; its resources (cpu, memory, namespace) are
 * RESOURCE properties.
 */
public class ContainerJob extends Job
{
    private static final List<Property.Type> propertyTypes = ArrayUtils.asList(Property.Type.VARIABLE, Property.Type.ENVIRONMENT, Property.Type.RESOURCE);
    public static final String JSON_IMAGE = "image";
    public static final String JSON_COMMAND = "command";

    private String imageName = "";
    private Command command = null;

    public ContainerJob()
    {
        init();
    }

    public ContainerJob(Name name)
    {
        super(name);
        init();
    }

    private void init()
    {
        addAction(Action.START);
        addAction(Action.KILL);
    }

    @Override
    public Type getType() { return Type.CONTAINER; }
    @Override
    public Property.Type getDefaultPropertyType() { return Property.Type.ENVIRONMENT; }
    @Override
    public List<Property.Type> getPropertyTypes() { return propertyTypes; }
    @Override
    public boolean isEchoJob() { return false; }

    public String getImageName() { return imageName; }
    public ContainerJob setImageName(String imageName) { this.imageName = imageName != null ? imageName : ""; return this; }
    public Command getCommand() { return command; }
    public ContainerJob setCommand(Command command) { this.command = command; return this; }

    /** No container runner is connected to this scheduler: a run reports an error. */
    @Override
    public void execute(Action action, long timestamp, Trigger trigger, Status triggerStatus)
    {
        setStatus(new Status(getName(), Status.Result.ERROR).setMessage("No container service for " + imageName));
    }

    @Override
    public String canEnableReason()
    {
        if (StringUtils.isNullOrEmpty(imageName)) return "Job has no image";
        return super.canEnableReason();
    }

    @Override
    public void setDefaults(PropertyDefaults defaults)
    {
        if (defaults == null) return;
        super.setDefaults(defaults);
        if (imageName.isEmpty()) imageName = defaults.getTemplateValue("image", "");
    }

    @Override
    public JSONObject diff(Job that, boolean showSecrets)
    {
        JSONObject diffs = super.diff(that, showSecrets);
        if (that instanceof ContainerJob)
        {
            JSONArray diff = Diff.diff(imageName, ((ContainerJob) that).imageName);
            if (diff.length() > 0) diffs.put(JSON_IMAGE, diff);
            diff = Command.diffCommand(command, ((ContainerJob) that).command);
            if (diff.length() > 0) diffs.put(JSON_COMMAND, diff);
        }
        return diffs;
    }

    @Override
    public JSONObject toJSON(boolean showSecrets)
    {
        JSONObject json = super.toJSON(showSecrets);
        if (!imageName.isEmpty()) json.put(JSON_IMAGE, imageName);
        if (command != null && !StringUtils.isNullOrEmpty(command.getCommand())) json.put(JSON_COMMAND, command.getCommand());
        return json;
    }

    @Override
    public ContainerJob fromJSON(JSONObject json)
    {
        super.fromJSON(json);
        imageName = json.optString(JSON_IMAGE, "");
        command = json.has(JSON_COMMAND) ? new Command(json.getString(JSON_COMMAND)) : null;
        return this;
    }

    @Override
    public ProtoJob.Job.Builder toProto(boolean summary)
    {
        ProtoJob.Job.Builder baseBuilder = super.toProto(summary);
        ProtoJob.ContainerJob.Builder builder = ProtoJob.ContainerJob.newBuilder();
        if (!imageName.isEmpty()) builder.setImage(imageName);
        if (!summary && command != null) builder.setCommand(command.toProto());
        return baseBuilder.setContainerExt(builder);
    }

    @Override
    public ContainerJob fromProto(byte[] data) throws InvalidProtocolBufferException
    {
        ProtoJob.ContainerJob proto = ProtoJob.Job.parseFrom(data).getContainerExt();
        super.fromProto(data);
        imageName = proto.getImage();
        command = proto.hasCommand() ? new Command().fromProto(proto.getCommand().toByteArray()) : null;
        return this;
    }
}
