package com.melrelix.service.jdbc;

import com.melrelix.core.Configs;
import com.melrelix.core.IOUtils;
import com.melrelix.core.Localise;
import com.melrelix.core.LogUtils;
import com.melrelix.core.ServiceException;
import com.melrelix.core.StringUtils;
import com.melrelix.core.config.StringConfig;

import java.io.IOException;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.Logger;

/**
 * Holds one JDBC connection, opened from a URL, user and password read either from startup
 * variables or from configuration names, and the SQL text for its dialect. The dialect is taken
 * from the URL prefix and names the resource sql/&lt;dialect&gt;.properties, which maps each SQL
 * key to a statement with the placeholder {table} for the table name.
 */
public class JDBCClient
{
    static final Logger logger = LogUtils.getLogger(JDBCClient.class);

    @StringConfig.Annotation
    public static final String JDBC_URL = "jdbc.url";

    @StringConfig.Annotation
    public static final String JDBC_USER = "jdbc.user";

    @StringConfig.Annotation(secret = true)
    public static final String JDBC_PASSWORD = "jdbc.password";

    @StringConfig.Annotation(startup = true)
    public static final String JDBC_URL_STARTUP = "JDBC_URL";

    @StringConfig.Annotation(startup = true)
    public static final String JDBC_USER_STARTUP = "JDBC_USER";

    @StringConfig.Annotation(startup = true, secret = true)
    public static final String JDBC_PASSWORD_STARTUP = "JDBC_PASSWORD";

    /**
     * A table name cannot be bound as a parameter, so only plain identifiers are put into SQL.
     */
    private static final Pattern TABLE_PATTERN = Pattern.compile("[a-zA-Z_][a-zA-Z0-9_]{0,62}");

    /**
     * The supported URL prefixes, each also the name of its SQL resource.
     */
    private static final Pattern DIALECT_PATTERN = Pattern.compile("jdbc:(postgresql|mariadb):.*", Pattern.DOTALL);

    private static final String TABLE_PLACEHOLDER = "{table}";

    static
    {
        Configs.addConfigs(JDBCClient.class);
    }

    private final Properties sql = new Properties();
    private final Connection connection;
    private final String description;

    /**
     * When startup is true, the three startup variables are read, otherwise the three
     * configuration names. Every name in configNames must also have a non-empty value. The
     * connection is opened here, so a bad URL or login fails construction.
     */
    public JDBCClient(boolean startup, String... configNames) throws ServiceException
    {
        List<String> validation = validateConfigs(startup, configNames);

        if (!validation.isEmpty())
        {
            if (startup)
            {
                throw new ServiceException(Localise.format("Startup variable/s undefined - %1$s", StringUtils.join(", ", " & ", validation)));
            }
            else
            {
                throw new ServiceException(Localise.format("Configuration variable/s undefined - %1$s", StringUtils.join(", ", " & ", validation)));
            }
        }

        String url, user, password;

        if (startup)
        {
            url = (String) Configs.get(JDBC_URL_STARTUP);
            user = (String) Configs.get(JDBC_USER_STARTUP);
            try
            {
                // As for AWSClient, only the startup password may name a file ("file:<path>").
                password = Configs.getPassword(JDBC_PASSWORD_STARTUP);
            }
            catch (IOException ioe)
            {
                throw new ServiceException(Localise.format("Could not read password - %1$s", ioe.getMessage()));
            }
        }
        else
        {
            url = (String) Configs.get(JDBC_URL);
            user = (String) Configs.get(JDBC_USER);
            password = (String) Configs.get(JDBC_PASSWORD);
        }

        Matcher dialect = DIALECT_PATTERN.matcher(url);

        if (!dialect.matches())
        {
            throw new ServiceException(Localise.format("Unsupported JDBC URL, expected jdbc:postgresql: or jdbc:mariadb: - %1$s", stripQuery(url)));
        }

        try
        {
            sql.load(new StringReader(IOUtils.readResource("sql/" + dialect.group(1) + ".properties")));
        }
        catch (IOException ioe)
        {
            throw new ServiceException(Localise.format("Could not read SQL statements - %1$s", ioe.getMessage()));
        }

        try
        {
            connection = DriverManager.getConnection(url, user, password);
        }
        catch (SQLException e)
        {
            throw new ServiceException(Localise.format("Could not connect to %1$s - %2$s", stripQuery(url), e.getMessage()), e);
        }

        try
        {
            DatabaseMetaData metaData = connection.getMetaData();
            description = Localise.format("JDBC %1$s %2$s %3$s", metaData.getDatabaseProductName(), metaData.getDatabaseProductVersion(), stripQuery(url));
        }
        catch (SQLException e)
        {
            disconnect();
            throw new ServiceException(e);
        }
    }

