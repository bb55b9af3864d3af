/*
 * Keeps job statuses in one relational table through a JDBCClient and reads them back as Status
 * objects. init() works out whether the client starts from startup settings, checks that the
 * configured table has the expected columns (creating it if not), and then prepares one reusable
 * statement per SQL key against that table. Read methods bind parameters, run a prepared statement
 * and turn each row into a Status through parseStatus. saveStatus tries an insert and falls back
 * to an update when a row with the same name and timestamp already exists. Prepared statements are
 * shared across threads, so each method synchronizes on a statement object before binding
 * parameters, and public methods return null, an empty list or zero when disconnected or after a
 * logged error instead of throwing.
 */
package com.melrelix.service.jdbc;

import com.melrelix.core.Configs;
import com.melrelix.core.Localise;
import com.melrelix.core.LogUtils;
import com.melrelix.core.Name;
import com.melrelix.core.ServiceException;
import com.melrelix.core.config.StringConfig;
import com.melrelix.core.job.Output;
import com.melrelix.core.job.Status;
import com.melrelix.core.job.StatusService;
import com.melrelix.core.job.Trigger;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.Logger;
import org.json.JSONObject;

public class JDBCStatusService extends StatusService {
    static final Logger logger = LogUtils.getLogger(JDBCStatusService.class);
    /**
     * Passed to the StatusService constructor as this service's name.
     */
    public static final String SERVICE_NAME = "JDBC";

    /**
     * Config key for the status table name; the regex allows only an identifier of 1 to 63
     * characters that starts with a letter or underscore.
     */
    @StringConfig.Annotation(defaultValue = "melrelix_status", regex = "[a-zA-Z_][a-zA-Z0-9_]{0,62}") public static final String JDBC_TABLE_STATUS = "jdbc.table.status";

    /**
     * initStatusTable checks that these column names exist, but parseStatus reads rows by
     * position, so every select must return name, timestamp, start timestamp, state, result,
     * value, message, trigger and output in that order.
     */
    public static final String JDBC_COLUMN_NAME = "bc_name";
    public static final String JDBC_COLUMN_STATE = "bc_state";
    public static final String JDBC_COLUMN_RESULT = "bc_result";
    public static final String JDBC_COLUMN_VALUE = "bc_value";
    public static final String JDBC_COLUMN_TIMESTAMP = "bc_timestamp";
    public static final String JDBC_COLUMN_START_TIMESTAMP = "bc_start_timestamp";
    public static final String JDBC_COLUMN_MESSAGE = "bc_message";
    public static final String JDBC_COLUMN_TRIGGER = "bc_trigger";
    public static final String JDBC_COLUMN_OUTPUT = "bc_output";

    /**
     * Keys that jdbcClient.getSQL and prepareStatement resolve, together with the table name, into
     * SQL text.
     */
    public static final String SQL_CREATE_TABLE_STATUS = "createTableStatus";
    public static final String SQL_INSERT_STATUS = "insertStatus";
    public static final String SQL_UPDATE_STATUS = "updateStatus";
    public static final String SQL_SELECT_STATUSES = "selectStatuses";
    public static final String SQL_SELECT_STATUSES_NAME_COUNT = "selectStatusesNameCount";
    public static final String SQL_SELECT_STATUSES_NAME_RANGE = "selectStatusesNameRange";
    public static final String SQL_SELECT_STATUSES_NAMES_RANGE = "selectStatusesNamesRange";
    public static final String SQL_SELECT_STATUS_EXCLUDE_OUTPUT = "selectStatusExcludeOutput";
    public static final String SQL_SELECT_STATUS_INCLUDE_OUTPUT = "selectStatusIncludeOutput";
    public static final String SQL_DELETE_STATUSES = "deleteStatuses";
    public static final String SQL_DELETE_STATUSES_NAME = "deleteStatusesName";

    static {
        // Runs once at class load so that the client settings and JDBC_TABLE_STATUS are registered
        // before init reads them through Configs.get.
        Configs.addConfigs(JDBCClient.class);
        Configs.addConfigs(JDBCStatusService.class);
    }

