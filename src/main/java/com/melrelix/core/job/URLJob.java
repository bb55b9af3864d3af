/*
 * Runs an HTTP request as a job, and carries its method, URL and body through JSON and protobuf.
 * execute checks the action, then in a submitted task posts a RUNNING status, opens the connection
 * with HEADER properties as request headers and writes the body for methods other than GET and
 * HEAD. It then reads the reply into the output of a final status, which counts as a success only
 * for a 2xx code. expand, diff, the JSON methods and the protobuf methods each call the Job base
 * first, then handle this class's three fields.
 */
package com.melrelix.core.job;

import com.melrelix.core.ArrayUtils;
import com.melrelix.core.Diff;
import com.melrelix.core.EnumMap;
import com.melrelix.core.Localise;
import com.melrelix.core.Name;
import com.melrelix.core.Property;
import com.melrelix.core.ThreadUtils;
import com.melrelix.messaging.proto.ProtoJob;
import com.google.protobuf.InvalidProtocolBufferException;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * An HTTP request: HEADER properties are request headers; a 2xx reply is a success, the reply
 * body is the output.
 */
public class URLJob extends Job
{
    /**
     * One shared list, returned by getPropertyTypes for every instance.
     */
    private static final List<Property.Type> propertyTypes = ArrayUtils.asList(Property.Type.VARIABLE, Property.Type.HEADER);
    public static final String JSON_METHOD = "method";
    public static final String JSON_URL = "url";
    public static final String JSON_CONTENT = "content";

    public enum Method
    {
        GET, POST, PUT, DELETE, HEAD, PATCH;

        /**
         * Lookup between Method and the protobuf enum, used by toProto and fromProto.
         */
        private static final EnumMap<Method, ProtoJob.URLJob.Method> map = new EnumMap<>(Method.class, ProtoJob.URLJob.Method.class, GET, null);
        public String getLabel() { return name(); }
        public ProtoJob.URLJob.Method toProto() { return map.getB(this); }
        public static Method fromProto(ProtoJob.URLJob.Method method) { return map.getA(method); }
    }

    /**
     * toJSON and toProto leave out GET, and fromJSON falls back to it when the key is absent.
     */
    private Method method = Method.GET;
    /**
     * Null until set. canEnableReason refuses to enable the job without it, and in execute a null
     * URL ends in an error status through the catch.
     */
    private URL url = null;
    /**
     * Never null: the setter and the JSON reader turn a missing value into the empty string, which
     * means no body is sent.
     */
    private String content = "";

    public URLJob()
    {
        // START is the only action added here, and execute answers an action that isAction rejects
        // with an ERROR status.
        addAction(Action.START);
    }

    public URLJob(Name name)
    {
        super(name);
        addAction(Action.START);
    }

    @Override
    public Type getType() { return Type.URL; }
    @Override
    public Property.Type getDefaultPropertyType() { return Property.Type.HEADER; }
    @Override
    public List<Property.Type> getPropertyTypes() { return propertyTypes; }
    @Override
    public boolean isEchoJob() { return false; }

    public Method getMethod() { return method; }
    /**
     * Null resets the method to GET, so the field is never null.
     */
    public URLJob setMethod(Method method) { this.method = method != null ? method : Method.GET; return this; }
    public URL getUrl() { return url; }
    public URLJob setURL(URL url) { this.url = url; return this; }
    /**
     * The limit of -1 keeps trailing empty lines, so "a\nb\n" gives [a, b, ""]. An empty body
     * gives an empty list, not [""].
     */
    public List<String> getContent() { return content.isEmpty() ? List.of() : Arrays.asList(content.split("\n", -1)); }
    public URLJob setContent(String content) { this.content = content != null ? content : ""; return this; }

    @Override
    public String canEnableReason()
    {
        // This is checked before the base reasons, so a missing URL is reported first.
        if (url == null) return Localise.format("Job has no URL");
        return super.canEnableReason();
    }

    @Override
    protected Job expand(VariableFormatter formatter)
    {
        // The base expands its own fields first. Here only the body is expanded; the URL is left
        // as it is.
        super.expand(formatter);
        content = formatter.expand(content);
        return this;
    }

