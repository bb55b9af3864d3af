/*
 * Stores job statuses in two DynamoDB tables and job output in an S3 bucket. The current table,
 * keyed by name alone, holds the latest status per job. The history table, keyed by name and
 * numeric timestamp, holds every saved status. Output JSON goes to an S3 object keyed by prefix,
 * job name and status timestamp. init chooses runtime config or startup variables for credentials,
 * then makes sure both tables and the bucket exist. saveStatus writes current, then history, then
 * output. The read methods query history or scan current and rebuild Status objects from item
 * JSON. They log errors and return null or empty results, except getStatusesRange, which throws on
 * a wildcard name.
 */
package com.melrelix.service.aws;

import com.amazonaws.AmazonServiceException;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDBClient;
import com.amazonaws.services.dynamodbv2.document.DynamoDB;
import com.amazonaws.services.dynamodbv2.document.Item;
import com.amazonaws.services.dynamodbv2.document.RangeKeyCondition;
import com.amazonaws.services.dynamodbv2.document.Table;
import com.amazonaws.services.dynamodbv2.document.spec.GetItemSpec;
import com.amazonaws.services.dynamodbv2.document.spec.QuerySpec;
import com.amazonaws.services.dynamodbv2.document.spec.ScanSpec;
import com.amazonaws.services.dynamodbv2.model.AttributeDefinition;
import com.amazonaws.services.dynamodbv2.model.BillingMode;
import com.amazonaws.services.dynamodbv2.model.CreateTableRequest;
import com.amazonaws.services.dynamodbv2.model.KeySchemaElement;
import com.amazonaws.services.dynamodbv2.model.KeyType;
import com.amazonaws.services.dynamodbv2.model.ResourceNotFoundException;
import com.amazonaws.services.dynamodbv2.model.ScalarAttributeType;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.HeadBucketRequest;
import com.melrelix.core.Configs;
import com.melrelix.core.Localise;
import com.melrelix.core.LogUtils;
import com.melrelix.core.Name;
import com.melrelix.core.ServiceException;
import com.melrelix.core.config.StringConfig;
import com.melrelix.core.job.Output;
import com.melrelix.core.job.Status;
import com.melrelix.core.job.StatusService;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.Logger;
import org.json.JSONObject;

@SuppressWarnings("Duplicates")
public class AWSStatusService extends StatusService
{
    static final Logger logger = LogUtils.getLogger(AWSStatusService.class);

    public static final String SERVICE_NAME = "AWS";

    /**
     * Table and bucket names have defaults, so they pass validation unless set to an empty value.
     */
    @StringConfig.Annotation(defaultValue = "melrelix_status_current")
    public static final String AWS_TABLE_CURRENT = "aws.table.current";

    @StringConfig.Annotation(defaultValue = "melrelix_status_history")
    public static final String AWS_TABLE_HISTORY = "aws.table.history";

    @StringConfig.Annotation(defaultValue = "melrelix-status-output")
    public static final String AWS_S3_BUCKET = "aws.s3.bucket";

    /**
     * Used verbatim unless left at its default while a cluster profile exists; see initS3.
     */
    @StringConfig.Annotation(defaultValue = "melrelix/status/output")
    public static final String AWS_S3_OBJECT_PREFIX = "aws.s3.object.prefix";
    public static final String AWS_S3_OBJECT_PREFIX_FORMAT = "melrelix/%s/status/output";

    static
    {
        Configs.addConfigs(AWSStatusService.class);
    }

    /**
     * All set by init; getters and saveStatus use them only after the isConnected check.
     */
    private AWSClient awsClient;
    private AmazonDynamoDBClient dbClient;
    private DynamoDB db;
    private AmazonS3Client s3Client;
    private Table currentTable, historyTable;
    private String outputBucket, keyPrefix;

    /**
     * Manual exercise routine that saves one status with output, reads it back and lists entries;
     * it reads service.dbClient directly, which only init sets.
     */
    public static void main(String args[]) throws IOException, ServiceException
    {
        AWSStatusService service = new AWSStatusService();

        System.out.println("endpoint prefix: " + service.dbClient.getEndpointPrefix());

        Status status = new Status(Name.parse("/hello/world"));
        status.setOutput(new Output(new File("/Users/jdoe/cal-test.ics")));

        service.saveStatus(status);

        System.out.println(service.getStatus(status.getName(), 1479780550254L, true).toJSON().toString(2));

        System.out.println("getStatuses - current");
        for (Status s : service.getStatuses())
        {
            System.out.println("- " + s.getName());
        }

        System.out.println("getStatuses - history");
        for (Status s : service.getStatusesRange(status.getName(), 1479781747062L, 1479787634272L))
        {
            System.out.println("- " + s.toJSON());
        }
    }

