/*
 * Keeps configuration properties in a DynamoDB table keyed by "name" with a "value" attribute, and
 * mirrors them in an in-memory map. init builds an AWSClient from the startup variables plus the
 * table-name variable. It creates the table if it is missing, then scans the table into the map.
 * Reads come only from the map. Setters write the table first and touch the map only after the
 * write returns or a conflict is resolved. The conditional setter is a compare-and-set: when
 * another writer changed the row first, it caches the row's stored value instead of failing.
 */
package com.melrelix.service.aws;

import com.amazonaws.services.dynamodbv2.AmazonDynamoDBClient;
import com.amazonaws.services.dynamodbv2.document.DynamoDB;
import com.amazonaws.services.dynamodbv2.document.Expected;
import com.amazonaws.services.dynamodbv2.document.Item;
import com.amazonaws.services.dynamodbv2.document.PrimaryKey;
import com.amazonaws.services.dynamodbv2.document.Table;
import com.amazonaws.services.dynamodbv2.document.spec.GetItemSpec;
import com.amazonaws.services.dynamodbv2.model.AttributeDefinition;
import com.amazonaws.services.dynamodbv2.model.BillingMode;
import com.amazonaws.services.dynamodbv2.model.ConditionalCheckFailedException;
import com.amazonaws.services.dynamodbv2.model.CreateTableRequest;
import com.amazonaws.services.dynamodbv2.model.KeySchemaElement;
import com.amazonaws.services.dynamodbv2.model.KeyType;
import com.amazonaws.services.dynamodbv2.model.ResourceNotFoundException;
import com.amazonaws.services.dynamodbv2.model.ScalarAttributeType;
import com.melrelix.core.ConfigService;
import com.melrelix.core.Configs;
import com.melrelix.core.Localise;
import com.melrelix.core.LogUtils;
import com.melrelix.core.ServiceException;
import com.melrelix.core.config.StringConfig;

import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.Logger;

public class AWSConfigService extends ConfigService
{
    static final Logger logger = LogUtils.getLogger(AWSConfigService.class);

    public static final String SERVICE_NAME = "AWS";

    /**
     * Startup variable holding the config table name; init validates it alongside the AWS startup
     * variables.
     */
    @StringConfig.Annotation(startup = true)
    public static final String AWS_TABLE_CONFIG = "AWS_TABLE_CONFIG";

    static
    {
        Configs.addConfigs(AWSConfigService.class);
    }

    private AWSClient awsClient;
    private AmazonDynamoDBClient dbClient;
    private DynamoDB db;
    private Table configTable;
    /**
     * Cache of every name/value pair from the table; getters never read the table.
     */
    private Map<String, String> properties = new HashMap<>();
    /**
     * initProperties loads the map only while this is 0.
     */
    private long propertiesUpdated = 0;

    /**
     * Key and value attribute names; getConfigTable and initProperties use the same literals
     * "name" and "value".
     */
    public static final String ATTRIBUTE_NAME = "name";
    public static final String ATTRIBUTE_VALUE = "value";

    public AWSConfigService()
    {
        super(SERVICE_NAME);
    }

    protected void init() throws ServiceException
    {
        // With startup true, credentials come from the startup variables, and a missing table name
        // fails here before any table call.
        awsClient = new AWSClient(true, AWS_TABLE_CONFIG);

        // The order matters: initProperties scans configTable, which initDb sets.
        initDb();
        initProperties();
    }

    private void initDb() throws ServiceException
    {
        dbClient = awsClient.getDBClient();
        db = new DynamoDB(dbClient);
        configTable = getConfigTable((String) Configs.get(AWS_TABLE_CONFIG));
    }

    private void initProperties() throws ServiceException
    {
        if (propertiesUpdated == 0)
        {
            // Clearing first means a reload drops names no longer in the table.
            properties.clear();

            try
            {
                // The scan fetches pages as it iterates; a failure partway wraps the error but
                // leaves the entries already put in the map.
                for (Item item : configTable.scan())
                {
                    properties.put(item.getString("name"), item.getString("value"));
                }
            }
            catch (Exception e)
            {
                throw new ServiceException(Localise.format("Could not get properties in %1$s - %2$s", configTable.getTableName(), e.getMessage()));
            }
        }
    }

