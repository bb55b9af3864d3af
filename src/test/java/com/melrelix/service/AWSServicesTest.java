/*
 * Checks, against the DynamoDB, S3 and Cognito endpoints named by three environment variables,
 * that two servers use AWS for configuration, statuses and users. The test builds a Cognito user
 * pool with a custom data attribute, an admin group, an admin-auth client and two users, one with
 * a permanent password and one still on its temporary one. It then starts a server with
 * MELRELIX_FORCE_START and an agent, and checks the login outcomes and a job run. Next it creates
 * a user through an AWSUserService on a connection's Hazelcast instance, and starts a second
 * server with the same settings. runJob creates an echo command job on this host, starts it, polls
 * its history for a success and checks the job's output.
 */
package com.melrelix.service;

import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.client.builder.AwsClientBuilder;
import com.amazonaws.services.cognitoidp.AWSCognitoIdentityProvider;
import com.amazonaws.services.cognitoidp.AWSCognitoIdentityProviderClientBuilder;
import com.amazonaws.services.cognitoidp.model.AdminAddUserToGroupRequest;
import com.amazonaws.services.cognitoidp.model.AdminCreateUserRequest;
import com.amazonaws.services.cognitoidp.model.AdminSetUserPasswordRequest;
import com.amazonaws.services.cognitoidp.model.AttributeType;
import com.amazonaws.services.cognitoidp.model.CreateGroupRequest;
import com.amazonaws.services.cognitoidp.model.CreateUserPoolClientRequest;
import com.amazonaws.services.cognitoidp.model.CreateUserPoolRequest;
import com.amazonaws.services.cognitoidp.model.MessageActionType;
import com.amazonaws.services.cognitoidp.model.SchemaAttributeType;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDBClientBuilder;
import com.amazonaws.services.dynamodbv2.document.DynamoDB;
import com.melrelix.agent.AgentProcess;
import com.melrelix.core.Configs;
import com.melrelix.core.Name;
import com.melrelix.core.NetUtils;
import com.melrelix.core.Program;
import com.melrelix.core.Role;
import com.melrelix.core.job.Command;
import com.melrelix.core.job.CommandJob;
import com.melrelix.core.job.Job;
import com.melrelix.core.job.Status;
import com.melrelix.core.user.User;
import com.melrelix.messaging.CommandConnection;
import com.melrelix.messaging.Connection;
import com.melrelix.messaging.ConnectionException;
import com.melrelix.messaging.message.JobCommand;
import com.melrelix.messaging.message.JobControl;
import com.melrelix.messaging.message.JobHistoryQuery;
import com.melrelix.messaging.message.JobOutputQuery;
import com.melrelix.messaging.message.Response;
import com.melrelix.server.ServerProcess;
import com.melrelix.service.aws.AWSUserService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

/**
 * Two servers with the AWS configuration, status and user services, set from the environment as
 * the README says, against the local stand-ins that .ci/run starts (MELRELIX_TEST_DYNAMODB,
 * MELRELIX_TEST_S3 and MELRELIX_TEST_COGNITO, their endpoints); skipped without them.
 */
class AWSServicesTest
{
    /**
     * Given both to the local clients and, as AWS_REGION, to the servers.
     */
    private static final String REGION = "us-east-1";
    /** s3rver's keys; the other stand-ins take any. */
    private static final BasicAWSCredentials KEYS = new BasicAWSCredentials("S3RVER", "S3RVER");

    /**
     * Points any AWS client builder at an endpoint with the fixed keys, so the Cognito and
     * DynamoDB builders share one setup.
     */
    private static <T extends AwsClientBuilder<T, ?>> T at(T builder, String endpoint)
    {
        return builder.withCredentials(new AWSStaticCredentialsProvider(KEYS)).withEndpointConfiguration(new AwsClientBuilder.EndpointConfiguration(endpoint, REGION));
    }

    /**
     * A wrong password or a refused user surfaces as a ConnectionException from the constructor,
     * which the assertThrows calls below rely on.
     */
    private static CommandConnection logIn(String name, String password) throws ConnectionException
    {
        return new CommandConnection(name, password, Connection.Type.CLI, null, null);
    }

    /**
     * Puts the response and the server's output in the failure message.
     */
    private static void assertSuccess(Response response, ServerProcess server)
    {
        assertTrue(response.getResult().wasSuccess(), response + "\n" + server.getOutput());
    }

    /** Logs in and runs a command job, through whichever server answers, and checks its history and output. */
    private static void runJob(String userName, Name name, ServerProcess server) throws Exception
    {
        // Password-1 is the permanent password set for the pool user.
        CommandConnection user = logIn(userName, "Password-1");
        try
        {
            runJob(user, name, server);
        }
        finally
        {
            user.close();
        }
    }

