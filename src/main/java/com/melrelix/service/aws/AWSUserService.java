/*
 * Implements the user service on top of an Amazon Cognito user pool, where Cognito groups act as
 * roles and an optional Yubico one-time-password check sits beside normal passwords. init reads
 * the configuration and builds the Cognito client, and builds the Yubico client when both Yubico
 * settings are present. Reads go through the inner UserCache and RoleCache. These reload the whole
 * pool once their period lapses and live either in local maps or in Hazelcast maps shared across a
 * cluster. Write methods call Cognito first and then patch the caches. User objects are rebuilt
 * from Cognito attributes plus the JSON in custom:data that getUserAttributes writes.
 */
package com.melrelix.service.aws;

import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.client.builder.AwsClientBuilder;
import com.amazonaws.services.cognitoidp.AWSCognitoIdentityProviderClient;
import com.amazonaws.services.cognitoidp.AWSCognitoIdentityProviderClientBuilder;
import com.amazonaws.services.cognitoidp.model.AdminAddUserToGroupRequest;
import com.amazonaws.services.cognitoidp.model.AdminCreateUserRequest;
import com.amazonaws.services.cognitoidp.model.AdminDeleteUserRequest;
import com.amazonaws.services.cognitoidp.model.AdminGetUserRequest;
import com.amazonaws.services.cognitoidp.model.AdminGetUserResult;
import com.amazonaws.services.cognitoidp.model.AdminInitiateAuthRequest;
import com.amazonaws.services.cognitoidp.model.AdminInitiateAuthResult;
import com.amazonaws.services.cognitoidp.model.AdminRemoveUserFromGroupRequest;
import com.amazonaws.services.cognitoidp.model.AdminRespondToAuthChallengeRequest;
import com.amazonaws.services.cognitoidp.model.AdminUpdateUserAttributesRequest;
import com.amazonaws.services.cognitoidp.model.AttributeType;
import com.amazonaws.services.cognitoidp.model.AuthFlowType;
import com.amazonaws.services.cognitoidp.model.ChallengeNameType;
import com.amazonaws.services.cognitoidp.model.ChangePasswordRequest;
import com.amazonaws.services.cognitoidp.model.ConfirmForgotPasswordRequest;
import com.amazonaws.services.cognitoidp.model.ExpiredCodeException;
import com.amazonaws.services.cognitoidp.model.ForgotPasswordRequest;
import com.amazonaws.services.cognitoidp.model.GroupType;
import com.amazonaws.services.cognitoidp.model.InvalidParameterException;
import com.amazonaws.services.cognitoidp.model.InvalidPasswordException;
import com.amazonaws.services.cognitoidp.model.LimitExceededException;
import com.amazonaws.services.cognitoidp.model.ListGroupsRequest;
import com.amazonaws.services.cognitoidp.model.ListGroupsResult;
import com.amazonaws.services.cognitoidp.model.ListUsersInGroupRequest;
import com.amazonaws.services.cognitoidp.model.ListUsersInGroupResult;
import com.amazonaws.services.cognitoidp.model.ListUsersRequest;
import com.amazonaws.services.cognitoidp.model.ListUsersResult;
import com.amazonaws.services.cognitoidp.model.MessageActionType;
import com.amazonaws.services.cognitoidp.model.NotAuthorizedException;
import com.amazonaws.services.cognitoidp.model.ResourceNotFoundException;
import com.amazonaws.services.cognitoidp.model.UserType;
import com.melrelix.core.CollectionUtils;
import com.melrelix.core.Configs;
import com.melrelix.core.Filter;
import com.melrelix.core.License;
import com.melrelix.core.Localise;
import com.melrelix.core.LogUtils;
import com.melrelix.core.MailUtils;
import com.melrelix.core.Name;
import com.melrelix.core.Period;
import com.melrelix.core.Role;
import com.melrelix.core.ServiceException;
import com.melrelix.core.StringUtils;
import com.melrelix.core.config.IntegerConfig;
import com.melrelix.core.config.PeriodConfig;
import com.melrelix.core.config.StringConfig;
import com.melrelix.core.user.User;
import com.melrelix.core.user.UserService;
import com.hazelcast.core.HazelcastInstance;
import com.yubico.client.v2.VerificationResponse;
import com.yubico.client.v2.YubicoClient;

import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.logging.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The inner caches reach the outer cognitoClient, poolId and cachePeriod through
 * AWSUserService.this, so they depend on init having set those fields.
 */
public class AWSUserService extends UserService {

	static final Logger logger = LogUtils.getLogger(AWSUserService.class);

	// service name
	public static final String SERVICE_NAME = "AWS";

	// service config properties
	@StringConfig.Annotation
	public static final String AWS_ACCESS_KEY_ID = "aws.access.key.id";
	@StringConfig.Annotation(secret = true)
	public static final String AWS_SECRET_ACCESS_KEY = "aws.secret.access.key";
	@StringConfig.Annotation
	public static final String AWS_REGION = "aws.region";
	/**
	 * When set, this URL replaces the regional endpoint, and the region config then serves only as
	 * the signing region; see init.
	 */
	@StringConfig.Annotation(description = "The Cognito endpoint, such as a local stand-in's URL; none for AWS's own.")
	public static final String AWS_COGNITO_ENDPOINT = "aws.cognito.endpoint";
	@StringConfig.Annotation
	public static final String AWS_COGNITO_POOL_ID = "aws.cognito.pool.id";
	@StringConfig.Annotation
	public static final String AWS_COGNITO_CLIENT_ADMIN_ID = "aws.cognito.client.admin.id";
	@StringConfig.Annotation
	public static final String AWS_COGNITO_CLIENT_RESET_ID = "aws.cognito.client.reset.id";
	@StringConfig.Annotation(secret = true)
	public static final String AWS_COGNITO_CLIENT_RESET_SECRET = "aws.cognito.client.reset.secret";
	/**
	 * Read in init as milliseconds. It is how long both caches serve data before the next read
	 * reloads the whole pool.
	 */
	@PeriodConfig.Annotation(defaultValue = "15 minutes")
	public static final String AWS_COGNITO_CACHE_PERIOD = "aws.cognito.refresh.period";
	/**
	 * Yubico support is switched on only when both this id and YUBICO_SECRET are set. Otherwise
	 * yubicoClient stays null and every password goes to Cognito.
	 */
	@IntegerConfig.Annotation(minValue = 1, hidden = true)
	public static final String YUBICO_ID = "yubico.id";
	@StringConfig.Annotation(secret = true, hidden = true)
	public static final String YUBICO_SECRET = "yubico.secret";