    /**
     * Stays null until init runs, which is why getServiceDescription, disconnect and isConnected
     * test it.
     */
    private JDBCClient jdbcClient;
    private String statusTable;
    /**
     * Created once by initStatements and reused for every call; they are also the monitors the
     * query methods lock on.
     */
    private PreparedStatement insertStatus;
    private PreparedStatement updateStatus;
    private PreparedStatement selectStatuses;
    private PreparedStatement selectStatusesNameCount;
    private PreparedStatement selectStatusesNameRange;
    private PreparedStatement selectStatusesNamesRange;
    private PreparedStatement selectStatusExcludeOutput;
    private PreparedStatement selectStatusIncludeOutput;
    private PreparedStatement deleteStatuses;
    private PreparedStatement deleteStatusesName;

    public JDBCStatusService() {
        super(SERVICE_NAME);
    }

    public void init() throws ServiceException {
        boolean startupConfig = false;

        // startupConfig becomes true only when validateConfigs(false) returns as many entries as
        // getConfigNames(false) and validateConfigs(true, JDBC_TABLE_STATUS) returns none; in
        // every other case it stays false.
        if (JDBCClient.validateConfigs(false).size() == JDBCClient.getConfigNames(false).size()) {
            startupConfig = JDBCClient.validateConfigs(true, JDBC_TABLE_STATUS).isEmpty();
        }
        jdbcClient = new JDBCClient(startupConfig, JDBC_TABLE_STATUS);

        // initStatusTable must run first because it sets statusTable, which every prepared
        // statement is built against; a JDBCException from either step disconnects the client and
        // surfaces as a checked ServiceException.
        try {
            initStatusTable();

            initStatements();
        } catch (JDBCException e) {
            jdbcClient.disconnect();
            throw new ServiceException(e.getMessage(), e);
        }
    }

    public String getServiceDescription() {
        return jdbcClient != null ? jdbcClient.getDescription() : "";
    }

    @Override
    public boolean disconnect() {
        // If the base service refuses to disconnect, the JDBC client is left open and false is
        // returned.
        if (!super.disconnect()) {
            return false;
        }

        // A client that was never created counts as a successful disconnect.
        if (jdbcClient == null) {
            return true;
        }

        return jdbcClient.disconnect();
    }

    @Override
    public boolean isConnected() {
        // All three conditions must hold, so a failed or missing init reports the service as
        // disconnected.
        return jdbcClient != null && jdbcClient.isConnected() && super.isConnected();
    }

    // Support methods
    private void initStatusTable() {
        // When validateTable accepts the existing table with all nine columns, nothing is created;
        // otherwise the create SQL runs through a plain Statement.
        statusTable = (String) Configs.get(JDBC_TABLE_STATUS);
        if (jdbcClient.validateTable(
                statusTable,
                JDBC_COLUMN_NAME,
                JDBC_COLUMN_STATE,
                JDBC_COLUMN_RESULT,
                JDBC_COLUMN_VALUE,
                JDBC_COLUMN_TIMESTAMP,
                JDBC_COLUMN_START_TIMESTAMP,
                JDBC_COLUMN_MESSAGE,
                JDBC_COLUMN_TRIGGER,
                JDBC_COLUMN_OUTPUT)) {
            return;
        }

        try {
            Statement statement = jdbcClient.createStatement();
            // A create statement is not expected to yield rows; if execute reports a result set,
            // each of its rows is logged as an error and otherwise ignored.
            if (statement.execute(jdbcClient.getSQL(SQL_CREATE_TABLE_STATUS, statusTable))) {
                ResultSet result = statement.getResultSet();
                while (result.next()) {
                    Localise.logError(logger, "Unexpected result set returned");
                }
            }
        } catch (SQLException e) {
            // SQLException is wrapped in the unchecked JDBCException, which init catches.
            throw new JDBCException(e);
        }
    }

