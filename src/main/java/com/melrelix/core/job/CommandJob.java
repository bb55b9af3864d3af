/*
 * Defines a job that names a user, a host and a command with optional input lines, and carries
 * them through defaults, template expansion, diffs, JSON and proto. Each override calls the
 * superclass first and then reads or writes only its own fields, so base fields are always handled
 * by Job. User and host are kept as strings that are never null, and a null command means the job
 * has none. The job can be enabled only once a host and non-empty command text are present.
 */
package com.melrelix.core.job;

import com.melrelix.core.ArrayUtils;
import com.melrelix.core.Diff;
import com.melrelix.core.FileUtils;
import com.melrelix.core.Name;
import com.melrelix.core.NetUtils;
import com.melrelix.core.Property;
import com.melrelix.core.PropertyDefaults;
import com.melrelix.core.StringUtils;
import com.melrelix.messaging.proto.ProtoJob;
import com.google.protobuf.InvalidProtocolBufferException;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A shell command run by the agent on a host as a user.
 */
public class CommandJob extends AgentJob
{
    /**
     * The property types this job accepts; Job.canEnableReason rejects any other type unless the
     * property name starts with ":".
     */
    private static final List<Property.Type> propertyTypes = ArrayUtils.asList(Property.Type.VARIABLE, Property.Type.ENVIRONMENT);
    public static final String JSON_USER = "user";
    public static final String JSON_HOST = "host";
    public static final String JSON_COMMAND = "command";
    public static final String JSON_INPUT = "input";

    /**
     * Both setters map null to "", so the isEmpty checks in setDefaults, toJSON and toProto need
     * no null test.
     */
    private String userName = "";
    private String hostName = "";
    /**
     * Null means no command; canEnableReason then refuses to enable the job.
     */
    private Command command = null;

    public CommandJob()
    {
        init();
    }

    public CommandJob(Name name)
    {
        super(name);
        init();
    }

    /**
     * Shared by both constructors so that isAction answers true for START and KILL whichever
     * constructor built the job.
     */
    private void init()
    {
        addAction(Action.START);
        addAction(Action.KILL);
    }

    @Override
    public Type getType() { return Type.COMMAND; }
    @Override
    public Property.Type getDefaultPropertyType() { return Property.Type.ENVIRONMENT; }
    @Override
    public List<Property.Type> getPropertyTypes() { return propertyTypes; }
    @Override
    public boolean isEchoJob() { return NetUtils.isEchoHost(hostName); }

    @Override
    public String getHostName() { return hostName; }
    public CommandJob setHostName(String hostName) { this.hostName = hostName != null ? hostName : ""; return this; }
    public String getUserName() { return userName; }
    public CommandJob setUserName(String userName) { this.userName = userName != null ? userName : ""; return this; }
    public Command getCommand() { return command; }
    public CommandJob setCommand(Command command) { this.command = command; return this; }

    @Override
    public CommandJob setOutput(URL output)
    {
        super.setOutput(output);
        return this;
    }