	// yubi key user id
	public static final String YUBICO_USER_ID = "yubiKeyId";

	// cognito user attribute names
	public static final String ATTRIBUTE_FIRST_NAME = "given_name";
	public static final String ATTRIBUTE_LAST_NAME = "family_name";
	public static final String ATTRIBUTE_EMAIL = "email";
	public static final String ATTRIBUTE_EMAIL_VERIFIED = "email_verified";
	/**
	 * Holds the JSON with description, properties, home and license that getUserAttributes writes
	 * and UserCache.createUser parses back.
	 */
	public static final String ATTRIBUTE_DATA = "custom:data";

	// cognito instance cognitoPool id
	private String poolId;

	// cognito client used for authentication/password change
	private String clientAdminId;

	// cognito client used for password reset
	private String clientResetId;
	/**
	 * Secret of the reset client. calculateSecretHash keys the HMAC with it for every
	 * forgot-password and confirm request.
	 */
	private String clientResetSecret;

	// cognito client
	private AWSCognitoIdentityProviderClient cognitoClient;

	// yubico details
	private YubicoClient yubicoClient = null;

	// hazelcast instance
	private HazelcastInstance hazelcast;

	// local user and role caches
	private long cachePeriod;
	/**
	 * Both caches are built in the constructor, before init, but they only query Cognito once the
	 * service reports it is connected.
	 */
	private UserCache users;
	private RoleCache roles;


	// base user service interface

	public AWSUserService() {
		// Without Hazelcast the caches use plain maps and a local lock, so their data belongs to
		// this instance alone.
		this(null);
	}

	/**
	 * hazelcast may be null. Both caches receive the same instance and choose their storage from
	 * it.
	 */
	public AWSUserService(HazelcastInstance hazelcast) {
		super(SERVICE_NAME);

		this.hazelcast = hazelcast;

		// allocate caches
		this.roles = new RoleCache(hazelcast);
		this.users = new UserCache(hazelcast);
	}

	@Override
	protected void init() throws ServiceException {
		super.init();

		// get the cognito configs
		String[] names = new String[] {
				AWS_ACCESS_KEY_ID,
				AWS_SECRET_ACCESS_KEY
		};
		// Only the access key pair is checked here.
		for (String name : names) {
			if (StringUtils.isNullOrEmpty((String)Configs.get(name)))
				throw new ServiceException(Localise.format("Configuration variable undefined - %1$s", name));
		}

		// These four values are read without a check and passed into Cognito requests as they are,
		// so a null shows up only when a request uses it.
		this.poolId = (String)Configs.get(AWS_COGNITO_POOL_ID);
		this.clientAdminId = (String)Configs.get(AWS_COGNITO_CLIENT_ADMIN_ID);
		this.clientResetId = (String)Configs.get(AWS_COGNITO_CLIENT_RESET_ID);
		this.clientResetSecret = (String)Configs.get(AWS_COGNITO_CLIENT_RESET_SECRET);

		AWSCognitoIdentityProviderClientBuilder builder = AWSCognitoIdentityProviderClientBuilder.standard();
		BasicAWSCredentials credentials = new BasicAWSCredentials((String)Configs.get(AWS_ACCESS_KEY_ID),
				(String)Configs.get(AWS_SECRET_ACCESS_KEY));
		builder.withCredentials(new AWSStaticCredentialsProvider(credentials));

		String region = (String)Configs.get(AWS_REGION);
		String endpoint = (String)Configs.get(AWS_COGNITO_ENDPOINT);
		// An explicit endpoint wins over a plain region, and the region is then passed only as the
		// endpoint's signing region. With neither set, the standard builder falls back to the
		// SDK's default region lookup.
		if (!StringUtils.isNullOrEmpty(endpoint))
			builder.withEndpointConfiguration(new AwsClientBuilder.EndpointConfiguration(endpoint, region));
		else if (!StringUtils.isNullOrEmpty(region))
			builder.withRegion(region);

		// build() returns the interface type; the cast fixes the field to the concrete client
		// class.
		this.cognitoClient = (AWSCognitoIdentityProviderClient)builder.build();

		// create yubico client support
		Integer yubicoId = (Integer)Configs.get(YUBICO_ID);
		String yubicoSecret = (String)Configs.get(YUBICO_SECRET);
		// Both values must be present. A partial Yubico setup leaves yubicoClient null, and
		// isYubikeyOTP then answers false for every password.
		if (yubicoId != null && yubicoSecret != null) {
			try {
				this.yubicoClient = YubicoClient.getClient(yubicoId, yubicoSecret);
			} catch (Exception e) {
				throw new ServiceException(Localise.format("Yubico exception: %s", e.getMessage()));
			}
		}

		// set cache expiry
		this.cachePeriod = ((Period)Configs.get(AWS_COGNITO_CACHE_PERIOD)).getMilliseconds();
	}

	/**
	 * Login entry point. It returns the User on success and null on every failure. A
	 * NotAuthorizedException, which is what a wrong password raises, is dropped without logging;
	 * any other exception is logged. The null new password means no password change happens.
	 */
	public User authenticateUser(String name, String password) {
		try {
			return authenticateUser(name, password, null);
		} catch (NotAuthorizedException e) {
		} catch (Exception e) {
			Localise.logError(logger, "Unexpected exception - %s", e.getMessage());
		}
		return null;
	}

