/*
 * Keeps this cluster member's data repository in step with the other members and records which
 * members hold an active repository. On construction it takes a cluster-wide lock and chooses to
 * sync from a member already active, load its own repository, wait for the last active member to
 * start, or refuse to start; the last active list comes from a configuration service property or
 * from a local "active" file. Once loaded, save, remove and commit calls publish PersistUpdate
 * messages on a cluster topic, and the UpdateListener queues each message it receives and applies
 * it on its own thread. The member then registers itself in the shared member maps, and map and
 * membership events keep the stored active list current.
 */
package com.melrelix.server;

import com.melrelix.core.BooleanUtils;
import com.melrelix.core.ConfigService;
import com.melrelix.core.Configs;
import com.melrelix.core.IOUtils;
import com.melrelix.core.License;
import com.melrelix.core.Localise;
import com.melrelix.core.LogUtils;
import com.melrelix.core.Name;
import com.melrelix.core.NetUtils;
import com.melrelix.core.Program;
import com.melrelix.core.Property;
import com.melrelix.core.Role;
import com.melrelix.core.ServiceException;
import com.melrelix.core.StringUtils;
import com.melrelix.core.ThreadUtils;
import com.melrelix.core.calendar.ICalendarData;
import com.melrelix.core.config.ConfigProperty;
import com.melrelix.core.config.IntegerConfig;
import com.melrelix.core.job.CommandJob;
import com.melrelix.core.security.ACL;
import com.melrelix.core.security.Protected;
import com.melrelix.core.user.User;
import com.melrelix.core.user.UserService;
import com.melrelix.messaging.Hazelcast;
import com.melrelix.messaging.Message;
import com.melrelix.messaging.MessageSerializer;
import com.melrelix.messaging.NamedMessage;
import com.melrelix.messaging.Persist;
import com.melrelix.messaging.PersistMessage;
import com.melrelix.messaging.message.ACLList;
import com.melrelix.messaging.message.Change;
import com.melrelix.messaging.message.Connection;
import com.melrelix.messaging.message.HostACLList;
import com.melrelix.messaging.message.PersistCommand;
import com.melrelix.messaging.message.PersistUpdate;
import com.melrelix.messaging.message.PropertyList;
import com.melrelix.messaging.message.ProtectedList;
import com.melrelix.messaging.message.calendar.Calendar;
import com.hazelcast.core.EntryEvent;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.ILock;
import com.hazelcast.core.IMap;
import com.hazelcast.core.ITopic;
import com.hazelcast.core.Member;
import com.hazelcast.core.MemberAttributeEvent;
import com.hazelcast.core.MembershipEvent;
import com.hazelcast.core.MembershipListener;
import com.hazelcast.core.MessageListener;
import com.hazelcast.map.listener.EntryAddedListener;
import com.hazelcast.map.listener.EntryRemovedListener;
import com.hazelcast.map.listener.EntryUpdatedListener;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.logging.log4j.Logger;