    /**
     * Statements are prepared in sequence, so a failure leaves the later fields null and
     * propagates to init, which then disconnects.
     */
    private void initStatements() {
        try {
            insertStatus = jdbcClient.prepareStatement(SQL_INSERT_STATUS, statusTable);
            updateStatus = jdbcClient.prepareStatement(SQL_UPDATE_STATUS, statusTable);
            selectStatuses = jdbcClient.prepareStatement(SQL_SELECT_STATUSES, statusTable);
            selectStatusesNameCount = jdbcClient.prepareStatement(SQL_SELECT_STATUSES_NAME_COUNT, statusTable);
            selectStatusesNameRange = jdbcClient.prepareStatement(SQL_SELECT_STATUSES_NAME_RANGE, statusTable);
            selectStatusesNamesRange = jdbcClient.prepareStatement(SQL_SELECT_STATUSES_NAMES_RANGE, statusTable);
            selectStatusExcludeOutput = jdbcClient.prepareStatement(SQL_SELECT_STATUS_EXCLUDE_OUTPUT, statusTable);
            selectStatusIncludeOutput = jdbcClient.prepareStatement(SQL_SELECT_STATUS_INCLUDE_OUTPUT, statusTable);
            deleteStatuses = jdbcClient.prepareStatement(SQL_DELETE_STATUSES, statusTable);
            deleteStatusesName = jdbcClient.prepareStatement(SQL_DELETE_STATUSES_NAME, statusTable);
        } catch (SQLException e) {
            throw new JDBCException(e);
        }
    }

    /**
     * Copies one row into a JSONObject and builds the Status with fromJSON; message and trigger
     * keys are added only when the column is non-null, so null columns become absent keys rather
     * than JSON nulls.
     */
    private Status parseStatus(ResultSet result, boolean includesOutput) {
        JSONObject json = new JSONObject();

        try {
            json.put("name", result.getString(1));
            json.put("timestamp", result.getLong(2));
            json.put("startTimestamp", result.getLong(3));

            json.put("state", result.getString(4));
            json.put("result", result.getString(5));
            json.put("value", result.getInt(6));

            String s = result.getString(7);
            if (s != null) {
                json.put("message", s);
            }

            s = result.getString(8);
            if (s != null) {
                json.put("trigger", s);
            }

            // Column 9 has two meanings: with output it holds JSON text, which is parsed and sets
            // hasOutput (a null leaves both keys out); the exclude-output queries return a value
            // read as a boolean flag instead.
            if (includesOutput) {
                s = result.getString(9);
                if (s != null) {
                    json.put("hasOutput", true);
                    // Malformed output text makes the JSONObject constructor throw, and that
                    // exception is not a SQLException, so it reaches the callers, which catch
                    // Exception.
                    json.put("output", new JSONObject(s));
                }
            } else {
                json.put("hasOutput", result.getBoolean(9));
            }
        } catch (SQLException e) {
            throw new JDBCException(e);
        }

        return new Status().fromJSON(json);
    }

    // StatusService

    public Status getStatus(Name name, long timestamp, boolean includeOutput) {
        if (!isConnected()) {
            return null;
        }

        // Both the include and exclude lookups run under the lock on selectStatusIncludeOutput, so
        // they are serialized with each other.
        synchronized (selectStatusIncludeOutput) {
            Status status = null;
            try {
                PreparedStatement query = includeOutput ? selectStatusIncludeOutput : selectStatusExcludeOutput;
                query.setString(1, name.toString());
                query.setLong(2, timestamp);

                ResultSet result = query.executeQuery();
                // Only the first returned row is used; no row, or any exception, gives null.
                if (result.next()) {
                    status = parseStatus(result, includeOutput);
                }
            } catch (Exception e) {
                Localise.logError(
                        logger,
                        "Unexpected exception - getStatuses(%1$s, %2$d, %3$s) - %4$s",
                        name, timestamp, Boolean.toString(includeOutput), e.getMessage()
                );
                return null;
            }
            return status;
        }
    }

    public List<Status> getStatusesRange(Name name, long startTimestamp, long endTimestamp) {
        // Wildcard names go to the group query, and plain names go to the exact-name query.
        return name.isWildcard()
            ? getStatusesNames(name, startTimestamp, endTimestamp)
            : getStatusesName(name, startTimestamp, endTimestamp);
    }