	/**
	 * Verifies the current password and sets the new one in a single call to the private
	 * authenticateUser. Unlike login, failures become ServiceExceptions carrying a Reason, so
	 * callers can tell a wrong current password from a rejected new one.
	 */
	public void changePassword(String name, String password, String newPassword) throws ServiceException {
		if (!isConnected()) {
			ServiceException e = new ServiceException("Not connected");
			e.setReason(ServiceException.Reason.NOT_CONNECTED);
			throw e;
		}

		// Passing false lets a cached user suffice here; authenticateUser then fetches the user
		// fresh from Cognito anyway.
		if (users.getUser(name, false) == null) {
			ServiceException e = new ServiceException("Unknown user");
			e.setReason(ServiceException.Reason.UNKNOWN_USER);
			throw e;
		}

		// try and authenticate user
		try {
			authenticateUser(name, password, newPassword);
			return;
		} catch (Exception cause) {
			String message = cause.getMessage();
			ServiceException e;

			if (cause instanceof NotAuthorizedException) {
				e = new ServiceException("Incorrect current password", cause);
				e.setReason(ServiceException.Reason.INVALID_PASSWORD);
			} else if (cause instanceof InvalidParameterException) {
				// Shortens validation text. For a message containing "...: Member must have length
				// greater than or equal to 6 (Service: ...)", the eight characters of ": Member"
				// are dropped and everything from " (Service" is cut, which gives "New password
				// must have length greater than or equal to 6".
				int i = message.indexOf(": Member");
				if (i >= 0)
					message = "New password " + message.substring(i + 8);
				i = message.indexOf(" (Service");
				if (i > 0)
					message = message.substring(0, i);
				e = new ServiceException(message, cause);
				e.setReason(ServiceException.Reason.INVALID_NEW_PASSWORD);
			} else if (cause instanceof InvalidPasswordException) {
				// Policy errors are trimmed the same way. For "...: Password does not conform to
				// policy: Password not long enough (Service: ...)", the first ": P" is replaced by
				// "New p", which gives "New password does not conform to policy: Password not long
				// enough".
				int i = message.indexOf(": P");
				if (i >= 0)
					message = "New p" + message.substring(i + 3);
				i = message.indexOf(" (Service");
				if (i > 0)
					message = message.substring(0, i);
				e = new ServiceException(message, cause);
				e.setReason(ServiceException.Reason.INVALID_NEW_PASSWORD);
			} else {
				e = new ServiceException(cause);
			}

			throw e;
		}
	}

	/**
	 * Starts the forgot-password flow through the reset client, whose requests need the secret
	 * hash. The user is fetched fresh from Cognito first, so an unknown name fails before any
	 * request is sent.
	 */
	public void resetPassword(String name) throws ServiceException {
		if (!isConnected()) {
			ServiceException e = new ServiceException("Not connected");
			e.setReason(ServiceException.Reason.NOT_CONNECTED);
			throw e;
		}

		User user = users.getUser(name, true);
		if (user == null) {
			ServiceException e = new ServiceException("Unknown user");
			e.setReason(ServiceException.Reason.UNKNOWN_USER);
			throw e;
		}

		ForgotPasswordRequest request = new ForgotPasswordRequest()
				.withClientId(clientResetId)
				.withUsername(name)
				.withSecretHash(calculateSecretHash(name));

		try {
			cognitoClient.forgotPassword(request);
			return;
		} catch (Exception cause) {
			String message = cause.getMessage();
			ServiceException e;

			// Every InvalidParameterException gets the UNVERIFIED_EMAIL reason. Only the text
			// differs: it becomes a localised message when the original contains ": Cannot".
			if (cause instanceof InvalidParameterException) {
				int i = message.indexOf(": Cannot");
				if (i > 0)
					message = Localise.format("User %s does not have a verified email address", name);
				e = new ServiceException(message, cause);
				e.setReason(ServiceException.Reason.UNVERIFIED_EMAIL);
			} else if (cause instanceof LimitExceededException) {
				// Keeps only the sentence after ": ". For example, "...: Attempt limit exceeded,
				// please try after some time. (Service: ...)" becomes "Attempt limit exceeded,
				// please try after some time".
				int i = message.indexOf(": Attempt");
				if (i > 0)
					message = message.substring(i + 2);
				i = message.indexOf(". (Service");
				if (i > 0)
					message = message.substring(0, i);
				e = new ServiceException(message, cause);
				e.setReason(ServiceException.Reason.UNVERIFIED_EMAIL);
			} else {
				e = new ServiceException(cause);
			}

			throw e;
		}
	}

	/**
	 * Completes the flow started by resetPassword(name). Here token is the confirmation code, and
	 * the same reset client id and secret hash must accompany it.
	 */
	public void resetPassword(String name, String token, String newPassword) throws ServiceException {
		if (!isConnected()) {
			ServiceException e = new ServiceException("Not connected");
			e.setReason(ServiceException.Reason.NOT_CONNECTED);
			throw e;
		}

		User user = users.getUser(name, true);
		if (user == null) {
			ServiceException e = new ServiceException("Unknown user");
			e.setReason(ServiceException.Reason.UNKNOWN_USER);
			throw e;
		}

		ConfirmForgotPasswordRequest request = new ConfirmForgotPasswordRequest()
				.withClientId(clientResetId)
				.withUsername(name)
				.withConfirmationCode(token)
				.withPassword(newPassword)
				.withSecretHash(calculateSecretHash(name));

		try {
			cognitoClient.confirmForgotPassword(request);
			return;
		} catch (Exception cause) {
			String message = cause.getMessage();
			ServiceException e;

			// Only an expired code gets a reason of its own, INVALID_PASSWORD, with the trailing
			// service details cut from its text; every other failure is wrapped unchanged.
			if (cause instanceof ExpiredCodeException) {
				int i = message.indexOf(" Invalid");
				if (i > 0)
					message = message.substring(i + 2);
				i = message.indexOf(". (Service");
				if (i > 0)
					message = message.substring(0, i);
				e = new ServiceException(message, cause);
				e.setReason(ServiceException.Reason.INVALID_PASSWORD);
			} else {
				e = new ServiceException(cause);
			}

			throw e;
		}
	}

