package com.melrelix.core;

import com.melrelix.messaging.proto.ProtoSecurity;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.Logger;
import org.json.JSONObject;

/**
 * A licence and its limits. Only the evaluation licence exists: this program holds no key that
 * could verify a licence text, so every text leaves the evaluation licence and its limits in
 * force.
 */
public class License implements Serializable, JSON<License>
{
    private static final long serialVersionUID = 1L;
    private static final Logger logger = LogUtils.getLogger(License.class);

    /**
     * The kind of licence.
     */
    public enum Type
    {
        EVALUATION,
        FREE,
        STANDARD
    }

    /** The evaluation period in days. */
    public static final int EVALUATION_DAYS = 30;
    /** The evaluation limit of servers in a cluster. */
    public static final int EVALUATION_MAX_SERVERS = 2;
    /** The evaluation limit of jobs. */
    public static final int EVALUATION_MAX_JOBS = 100;
    /** The evaluation limit of calendars. */
    public static final int EVALUATION_MAX_CALENDARS = 25;
    /** The evaluation limit of job executions a day. */
    public static final int EVALUATION_MAX_EXECUTIONS = 1000;

    private static final String JSON_TYPE = "type";
    private static final String JSON_LICENSEE = "licensee";
    private static final String JSON_EVAL_EPOCH = "evalEpoch";
    private static final String JSON_EXPIRY = "expiry";
    private static final String JSON_MAX_SERVERS = "maxServers";
    private static final String JSON_MAX_JOBS = "maxJobs";
    private static final String JSON_MAX_CALENDARS = "maxCalendars";
    private static final String JSON_MAX_EXECUTIONS = "maxExecutions";
    private static final String JSON_PROPERTIES = "properties";

    private Type type = Type.EVALUATION;
    private String licensee = "";
    private Date evalEpoch = new Date();
    private Date expiry;
    private int maxServers = EVALUATION_MAX_SERVERS;
    private int maxJobs = EVALUATION_MAX_JOBS;
    private int maxCalendars = EVALUATION_MAX_CALENDARS;
    private int maxExecutions = EVALUATION_MAX_EXECUTIONS;
    private final Map<String, String> properties = new TreeMap<>();
    /** Why a licence text was not taken, or null. */
    private String error;

    /**
     * Creates the evaluation licence, starting now.
     */
    public License()
    {
        setEvalEpoch(new Date());
    }

    /**
     * Reads a licence text. No text can be verified here, so the result is the evaluation
     * licence, with the reason in getError().
     *
     * @param text The licence text.
     */
    public License(String text)
    {
        this();
        if (!StringUtils.isNullOrEmpty(text))
        {
            this.error = Localise.format("The license could not be verified; the evaluation license applies");
            Localise.logWarn(logger, this.error);
        }
    }

    public Type getType()
    {
        return this.type;
    }

    public String getLicensee()
    {
        return this.licensee;
    }

    public boolean isDefaultLicense()
    {
        return this.type == Type.EVALUATION;
    }

    public String getError()
    {
        return this.error;
    }

    /**
     * Starts the evaluation period at a date, such as the creation of the data repository.
     */
    public void setEvalEpoch(Date epoch)
    {
        if (this.type == Type.EVALUATION && epoch != null)
        {
            this.evalEpoch = epoch;
            this.expiry = new Date(epoch.getTime() + TimeUnit.DAYS.toMillis(EVALUATION_DAYS));
        }
    }

    public Date getEvalEpoch()
    {
        return this.evalEpoch;
    }

    public Date getExpiry()
    {
        return this.expiry;
    }

    public boolean isExpired()
    {
        return this.expiry != null && this.expiry.getTime() < System.currentTimeMillis();
    }

    /**
     * Returns the days left before expiry, negative once expired.
     */
    public long getDaysLeft()
    {
        return Math.floorDiv(this.expiry.getTime() - System.currentTimeMillis(), TimeUnit.DAYS.toMillis(1));
    }

    /**
     * Returns a warning when the licence has expired or expires within the days of
     * "melrelix.license.expiry.warning", or null.
     */
    public String getExpiryMessage()
    {
        if (this.expiry == null)
            return null;
        if (isExpired())
            return Localise.format("The %1$s license expired on %2$s", this.type.name().toLowerCase(), formatDate(this.expiry));

        Object warning = Configs.get("melrelix.license.expiry.warning");
        long days = getDaysLeft();

        if (warning instanceof Integer && days < (Integer) warning)
            return Localise.format("The %1$s license expires in %2$d days, on %3$s", this.type.name().toLowerCase(), days, formatDate(this.expiry));
        return null;
    }

    private static String formatDate(Date date)
    {
        return new SimpleDateFormat("yyyy-MM-dd").format(date);
    }

    public int getMaxServers()
    {
        return this.maxServers;
    }

    public int getMaxJobs()
    {
        return this.maxJobs;
    }