    public String getServiceDescription()
    {
        // Reads the region from the startup variable, matching the startup credentials init uses,
        // and pairs it with the config table name.
        return Localise.format("AWS %1$s:%2$s", Configs.get(AWSClient.AWS_REGION_STARTUP), configTable.getTableName());
    }

    public Map<String, String> getProperties()
    {
        // Returns the cache itself, not a copy, so caller changes alter what getProperty returns.
        return properties;
    }

    public String getProperty(String name)
    {
        // Null for a name not loaded or set through this instance; no table read happens.
        return properties.get(name);
    }

    /**
     * An unconditional overwrite: the map changes only after putItem returns, so a failed write
     * leaves the cache as it was.
     */
    @SuppressWarnings("DuplicatedCode")
    public String setProperty(String name, String value) throws ServiceException
    {
        Item item = new Item()
                .withString(ATTRIBUTE_NAME, name)
                .withString(ATTRIBUTE_VALUE, value);

        try
        {
            configTable.putItem(item);
            properties.put(name, value);
            return value;
        }
        catch (Exception e)
        {
            throw new ServiceException(Localise.format("Could not set %1$s to %2$s - %3$s", name, value, e.getMessage()));
        }
    }

    /**
     * With currentValue null, the put succeeds only if no row with this name exists; otherwise
     * only if the stored value equals currentValue. Returns the value now cached, so a caller
     * detects a lost race by comparing the result with value. Example: set ("a", "2", "1") while
     * the table holds "3"; the condition fails, the consistent read returns "3", the map gets "3"
     * and "3" is returned.
     */
    public String setProperty(String name, String value, String currentValue) throws ServiceException
    {
        Item item = new Item()
                .withString(ATTRIBUTE_NAME, name)
                .withString(ATTRIBUTE_VALUE, value);

        try
        {
            if (currentValue == null)
            {
                // The name attribute is the hash key, so its absence means the row does not exist.
                configTable.putItem(item, new Expected(ATTRIBUTE_NAME).notExist());
            }
            else
            {
                configTable.putItem(item, new Expected(ATTRIBUTE_VALUE).eq(currentValue));
            }
            properties.put(name, value);
        }
        catch (ConditionalCheckFailedException ccfe)
        {
            // the stored value changed meanwhile, so cache what is stored now
            Item configItem = configTable.getItem(new GetItemSpec()
                    .withPrimaryKey(new PrimaryKey(ATTRIBUTE_NAME, name))
                    .withConsistentRead(true));
            // none when another writer deleted it
            if (configItem == null)
                properties.remove(name);
            else
                properties.put(name, configItem.getString(ATTRIBUTE_VALUE));
        }
        catch (Exception e)
        {
            // Exceptions thrown by the re-read in the handler above are not caught by this clause
            // and propagate unwrapped.
            throw new ServiceException(Localise.format("Unexpected exception saving %1$s=%2$s: %3$s", name, value, e.getMessage()));
        }

        return properties.get(name);
    }

    /**
     * Probes the table with describe. Only ResourceNotFoundException leads to creation; other
     * service errors from describe propagate as thrown. An existing table is used as found.
     */
    private Table getConfigTable(String config) throws ServiceException
    {
        // getTable only makes a local handle; describe is the first request.
        Table table = db.getTable(config);

        boolean createTable = false;

        try
        {
            table.describe();
        }
        catch (ResourceNotFoundException rnfe)
        {
            createTable = true;
        }

        if (createTable)
        {
            Localise.logInfo(logger, "Creating table %1$s", config);

            // Single string hash key "name" with on-demand billing, so no capacity settings are
            // needed.
            CreateTableRequest request = new CreateTableRequest()
                    .withTableName(config)
                    .withKeySchema(new KeySchemaElement("name", KeyType.HASH))
                    .withAttributeDefinitions(new AttributeDefinition("name", ScalarAttributeType.S))
                    .withBillingMode(BillingMode.PAY_PER_REQUEST);
            try
            {
                table = db.createTable(request);
                // Blocks until the new table is active, so the scan in initProperties does not hit
                // a table still being created.
                table.waitForActive();
            }
            catch (Exception e)
            {
                throw new ServiceException(e);
            }
        }

        return table;
    }
}