	/**
	 * Shared core of login, password change and account creation. It returns null when not
	 * connected, when the user is unknown, when a Yubico check fails or when Cognito raises an
	 * unexpected challenge. Cognito errors such as a wrong password are thrown to the caller. A
	 * non-empty newPassword also changes the password and marks the email verified.
	 */
	private User authenticateUser(String name, String password, String newPassword) throws Exception
	{
		if (!isConnected())
			return null;

		// check the user name
		User user = users.getUser(name, true);
		if (user == null)
			return null;

		// check for yubikey password
		if (isYubikeyOTP(user, password)) {
			// yubico password
			if (!StringUtils.isNullOrEmpty(newPassword)) {
				// A Yubico OTP has no stored password behind it, so a change request is refused
				// before the OTP is checked.
				Localise.logDebug(logger, "Yubikey password change attempted - %1$s", name);
				throw new ServiceException(Localise.format("Cannot change yubikey password"));
			}

			// verify the yubico OTP
			try {
				// Asks the Yubico validation service about the OTP. A non-OK status means a failed
				// login, while transport errors become ServiceExceptions.
				VerificationResponse response = yubicoClient.verify(password);
				if (!response.isOk())
					return null;
			} catch (Exception e) {
				throw new ServiceException(Localise.format("Yubico exception: %s", e.getMessage()));
			}

			try {
				// isYubikeyOTP only checked the prefix. This compares the key's full public id
				// with the stored yubiKeyId, so an OTP from a key whose id merely starts with the
				// stored value is rejected.
				if (YubicoClient.getPublicId(password).equals(user.getProperty(YUBICO_USER_ID)))
					return user;
				return null;
			} catch (Exception e) {
				throw new ServiceException(Localise.format("Unexpected exception: %s", e.getMessage()));
			}
		}

		// standard password

		// check the username and password
		AdminInitiateAuthRequest authRequest = new AdminInitiateAuthRequest()
				.withUserPoolId(poolId)
				.withClientId(clientAdminId)
				.withAuthFlow(AuthFlowType.ADMIN_NO_SRP_AUTH)
				.addAuthParametersEntry("USERNAME", name)
				.addAuthParametersEntry("PASSWORD", password);
		// ADMIN_NO_SRP_AUTH sends the plain password under admin credentials. A wrong password
		// surfaces here as a thrown NotAuthorizedException.
		AdminInitiateAuthResult authenticationResult = cognitoClient.adminInitiateAuth(authRequest);

		// check the challenge
		String challenge = authenticationResult.getChallengeName();
		// A challenge means no tokens were issued yet. Only NEW_PASSWORD_REQUIRED, raised while an
		// account still has a temporary password, is handled; any other challenge fails the login.
		if (challenge != null && challenge.length() > 0) {
			// check the challenge
			if (!ChallengeNameType.NEW_PASSWORD_REQUIRED.name().equals(challenge)) {
				logger.error(Localise.format("unexpected challenge: %s", challenge));
				return null;
			}

			// Answering the challenge with the session from the first call makes newPassword
			// permanent; createUser relies on this to replace its temporary password.
			if (!StringUtils.isNullOrEmpty(newPassword)) {
				// process the challenge
				AdminRespondToAuthChallengeRequest challengeRequest = new AdminRespondToAuthChallengeRequest()
						.withChallengeName(ChallengeNameType.NEW_PASSWORD_REQUIRED)
						.withUserPoolId(poolId)
						.withClientId(clientAdminId)
						.withSession(authenticationResult.getSession())
						.addChallengeResponsesEntry("USERNAME", name)
						.addChallengeResponsesEntry("NEW_PASSWORD", newPassword);
				// The access token is read and discarded; this call is made for its effect of
				// setting the password.
				cognitoClient.adminRespondToAuthChallenge(challengeRequest).getAuthenticationResult().getAccessToken();
			} else {
				// user needs to change password
				user.setStatus(User.Status.UNVERIFIED);
			}
		} else if (!StringUtils.isNullOrEmpty(newPassword)) {
			// get the access token
			String accessToken = authenticationResult.getAuthenticationResult().getAccessToken();
			// Without a challenge, tokens were returned, so the ordinary change request is
			// authorised by the user's own access token together with the old password.
			ChangePasswordRequest changeRequest = new ChangePasswordRequest()
					.withAccessToken(accessToken)
					.withPreviousPassword(password)
					.withProposedPassword(newPassword);
			cognitoClient.changePassword(changeRequest);
		}

		// Runs after either kind of password change, so an account that has had its password set
		// this way ends up with email_verified true.
		if (!StringUtils.isNullOrEmpty(newPassword)) {
			AdminUpdateUserAttributesRequest attributesRequest = new AdminUpdateUserAttributesRequest()
					.withUserPoolId(poolId)
					.withUsername(name)
					.withUserAttributes(new AttributeType()
							.withName(ATTRIBUTE_EMAIL_VERIFIED)
							.withValue("true"));
			cognitoClient.adminUpdateUserAttributes(attributesRequest);
		}

		// user is authenticated
		return user;
	}

	/**
	 * Decides whether a password goes to Yubico instead of Cognito. Yubico must be configured, the
	 * user must carry a yubiKeyId property, and the password must begin with that id and have a
	 * valid OTP shape. Anything else is treated as an ordinary password.
	 */
	private boolean isYubikeyOTP(User user, String password) {
		if (yubicoClient == null)
			return false;

		String id = (String)user.getProperty(YUBICO_USER_ID);
		if (StringUtils.isNullOrEmpty(id))
			return false;

		if (!password.startsWith(id))
			return false;

		return YubicoClient.isValidOTPFormat(password);
	}

	public User getUser(String name, boolean refresh) {
		return this.users.getUser(name, refresh);
	}

	/**
	 * A null filter returns every cached user; otherwise only users whose names match. The TreeSet
	 * orders the result by User's natural ordering.
	 */
	public Set<User> getUsers(Filter filter) {
		Set<User> userSet = new TreeSet<User>();

		for (User user : this.users.getUsers()) {
			if (filter != null) {
				if (!filter.matches(user.getName()))
					continue;
			}

			userSet.add(user);
		}

		return userSet;
	}

	/**
	 * Answers from the cache, which reloads only after expiry, so a user added elsewhere may be
	 * missed until then. createUser uses this for its duplicate check.
	 */
	public boolean isUser(String name) {
		return this.users.isUser(name);
	}