public class PersistManager
    implements EntryAddedListener<String, String>,
	       EntryRemovedListener<String, String>, EntryUpdatedListener<String, String>,
	       MembershipListener
{
    static final Logger logger = LogUtils.getLogger(PersistManager.class);

    /**
     * Abbreviation length used by getLastCommitId() with no argument; the annotation gives the
     * default of 7 and the bounds 4 to 40.
     */
    @IntegerConfig.Annotation(defaultValue = 7, minValue = 4, maxValue = 40)
    public static final String GIT_ABBREV_LENGTH = "melrelix.git.abbrev.length";

    static {
        // Registers this class's annotated config keys so that Configs.get(GIT_ABBREV_LENGTH) can
        // resolve them.
        Configs.addConfigs(PersistManager.class);
    }

    /**
     * Name of the file in the data directory that lists the active members when no configuration
     * service is used; the ".new" and ".old" variants are derived from it.
     */
    public final static String PERSIST_ACTIVE_FILE = "active";
    public final static String GIT_ATTRIBUTES = ".gitattributes";
    public final static String GIT_IGNORE = ".gitignore";
    /**
     * Milliseconds between checks of memberRepository while waiting for the last active member to
     * start.
     */
    public final static long ACTIVE_WAIT_TIME = 10000L;

    /**
     * One manager per Hazelcast instance name, filled by the constructor and read by getInstance.
     */
    private static Map<String,PersistManager> managers =
	new HashMap<String,PersistManager>();

    private HazelcastInstance hazelcast;
    private File activeFile;
    private File activeFileNew;
    private File activeFileOld;
    private Persist persist;
    private ConfigService configService = null;
    private UserService userService = null;
    /**
     * Maps each member's socket address to its name string, so memberRemoved can find the name
     * when it has only the departed member's address.
     */
    private IMap<InetSocketAddress, String> memberName;
    /**
     * Maps a member name to the repository name of its Persist; a non-empty map means some member
     * is active, and its sorted keys are what gets saved as the active list.
     */
    private IMap<String, String> memberRepository;
    /**
     * Cluster-wide lock held while init chooses how to start and while memberRemoved edits the two
     * maps.
     */
    private ILock membersLock;
    /**
     * Topic that carries every save, remove and commit to the members listening on it.
     */
    private ITopic<PersistUpdate> updates;
    /**
     * Null until loadPersist finishes loading, so getPendingUpdates reports 0 before then.
     */
    private UpdateListener updateListener;
    
    /**
     * Does not force a load; a license exception is logged as fatal and ends the program, and the
     * return of null only satisfies the compiler.
     */
    public static PersistManager getInstance (HazelcastInstance hazelcast) {
	try {
	    return getInstance(hazelcast, false);
	} catch (LicenseManager.LicenseException e) {
	    Localise.logFatal(logger, e, "Unexpected exception");
	    Program.exit(1);
	    return null;
	}
    }

    public static PersistManager getInstance (HazelcastInstance hazelcast, boolean forceLoad)
	throws LicenseManager.LicenseException
    {
	String name = hazelcast.getName();
	
	PersistManager manager = managers.get(name);
	// When no manager exists for this instance name, the constructor both creates and registers
	// one.
	return manager != null ?  manager
	    : new PersistManager(hazelcast, forceLoad);
    }

    private PersistManager (HazelcastInstance hazelcast,  boolean forceLoad)
	throws LicenseManager.LicenseException
    {
	this.hazelcast = hazelcast;
	this.configService = Configs.hasService() ? Configs.getService() : null;
	this.userService =
	    UserManager.getInstance(hazelcast).getUserService();
	
	// Registered before init runs, so a getInstance call for this instance made during init
	// returns this object rather than building a second one.
	managers.put(hazelcast.getName(), this);

	init(forceLoad);
    }

    private void init (boolean forceLoad)
	throws LicenseManager.LicenseException
    {
	File configDir = new File((String)Configs.get(Configs.DATA_DIR));
	// The local member's IP address is handed to Persist when the repository is built.
	InetAddress address = hazelcast.getCluster().getLocalMember()
	    .getSocketAddress().getAddress();
	memberName = Hazelcast.getPersistMemberNameMap(hazelcast);
	memberRepository = Hazelcast.getPersistMemberRepositoryMap(hazelcast);
	membersLock = Hazelcast.getPersistMembersLock(hazelcast);
	updates = Hazelcast.getPersistUpdatesTopic(hazelcast);
	
	activeFile = new File(configDir, PERSIST_ACTIVE_FILE);
	activeFileNew = new File(activeFile.getPath() + ".new");
	activeFileOld = new File(activeFile.getPath() + ".old");
	
	// Held so that only one member at a time reads memberRepository and decides how to start.
	membersLock.lock();
	try {
	    if (logger.isDebugEnabled()) {
		Localise.logDebug(logger, "       memberName: %s",
				  getLocalMemberName());
		if (configService != null)
		    Localise.logDebug
			(logger, " activeFileExists: %s",
			 BooleanUtils.toYesNo(activeFile.exists()));
		Localise.logDebug(logger, "    activeMembers: %s",
				  StringUtils.join(" ", getActiveMembers()));
		Localise.logDebug(logger, "activeMembersSize: %s",
				  getActiveMembers().size());
		Localise.logDebug(logger, "        forceLoad: %s",
				  BooleanUtils.toYesNo(forceLoad));
		Localise.logDebug(logger, "lastPersistMember: %s",
				  BooleanUtils.toYesNo(isLastPersistMember()));
		// getLastActiveMembers builds a new set on each call, so removing this member here changes
		// nothing elsewhere.
		Set<String> m = getLastActiveMembers();
		m.remove(getLocalMemberName());
		Localise.logDebug(logger, "lastActiveMembers: %s",
				  StringUtils.join(" ", m));
		Localise.logDebug(logger, "    persistActive: %s",
				  BooleanUtils.toYesNo(isPersistActive()));
	    }
	    	
	    // isPersistActive is true when memberRepository has any entry, so this member syncs from
	    // that member's repository instead of loading its own.
	    if (isPersistActive()) {
		// Another active cluster member: download current repository
		// from it
		Localise.logDebug(logger, "Syncing from: %s",
				  getMasterRepositoryName());
		loadPersist(configDir, address, getMasterRepositoryName());
	    }
	    else if (isLastPersistMember()
		     || !(activeFile.exists() || Configs.hasService()
			  || ((String)Configs.get(Configs.SERVER_NAMES))
			  .length() >= 1)
		     || forceLoad) {
		// First node up with no active file, or last active
		// member up: go with this repository
		Localise.logDebug(logger, "Loading persist");
		loadPersist(configDir, address, null);
	    }
	    else if (getLastActiveMembers().size() >= 1) {
		// First member up but last active member was another,
		// wait for this member up
		Localise.logDebug(logger, "Waiting for last active member to start");
		membersLock.unlock();
		Set<String> m = getLastActiveMembers();
		m.remove(getLocalMemberName());
		Localise.logWarn(logger, "Waiting for %s to start",
			   StringUtils.join(", ", " or ", m));
		// Polls every ten seconds until some member has an entry in memberRepository; an interrupt
		// is logged and the wait goes on.
		while (memberRepository.isEmpty())
		    try { Thread.sleep(ACTIVE_WAIT_TIME); }
		    catch (InterruptedException e) {
			Localise.logError
			    (logger, "Unexpectedly interrupted - %s",
			     e.getMessage());
		    }
		loadPersist(configDir, address, getMasterRepositoryName());
	    }
	    else if (configService == null) {
		Localise.logFatal(logger, "Active members file %s is empty, start with force argument",
				  activeFile);
		throw new IllegalStateException
		    (Localise.format
		     ("Active members file %s is empty", activeFile));
	    }
	    else {
		// not first member up but no last active member, fatal unless
		// -force argument
		Localise.logFatal(logger, "Active members list %1$s:%2$s is empty, start with force argument",
				  configService.getServiceName(),
				  "MELRELIX_SERVER_NAMES_ACTIVE");
		throw new IllegalStateException
		    (Localise.format
		     ("Active members list %1$s:%2$s is empty",
		      configService.getServiceName(), 
		      "MELRELIX_SERVER_NAMES_ACTIVE"));
	    }
	}
	finally {
	    if (membersLock.isLockedByCurrentThread())
		membersLock.unlock();
	}

	// Listeners are added after the start decision and the load, so the events they handle concern
	// members that join or leave afterwards.
	hazelcast.getCluster().addMembershipListener(this);
	memberRepository.addEntryListener(this, false);
    }

    /**
     * Called after each Persist is built; the LinkedHashSet keeps line order and drops duplicates,
     * so an existing "active" and "foo" become "foo", "/active", "/active.new", "/active.old", and
     * repeated runs give the same file.
     */
    private void initGitIgnore (File configDir) {
	File gitIgnore = new File(configDir, GIT_IGNORE);
	try {
	    // It lists the active-member files, which hold state specific to this member, anchored
	    // to the root so that a group named "active" is still committed. The unanchored lines of
	    // an existing file are replaced, its other lines kept.
	    Set<String> lines = new LinkedHashSet<String>();
	    if (gitIgnore.exists())
		lines.addAll(Files.readAllLines(gitIgnore.toPath()));
	    for (File file: new File[] {activeFile, activeFileNew, activeFileOld}) {
		lines.remove(file.getName());
		lines.add("/" + file.getName());
	    }
	    Files.write(gitIgnore.toPath(), lines);
	}
	catch (IOException e) {
	    Localise.logError(logger, "Problem creating %1$s - %2$s",
			      gitIgnore, e.getMessage());
	}
    }

    /**
     * Writes one line per message tag, sorted by the TreeSet, so that git treats those files as
     * opaque (no diff, merge or text handling).
     */
    private void initGitAttributes (File configDir) {
	File gitAttributes = new File(configDir, GIT_ATTRIBUTES);
	boolean createUpdate = true;
    	List<String> lines = new ArrayList<String>();
    	for (String tag: new TreeSet<String>
		 (MessageSerializer.getMessageTags()))
    	    lines.add(String.format("*.%s -diff -merge -text", tag));
	if (gitAttributes.exists()) {
	    try {
		String s = IOUtils.read(new FileInputStream(gitAttributes));
		s = s.replaceAll("[\n]", "");
		// The file text with newlines removed is compared with the joined expected lines, so the
		// file is rewritten only when the set of tags changes; when the read fails createUpdate
		// stays true and the file is rewritten.
		createUpdate = !s.equals(StringUtils.join((String)null, lines));
	    }
	    catch (IOException e) {
		Localise.logError(logger, "Problem reading %1$s - %2$s",
				  gitAttributes, e.getMessage());
	    }
	}
	if (createUpdate) {
	    try {
		PrintWriter out = new PrintWriter(gitAttributes);
		for (String line: lines)
		    out.println(line);
		out.close();
	    }
	    catch (IOException e) {
		Localise.logError(logger, "Problem creating %1$s - %2$s",
				  gitAttributes, e.getMessage());
	    }
	}
    }

    /**
     * The methods that delegate to persist need loadPersist to have built it first.
     */
    public Date getCreationDate() {
	return persist.getCreationDate();
    }

    public String getLastCommitId () {
	return getLastCommitId((Integer)Configs.get(GIT_ABBREV_LENGTH));
    }

    public String getLastCommitId (int length) {
	return persist.getLastCommitId(length);
    }

    public boolean isCommitId (String commitId) {
	return persist.isCommitId(commitId);
    }

    public Member getLocalMember () {
	return hazelcast.getCluster().getLocalMember();
    }

    public String getLocalMemberName () {
	return getMemberName(getLocalMember());
    }

    public String getMemberName (Member member) {
	// A member's name is the text form of its socket address; that form is written to the active
	// list and parsed back in isLastPersistMember.
	return new com.melrelix.core.InetSocketAddress
	    (member.getSocketAddress()).toString();
    }

    public Set<String> getActiveMembers () {
	// A sorted copy, so joining it gives the same text for the same set of members.
	return new TreeSet<String>(memberRepository.keySet());
    }

    private String getMasterRepositoryName () {
	// Takes whichever repository name the map yields first; its callers reach it after checking
	// that the map has an entry.
	return memberRepository.values().toArray(new String[0])[0];
    }

    public boolean isPersistActive () {
	return getActiveMembers().size() > 0;
    }

    public boolean isLastPersistMember () {
	Set<String> members = getLastActiveMembers();
	    
	if (members.size() == 1)
	    try {
		InetSocketAddress thisMember =
		    getLocalMember().getAddress().getInetSocketAddress();

		return thisMember.equals
		    (NetUtils.parseInetSocketAddress(members.iterator().next()));
	    }
	    catch (Exception e) {
		Localise.logError(logger, e, "Unexpected exception - %s",
				  e.getMessage());
	    }

	return false;
    }
    
    /**
     * The updates this member holds and has not finished: those queued and the one in progress.
     * None before the update queue starts.
     */
    public int getPendingUpdates () {
	return updateListener != null ? updateListener.getPendingUpdates() : 0;
    }

    public boolean exists (Name name, Message message) {
	return persist.exists(name, message);
    }

    public void commit (PersistCommand command, Connection connection) {
	// The COMMIT update carries the command's change group and Name.ROOT; each listener applies
	// updates in the order it receives them, after the SAVE and REMOVE updates of that group that
	// reached it first.
	updates.publish
	    (new PersistUpdate
	     (command.getChangeGroup(), hazelcast.getCluster().getClusterTime(),
	      connection, PersistUpdate.Type.COMMIT, Name.ROOT,
	      command));
    }

    public void save (NamedMessage message,
		      Connection connection, int changeGroup) {
	
	// A PersistMessage is stored under its persist name, any other message under its own name.
	save((message instanceof PersistMessage)
	     ? ((PersistMessage)message).getPersistName() : message.getName(),
	     message, connection, changeGroup);
    }

    public void save (PersistMessage message,
		      Connection connection, int changeGroup) {
	save(message.getPersistName(), message, connection, changeGroup);
    }

    public void save (Name name, Message message,
		      Connection connection, int changeGroup) {
	
	// With a remote user service, users and roles are rejected before anything is published; the
	// else binds to the inner test, so other messages pass through.
	if (userService != null)
	    if (message instanceof User)
		throw new IllegalStateException
		    (Localise.format
		     ("Users cannot be saved a remote user service"));
	    else if (message instanceof Role)
		throw new IllegalStateException
		    (Localise.format
		     ("Roles cannot be saved a remote user service"));

	// Nothing is written here: the repository changes when a listener takes this update from its
	// queue and passes it to persist.update.
	updates.publish
	    (new PersistUpdate
	     (changeGroup, hazelcast.getCluster().getClusterTime(),
	      connection, PersistUpdate.Type.SAVE, name, message));
    }

    public void remove (NamedMessage message,
			Connection connection, int changeGroup) {
	
	remove((message instanceof PersistMessage)
	       ? ((PersistMessage)message).getPersistName() : message.getName(),
	       message, connection, changeGroup);
    }

    public void remove (PersistMessage message,
			Connection connection, int changeGroup) {
	remove(message.getPersistName(), message, connection, changeGroup);
    }

    public void remove (Name name, Message message,
			Connection connection, int changeGroup) {
	
	// Same remote user service check as for saving, done before a REMOVE update is published.
	if (userService != null)
	    if (message instanceof User)
		throw new IllegalStateException
		    (Localise.format
		     ("Users cannot be removed from a remote user service"));
	    else if (message instanceof Role)
		throw new IllegalStateException
		    (Localise.format
		     ("Roles cannot be removed from a remote user service"));

	updates.publish
	    (new PersistUpdate
	     (changeGroup, hazelcast.getCluster().getClusterTime(),
	      connection, PersistUpdate.Type.REMOVE, name, message));
    }

    public List<Change> getHistory (Name name, String messageTag)
	throws Persist.PersistException
    {
	try {
	    // Errors are logged and then rethrown to the caller.
	    return persist.getHistory(name, messageTag);
	}
	catch (Persist.PersistException e) {
	    Localise.logError(logger, e, e.getMessage());
	    throw e;
	}
    }

    public List<Change> getCommit (String commitId)
	throws Persist.PersistException
    {
	return persist.getCommit(commitId);
    }

    public List<Change> getCommits (long startTimestamp, long endTimestamp)
	throws Persist.PersistException
    {
	return persist.getCommits(startTimestamp, endTimestamp);
    }

    public <T extends Message> T getMessage
	(Name name, String messageTag, String commitId)
	throws Persist.PersistException
    {
	try {
	    @SuppressWarnings("unchecked")
	    List<T> messages = persist.get(name, messageTag, commitId, false);

	    // Returns the first message found, or null when there is none.
	    return messages.isEmpty() ? null : messages.get(0);
	}
	catch (Persist.PersistUnknownCommitException e) {
	    throw e;
	}
	catch (Persist.PersistException e) {
	    Localise.logError(logger, e, e.getMessage());
	    throw e;
	}
    }

    public <T extends Message> List<T> getMessages
	(Name name, String messageTag, String commitId)
	throws Persist.PersistException
    {
	try {
	    return persist.get(name, messageTag, commitId, true);
	}
	catch (Persist.PersistException e) {
	    Localise.logError(logger, e, e.getMessage());
	    throw e;
	}
    }
    
    private void setActive (boolean active) {
	Member member = getLocalMember();
	InetSocketAddress address = member.getSocketAddress();
	String name = getMemberName(member);
	boolean updated;

	if (active) {
	    String repositoryName = persist.getRepositoryName();
	    // put returns the earlier value, so a first registration (earlier value null) or a changed
	    // repository name counts as updated and is saved; repeating the same call saves nothing.
	    updated = !repositoryName.equals
		(memberRepository.put(name, repositoryName));
	    if (updated)
		memberName.put(address, name);
	}
	else {
	    // A removal counts as updated only when this member had an entry.
	    updated = memberRepository.remove(name) != null;
	    if (updated)
		memberName.remove(address);
	}

	if (updated)
	    saveActiveMembers();
    }

    /**
     * A null master loads this member's own repository and primes the managers from it; a master
     * name builds Persist from that member's repository and loads only the configuration
     * properties and the status service.
     */
    private void loadPersist (File root, InetAddress address, String master)
	throws LicenseManager.LicenseException
    {
	try {
	    persist = new Persist(root, address, master);
	    initGitAttributes(root);
	    initGitIgnore(root);
	}
	catch (Persist.PersistException e) {
	    Localise.logFatal(logger, e, "Could not initialise data persistence");
	    throw new IllegalStateException
		(Localise.format("Could not initialise data persistence"));
	}

	boolean persistACLs = false;
	boolean migrateACLs = false;
	boolean migrateProperties = false;

	// Every member reads the configuration properties and connects the status service they name.
	try {
	    Localise.logDebug(logger, "Loading configuration properties");
	    persist.load(new ConfigManager(), MessageSerializer.getMessageTag
			 (ConfigProperty.class));
	}
	catch (Persist.PersistException e) {
	    Localise.logFatal(logger, e, "Could not load persisted data");
	    throw new IllegalStateException
		(Localise.format("Could not load persisted data"));
	}
	try {
	    JobStatusManager.getInstance(hazelcast).reloadService();
	}
	catch (ServiceException e) {
	    Localise.logError(logger, "Could not load status service - %1$s", e.getMessage());
	}

	// ACLs are loaded before the license, users, properties, calendars and jobs.
	if (master == null)
	{
	    try {
		// Prime ACL manager first
		Localise.logDebug(logger, "Loading ACLs");
		File dir = new File(persist.getRoot(), "acls");
		ACLManager aclManager = ACLManager.getInstance(hazelcast);
		// With an "acls" directory the grouped ACLList form is read, and finding none marks the
		// ACLs to be persisted; otherwise any ACLs in the older per-ACL form trigger a migration
		// and none at all means a new repository.
		if (dir.exists()) {
		    persistACLs = persist.load(aclManager, MessageSerializer
					  .getMessageTag(ACLList.class)) == 0;
		}
		else {
		    if (persist.load(aclManager, MessageSerializer
				     .getMessageTag(ACL.class)) != 0)
			migrateACLs = true;
		    else
			persistACLs = true; // new persist
		}
		persist.load(aclManager, MessageSerializer
			     .getMessageTag(HostACLList.class));
		persist.load(aclManager, MessageSerializer
			     .getMessageTag(ProtectedList.class));
	    
		// Defaults that initDefaults reports as added are persisted too.
		if (aclManager.initDefaults()) // new ACLs or migration
		    persistACLs = true;

		LicenseManager licenseManager =
		    LicenseManager.getInstance(hazelcast);
		License license = licenseManager.getServerLicense();
		// A default license takes its evaluation start from the repository creation date.
		if (license.isDefaultLicense()) {
		    license.setEvalEpoch(getCreationDate());
		    licenseManager.loadServerLicense(license);
		}

		if (userService == null)
		{
		    Localise.logDebug(logger, "Loading roles");
		    persist.load(UserManager
				 .getInstance(hazelcast), MessageSerializer
				 .getMessageTag(Role.class));
		
		    Localise.logDebug(logger, "Loading users");
		    persist.load(UserManager
				 .getInstance(hazelcast), MessageSerializer
				 .getMessageTag(User.class));
		}

		Localise.logDebug(logger, "Loading properties");
		dir = new File(persist.getRoot(), "properties");
		// Without a "properties" directory the older per-property form is read and a migration is
		// requested; migrateProperties returns without a commit when there are no property names.
		if (dir.exists())
		    persist.load(PropertyManager
				 .getInstance(hazelcast), MessageSerializer
				 .getMessageTag(PropertyList.class));
		else {
		    persist.load(PropertyManager
				 .getInstance(hazelcast), MessageSerializer
				 .getMessageTag(Property.class));
		    migrateProperties = true;
		}
		
		CalendarManager calendarManager = CalendarManager
		    .getInstance(hazelcast);

		Localise.logDebug(logger, "Loading icalendars");
		persist.load(calendarManager, MessageSerializer
			     .getMessageTag(ICalendarData.class));
		Localise.logDebug(logger, "Loading calendars");
		persist.load(calendarManager, MessageSerializer
			     .getMessageTag(Calendar.class));

		Localise.logDebug(logger, "Loading jobs");

		// The job mode and status managers are inactive while jobs load, and the finally block
		// turns them back on even when loading fails.
		JobModeManager jobModeManager = JobModeManager.getInstance(hazelcast)
		    .setActive(false);
		JobStatusManager jobStatusManager = JobStatusManager.getInstance(hazelcast)
		    .setActive(false);
		try {
		    persist.load(JobManager.getInstance(hazelcast), MessageSerializer
				 .getMessageTag(CommandJob.class));
		}
		finally {
		    jobModeManager.setActive(true);
		    jobStatusManager.setActive(true);
		}

		calendarManager.updateICalendars(true);
	    }
	    catch (Persist.PersistException e) {
		Localise.logFatal(logger, e, "Could not load persisted data");
		throw new IllegalStateException
		    (Localise.format("Could not load persisted data"));
	    }
	}

	// The listener is registered before the ACL and property commits below are published, so this
	// member receives and applies them as well.
	updateListener = new UpdateListener();
	updates.addMessageListener(updateListener);
	
	if (persistACLs || migrateACLs)
	    persistACLs(migrateACLs);
	if (migrateProperties)
	    migrateProperties();

	// Registering in memberRepository last makes this member visible as active only once its
	// repository is loaded.
	setActive(true);
    }

    private void persistACLs (boolean migration) {
	// Save all ACLs, host ACLs and protected lists as a single commit
	ACLManager aclManager = ACLManager.getInstance(hazelcast);
	// With no ACL names nothing is saved, host ACLs and protected lists included.
	Collection<Name>names = aclManager.getACLNames();
	if (names.isEmpty())
	    return;
	
	// The ACLs, host ACLs and HOST and USER protected lists share one change group and are
	// committed together by one command.
	int changeGroup = Change.createGroup();
	
	for (Name name: names)
	    save(new ACLList(name, aclManager.getACLs(name, false)),
		       null, changeGroup);
	
	HostACLManager hostACLManager = HostACLManager.getInstance(hazelcast);
	save(new HostACLList(hostACLManager.getACLs()), null, changeGroup);

	Protected.Type type = Protected.Type.HOST;
	save(new ProtectedList(type, hostACLManager.getProtected(type)),
		   null, changeGroup);
	
	type = Protected.Type.USER;
	save(new ProtectedList(type, hostACLManager.getProtected(type)),
		   null, changeGroup);

	String message = migration
	    ? Localise.format("Migrated ACLs to the new persist structure")
	    : Localise.format("Default ACLs");
	PersistCommand command = new PersistCommand(changeGroup, message);
	command.setClientId("");
	commit(command, null);

	if (migration)
	    logger.warn(message);
    }
    
    private void migrateProperties () {
	PropertyManager propertyManager = PropertyManager.getInstance(hazelcast);
	Collection<Name>names = propertyManager.getPropertyNames();
	if (names.isEmpty())
	    return;

	// All property lists share one change group and one commit.
	int changeGroup = Change.createGroup();

	for (Name name: names)
	    save(new PropertyList(name, propertyManager.getProperties(name)),
		       null, changeGroup);
	
	String message = Localise.format("Migrated properties to the new persist structure");
	PersistCommand command = new PersistCommand(changeGroup, message);
	command.setClientId("");
	commit(command, null);
	
	logger.warn(message);
    }

    private Set<String> getLastActiveMembers () {
	Set<String> members = new TreeSet<String>();

	// The list is read from the service property or from the first line of the active file, the
	// same space-joined text that saveActiveMembers writes; read errors are logged and give an
	// empty set.
	if (configService != null) {
	    try {
		Collections.addAll
		    (members, StringUtils.split(configService.getProperty
					       ("MELRELIX_SERVER_NAMES_ACTIVE")));
	    }
	    catch (ServiceException e) {
		Localise.logError
		    (logger, "Problem reading %1$s from configuration serivce %2$s - %3$s",
		     "MELRELIX_SERVER_NAMES_ACTIVE",
		     configService.getServiceName(), e.getMessage());
	    }
	}
	else if (activeFile.exists())
	    try {
		BufferedReader in =
		    new BufferedReader(new FileReader(activeFile));
		Collections.addAll(members, StringUtils.split(in.readLine()));
		in.close();
	    }
	    catch (IOException e) {
		Localise.logError(logger, "Problem reading %1$s - %2$s",
				  activeFile, e.getMessage());
	    }

	return members;
    }
	
    private void saveActiveMembers () {
	// The configuration service, when present, takes the place of the local file.
	if (configService != null)
	    saveActiveMembersConfigService();
	else
	    saveActiveMembersFile();
    }

    private void saveActiveMembersConfigService () {
	try {
	    configService.setProperty
		("MELRELIX_SERVER_NAMES_ACTIVE",
		 StringUtils.join(" ", getActiveMembers()));
	}
	catch (ServiceException e) {
	    Localise.logError
		(logger, "Problem saving active members to %1$s:%2$s - %3$s",
		 configService.getServiceName(),
		 "MELRELIX_SERVER_NAMES_ACTIVE", e.getMessage());
	}
    }

    /**
     * The list goes to the ".new" file first, so a failed write leaves the current file untouched;
     * the current file becomes ".old" before ".new" is renamed into place.
     */
    private void saveActiveMembersFile () {
	PrintWriter out;

	try {
	    out = new PrintWriter(activeFileNew);
	    out.println(StringUtils.join(" ", getActiveMembers()));
	    out.close();
	}
	catch (IOException e) {
	    Localise.logError(logger, "Problem creating %1$s - %2$s",
			      activeFileNew, e.getMessage());
	    return;
	}

	if (activeFile.exists()) {
	    // The old backup is deleted first because renaming onto an existing file is platform
	    // dependent with File.renameTo.
	    if (activeFileOld.exists() && !activeFileOld.delete())
		Localise.logError(logger, "Could not delete %1$s", activeFileOld);
	    if (!activeFile.renameTo(activeFileOld))
		Localise.logError(logger, "Could not rename %1$s to %2$s",
				  activeFile, activeFileOld);
	}
	if (!activeFileNew.renameTo(activeFile))
	    Localise.logError(logger, "Could not rename %1$s to %2$s",
			      activeFileNew, activeFile);
    }

    /**
     * Rewrites the file when the change came from another member; local changes were already saved
     * by setActive or memberRemoved, and with a configuration service the changing member updates
     * the shared property itself.
     */
    public void entryAdded (EntryEvent<String, String> event) {
	if (configService == null && !event.getMember().localMember())
	    saveActiveMembersFile();
    }

    public void entryUpdated (EntryEvent<String, String> event) {
	if (configService == null && !event.getMember().localMember())
	    saveActiveMembersFile();
    }

    public void entryRemoved (EntryEvent<String, String> event) {
	if (configService == null && !event.getMember().localMember())
	    saveActiveMembersFile();
    }

    public void memberAdded (MembershipEvent event) {
    }

    /**
     * Each member receives this event, but under the lock only the first to remove the address
     * from memberName finds a name, so one member clears the entry and saves the list.
     */
    public void memberRemoved (MembershipEvent event) {
	membersLock.lock();
	try {
	    InetSocketAddress address = event.getMember().getSocketAddress();
	    String name = memberName.remove(address);
	    if (name != null) {
		if (memberRepository.remove(name) != null)
		    saveActiveMembers();
	    }
	}
	finally {
	    membersLock.unlock();
	}
    }

    public void memberAttributeChanged (MemberAttributeEvent event) {
    }

    /**
     * The topic callback only enqueues, and one worker thread applies updates one at a time in the
     * order they were queued.
     */
    private class UpdateListener
	implements MessageListener<PersistUpdate>, Runnable
    {
	private BlockingQueue<PersistUpdate> updates =
	    new LinkedBlockingDeque<PersistUpdate>();
	/**
	 * Raised before each enqueue and lowered after each update finishes, so it counts the queued
	 * updates plus the one running.
	 */
	private AtomicInteger pending = new AtomicInteger();

	public UpdateListener () {
	    // The worker thread starts here, before loadPersist registers the listener on the topic.
	    ThreadUtils.getThread(this).start();
	}

	public int getPendingUpdates () {
	    return pending.get();
	}

	public void onMessage (com.hazelcast.core.Message<PersistUpdate> msg) {
	    if (logger.isDebugEnabled())
	    {
		PersistUpdate update = msg.getMessageObject();
		Localise.logDebug
		    (logger, "Persist queued - %1$s - %2$s",
		     update.getType(), update.getName());
	    }

	    try {
		// Counted before put so that getPendingUpdates never misses an update that is about to be
		// queued.
		pending.incrementAndGet();
		updates.put(msg.getMessageObject());
	    }
	    catch (InterruptedException e) {
		Localise.logError
		    (logger, e, "Unexpectedly interrupted - %s",
		     e.getMessage());
	    }
	}

	public void run () {
	    while (true)
		try {
		    PersistUpdate update = updates.take();
		    if (logger.isDebugEnabled())
			Localise.logDebug
			    (logger, "Executing update 1 of %1$d - %2$s %3$s",
			     updates.size() + 1, update.getType(),
			     update.getName());
		    try {
			persist.update(update);
		    }
		    catch (Persist.PersistException e) {
			Localise.logError
			    (logger, "Could not persist %1$s - %2$s",
			     update.getName(), e.getMessage());
		    }
		    finally {
			// Lowered in finally so that a failed update still leaves the pending count.
			pending.decrementAndGet();
		    }
		}
		catch (InterruptedException e) {
		    // An interrupt is logged and the loop goes on taking updates.
		    Localise.logError
			(logger, e, "Unexpectedly interrupted - %s",
			 e.getMessage());
		}
	}
    }
}