    public int getMaxCalendars()
    {
        return this.maxCalendars;
    }

    public int getMaxExecutions()
    {
        return this.maxExecutions;
    }

    public Map<String, String> getProperties()
    {
        return this.properties;
    }

    /**
     * Returns the licence as rows of a label and a value.
     */
    public Table toTable()
    {
        Table table = new Table();

        table.addRow(Localise.format("Type"), StringUtils.capitalise(this.type.name()));
        if (!StringUtils.isNullOrEmpty(this.licensee))
            table.addRow(Localise.format("Licensee"), this.licensee);
        if (this.expiry != null)
            table.addRow(isExpired() ? Localise.format("Expired") : Localise.format("Expires"), formatDate(this.expiry));
        table.addRow(Localise.format("Servers"), Integer.toString(this.maxServers));
        table.addRow(Localise.format("Jobs"), Integer.toString(this.maxJobs));
        table.addRow(Localise.format("Calendars"), Integer.toString(this.maxCalendars));
        table.addRow(Localise.format("Jobs/day"), Integer.toString(this.maxExecutions));
        if (!this.properties.isEmpty())
        {
            List<String> lines = new ArrayList<>();

            for (Map.Entry<String, String> e : this.properties.entrySet())
                lines.add(e.getKey() + ": " + e.getValue());
            table.addRow("Properties", String.join("\\n", lines));
        }
        return table;
    }

    @Override
    public JSONObject toJSON()
    {
        JSONObject json = new JSONObject();

        json.put(JSON_TYPE, this.type.name());
        json.put(JSON_LICENSEE, this.licensee);
        json.put(JSON_EVAL_EPOCH, this.evalEpoch.getTime());
        if (this.expiry != null)
            json.put(JSON_EXPIRY, this.expiry.getTime());
        json.put(JSON_MAX_SERVERS, this.maxServers);
        json.put(JSON_MAX_JOBS, this.maxJobs);
        json.put(JSON_MAX_CALENDARS, this.maxCalendars);
        json.put(JSON_MAX_EXECUTIONS, this.maxExecutions);
        if (!this.properties.isEmpty())
            json.put(JSON_PROPERTIES, new JSONObject(this.properties));
        return json;
    }

    /**
     * Reads a licence written by toJSON. Only the licensee, the properties and an earlier
     * evaluation start are taken: the type and limits stay those of the evaluation licence, as
     * nothing here can verify others.
     */
    @Override
    public License fromJSON(JSONObject json)
    {
        this.licensee = json.optString(JSON_LICENSEE, "");
        if (json.has(JSON_EVAL_EPOCH) && json.getLong(JSON_EVAL_EPOCH) < this.evalEpoch.getTime())
            setEvalEpoch(new Date(json.getLong(JSON_EVAL_EPOCH)));
        this.properties.clear();
        JSONObject p = json.optJSONObject(JSON_PROPERTIES);
        if (p != null)
            for (String key : p.keySet())
                this.properties.put(key, p.get(key).toString());
        return this;
    }

    public ProtoSecurity.License.Builder toProto()
    {
        ProtoSecurity.License.Builder builder = ProtoSecurity.License.newBuilder()
            .setType(ProtoSecurity.License.Type.valueOf(this.type.name()))
            .setLicensee(this.licensee)
            .setEvalEpoch(this.evalEpoch.getTime())
            .setMaxServers(this.maxServers)
            .setMaxJobs(this.maxJobs)
            .setMaxCalendars(this.maxCalendars)
            .setMaxExecutions(this.maxExecutions)
            .putAllProperties(this.properties);

        if (this.expiry != null)
            builder.setExpiry(this.expiry.getTime());
        return builder;
    }

    /**
     * Reads a licence written by toProto. As with fromJSON, the type and limits stay those of the
     * evaluation licence, and the evaluation cannot start later than now.
     */
    public License fromProto(ProtoSecurity.License proto)
    {
        this.licensee = proto.getLicensee();
        setEvalEpoch(new Date(Math.min(proto.getEvalEpoch(), System.currentTimeMillis())));
        this.properties.clear();
        this.properties.putAll(proto.getPropertiesMap());
        return this;
    }

    @Override
    public String toString()
    {
        return this.type + " " + this.licensee + " " + (this.expiry != null ? formatDate(this.expiry) : "");
    }

    /**
     * Rows of a label and a value.
     */
    public static class Table implements Serializable
    {
        private static final long serialVersionUID = 1L;
        private final List<Object[]> rows = new ArrayList<>();

        public Table addRow(Object... row)
        {
            this.rows.add(row);
            return this;
        }

        public List<Object[]> getRows()
        {
            return this.rows;
        }

        @Override
        public String toString()
        {
            StringBuilder s = new StringBuilder();

            for (Object[] row : this.rows)
                s.append(row[0]).append(": ").append(row[1]).append('\n');
            return s.toString();
        }
    }
}