	/**
	 * Creates the Cognito account, then optionally sets its password and groups, and returns the
	 * user re-read from Cognito. The name must be an email address because it is also written as
	 * the email attribute.
	 */
	public User createUser(User user, String password) throws ServiceException {
		if (!isConnected()) {
			ServiceException e = new ServiceException("Not connected");
			e.setReason(ServiceException.Reason.NOT_CONNECTED);
			throw e;
		}

		String name = user.getName();
		Set<String> userRoles = user.getRoles();
		// Derived by StringUtils.hashString from the current time text. It is only used between
		// adminCreateUser and the challenge answer further down.
		String tmpPassword = StringUtils.hashString(new Date().toString());

		// check the user
		if (this.isUser(name))
			throw new ServiceException(Localise.format("User already exists"));

		// check the name is valid
		if (!MailUtils.isValidAddress(name))
			throw new ServiceException(Localise.format("User name is not a valid email address"));

		// check the user roles
		for (String role : userRoles) {
			// check list
			List<String> missingRoles = new ArrayList<String>();

			// check role
			if (!this.roles.isRole(role))
				missingRoles.add(role);

			// check result
			if (!missingRoles.isEmpty()) {
				if (missingRoles.size() == 1)
					throw new ServiceException(Localise.format("Role %s does not exist", StringUtils.join(" ", missingRoles)));
				throw new ServiceException(Localise.format("Roles %s do not exist", StringUtils.join(" ", missingRoles)));
			}
		}

		// check the name elements
		if (StringUtils.isNullOrEmpty((String)user.getProperty("firstName")))
			throw new ServiceException(Localise.format("%s property is undefined", "firstName"));

		if (StringUtils.isNullOrEmpty((String)user.getProperty("lastName")))
			throw new ServiceException(Localise.format("%s property is undefined", "lastName"));

		// create the user
		AdminCreateUserRequest createRequest = new AdminCreateUserRequest()
				.withUserPoolId(poolId)
				.withUsername(name)
				.withUserAttributes(getUserAttributes(user));

		// set temporary password (as cannot specify actual password)
		if (!StringUtils.isNullOrEmpty(password)) {
			// confirm the email address
			createRequest.getUserAttributes().add(new AttributeType().withName(ATTRIBUTE_EMAIL_VERIFIED).withValue("true"));

			// set the temporary password and suppress the email
			createRequest.withTemporaryPassword(tmpPassword)
					.withMessageAction(MessageActionType.SUPPRESS);
		}

		// creat the cognito user
		try {
			// Without a password no temporary password or message action is set, so Cognito
			// applies its own invitation handling. With one, the invitation is suppressed because
			// the password is set right after.
			cognitoClient.adminCreateUser(createRequest);
		} catch (Exception e) {
			Localise.logError(logger, "Could not create user %1$s - %2$s", name, e.getMessage());
			throw new ServiceException(e);
		}

		// set the actual password and change the password
		if (!StringUtils.isNullOrEmpty(password)) {
			try {
				// Logging in with the temporary password triggers NEW_PASSWORD_REQUIRED, which
				// authenticateUser answers with the real password. If this throws, the Cognito
				// account already exists with the temporary password.
				authenticateUser(name, tmpPassword, password);
			} catch (Exception e) {
				throw new ServiceException(e);
			}
		}

		// update the user roles
		if (!userRoles.isEmpty())
			addUserRoles(name, userRoles);

		// return the user
		return this.users.getUser(name, true);
	}

	/**
	 * Overwrites the email, name and custom data attributes from the given user, then aligns group
	 * membership with user.getRoles(). Roles are checked before any write, so an unknown role
	 * leaves Cognito untouched.
	 */
	public User updateUser(User user) throws ServiceException {
		if (!isConnected()) {
			ServiceException e = new ServiceException("Not connected");
			e.setReason(ServiceException.Reason.NOT_CONNECTED);
			throw e;
		}

		String name = user.getName();

		User cUser = this.getUser(name, true);
		if (cUser == null)
			throw new ServiceException(Localise.format("user does not exist"));

		// check the roles
		for (String role : user.getRoles()) {
			List<String> missingRoles = new ArrayList<String>();
			// A role missing from the role cache is still accepted when the current user already
			// holds it.
			if (!this.roles.isRole(role) && !cUser.hasRole(role))
				missingRoles.add(role);

			// check result
			if (!missingRoles.isEmpty())
				throw new ServiceException(Localise.format("role/s %s dot not exist", StringUtils.join(" ", missingRoles)));
		}

		// update the user attributes
		AdminUpdateUserAttributesRequest updateRequest = new AdminUpdateUserAttributesRequest()
				.withUserPoolId(poolId)
				.withUsername(name)
				.withUserAttributes(getUserAttributes(user));
		try {
			cognitoClient.adminUpdateUserAttributes(updateRequest);
		} catch (Exception e) {
			Localise.logError(logger, "Could not update attribute of user %1$s - %2$s", name, e.getMessage());
			throw new ServiceException(e);
		}

		// update the user roles
		Set<String> roles = CollectionUtils.not(user.getRoles(), cUser.getRoles());
		if (!roles.isEmpty())
			addUserRoles(name, roles);
		roles = CollectionUtils.not(cUser.getRoles(), user.getRoles());
		if (!roles.isEmpty())
			removeUserRoles(name, roles);

		// return the user
		return this.users.getUser(name, true);
	}

	/**
	 * Returns false for an unknown name without calling Cognito. The cache entry and role
	 * memberships are dropped only after Cognito accepts the delete.
	 */
	public boolean deleteUser(String name) throws ServiceException {
		if (!isConnected()) {
			ServiceException e = new ServiceException("Not connected");
			e.setReason(ServiceException.Reason.NOT_CONNECTED);
			throw e;
		}

		// This is the one-argument getUser inherited from UserService, not the cache lookup that
		// takes a refresh flag.
		User user = this.getUser(name);
		if (user == null)
			return false;

		// delete the user
		AdminDeleteUserRequest deleteRequest = new AdminDeleteUserRequest()
				.withUserPoolId(poolId)
				.withUsername(name);
		try {
			cognitoClient.adminDeleteUser(deleteRequest);
		} catch (Exception e) {
			Localise.logError(logger, "Unexpected exception deleting user %1$s - %2$s", name, e.getMessage());
			throw new ServiceException(e);
		}

		// delete from cache
		this.users.deleteUser(user);

		return true;
	}