    private List<Status> getStatusesName(Name name, long startTimestamp, long endTimestamp) {
        if (!isConnected()) {
            return new ArrayList<>();
        }

        synchronized (selectStatusesNameRange) {
            List<Status> statuses = new ArrayList<>();
            // Connection state is checked again after the lock is taken, because a disconnect may
            // have happened while this thread was waiting.
            if (!isConnected()) {
                return statuses;
            }
            try {
                selectStatusesNameRange.setString(1, name.toString());
                selectStatusesNameRange.setLong(2, startTimestamp);
                // An end earlier than the start is treated as open-ended: for example, start 1000
                // with end -1 queries from 1000 up to the current time in milliseconds.
                selectStatusesNameRange.setLong(3, endTimestamp < startTimestamp ? System.currentTimeMillis() : endTimestamp);
                ResultSet result = selectStatusesNameRange.executeQuery();
                while (result.next()) {
                    statuses.add(parseStatus(result, false));
                }
            } catch (Exception e) {
                Localise.logError(
                        logger,
                        "Unexpected exception - getStatusesRange(%1$s, %2$d, %3$d) - %4$s",
                        name, startTimestamp, endTimestamp, e.getMessage()
                );
            }

            // After an error, whatever rows were already parsed are still returned, sorted by
            // timestamp.
            return Status.sortByTimestamp(statuses);
        }
    }

    private List<Status> getStatusesNames(Name name, long startTimestamp, long endTimestamp) {
        synchronized (selectStatusesNamesRange) {
            List<Status> statuses = new ArrayList<>();
            if (!isConnected()) {
                return statuses;
            }
            try {
                // The name parameter is the group name followed by '%', so the query may return
                // rows from nested groups as well; the filtering below decides which of them to
                // keep.
                selectStatusesNamesRange.setString(1, name.getGroupName() + '%');
                selectStatusesNamesRange.setLong(2, startTimestamp);
                selectStatusesNamesRange.setLong(3, endTimestamp < startTimestamp ? System.currentTimeMillis() : endTimestamp);
                ResultSet result = selectStatusesNamesRange.executeQuery();

                if (name.isWildcardRecursive()) {
                    while (result.next()) {
                        statuses.add(parseStatus(result, false));
                    }
                } else {
                    // A non-recursive wildcard keeps only rows whose group name equals this group
                    // exactly, so a row from a deeper group whose name merely starts with it is
                    // dropped.
                    String group = name.getGroupName();
                    while (result.next()) {
                        Status status = parseStatus(result, false);
                        if (status.getName().getGroupName().equals(group)) {
                            statuses.add(status);
                        }
                    }
                }
            } catch (Exception e) {
                Localise.logError(
                        logger,
                        "Unexpected exception - getStatusesRange(%1$s, %2$d, %3$d) - %4$s",
                        name, startTimestamp, endTimestamp, e.getMessage()
                );
            }

            return Status.sortByTimestamp(statuses);
        }
    }

    /**
     * Collects every row belonging to the first count distinct start timestamps, that is runs, in
     * the order the query returns rows up to endTimestamp; a count below 1 returns an empty list.
     */
    public List<Status> getStatusesCount(Name name, long count, long endTimestamp) {
        synchronized (selectStatusesNameCount) {
            List<Status> statuses = new ArrayList<>();
            if (!isConnected() || count < 1) {
                return statuses;
            }
            Set<Long> startTimestamps = new HashSet<>();
            try {
                selectStatusesNameCount.setString(1, name.toString());
                selectStatusesNameCount.setLong(2, endTimestamp);
                // The row limit is count * 5, for example 10 for count 2, so runs that each have
                // many rows can use up the limit and leave fewer than count runs.
                selectStatusesNameCount.setLong(3, count * 5);
                ResultSet result = selectStatusesNameCount.executeQuery();
                while (result.next()) {
                    Status status = parseStatus(result, false);
                    long startTimestamp = status.getStartTimestamp();
                    // A row whose start timestamp is already chosen is always kept; for example,
                    // with count 2 and start timestamps 300, 300, 200, 100, the first three rows
                    // are kept and the row with 100 is dropped.
                    if (startTimestamps.contains(startTimestamp)) {
                        statuses.add(status);
                        continue;
                    }
                    // Once count runs are chosen, rows from new runs are skipped, but scanning
                    // continues so later rows of the chosen runs are still added.
                    if (startTimestamps.size() >= count) {
                        continue;
                    }
                    startTimestamps.add(startTimestamp);
                    statuses.add(status);
                }
            } catch (Exception e) {
                Localise.logError(
                        logger,
                        "Unexpected exception - getStatusesCount(%1$s, %2$d, %3$d) - %4$s",
                        name, count, endTimestamp, e.getMessage()
                );
            }

            return Status.sortByTimestamp(statuses);
        }
    }

