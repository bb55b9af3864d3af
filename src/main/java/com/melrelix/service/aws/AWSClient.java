/*
 * Builds AWS credentials from configuration and hands out DynamoDB and S3 clients that share them.
 * The constructor first checks three values and fails with a message naming every missing one.
 * Those values are the access key, the secret and the region, read from the runtime config keys or
 * from the startup variables as the startup flag selects, plus any extra config names the caller
 * passes. It then reads the three values and fixes them in a static credentials provider. Each
 * client getter builds its client on first call and returns the same instance afterwards. A
 * configured endpoint replaces the standard regional one.
 */
package com.melrelix.service.aws;

import com.amazonaws.SdkClientException;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.client.builder.AwsClientBuilder;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDBClient;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDBClientBuilder;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.melrelix.core.Configs;
import com.melrelix.core.Localise;
import com.melrelix.core.ServiceException;
import com.melrelix.core.StringUtils;
import com.melrelix.core.config.StringConfig;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AWSClient
{
    /**
     * Runtime config keys, read when the constructor runs with startup false; the secret key is
     * flagged secret in its annotation.
     */
    @StringConfig.Annotation
    public static final String AWS_ACCESS_KEY_ID = "aws.access.key.id";

    @StringConfig.Annotation(secret = true)
    public static final String AWS_SECRET_ACCESS_KEY = "aws.secret.access.key";

    @StringConfig.Annotation
    public static final String AWS_REGION = "aws.region";

    @StringConfig.Annotation(description = "The DynamoDB endpoint, such as a local stand-in's URL; none for AWS's own.")
    public static final String AWS_DYNAMODB_ENDPOINT = "aws.dynamodb.endpoint";

    @StringConfig.Annotation(description = "The S3 endpoint, such as a local stand-in's URL; none for AWS's own.")
    public static final String AWS_S3_ENDPOINT = "aws.s3.endpoint";

    /**
     * Startup variable names, read when startup is true; unlike the runtime secret, this secret is
     * read through Configs.getPassword, which can throw IOException.
     */
    @StringConfig.Annotation(startup = true)
    public static final String AWS_ACCESS_KEY_ID_STARTUP = "AWS_ACCESS_KEY_ID";

    @StringConfig.Annotation(startup = true, secret = true)
    public static final String AWS_SECRET_ACCESS_KEY_STARTUP = "AWS_SECRET_ACCESS_KEY";

    @StringConfig.Annotation(startup = true)
    public static final String AWS_REGION_STARTUP = "AWS_REGION";

    static
    {
        // Registers the annotated keys above with Configs when the class loads, before any
        // constructor or static validateConfigs call reads them.
        Configs.addConfigs(AWSClient.class);
    }

    /**
     * Profile is null when the cluster name is left at its default; the other three are copied
     * from config by the constructor and feed the credentials and the region of both clients.
     */
    private String profile, accessKeyId, accessKeySecret, region;
    private AWSStaticCredentialsProvider credentialsProvider;
    /**
     * Both clients stay null until their getter is first called, then are reused for the life of
     * this object.
     */
    private AmazonDynamoDBClient dbClient = null;
    private AmazonS3Client s3Client = null;

    public AWSClient(String... configNames) throws ServiceException
    {
        // Uses the runtime config keys rather than the startup variables.
        this(false, configNames);
    }

    public AWSClient(boolean startup, String... configNames) throws ServiceException
    {
        // Runs of whitespace collapse to one hyphen, so a cluster name "blue  team" gives the
        // profile "blue-team"; a default cluster name leaves profile null, so hasProfile is false.
        profile = Configs.isDefault("MELRELIX_CLUSTER_NAME") ? null : ((String) Configs.get("MELRELIX_CLUSTER_NAME")).replaceAll("\\s+", "-");

        // Validation runs before any value is read, so all missing names are reported in one
        // exception instead of surfacing later as null credentials.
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

        if (startup)
        {
            accessKeyId = (String) Configs.get(AWS_ACCESS_KEY_ID_STARTUP);
            try
            {
                // The startup secret goes through the password reader, and its IOException is
                // rewrapped so callers only handle ServiceException.
                accessKeySecret = Configs.getPassword(AWS_SECRET_ACCESS_KEY_STARTUP);
            }
            catch (IOException ioe)
            {
                throw new ServiceException(Localise.format("Could not read password - %1$s", ioe.getMessage()));
            }
            region = (String) Configs.get(AWS_REGION_STARTUP);
        }
        else
        {
            accessKeyId = (String) Configs.get(AWS_ACCESS_KEY_ID);
            accessKeySecret = (String) Configs.get(AWS_SECRET_ACCESS_KEY);
            region = (String) Configs.get(AWS_REGION);
        }

        // Credentials are fixed here; later changes to the key or secret config do not reach
        // clients built from this object.
        BasicAWSCredentials credentials = new BasicAWSCredentials(accessKeyId, accessKeySecret);
        credentialsProvider = new AWSStaticCredentialsProvider(credentials);
    }

    /**
     * Returns a new mutable list on each call, which validateConfigs relies on when it appends the
     * caller's extra names.
     */
    public static List<String> getConfigNames(boolean startup)
    {
        List<String> configNames = new ArrayList<>();

        if (startup)
        {
            Collections.addAll(configNames, AWS_ACCESS_KEY_ID_STARTUP, AWS_SECRET_ACCESS_KEY_STARTUP, AWS_REGION_STARTUP);
        }
        else
        {
            Collections.addAll(configNames, AWS_ACCESS_KEY_ID, AWS_SECRET_ACCESS_KEY, AWS_REGION);
        }

        return configNames;
    }

    /**
     * Returns the names whose value is null or empty, required keys first and then configNames in
     * order; an empty list means everything is set. Each value is cast to String, so a non-string
     * config value throws ClassCastException.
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

    public String getProfile()
    {
        return profile;
    }

    public boolean hasProfile()
    {
        return !StringUtils.isNullOrEmpty(profile);
    }

    /**
     * The endpoint config is read on the first call only, not at construction, so it must be set
     * before the first request for the client.
     */
    public AmazonDynamoDBClient getDBClient() throws ServiceException
    {
        if (dbClient == null)
        {
            try
            {
                AmazonDynamoDBClientBuilder clientBuilder = AmazonDynamoDBClientBuilder.standard();
                clientBuilder.withCredentials(credentialsProvider);
                String endpoint = (String) Configs.get(AWS_DYNAMODB_ENDPOINT);
                // The SDK builder takes a region or an endpoint configuration, not both; with an
                // endpoint, region serves as the signing region.
                if (StringUtils.isNullOrEmpty(endpoint))
                    clientBuilder.withRegion(region);
                else
                    clientBuilder.withEndpointConfiguration(new AwsClientBuilder.EndpointConfiguration(endpoint, region));
                // build returns the AmazonDynamoDB interface, so the cast gives callers the
                // concrete client type they use, such as for shutdown.
                dbClient = (AmazonDynamoDBClient) clientBuilder.build();
            }
            catch (SdkClientException sce)
            {
                // A build failure, such as no region, leaves dbClient null, so the next call tries
                // again.
                throw new ServiceException(sce);
            }
        }
        return dbClient;
    }

    public AmazonS3Client getS3Client() throws ServiceException
    {
        if (s3Client == null)
        {
            try
            {
                // Path-style access puts the bucket name in the URL path instead of the host name,
                // so a custom endpoint works without per-bucket DNS names.
                AmazonS3ClientBuilder clientBuilder = AmazonS3ClientBuilder.standard().withPathStyleAccessEnabled(true);
                clientBuilder.withCredentials(credentialsProvider);
                String endpoint = (String) Configs.get(AWS_S3_ENDPOINT);
                if (StringUtils.isNullOrEmpty(endpoint))
                    clientBuilder.withRegion(region);
                else
                    clientBuilder.withEndpointConfiguration(new AwsClientBuilder.EndpointConfiguration(endpoint, region));
                s3Client = (AmazonS3Client) clientBuilder.build();
            }
            catch (SdkClientException sce)
            {
                throw new ServiceException(sce);
            }
        }
        return s3Client;
    }
}