	// get the cognito parameters form the local user object
	private Collection<AttributeType> getUserAttributes(User user) {
		// Builds the full attribute list sent on create and update. The email comes from the user
		// name and the given and family names from the firstName and lastName properties.
		// custom:data is added only when the JSON has at least one key; for a user with just a
		// description it would be {"description": ...}.
		List<AttributeType> attributes = new ArrayList<AttributeType>();

		// add the e-mail attribute
		attributes.add(new AttributeType()
				.withName(ATTRIBUTE_EMAIL)
				.withValue(user.getName()));

		// add name
		attributes.add(new AttributeType()
				.withName(ATTRIBUTE_FIRST_NAME)
				.withValue((String)user.getProperty("firstName")));
		attributes.add(new AttributeType()
				.withName(ATTRIBUTE_LAST_NAME)
				.withValue((String)user.getProperty("lastName")));

		// build user home and properties
		JSONObject json = new JSONObject();
		String value = user.getDescription();
		if (!StringUtils.isNullOrEmpty(value))
			json.put("description", value);
		Map<String, String> properties = user.getProperties();
		if (!properties.isEmpty())
			json.put("properties", properties);
		Name home = user.getHome();
		if (home != null)
			json.put("home", home.toString());
		if (user.hasLicense())
			json.put("license", user.getLicense().toJSON());

		// set program data
		if (json.length() > 0)
			attributes.add(new AttributeType()
					.withName(ATTRIBUTE_DATA)
					.withValue(json.toString()));

		// return result
		return attributes;
	}

	/**
	 * Adds the user to each group in turn, reusing one request with the group name swapped. It
	 * stops at the first failure, and groups added before that stay in Cognito and in the role
	 * cache.
	 */
	private void addUserRoles(String userName, Collection<String> userRoles) throws ServiceException {
		AdminAddUserToGroupRequest addGroupRequest = new AdminAddUserToGroupRequest()
				.withUserPoolId(poolId)
				.withUsername(userName);

		for (String role : userRoles) {
			addGroupRequest.setGroupName(role);
			try {
				// add user to role
				cognitoClient.adminAddUserToGroup(addGroupRequest);

				// add to control
				this.roles.addMember(role, userName);
			} catch (Exception e) {
				throw new ServiceException(Localise.format("could not add %s to role %s - %s", userName, role, e.getMessage()));
			}
		}
	}

	/**
	 * Mirrors addUserRoles. Removal stops at the first failure, and earlier removals are kept in
	 * both Cognito and the cache.
	 */
	private void removeUserRoles(String userName, Collection<String> userRoles) throws ServiceException {
		AdminRemoveUserFromGroupRequest removeGroupRequest = new AdminRemoveUserFromGroupRequest()
				.withUserPoolId(poolId)
				.withUsername(userName);

		for (String role : userRoles) {
			removeGroupRequest.setGroupName(role);
			try {
				// remove user from role
				cognitoClient.adminRemoveUserFromGroup(removeGroupRequest);

				// remove from control
				this.roles.removeMember(role, userName);
			} catch (Exception e) {
				throw new ServiceException(Localise.format("could not remove %s from role %s - %s", userName, role, e.getMessage()));
			}
		}
	}

	public Role getRole(String name) {
		return this.roles.getRole(name);
	}

	/**
	 * Filters and orders the role cache the same way getUsers does.
	 */
	public Set<Role> getRoles(Filter filter) {
		Set<Role> roleSet = new TreeSet<Role>();

		for (Role role : this.roles.getRoles()) {
			if (filter != null) {
				if (!filter.matches(role.getName()))
					continue;
			}

			roleSet.add(role);
		}

		return roleSet;
	}

	public boolean isRole(String name) {
		return this.roles.isRole(name);
	}

	/**
	 * Forces both caches to reload. Roles go first because rebuilding each user reads that user's
	 * groups from the role cache.
	 */
	public void refresh() {
		Localise.logInfo(logger, "Refreshing AWS cognito service");

		// forced update of the cache
		roles.updateCache(true);
		users.updateCache(true);
	}

	// password reset secret hash
	private String calculateSecretHash(String userName) {
		return calculateSecretHash(this.clientResetId, this.clientResetSecret, userName);
	}

	// HMAC-SHA256 of user name followed by client id, keyed with the client secret
	private static String calculateSecretHash(String userPoolClientId, String userPoolClientSecret, String userName) {
		final String HMAC_SHA256_ALGORITHM = "HmacSHA256";

		SecretKeySpec signingKey = new SecretKeySpec(
				userPoolClientSecret.getBytes(StandardCharsets.UTF_8),
				HMAC_SHA256_ALGORITHM);
		try {
			Mac mac = Mac.getInstance(HMAC_SHA256_ALGORITHM);
			mac.init(signingKey);
			mac.update(userName.getBytes(StandardCharsets.UTF_8));
			// Passing the user name to update and the client id to doFinal gives the same MAC as
			// one pass over the two joined. Cognito expects this value, Base64-encoded, as
			// SECRET_HASH when its app client has a secret.
			byte[] rawHmac = mac.doFinal(userPoolClientId.getBytes(StandardCharsets.UTF_8));
			return Base64.getEncoder().encodeToString(rawHmac);
		} catch (Exception e) {
			throw new RuntimeException("Error while calculating ");
		}
	}

	// hold a local cache of the groups
	private class RoleCache {
		/**
		 * Maps role name to Role, and role name to the user names in that group. updateCache
		 * rebuilds both together.
		 */
		private Map<String, Role> roles;
		private Map<String, Set<String>> roleUsers;
		/**
		 * Expiry time in milliseconds. Starting at 0 makes the first read load the pool. It is a
		 * plain field, so with Hazelcast each instance keeps its own refresh clock over the shared
		 * maps.
		 */
		private long cacheExpiry = 0;
		/**
		 * Guards both maps. Each method holds it around its updateCache and read, and the nested
		 * lock taken in updateCache succeeds because both lock types used here are re-entrant.
		 */
		private Lock lock;