    private static void runJob(CommandConnection user, Name name, ServerProcess server) throws Exception
    {
        // The job runs /bin/echo with the last part of its name, on this host and as the current
        // OS user, so the local agent can run it.
        assertSuccess(user.sendReceive(new JobCommand(new CommandJob(name).setHostName(NetUtils.getHostName())
            .setUserName(Program.getUserName()).setCommand(new Command("/bin/echo " + name.getName())), JobCommand.Action.CREATE)), server);
        // Starting the job by hand means the test does not wait for any schedule.
        assertSuccess(user.sendReceive(new JobControl(name, Job.Action.START)), server);
        JobHistoryQuery query = new JobHistoryQuery(name, 0L, -1L);
        // Polls the history for up to 30 s until any run has succeeded.
        assertTrue(ServerProcess.waitFor(() -> ((JobHistoryQuery.Response) user.sendReceive(query)).getStatuses().stream()
            .anyMatch(s -> s.getResult() == Status.Result.SUCCESS), 30_000), server.getOutput());
        List<Status> statuses = ((JobHistoryQuery.Response) user.sendReceive(query)).getStatuses();
        // The last status's timestamp selects the run whose output is queried.
        JobOutputQuery.Response output = (JobOutputQuery.Response) user.sendReceive(new JobOutputQuery(name, statuses.get(statuses.size() - 1).getTimestamp()));
        assertSuccess(output, server);
        // echo prints its argument, so the first line must equal the name; for /aws/first that is
        // "first".
        assertEquals(name.getName(), output.getOutput().getFirstLine());
    }