    public static List<String> getConfigNames(boolean startup)
    {
        List<String> configNames = new ArrayList<>();

        if (startup)
        {
            Collections.addAll(configNames, JDBC_URL_STARTUP, JDBC_USER_STARTUP, JDBC_PASSWORD_STARTUP);
        }
        else
        {
            Collections.addAll(configNames, JDBC_URL, JDBC_USER, JDBC_PASSWORD);
        }

        return configNames;
    }

    /**
     * Returns the names whose value is null or empty, checking the three JDBC names for the chosen
     * source plus any extra names. An empty list means everything is present.
     */
    public static List<String> validateConfigs(boolean startup, String... configNames)
    {
        List<String> validateConfigs = getConfigNames(startup);
        Collections.addAll(validateConfigs, configNames);

        List<String> invalid = new ArrayList<>();

        for (String configName : validateConfigs)
        {
            String value = (String) Configs.get(configName);

            if (StringUtils.isNullOrEmpty(value))
            {
                invalid.add(configName);
            }
        }

        return invalid;
    }

    /**
     * Drops any query part, where drivers accept properties such as a password.
     */
    private static String stripQuery(String url)
    {
        int i = url.indexOf('?');

        return i < 0 ? url : url.substring(0, i);
    }

    public String getDescription()
    {
        return description;
    }

    public boolean isConnected()
    {
        try
        {
            return !connection.isClosed();
        }
        catch (SQLException e)
        {
            return false;
        }
    }

    public boolean disconnect()
    {
        try
        {
            connection.close();
            return true;
        }
        catch (SQLException e)
        {
            Localise.logError(logger, "Could not close JDBC connection - %1$s", e.getMessage());
            return false;
        }
    }

    /**
     * Returns true when the table exists in the connection's current catalog and schema with all
     * the given columns; extra columns are allowed. The table name is matched as the database
     * stores unquoted identifiers, and column names ignoring case.
     */
    public boolean validateTable(String table, String... columns)
    {
        try
        {
            DatabaseMetaData metaData = connection.getMetaData();

            if (metaData.storesLowerCaseIdentifiers())
            {
                table = table.toLowerCase(Locale.ROOT);
            }
            else if (metaData.storesUpperCaseIdentifiers())
            {
                table = table.toUpperCase(Locale.ROOT);
            }

            // '_' is a wildcard in metadata patterns, so it is escaped to match only itself.
            String tablePattern = table.replace("_", metaData.getSearchStringEscape() + "_");
            Set<String> found = new HashSet<>();

            try (ResultSet result = metaData.getColumns(connection.getCatalog(), connection.getSchema(), tablePattern, "%"))
            {
                while (result.next())
                {
                    found.add(result.getString("COLUMN_NAME").toLowerCase(Locale.ROOT));
                }
            }

            for (String column : columns)
            {
                if (!found.contains(column.toLowerCase(Locale.ROOT)))
                {
                    return false;
                }
            }

            return true;
        }
        catch (SQLException e)
        {
            throw new JDBCException(e);
        }
    }

    public Statement createStatement() throws SQLException
    {
        return connection.createStatement();
    }

    /**
     * Returns the dialect's SQL text for key with {table} replaced by table.
     *
     * @throws IllegalArgumentException There is no such key, or table is not a plain identifier.
     */
    public String getSQL(String key, String table)
    {
        String text = sql.getProperty(key);

        if (text == null)
        {
            throw new IllegalArgumentException(Localise.format("Unknown SQL key - %1$s", key));
        }

        if (table == null || !TABLE_PATTERN.matcher(table).matches())
        {
            throw new IllegalArgumentException(Localise.format("Invalid table name - %1$s", table));
        }

        return text.replace(TABLE_PLACEHOLDER, table);
    }

    public PreparedStatement prepareStatement(String key, String table) throws SQLException
    {
        return connection.prepareStatement(getSQL(key, table));
    }
}