		/**
		 * The Hazelcast map and lock names are fixed, so every instance in the cluster shares one
		 * role cache.
		 */
		public RoleCache(HazelcastInstance hazelcast)
		{
			if (hazelcast != null) {
				this.roles = hazelcast.getMap("service.cognito.roles");
				this.roleUsers = hazelcast.getMap("service.cognito.role.users");
				this.lock = hazelcast.getLock("service.cognito.roles.lock");
			} else {
				this.roles = new HashMap<String, Role>();
				this.roleUsers = new HashMap<String, Set<String>>();
				this.lock = new ReentrantLock();
			}
		}

		// returns true if name is a role name
		public boolean isRole(String name)
		{
			lock.lock();
			try {
				updateCache(false);

				return roles.containsKey(name);

			} finally {
				lock.unlock();
			}
		}

		// get the role corresponding to the name
		public Role getRole(String name)
		{
			lock.lock();
			try {
				updateCache(false);

				return roles.get(name);

			} finally {
				lock.unlock();
			}
		}

		// get the colleciton of roles
		public Collection<Role> getRoles()
		{
			lock.lock();
			try {
				updateCache(false);

				// Copied into a list so callers can iterate after the lock is released.
				return new ArrayList<Role>(this.roles.values());

			} finally {
				lock.unlock();
			}
		}

		/**
		 * Finds a user's groups by scanning every group's member set, so a user in no group gets
		 * an empty set. UserCache.createUser calls this for each user it builds.
		 */
		public Set<String> getRoles(String userName)
		{
			lock.lock();
			try {
				updateCache(false);

				Set<String> groups = new HashSet<String>();
				for (String group : roleUsers.keySet()) {
					if (roleUsers.get(group).contains(userName))
						groups.add(group);
				}

				return groups;

			} finally {
				lock.unlock();
			}
		}

		private void addMember(String roleName, String userName) {
			lock.lock();
			try {
				updateCache(false);

				// An unknown role has no member set and throws NullPointerException here.
				// addUserRoles turns that into a ServiceException. The set is put back, as a
				// distributed map hands out a copy.
				Set<String> members = roleUsers.get(roleName);
				members.add(userName);
				roleUsers.put(roleName, members);

			} finally {
				lock.unlock();
			}
		}

		private void removeMember(String roleName, String userName) {
			lock.lock();
			try {
				updateCache(false);

				// An unknown role fails here the same way as in addMember.
				Set<String> members = roleUsers.get(roleName);
				members.remove(userName);
				roleUsers.put(roleName, members);

			} finally {
				lock.unlock();
			}
		}

		/**
		 * Reloads every group and its members from Cognito when forced or once the period has
		 * passed. The isConnected check comes before locking, so a disconnected service keeps
		 * whatever the maps already hold.
		 */
		private void updateCache(boolean force)
		{
			if (!AWSUserService.this.isConnected())
				return;

			lock.lock();
			try {

				// see if anything needs doing
				if (!force && System.currentTimeMillis() <= this.cacheExpiry)
					return;

				// The maps are emptied first. If a Cognito call fails midway, the partly filled
				// maps stay in place with a fresh expiry until the next period.
				roles.clear();
				roleUsers.clear();

				// iterate through
				ListGroupsRequest groupsRequest = new ListGroupsRequest()
						.withUserPoolId(poolId);
				try {
					// each list call returns one page, and the next token asks for the next
					do {
						ListGroupsResult result = cognitoClient.listGroups(groupsRequest);
						for (GroupType cGroup : result.getGroups()) {
							String groupName = cGroup.getGroupName();

							// set role
							roles.put(groupName, new Role(groupName, cGroup.getDescription()));

							// get the users
							Set<String> userNames = new HashSet<String>();

							ListUsersInGroupRequest membersRequest = new ListUsersInGroupRequest()
									.withUserPoolId(poolId)
									.withGroupName(groupName);
							// Members are paged like groups: the loop keeps calling with the
							// returned next token until none comes back.
							do {
								ListUsersInGroupResult members = cognitoClient.listUsersInGroup(membersRequest);
								for (UserType cUser : members.getUsers()) {
									userNames.add(cUser.getUsername());
								}
								membersRequest.setNextToken(members.getNextToken());
							} while (membersRequest.getNextToken() != null);

							// store the list
							this.roleUsers.put(groupName, userNames);
						}
						groupsRequest.setNextToken(result.getNextToken());
					} while (groupsRequest.getNextToken() != null);
				} catch (Exception e) {
					Localise.logError(logger, "Unexpected exception - %1$s", e.getMessage());
				}

				// reset expiry
				this.cacheExpiry = System.currentTimeMillis() + cachePeriod;

			} finally {
				lock.unlock();
			}
		}
	}

	// hold a local cache of users
	private class UserCache {
		/**
		 * Maps user name to User. Entries are added only through createUser, during a full reload
		 * or a single fetch in getUser.
		 */
		private Map<String, User> users;
		/**
		 * Expiry in milliseconds. It starts at 0, so the first isUser or getUsers call loads the
		 * pool.
		 */
		private long cacheExpiry = 0;
		private Lock lock;

		/**
		 * Uses fixed Hazelcast names, so every instance in the cluster shares one user cache.
		 */
		public UserCache(HazelcastInstance hazelcast)
		{
			if (hazelcast != null) {
				this.users = hazelcast.getMap("service.cognito.users");
				this.lock = hazelcast.getLock("service.cognito.users.lock");
			} else {
				this.users = new HashMap<String, User>();
				this.lock = new ReentrantLock();
			}
		}

		// return true if name is a user
		public boolean isUser(String name)
		{
			lock.lock();
			try {
				// update the cache
				updateCache(false);

				// return result
				return users.containsKey(name);

			} finally {
				lock.unlock();
			}
		}