    @Override
    public void execute(Action action, long timestamp, Trigger trigger, Status triggerStatus)
    {
        Name name = getName();
        // A rejected action is reported at once, with no task submitted and no request made.
        if (!isAction(action))
        {
            setStatus(new Status(name, Status.Result.ERROR).setMessage("Action " + action + " not supported by " + name));
            return;
        }
        ThreadUtils.submit(() ->
        {
            // The RUNNING status carries the trigger and is set before any network call.
            setStatus(new Status(name, Status.State.RUNNING).setTrigger(trigger));
            try
            {
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod(method.name());
                // setRequestProperty replaces an earlier value of the same name, so a later
                // duplicate header wins.
                for (Property p : getProperties(Property.Type.HEADER)) connection.setRequestProperty(p.getName(), p.getValue());
                // A body given with GET or HEAD is not sent.
                if (!content.isEmpty() && method != Method.GET && method != Method.HEAD)
                {
                    // setDoOutput must come before getOutputStream. The try block closes the
                    // stream before the response is read.
                    connection.setDoOutput(true);
                    try (OutputStream out = connection.getOutputStream())
                    {
                        out.write(content.getBytes(StandardCharsets.UTF_8));
                    }
                }
                // Blocks until the status line arrives, sending the request first if it has not
                // been sent yet.
                int code = connection.getResponseCode();
                Output.Builder output = new Output.Builder();
                // getInputStream throws for codes of 400 and up, so those read the error stream,
                // which can be null when there is no body. A 3xx reply is read from the normal
                // stream.
                InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
                if (in != null)
                {
                    try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8)))
                    {
                        for (String line; (line = reader.readLine()) != null; ) output.addLine(line);
                    }
                }
                // Success is code / 100 == 2: 204 gives 2 and succeeds, while 302 gives 3 and
                // fails. The message joins the code and reason text, as in "404 Not Found".
                setStatus(new Status(name).setExitValue(code, code / 100 == 2)
                        .setMessage(code + " " + connection.getResponseMessage()).setOutput(output.build()).setTrigger(trigger));
            }
            catch (Exception e)
            {
                // Any exception here, including one from a connection failure, a null URL or a
                // write error, becomes an error status that still carries the trigger.
                setStatus(new Status(name, e).setTrigger(trigger));
            }
        });
    }

    @Override
    public JSONObject diff(Job that, boolean showSecrets)
    {
        JSONObject diffs = super.diff(that, showSecrets);
        if (that instanceof URLJob)
        {
            URLJob u = (URLJob) that;
            // Fields are compared only against another URLJob. Each key is added only when Diff
            // returns a non-empty array.
            JSONArray diff = Diff.diff(method.name(), u.method.name());
            if (diff.length() > 0) diffs.put(JSON_METHOD, diff);
            // A missing URL is passed as null, so unset and set compare as different.
            diff = Diff.diff(url != null ? url.toString() : null, u.url != null ? u.url.toString() : null);
            if (diff.length() > 0) diffs.put(JSON_URL, diff);
            diff = Diff.diff(content, u.content);
            if (diff.length() > 0) diffs.put(JSON_CONTENT, diff);
        }
        return diffs;
    }

    @Override
    public JSONObject toJSON(boolean showSecrets)
    {
        JSONObject json = super.toJSON(showSecrets);
        // Default values are omitted, and fromJSON restores them.
        if (method != Method.GET) json.put(JSON_METHOD, method.name());
        if (url != null) json.put(JSON_URL, url.toString());
        if (!content.isEmpty()) json.put(JSON_CONTENT, content);
        return json;
    }

    @Override
    public URLJob fromJSON(JSONObject json)
    {
        super.fromJSON(json);
        // The method name is matched without regard to case. An unknown name makes valueOf throw
        // IllegalArgumentException, which is not caught here.
        method = Method.valueOf(json.optString(JSON_METHOD, Method.GET.name()).toUpperCase());
        try
        {
            // An absent key gives null. A malformed URL becomes a JSONException that names the key
            // and the value.
            url = json.has(JSON_URL) ? new URL(json.getString(JSON_URL)) : null;
        }
        catch (MalformedURLException e)
        {
            throw new org.json.JSONException(Localise.format("invalid %1$s - %2$s", JSON_URL, json.getString(JSON_URL)));
        }
        content = json.optString(JSON_CONTENT, "");
        return this;
    }

    @Override
    public ProtoJob.Job.Builder toProto(boolean summary)
    {
        ProtoJob.Job.Builder baseBuilder = super.toProto(summary);
        ProtoJob.URLJob.Builder builder = ProtoJob.URLJob.newBuilder();
        if (method != Method.GET) builder.setMethod(method.toProto());
        if (url != null) builder.setUrl(url.toString());
        // A summary drops the body but keeps the method and the URL.
        if (!summary && !content.isEmpty()) builder.setContent(content);
        return baseBuilder.setUrlExt(builder);
    }

    @Override
    public URLJob fromProto(byte[] data) throws InvalidProtocolBufferException
    {
        // The extension is parsed from the same bytes before the base reads them.
        ProtoJob.URLJob proto = ProtoJob.Job.parseFrom(data).getUrlExt();
        super.fromProto(data);
        method = Method.fromProto(proto.getMethod());
        try
        {
            url = proto.hasUrl() ? new URL(proto.getUrl()) : null;
        }
        catch (MalformedURLException e)
        {
            // A malformed stored URL is reported with the URL exception's message.
            throw new InvalidProtocolBufferException(e.getMessage());
        }
        content = proto.getContent();
        return this;
    }
}
