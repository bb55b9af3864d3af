/*
 * Defines a job that holds a JDBC URL and a list of SQL lines, and on START runs each non-blank
 * line in order over one connection and statement. The run is passed as a lambda to
 * ThreadUtils.submit. It sets a RUNNING status, then either a SUCCESS status carrying the
 * collected rows and update counts or a status built from the exception. The URL and the lines are
 * compared in diff and carried through JSON and protobuf, where a summary message keeps the URL
 * but leaves out the SQL.
 */
package com.melrelix.core.job;

import com.melrelix.core.ArrayUtils;
import com.melrelix.core.Diff;
import com.melrelix.core.Name;
import com.melrelix.core.Property;
import com.melrelix.core.ThreadUtils;
import com.melrelix.messaging.proto.ProtoJob;
import com.google.protobuf.InvalidProtocolBufferException;

import java.net.URI;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * SQL statements (one per line) run in order over JDBC. PARAMETER properties are the connection
 * properties (user, password ...).
 */
public class SQLJob extends Job
{
    /**
     * PARAMETER is the default kind and the only one that execute reads.
     */
    private static final List<Property.Type> propertyTypes = ArrayUtils.asList(Property.Type.VARIABLE, Property.Type.PARAMETER);
    public static final String JSON_URL = "url";
    public static final String JSON_SQL = "sql";

    private URI url = null;
    private final List<String> sql = new ArrayList<>();

    public SQLJob()
    {
        // START is registered here and in the Name constructor, so that isAction lets execute run
        // it.
        addAction(Action.START);
    }

    public SQLJob(Name name)
    {
        super(name);
        addAction(Action.START);
    }

    @Override
    public Type getType() { return Type.SQL; }
    @Override
    public Property.Type getDefaultPropertyType() { return Property.Type.PARAMETER; }
    @Override
    public List<Property.Type> getPropertyTypes() { return propertyTypes; }
    @Override
    public boolean isEchoJob() { return false; }

    public URI getUrl() { return url; }
    public SQLJob setURL(URI url) { this.url = url; return this; }
    public List<String> getSql() { return sql; }

    public SQLJob setSQL(List<String> sql)
    {
        this.sql.clear();
        this.sql.addAll(sql);
        return this;
    }

    @Override
    public String canEnableReason()
    {
        if (url == null) return "Job has no JDBC URL";
        // allMatch is true for an empty list, so a job with no lines at all also gets this reason.
        if (sql.stream().allMatch(String::isBlank)) return "Job has no SQL";
        return super.canEnableReason();
    }

    @Override
    public void execute(Action action, long timestamp, Trigger trigger, Status triggerStatus)
    {
        Name name = getName();
        // An unsupported action ends in an ERROR status at once, without opening a connection.
        if (!isAction(action))
        {
            setStatus(new Status(name, Status.Result.ERROR).setMessage("Action " + action + " not supported by " + name));
            return;
        }
        ThreadUtils.submit(() ->
        {
            setStatus(new Status(name, Status.State.RUNNING).setTrigger(trigger));
            Properties info = new Properties();
            // Each PARAMETER property becomes a JDBC connection property of the same name;
            // VARIABLE properties are not passed.
            for (Property p : getProperties(Property.Type.PARAMETER)) info.setProperty(p.getName(), p.getValue());
            // The default limits of 2000 lines and 1024*1024 characters apply to all statements
            // together.
            Output.Builder output = new Output.Builder();
            try (Connection connection = DriverManager.getConnection(url.toString(), info); Statement statement = connection.createStatement())
            {
                for (String line : sql)
                {
                    if (line.isBlank()) continue;
                    // execute returns true when the first result is a result set; each row becomes
                    // one tab-separated line, and SQL NULL shows as the text null through
                    // String.valueOf.
                    if (statement.execute(line))
                    {
                        try (ResultSet rs = statement.getResultSet())
                        {
                            int columns = rs.getMetaData().getColumnCount();
                            while (rs.next())
                            {
                                List<String> row = new ArrayList<>();
                                for (int i = 1; i <= columns; i++) row.add(String.valueOf(rs.getObject(i)));
                                output.addLine(String.join("\t", row));
                            }
                        }
                    }
                    else
                        output.addLine(statement.getUpdateCount() + " rows");
                }
                setStatus(new Status(name, Status.Result.SUCCESS).setExitValue(0).setOutput(output.build()).setTrigger(trigger));
            }
            catch (Exception e)
            {
                // Any failure, even in the middle of the list, skips the remaining lines. The rows
                // collected so far are not put in the status, and nothing here rolls back the
                // statements already run.
                setStatus(new Status(name, e).setTrigger(trigger));
            }
        });
    }

    @Override
    public JSONObject diff(Job that, boolean showSecrets)
    {
        JSONObject diffs = super.diff(that, showSecrets);
        if (that instanceof SQLJob)
        {
            SQLJob s = (SQLJob) that;
            JSONArray diff = Diff.diff(url != null ? url.toString() : null, s.url != null ? s.url.toString() : null);
            if (diff.length() > 0) diffs.put(JSON_URL, diff);
            // The lines are joined with newlines and compared as one text.
            diff = Diff.diff(String.join("\n", sql), String.join("\n", s.sql));
            if (diff.length() > 0) diffs.put(JSON_SQL, diff);
        }
        return diffs;
    }

    @Override
    public JSONObject toJSON(boolean showSecrets)
    {
        JSONObject json = super.toJSON(showSecrets);
        if (url != null) json.put(JSON_URL, url.toString());
        if (!sql.isEmpty()) json.put(JSON_SQL, new JSONArray(sql));
        return json;
    }

    @Override
    public SQLJob fromJSON(JSONObject json)
    {
        super.fromJSON(json);
        // Missing keys reset the URL to null and the SQL to empty, so a reused object keeps no old
        // values; URI.create throws on a malformed URL.
        url = json.has(JSON_URL) ? URI.create(json.getString(JSON_URL)) : null;
        sql.clear();
        JSONArray array = json.optJSONArray(JSON_SQL);
        for (int i = 0; array != null && i < array.length(); i++) sql.add(array.getString(i));
        return this;
    }

    @Override
    public ProtoJob.Job.Builder toProto(boolean summary)
    {
        ProtoJob.Job.Builder baseBuilder = super.toProto(summary);
        ProtoJob.SQLJob.Builder builder = ProtoJob.SQLJob.newBuilder();
        if (url != null) builder.setUrl(url.toString());
        // A summary sends the URL but not the SQL lines, so fromProto on a summary yields an empty
        // SQL list.
        if (!summary) builder.addAllSql(sql);
        return baseBuilder.setSqlExt(builder);
    }

    @Override
    public SQLJob fromProto(byte[] data) throws InvalidProtocolBufferException
    {
        // The same bytes are parsed here for the SQL extension and again by super.fromProto for
        // the base fields.
        ProtoJob.SQLJob proto = ProtoJob.Job.parseFrom(data).getSqlExt();
        super.fromProto(data);
        url = proto.hasUrl() ? URI.create(proto.getUrl()) : null;
        sql.clear();
        sql.addAll(proto.getSqlList());
        return this;
    }
}