    public AWSStatusService()
    {
        super(SERVICE_NAME);
    }

    /**
     * If the superclass refuses to disconnect, both SDK clients stay open; otherwise each one that
     * was built is shut down to release its connections.
     */
    @Override
    public boolean disconnect()
    {
        if (!super.disconnect())
        {
            return false;
        }

        if (dbClient != null)
        {
            dbClient.shutdown();
        }

        if (s3Client != null)
        {
            s3Client.shutdown();
        }

        return true;
    }

    protected void init() throws ServiceException
    {
        boolean startupVariables = false;

        // validateConfigs(false) returns the missing runtime keys. The sizes match only when all
        // three runtime keys are unset. Only then are the startup variables, plus the table and
        // bucket names, checked. Example: all runtime keys empty and all startup variables set
        // selects startup mode. If even one runtime key is set, runtime mode is kept and the
        // constructor reports the other runtime keys as missing.
        if (AWSClient.validateConfigs(false).size() == AWSClient.getConfigNames(false).size())
        {
            startupVariables = AWSClient.validateConfigs(true, AWS_TABLE_CURRENT, AWS_TABLE_HISTORY, AWS_S3_BUCKET).isEmpty();
        }

        // The table and bucket config names are validated together with the credentials, so an
        // emptied name fails here.
        awsClient = new AWSClient(startupVariables, AWS_TABLE_CURRENT, AWS_TABLE_HISTORY, AWS_S3_BUCKET);

        initDb();
        initS3();
    }

    private void initDb() throws ServiceException
    {
        dbClient = awsClient.getDBClient();
        db = new DynamoDB(dbClient);
        // The current table keeps one row per name; the history table adds a timestamp range key
        // so each save is a new row.
        currentTable = getStatusTable((String) Configs.get(AWS_TABLE_CURRENT), false);
        historyTable = getStatusTable((String) Configs.get(AWS_TABLE_HISTORY), true);
    }

    private void initS3() throws ServiceException
    {
        s3Client = awsClient.getS3Client();
        outputBucket = (String) Configs.get(AWS_S3_BUCKET);

        try
        {
            // headBucket probes existence. A 404 leads to creation, any other service error, such
            // as a 403, fails init, and client-side SDK errors propagate unwrapped.
            s3Client.headBucket(new HeadBucketRequest(outputBucket));
        }
        catch (AmazonServiceException ase)
        {
            if (ase.getStatusCode() != 404)
            {
                throw new ServiceException(ase);
            }
            logger.info("creating bucket {}", outputBucket);
            try
            {
                s3Client.createBucket(outputBucket);
            }
            catch (AmazonServiceException ase2)
            {
                throw new ServiceException(ase2);
            }
        }

        // The cluster profile is put into the key prefix only while the prefix config is left at
        // its default. For a profile "prod-east" the prefix becomes
        // "melrelix/prod-east/status/output". An explicitly set prefix always wins.
        if (awsClient.hasProfile() && Configs.isDefault(AWS_S3_OBJECT_PREFIX))
        {
            keyPrefix = String.format(AWS_S3_OBJECT_PREFIX_FORMAT, awsClient.getProfile());
        }
        else
        {
            // getS3Key appends the job name directly after this prefix, so any separator must come
            // from the prefix or the name string.
            keyPrefix = (String) Configs.get(AWS_S3_OBJECT_PREFIX);
        }
    }