    /** The file the output goes to when the job names none. */
    public URL getDefaultOutput()
    {
        try
        {
            // Slashes in the name's path become underscores, so a path "/a/b" gives a file named
            // "melrelix_a_b.out" in the temporary directory.
            return new File(FileUtils.temporaryDirectory, "melrelix" + getName().getPath().replace('/', '_') + ".out").toURI().toURL();
        }
        catch (MalformedURLException e)
        {
            // The checked exception becomes an unchecked one, so callers need no handler.
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String canEnableReason()
    {
        // The host is checked before the command, so a job missing both reports only the host; the
        // base property check runs only when both are present.
        if (StringUtils.isNullOrEmpty(hostName)) return "Job has no host";
        if (command == null || StringUtils.isNullOrEmpty(command.getCommand())) return "Job has no command";
        return super.canEnableReason();
    }

    @Override
    public void setDefaults(PropertyDefaults defaults)
    {
        // Null defaults leave every field, including the base ones, untouched.
        if (defaults == null) return;
        super.setDefaults(defaults);
        // Only empty fields are filled, so values already set take priority over templates.
        if (userName.isEmpty()) userName = defaults.getTemplateValue("user", "");
        if (hostName.isEmpty()) hostName = defaults.getTemplateValue("host", "");
        // A command is made only when the template holds one; user and host fall back to ""
        // instead.
        if (command == null && defaults.hasTemplateValue("command")) command = new Command(defaults.getTemplateValue("command"));
    }

    @Override
    protected Job expand(VariableFormatter formatter)
    {
        // Runs on the copy made by Job.expand(Trigger, Status, long), so the command text is
        // rewritten in place without touching the stored job.
        super.expand(formatter);
        if (command != null) command.setCommand(formatter.expand(command.getCommand()));
        return this;
    }

    @Override
    public JSONObject diff(Job that, boolean showSecrets)
    {
        JSONObject diffs = super.diff(that, showSecrets);
        // When the other job is of another class, only the base differences, which include the
        // type, are returned.
        if (that instanceof CommandJob)
        {
            CommandJob c = (CommandJob) that;
            JSONArray diff = Diff.diff(userName, c.userName);
            if (diff.length() > 0) diffs.put(JSON_USER, diff);
            diff = Diff.diff(hostName, c.hostName);
            if (diff.length() > 0) diffs.put(JSON_HOST, diff);
            // Command text and input are diffed separately under their own keys; either side's
            // command may be null when passed to these helpers.
            diff = Command.diffCommand(command, c.command);
            if (diff.length() > 0) diffs.put(JSON_COMMAND, diff);
            diff = Command.diffInput(command, c.command);
            if (diff.length() > 0) diffs.put(JSON_INPUT, diff);
        }
        return diffs;
    }

    @Override
    public JSONObject toJSON(boolean showSecrets)
    {
        JSONObject json = super.toJSON(showSecrets);
        // Empty user and host are left out; fromJSON reads missing keys back as "", so the round
        // trip keeps them.
        if (!userName.isEmpty()) json.put(JSON_USER, userName);
        if (!hostName.isEmpty()) json.put(JSON_HOST, hostName);
        if (command != null)
        {
            json.put(JSON_COMMAND, command.getCommand());
            // Input lines are written only when the command has any, as an array of strings.
            if (command.hasInput()) json.put(JSON_INPUT, new JSONArray(command.getInput()));
        }
        return json;
    }

    @Override
    public CommandJob fromJSON(JSONObject json)
    {
        super.fromJSON(json);
        userName = json.optString(JSON_USER, "");
        hostName = json.optString(JSON_HOST, "");
        // The command is replaced as a whole; a missing key clears it to null.
        command = json.has(JSON_COMMAND) ? new Command(json.getString(JSON_COMMAND)) : null;
        JSONArray input = json.optJSONArray(JSON_INPUT);
        // The loop condition tests the command first, so input given without a command is ignored.
        for (int i = 0; command != null && input != null && i < input.length(); i++) command.addInput(input.getString(i));
        return this;
    }

    @Override
    public ProtoJob.Job.Builder toProto(boolean summary)
    {
        ProtoJob.Job.Builder baseBuilder = super.toProto(summary);
        ProtoJob.CommandJob.Builder builder = ProtoJob.CommandJob.newBuilder();
        if (!userName.isEmpty()) builder.setUser(userName);
        if (!hostName.isEmpty()) builder.setHost(hostName);
        // Summaries keep user and host but leave out the command.
        if (!summary && command != null) builder.setCommand(command.toProto());
        return baseBuilder.setCommandExt(builder);
    }

    @Override
    public CommandJob fromProto(byte[] data) throws InvalidProtocolBufferException
    {
        // The extension is parsed from the same bytes the base class reads; protobuf string
        // getters return "" when unset, matching the empty-string convention of the setters.
        ProtoJob.CommandJob proto = ProtoJob.Job.parseFrom(data).getCommandExt();
        super.fromProto(data);
        userName = proto.getUser();
        hostName = proto.getHost();
        // The command sub-message is serialised again and handed to Command.fromProto.
        command = proto.hasCommand() ? new Command().fromProto(proto.getCommand().toByteArray()) : null;
        return this;
    }
}