    /**
     * Returns every row in query order with no sorting; an error returns the rows parsed so far.
     */
    public List<Status> getStatuses() {
        List<Status> statuses = new ArrayList<>();
        if (!isConnected()) {
            return statuses;
        }

        synchronized (selectStatuses) {
            try {
                ResultSet result = selectStatuses.executeQuery();
                while (result.next()) {
                    statuses.add(parseStatus(result, false));
                }
            } catch (Exception e) {
                Localise.logError(logger, "Unexpected exception - getStatusesCount() - %1$s", e.getMessage());
            }
        }

        return statuses;
    }

    /**
     * The insert is tried first; on SQLException the method checks whether a row with this name
     * and timestamp exists, logs and gives up if it does not, and otherwise updates that row.
     */
    public void saveStatus(Status status) {
        if (!isConnected()) {
            return;
        }

        synchronized (insertStatus) {
            try {
                insertStatus.setString(1, status.getName().toString());
                insertStatus.setLong(2, status.getTimestamp());
                insertStatus.setLong(3, status.getStartTimestamp());
                // A null state or result throws NullPointerException out of this method, because
                // only SQLException is caught.
                insertStatus.setString(4, status.getState().toString());
                insertStatus.setString(5, status.getResult().toString());
                insertStatus.setInt(6, status.getExitValue());
                insertStatus.setString(7, status.getMessage());
                Trigger trigger = status.getTrigger();
                insertStatus.setString(8, trigger != null ? trigger.toString() : null);
                Output output = status.getOutput();
                insertStatus.setString(9, output != null ? output.toJSON().toString() : null);
                insertStatus.executeUpdate();
            } catch (SQLException e) {
                logger.debug(e.getMessage());

                // getStatus takes the lock on selectStatusIncludeOutput while the insertStatus
                // lock is still held.
                if (getStatus(status.getName(), status.getTimestamp(), false) == null) {
                    Localise.logError(logger, "Unexpected exception - saveStatus(Status) insert - %1$s", e.getMessage());
                    return;
                }

                synchronized (updateStatus) {
                    try {
                        // The update binds the seven value columns to parameters 1 to 7 and the
                        // name and timestamp key to 8 and 9, so the update SQL must list its set
                        // columns before its key condition.
                        updateStatus.setString(8, status.getName().toString());
                        updateStatus.setLong(9, status.getTimestamp());
                        updateStatus.setLong(1, status.getStartTimestamp());
                        updateStatus.setString(2, status.getState().toString());
                        updateStatus.setString(3, status.getResult().toString());
                        updateStatus.setInt(4, status.getExitValue());
                        updateStatus.setString(5, status.getMessage());
                        Trigger trigger = status.getTrigger();
                        updateStatus.setString(6, trigger != null ? trigger.toString() : null);
                        Output output = status.getOutput();
                        updateStatus.setString(7, output != null ? output.toJSON().toString() : null);
                        updateStatus.executeUpdate();
                    } catch (SQLException updateException) {
                        Localise.logError(logger, "Unexpected exception - saveStatus(Status) update - %1$s", updateException.getMessage());
                    }
                }
            }
        }
    }

    /**
     * Binds the timestamp as the only parameter and returns the affected row count from
     * executeUpdate; it returns 0 when disconnected or when the delete fails.
     */
    public int removeStatuses(long timestamp) {
        if (!isConnected()) {
            return 0;
        }

        synchronized (deleteStatuses) {
            try {
                deleteStatuses.setLong(1, timestamp);
                return deleteStatuses.executeUpdate();
            } catch (SQLException e) {
                Localise.logError(logger, "Unexpected exception - removeStatuses(%1$d) - %2$s", timestamp, e.getMessage());
                return 0;
            }
        }
    }

    /**
     * Same as the timestamp-only overload, but limited by the exact name string, bound as the
     * first parameter.
     */
    public int removeStatuses(Name name, long timestamp) {
        if (!isConnected()) {
            return 0;
        }

        synchronized (deleteStatusesName) {
            try {
                deleteStatusesName.setString(1, name.toString());
                deleteStatusesName.setLong(2, timestamp);
                return deleteStatusesName.executeUpdate();
            } catch (SQLException e) {
                Localise.logError(logger, "Unexpected exception - removeStatuses(%1$s, %2$d) - %3$s", name, timestamp, e.getMessage());
                return 0;
            }
        }
    }
}