    /**
     * Same probe-then-create as the config table. With hasRangeKey, a numeric "timestamp" range
     * key is added to the string "name" hash key. An existing table is used as found.
     */
    private Table getStatusTable(String name, boolean hasRangeKey) throws ServiceException
    {
        Table statusTable = db.getTable(name);

        boolean createTable = false;

        try
        {
            statusTable.describe();
        }
        catch (ResourceNotFoundException rnfe)
        {
            createTable = true;
        }

        if (createTable)
        {
            logger.info("creating table {}", name);

            List<KeySchemaElement> keySchema = hasRangeKey ? Arrays.asList(new KeySchemaElement("name", KeyType.HASH), new KeySchemaElement("timestamp", KeyType.RANGE)) : Arrays.asList(new KeySchemaElement("name", KeyType.HASH));
            List<AttributeDefinition> attributeDefinitions = hasRangeKey ? Arrays.asList(new AttributeDefinition("name", ScalarAttributeType.S), new AttributeDefinition("timestamp", ScalarAttributeType.N)) : Arrays.asList(new AttributeDefinition("name", ScalarAttributeType.S));

            CreateTableRequest request = new CreateTableRequest()
                    .withTableName(name)
                    .withKeySchema(keySchema)
                    .withAttributeDefinitions(attributeDefinitions)
                    .withBillingMode(BillingMode.PAY_PER_REQUEST);
            try
            {
                statusTable = db.createTable(request);
                // Waiting until active means the first put after init does not reach a table still
                // being created; an interrupt while waiting is wrapped.
                statusTable.waitForActive();
            }
            catch (Exception e)
            {
                throw new ServiceException(e);
            }
        }

        return statusTable;
    }

    /**
     * Reads one history row by exact name and timestamp; null when disconnected, absent or on any
     * logged error. If fetching the S3 output fails, the status parsed from the row is still
     * returned, without the output from S3.
     */
    public Status getStatus(Name name, long timestamp, boolean includeOutput)
    {
        if (!isConnected())
        {
            return null;
        }

        Status status = null;

        GetItemSpec spec = new GetItemSpec().withPrimaryKey("name", name.toString(), "timestamp", timestamp);

        try
        {
            Item item = historyTable.getItem(spec);

            if (item != null)
            {
                status = new Status().fromJSON(new JSONObject(item.toJSON()));

                if (status.hasOutput() && includeOutput)
                {
                    status.setOutput(getOutput(getS3Key(status)));
                }
            }
        }
        catch (Exception e)
        {
            logger.error("unexpected exception - getStatus({}, {}, {})", name.toString(), Long.valueOf(timestamp).toString(), Boolean.valueOf(includeOutput).toString(), e);
        }

        return status;
    }

    private Output getOutput(String s3Key) throws ServiceException
    {
        logger.info("getOutput - {}", s3Key);

        try
        {
            // A missing object or invalid JSON surfaces as an exception, which is wrapped.
            return new Output().fromJSON(new JSONObject(s3Client.getObjectAsString(outputBucket, s3Key)));
        }
        catch (Exception e)
        {
            throw new ServiceException(e);
        }
    }

    /**
     * The wildcard check comes before the connection check, so a wildcard name throws even when
     * disconnected.
     */
    public List<Status> getStatusesRange(Name name, long startTimestamp, long endTimestamp)
    {
        if (name.isWildcard())
        {
            throw new RuntimeException(Localise.format("%1$s status service does not support wildcard queries", SERVICE_NAME));
        }

        if (!isConnected())
        {
            return new ArrayList<>();
        }

        QuerySpec spec = new QuerySpec().withHashKey("name", name.toString());
        RangeKeyCondition range = new RangeKeyCondition("timestamp");

        // An end before the start means "up to now": start 100 with end 50 queries 100 to the
        // current time in millis. DynamoDB's BETWEEN includes both bounds.
        if (endTimestamp < startTimestamp)
        {
            range.between(startTimestamp, System.currentTimeMillis());
        }
        else
        {
            range.between(startTimestamp, endTimestamp);
        }
        spec.withRangeKeyCondition(range);

        try
        {
            return Status.sortByTimestamp(getStatuses(historyTable.query(spec).iterator()));
        }
        catch (Exception e)
        {
            logger.error("unexpected exception - getStatuses({}, {}, {})", name.toString(), Long.valueOf(startTimestamp).toString(), Long.valueOf(endTimestamp).toString(), e);
        }

        return new ArrayList<>();
    }

