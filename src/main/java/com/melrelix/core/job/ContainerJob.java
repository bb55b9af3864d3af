/*
 * Runs a container image through an external engine command line, configurable and by default
 * "docker". START builds a "run --rm --name" call with ENVIRONMENT properties, cpu and memory
 * RESOURCE properties, the image and the command's words, starts it, records the process in a
 * static map keyed by job name, reports RUNNING and leaves a pooled task to read the output and
 * report the exit. KILL calls the engine's "kill" with the same container name. The map is shared
 * by every instance and thread, and whoever removes a run's entry reports its end, so a killed run
 * is not reported twice. Defaults, diffs, JSON and proto follow the same super-first pattern as
 * the other job types.
 */
package com.melrelix.core.job;

import com.melrelix.core.ArrayUtils;
import com.melrelix.core.Configs;
import com.melrelix.core.Diff;
import com.melrelix.core.Name;
import com.melrelix.core.Property;
import com.melrelix.core.PropertyDefaults;
import com.melrelix.core.StringUtils;
import com.melrelix.core.ThreadUtils;
import com.melrelix.core.config.StringConfig;
import com.melrelix.messaging.proto.ProtoJob;
import com.google.protobuf.InvalidProtocolBufferException;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A container image run with an optional command; its resources (cpu, memory, namespace) are
 * RESOURCE properties.
 */
public class ContainerJob extends Job
{
    /**
     * RESOURCE is included because getResource ignores properties of any other type.
     */
    private static final List<Property.Type> propertyTypes = ArrayUtils.asList(Property.Type.VARIABLE, Property.Type.ENVIRONMENT, Property.Type.RESOURCE);
    public static final String JSON_IMAGE = "image";
    public static final String JSON_COMMAND = "command";

    /** The container engine's command line: a run is its "run --rm", a kill its "kill". */
    @StringConfig.Annotation(defaultValue = "docker", startup = true, description = "The container engine's command line.")
    public static final String CONTAINER_COMMAND = "melrelix.container.command";

    /**
     * Registers this class's annotated config keys with Configs when the class loads, before
     * execute reads CONTAINER_COMMAND.
     */
    static
    {
        Configs.addConfigs(ContainerJob.class);
    }

    /** The engine processes of the runs going on, by job name; a kill takes its run out. */
    private static final Map<Name, Process> runs = new ConcurrentHashMap<>();

    /**
     * Never null: the setter, fromJSON and the proto getter all give "" when unset.
     */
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