    @Test
    void serversShareTheActiveListStoreStatusesAndLogInPoolUsers() throws Exception
    {
        String dynamodb = System.getenv("MELRELIX_TEST_DYNAMODB"), s3 = System.getenv("MELRELIX_TEST_S3"), cognito = System.getenv("MELRELIX_TEST_COGNITO");
        // The test is skipped unless all three endpoints are given.
        assumeTrue(dynamodb != null && s3 != null && cognito != null, "no AWS stand-ins");

        // The pool as the README describes it: the custom attribute data, a group per role and an admin client.
        String id = UUID.randomUUID().toString().substring(0, 8), user = "user" + id + "@example.com", expired = "expired" + id + "@example.com";
        AWSCognitoIdentityProvider pools = at(AWSCognitoIdentityProviderClientBuilder.standard(), cognito).build();
        // The pool gets a mutable string attribute named data.
        String pool = pools.createUserPool(new CreateUserPoolRequest().withPoolName("melrelix" + id)
            .withSchema(new SchemaAttributeType().withName("data").withAttributeDataType("String").withMutable(true))).getUserPool().getId();
        // The client allows admin user-password authentication only.
        String client = pools.createUserPoolClient(new CreateUserPoolClientRequest().withUserPoolId(pool).withClientName("admin")
            .withExplicitAuthFlows("ALLOW_ADMIN_USER_PASSWORD_AUTH")).getUserPoolClient().getClientId();
        // A group named after the admin role, so pool members in it hold that role.
        pools.createGroup(new CreateGroupRequest().withUserPoolId(pool).withGroupName(Role.ADMIN_NAME));
        // Both users start on a temporary password, and SUPPRESS means no invitation message is
        // sent.
        for (String name : new String[] {user, expired})
            pools.adminCreateUser(new AdminCreateUserRequest().withUserPoolId(pool).withUsername(name).withTemporaryPassword("Temporary-1")
                .withMessageAction(MessageActionType.SUPPRESS).withUserAttributes(new AttributeType().withName("email").withValue(name),
                    new AttributeType().withName("given_name").withValue("Pool"), new AttributeType().withName("family_name").withValue("User")));
        // Only the first user gets a permanent password; the second stays on the temporary one, so
        // its login must be refused.
        pools.adminSetUserPassword(new AdminSetUserPasswordRequest().withUserPoolId(pool).withUsername(user).withPassword("Password-1").withPermanent(true));
        // Membership of the admin group makes this user an administrator.
        pools.adminAddUserToGroup(new AdminAddUserToGroupRequest().withUserPoolId(pool).withUsername(user).withGroupName(Role.ADMIN_NAME));

        String cluster = "aws-" + UUID.randomUUID(), config = "config" + id;
        int port = ServerProcess.freePort();
        // Map.of takes at most ten pairs, and this one has ten, so the other four go in with
        // putAll on a HashMap copy, which can be changed.
        Map<String, String> environment = new HashMap<>(Map.of("AWS_ACCESS_KEY_ID", KEYS.getAWSAccessKeyId(), "AWS_SECRET_ACCESS_KEY", KEYS.getAWSSecretKey(),
            "AWS_REGION", REGION, "AWS_DYNAMODB_ENDPOINT", dynamodb, "AWS_S3_ENDPOINT", s3, "AWS_COGNITO_ENDPOINT", cognito,
            "AWS_TABLE_CONFIG", config, "MELRELIX_STATUS_SERVICE", "aws", "AWS_COGNITO_POOL_ID", pool, "AWS_COGNITO_CLIENT_ADMIN_ID", client));
        environment.putAll(Map.of("AWS_TABLE_CURRENT", "current" + id, "AWS_TABLE_HISTORY", "history" + id, "AWS_S3_BUCKET", "output" + id));
        // Only the first server gets MELRELIX_FORCE_START; the joining server starts with the
        // plain environment.
        Map<String, String> first = new HashMap<>(environment);
        first.put("MELRELIX_FORCE_START", "true");

        // These static settings point the test's own connections at the first server.
        Configs.set(Configs.CLUSTER_NAME, cluster);
        Configs.set(Configs.SERVER_NAMES, ServerProcess.localHost() + ":" + port);
        ServerProcess server = ServerProcess.start(ServerProcess.newDataDir("melrelix-aws"), cluster, port, first);
        server.waitForStart();
        // The agent joins through the same address and runs the jobs on this machine.
        try (server; AgentProcess agent = new AgentProcess(cluster, ServerProcess.localHost() + ":" + port))
        {
            agent.waitForStart();
            for (String service : new String[] {"Configuration service: AWS", "Status service: AWS - connected", "User service: AWS - connected"})
                assertTrue(server.getOutput().contains(service), server.getOutput());

            // A wrong password is refused.
            assertThrows(ConnectionException.class, () -> logIn(user, "Wrong-1"));
            // The user still on its temporary password is refused, and the message names that
            // user.
            ConnectionException refused = assertThrows(ConnectionException.class, () -> logIn(expired, "Temporary-1"));
            assertTrue(refused.getMessage().contains(expired + " is"), refused.getMessage());
            runJob(user, Name.parse("/aws/first"), server);

            // A user service on the cluster's shared caches: a user created with a role has it.
            CommandConnection connection = logIn(user, "Password-1");
            // Registers AWSUserService's configuration keys so they can be set here.
            Configs.addConfigs(AWSUserService.class);
            try
            {
                // Each key is filled from the environment variable with its name in upper case and
                // dots turned to underscores.
                for (String name : new String[] {AWSUserService.AWS_ACCESS_KEY_ID, AWSUserService.AWS_SECRET_ACCESS_KEY, AWSUserService.AWS_REGION,
                    AWSUserService.AWS_COGNITO_ENDPOINT, AWSUserService.AWS_COGNITO_POOL_ID, AWSUserService.AWS_COGNITO_CLIENT_ADMIN_ID})
                    Configs.set(name, environment.get(name.toUpperCase().replace('.', '_')));
                // The service is built on the connection's Hazelcast instance, so it works through
                // the cluster's shared caches.
                AWSUserService users = new AWSUserService(connection.getHazelcast());
                users.connect();
                User created = new User("created" + id + "@example.com");
                created.setProperty("firstName", "Created");
                created.setProperty("lastName", "User");
                created.addRole(Role.ADMIN_NAME);
                // The created user must come back with the role it was given.
                assertTrue(users.createUser(created, "Password-1").hasRole(Role.ADMIN_NAME));
            }
            finally
            {
                // The pool id is cleared so later code in this JVM does not reach the pool.
                Configs.set(AWSUserService.AWS_COGNITO_POOL_ID, "");
                connection.close();
            }

            // The second server joins the same cluster with the same AWS settings but without
            // forced start.
            try (ServerProcess joined = ServerProcess.start(ServerProcess.newDataDir("melrelix-aws"), cluster, port, environment))
            {
                joined.waitForStart();
                for (String service : new String[] {"Status service: AWS - connected", "User service: AWS - connected"})
                    assertTrue(joined.getOutput().contains(service), joined.getOutput());
                // Reads the active server list from the configuration table, where it is stored as
                // one space-separated value.
                String active = new DynamoDB(at(AmazonDynamoDBClientBuilder.standard(), dynamodb).build()).getTable(config)
                    .getItem("name", "MELRELIX_SERVER_NAMES_ACTIVE").getString("value");
                // Two names are expected, one for each running server.
                assertEquals(2, active.split(" ").length, active);
                // Each log in and command goes to either server.
                for (int i = 0; i < 3; i++)
                    runJob(user, Name.parse("/aws/job" + i), joined);
                // The joined server must stop cleanly before the first one is closed.
                assertEquals(0, joined.stop(), joined.getOutput());
            }
        }
    }
}