		/**
		 * Refetches one user from Cognito when it is not cached, when ignoreCache is set, or when
		 * the whole cache has expired. The fetch stores the fresh user but does not move
		 * cacheExpiry, so after expiry each call refetches until a full reload. When not
		 * connected, or when the fetch fails, the cached value is returned, possibly null.
		 */
		public User getUser(String userName, boolean ignoreCache)
		{
			lock.lock();
			try {

				// get the user
				User user = users.get(userName);
				if (user == null || ignoreCache || System.currentTimeMillis() > this.cacheExpiry) {
					if (AWSUserService.this.isConnected()) {
						// get the user
						AdminGetUserRequest getRequest = new AdminGetUserRequest()
								.withUserPoolId(poolId)
								.withUsername(userName);
						try {
							AdminGetUserResult cUser = cognitoClient.adminGetUser(getRequest);
							// createUser both builds the user and puts it in the map.
							user = createUser(cUser.getUsername(), cUser.isEnabled(), cUser.getUserStatus(), cUser.getUserAttributes());
						} catch (ResourceNotFoundException e) {
						} catch (Exception e) {
							Localise.logError(logger, "Unexpected exception - %1$s", e.getMessage());
						}
					}
				}

				// return the user
				return user;

			} finally {
				lock.unlock();
			}
		}

		public Collection<User> getUsers()
		{
			lock.lock();
			try {

				// update the cache
				updateCache(false);

				// return result
				return new ArrayList<User>(users.values());

			} finally {
				lock.unlock();
			}
		}

		/**
		 * Full reload of every user in the pool; unlike RoleCache, it pages with the pagination
		 * token. Each user it builds queries RoleCache and takes that lock while this one is held.
		 * Users before roles is the lock order used throughout.
		 */
		private void updateCache(boolean force)
		{
			if (!AWSUserService.this.isConnected())
				return;

			lock.lock();
			try {

				// see if anything needs doing
				if (!force && System.currentTimeMillis() <= this.cacheExpiry)
					return;

				users.clear();

				// iterate through
				ListUsersRequest listRequest = new ListUsersRequest()
						.withUserPoolId(poolId);
				try {
					// each list call returns one page, and the pagination token asks for the next
					do {
						ListUsersResult result = cognitoClient.listUsers(listRequest);
						for (UserType cUser : result.getUsers()) {
							// The return value is ignored because createUser already stores each
							// user.
							createUser(cUser.getUsername(), cUser.isEnabled(), cUser.getUserStatus(), cUser.getAttributes());
						}
						listRequest.setPaginationToken(result.getPaginationToken());
					} while (listRequest.getPaginationToken() != null);
				} catch (Exception e) {
					Localise.logError(logger, "Unexpected exception - %1$s", e.getMessage());
				}

				// reset expiry
				this.cacheExpiry = System.currentTimeMillis() + cachePeriod;

			} finally {
				lock.unlock();
			}
		}

		/**
		 * Removes the user from each role's member set in RoleCache, then from the map. It returns
		 * true only if the map held an entry.
		 */
		private boolean deleteUser(User user)
		{
			lock.lock();
			try {

				// delete from group lists
				String name = user.getName();
				for (String role : user.getRoles()) {
					roles.removeMember(role, name);
				}

				// delete from map
				return users.remove(name) != null;

			} finally {
				lock.unlock();
			}
		}

		// create the user
		private User createUser(String userName, boolean enabled, String status, List<AttributeType> attributes)
		{
			// get the name
			String firstName = "";
			// Builds a User from Cognito's attribute list and stores it in the map, replacing any
			// earlier entry; attributes other than the two names and custom:data are ignored.
			// Names default to empty strings so both properties are always set.
			String lastName = "";

			// create new user
			User user = new User(userName);
			// The status is set further down. A disabled account becomes DISABLED,
			// FORCE_CHANGE_PASSWORD becomes EXPIRED, UNCONFIRMED becomes UNVERIFIED, and any other
			// status keeps the User default.
			user.setOsUser(false);

			// set user attributes
			for (AttributeType attribute : attributes) {
				String name = attribute.getName();
				String value = attribute.getValue();

				switch (name) {
					case ATTRIBUTE_FIRST_NAME:
						firstName = value;
						break;
					case ATTRIBUTE_LAST_NAME:
						lastName = value;
						break;
					// The value is the JSON written by getUserAttributes. A malformed value throws
					// JSONException, which the callers getUser and updateCache catch and log.
					case ATTRIBUTE_DATA:
						// get the details of the user
						JSONObject json = new JSONObject(value);

						// get the properties of the user
						user.setDescription(json.optString("description"));

						// Every property value is read as a string, matching the Map of strings
						// that getUserAttributes writes.
						if (json.has("properties")) {
							JSONObject p = json.getJSONObject("properties");
							for (String key : JSONObject.getNames(p))
								user.setProperty(key, p.getString(key));
						}

						if (json.has("home"))
							try {
								user.setHome(new Name(json.getString("home")));
							} catch (URISyntaxException e) {
								throw new JSONException(Localise.format("invalid %1$s - %2$s - %3$s", "home", json.get("home").toString(), e.getMessage()));
							}

						if (json.has("license"))
							user.setLicense(new License().fromJSON(json.getJSONObject("license")));

						break;
				}
			}

			// set name
			user.setProperty("firstName", firstName);
			// Set after the loop, so given_name and family_name override any firstName or lastName
			// carried inside the custom:data properties.
			user.setProperty("lastName", lastName);

			// check the description
			if (StringUtils.isNullOrEmpty(user.getDescription()))
				user.setDescription(user.getFullName());

			// set the state of the user
			if (!enabled)
				user.setStatus(User.Status.DISABLED);
			else if ("FORCE_CHANGE_PASSWORD".equals(status))
				user.setStatus(User.Status.EXPIRED);
			else if ("UNCONFIRMED".equals(status))
				user.setStatus(User.Status.UNVERIFIED);

			// set the roles of the user
			user.addRoles(roles.getRoles(userName));

			// set the user
			users.put(userName, user);

			// return the user
			return user;
		}
	}
}