    /**
     * Runs the image with the container engine, under a name made from the job's name, its
     * output and exit value becoming the status; a kill stops that run with the engine's kill.
     */
    @Override
    public void execute(Action action, long timestamp, Trigger trigger, Status triggerStatus)
    {
        Name name = getName();
        // Characters other than letters, digits, "_", "." and "-" become "_", so a name whose text
        // is "/batch/nightly run" gives "melrelix_batch_nightly_run", the name both run and kill
        // use.
        String container = "melrelix" + name.toString().replaceAll("[^A-Za-z0-9_.-]", "_");
        // A fresh mutable list is built on each call because the subcommand and its arguments are
        // appended to it.
        List<String> engine = new ArrayList<>(Arrays.asList(StringUtils.split(Configs.get(CONTAINER_COMMAND, "docker"))));
        // Unsupported actions are reported as ERROR without starting any process.
        if (!isAction(action))
        {
            setStatus(new Status(name, Status.Result.ERROR).setMessage("Action " + action + " not supported by " + name));
            return;
        }
        try
        {
            if (action == Action.KILL)
            {
                // The kill reports the run KILLED, so the run's own end is not reported.
                Process run = runs.remove(name);
                // The kill goes by container name, not through the Process handle, so it reaches
                // the container the engine is running.
                engine.addAll(List.of("kill", container));
                Process kill = new ProcessBuilder(engine).redirectErrorStream(true).start();
                String message = new String(kill.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
                // Exit 0 reports KILLED; otherwise a tracked run is put back so its reader can
                // still report its end, with state RUNNING and result ERROR, unless a newer run
                // took the slot meanwhile, in which case nothing is reported.
                if (kill.waitFor() == 0)
                    setStatus(new Status(name, Status.Result.KILLED).setTrigger(trigger));
                else if (run == null || runs.putIfAbsent(name, run) == null)
                    setStatus(new Status(name, run != null ? Status.State.RUNNING : Status.State.STOPPED, Status.Result.ERROR).setMessage(message).setTrigger(trigger));
                return;
            }
            // "--rm" has the engine remove the container once it exits, and "--name" fixes the
            // name the kill uses.
            engine.addAll(List.of("run", "--rm", "--name", container));
            // Each ENVIRONMENT property becomes "-e NAME=VALUE"; properties of other types are not
            // passed this way.
            for (Property p : getProperties(Property.Type.ENVIRONMENT)) engine.addAll(List.of("-e", p.getName() + "=" + p.getValue()));
            // "cpus" wins over "cpu"; either counts only when it is a RESOURCE property.
            String cpus = getResource("cpus") != null ? getResource("cpus") : getResource("cpu");
            if (cpus != null) engine.addAll(List.of("--cpus", cpus));
            if (getResource("memory") != null) engine.addAll(List.of("--memory", getResource("memory")));
            // The image comes after all options, and the command's words after the image, so the
            // engine treats them as the container's command.
            engine.add(imageName);
            if (command != null) engine.addAll(Arrays.asList(StringUtils.split(command.getCommand())));
            Process process = new ProcessBuilder(engine).redirectErrorStream(true).start();
            // The run is registered before RUNNING is reported and before the reader starts, so
            // the reader's remove(name, process) can find it.
            runs.put(name, process);
            setStatus(new Status(name, Status.State.RUNNING).setTrigger(trigger));
            // The reader runs on another thread, so execute returns right after reporting RUNNING.
            ThreadUtils.submit(() ->
            {
                Output.Builder output = new Output.Builder();
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8)))
                {
                    // Output, merged with errors by redirectErrorStream, is read to the end before
                    // waitFor so the process never blocks on a full pipe.
                    for (String line; (line = reader.readLine()) != null; ) output.addLine(line);
                    int value = process.waitFor();
                    // remove(name, process) succeeds only if this exact process is still
                    // registered; after a kill or a newer run under the same name it fails and
                    // nothing is reported.
                    if (runs.remove(name, process))
                        setStatus(new Status(name).setExitValue(value).setOutput(output.build()).setTrigger(trigger));
                }
                catch (Exception e)
                {
                    // Failures follow the same rule, so a killed run's broken stream is not
                    // reported as an error.
                    if (runs.remove(name, process))
                        setStatus(new Status(name, e).setTrigger(trigger));
                }
            });
        }
        catch (Exception e)
        {
            // Failures to start the engine, such as an IOException from ProcessBuilder.start,
            // become the job's status.
            setStatus(new Status(name, e).setTrigger(trigger));
        }
    }

    /** The value of a RESOURCE property, or null. */
    private String getResource(String name)
    {
        Property p = getProperty(name);
        // The type is resolved with this job's default type, so a "memory" property that resolves
        // to ENVIRONMENT gives null here and goes out as "-e memory=..." instead.
        return p != null && p.getType(getDefaultPropertyType()) == Property.Type.RESOURCE ? p.getValue() : null;
    }

    @Override
    public String canEnableReason()
    {
        // Only the image is required; the command is optional.
        if (StringUtils.isNullOrEmpty(imageName)) return "Job has no image";
        return super.canEnableReason();
    }

    @Override
    public void setDefaults(PropertyDefaults defaults)
    {
        if (defaults == null) return;
        super.setDefaults(defaults);
        // Only the image is taken from templates; the command is not.
        if (imageName.isEmpty()) imageName = defaults.getTemplateValue("image", "");
    }

    @Override
    public JSONObject diff(Job that, boolean showSecrets)
    {
        JSONObject diffs = super.diff(that, showSecrets);
        if (that instanceof ContainerJob)
        {
            // Image and command are diffed only against another ContainerJob; otherwise the base
            // diff, which includes the type, stands alone.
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
        // Empty command text is left out, and fromJSON then reads the command back as null.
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
        // Summaries leave out the command but keep the image.
        if (!summary && command != null) builder.setCommand(command.toProto());
        return baseBuilder.setContainerExt(builder);
    }

    @Override
    public ContainerJob fromProto(byte[] data) throws InvalidProtocolBufferException
    {
        // The extension is parsed from the same bytes the base class reads.
        ProtoJob.ContainerJob proto = ProtoJob.Job.parseFrom(data).getContainerExt();
        super.fromProto(data);
        imageName = proto.getImage();
        command = proto.hasCommand() ? new Command().fromProto(proto.getCommand().toByteArray()) : null;
        return this;
    }
}