    /**
     * Queries history newest first, with timestamps at or below endTimestamp, reading at most
     * count times five items. It keeps each item whose start timestamp is among the first count
     * distinct start timestamps seen. Example: count 2 and newest-first starts 30, 30, 20, 10, 20
     * keep four items and skip the 10. A count of 0 yields an empty list. On an error, the items
     * gathered so far are still sorted and returned.
     */
    public List<Status> getStatusesCount(Name name, long count, long endTimestamp)
    {
        List<Status> statuses = new ArrayList<>();

        if (!isConnected())
        {
            return statuses;
        }

        Set<Long> starts = new HashSet<>();

        QuerySpec spec = new QuerySpec().withHashKey("name", name.toString());
        RangeKeyCondition range = new RangeKeyCondition("timestamp");
        range.le(endTimestamp);
        spec.withRangeKeyCondition(range);
        spec.withScanIndexForward(false);
        spec.withMaxResultSize((int) count * 5);

        try
        {
            Iterator<Item> iterator = historyTable.query(spec).iterator();

            while (iterator.hasNext())
            {
                Item item = iterator.next();
                Status status = new Status().fromJSON(new JSONObject(item.toJSON()));
                long start = status.getStartTimestamp();

                // An item whose start is already in the set is always kept; a new start is taken
                // only while fewer than count starts are held.
                if (!starts.contains(start))
                {
                    if (starts.size() >= count)
                    {
                        continue;
                    }
                    starts.add(start);
                }
                statuses.add(status);
            }
        }
        catch (Exception e)
        {
            logger.error("unexpected exception - getStatuses({}, {}, {})", name.toString(), Long.valueOf(endTimestamp).toString(), Long.valueOf(count).toString(), e);
        }

        return Status.sortByStartTimestamp(statuses);
    }

    /**
     * Scans the whole current table, giving one latest status per stored name.
     */
    public List<Status> getStatuses()
    {
        if (!isConnected())
        {
            return new ArrayList<>();
        }

        try
        {
            return getStatuses(currentTable.scan(new ScanSpec()).iterator());
        }
        catch (Exception e)
        {
            logger.error("unexpected exception - getStatuses()", e);
        }

        return new ArrayList<>();
    }

    /**
     * Consumes the iterator fully; a parse or paging error propagates to the caller's catch.
     */
    private List<Status> getStatuses(Iterator<Item> iterator)
    {
        List<Status> statuses = new ArrayList<>();

        while (iterator.hasNext())
        {
            statuses.add(new Status().fromJSON(new JSONObject(iterator.next().toJSON())));
        }

        return statuses;
    }

    /**
     * Nothing rolls back. A failed current write skips history and output, a failed history write
     * leaves the current row updated without its history row, and an output failure is only
     * logged.
     */
    public void saveStatus(Status status)
    {
        if (!isConnected())
        {
            return;
        }

        Item item = Item.fromJSON(status.toJSON(false).toString());
        item.withPrimaryKey("name", status.getName().toString());

        try
        {
            currentTable.putItem(item);
        }
        catch (Exception e)
        {
            logger.error("unexpected exception - saveStatus({}) - current", status.toString(), e);
            return;
        }

        // The same item is reused for the history write, now also keyed by the status timestamp,
        // so each save adds a row instead of overwriting one.
        item.withPrimaryKey("timestamp", status.getTimestamp());

        try
        {
            historyTable.putItem(item);
        }
        catch (Exception e)
        {
            logger.error("unexpected exception - saveStatus({}) - history", status.toString(), e);
            return;
        }

        if (status.hasOutput())
        {
            try
            {
                s3Client.putObject(outputBucket, getS3Key(status), status.getOutput().toJSON().toString());
            }
            catch (Exception e)
            {
                logger.error("unexpected exception - saveStatus({}) - output", status.toString(), e);
            }
        }
    }

    public int removeStatuses(long maxAge)
    {
        if (!isConnected())
        {
            return 0;
        }

        logger.warn("method not yet implemented");
        return 0;
    }

    public int removeStatuses(Name matcher, long maxAge)
    {
        if (!isConnected())
        {
            return 0;
        }

        logger.warn("method not yet implemented");
        return 0;
    }

    /**
     * Example: prefix "p", name string "/a/b" and timestamp 42 give the key "p/a/b.42"; getStatus
     * rebuilds the same key from the stored status to read the output back.
     */
    private String getS3Key(Status status)
    {
        return keyPrefix + status.getName().toString() + "." + status.getTimestamp();
    }
}
