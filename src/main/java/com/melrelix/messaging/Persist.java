package com.melrelix.messaging;

import com.melrelix.core.FileUtils;
import com.melrelix.core.Localise;
import com.melrelix.core.LogUtils;
import com.melrelix.core.Metrics;
import com.melrelix.core.Name;
import com.melrelix.core.NetUtils;
import com.melrelix.core.Program;
import com.melrelix.core.StringUtils;
import com.melrelix.core.TimeUtils;
import com.melrelix.messaging.message.Change;
import com.melrelix.messaging.message.Connection;
import com.melrelix.messaging.message.PersistCommand;
import com.melrelix.messaging.message.PersistUpdate;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.Logger;

/**
 * This class maintains message files in a GIT repository. When a message is updated the
 * appropriate message file is updated and committed to the GIT repository.
 *
 */
public class Persist {
    static final Logger logger = LogUtils.getLogger(Persist.class);

    private File root;
    private Git git;
    private Date creationDate = null;
    private String firstCommitId = null;
    private Map<Integer, LinkedList<PersistUpdate>> changeLists = new HashMap<>();
    private boolean loading = false;

    /**
     * Persist factory constructor. Constructs and initialises the persist handler.
     * If the local persist root directory cannot be created or written to, an exception is thrown.
     *
     * @param root local path for persistence files, cannot be null.
     * @param address IP address passed to the git repository initialisation.
     * @param master The path to master repository, if given.
     * @exception PersistException
     */
    public Persist(File root, InetAddress address, String master) throws PersistException {
        this.root = root;

        // A missing root is created. An existing root must be a writable directory before the
        // repository is set up in it.
        if(!root.exists()) {
            if(!root.mkdirs()) {
                throw new PersistException(Localise.format("Could not create root directory %s", root.toString()));
            }
        } else {
            if(!root.isDirectory()) {
                throw new PersistException(Localise.format("%s is not a directory", root.toString()));
            } else if(!root.canWrite()) {
                throw new PersistException(Localise.format("Cannot write to %s", root.toString()));
            }
        }

        Localise.logDebug(logger, "Initing git repository %s", root);

        try {
            git = new GitNative().init(root, address, master);
        }catch(PersistException ex){
            throw ex;
        }
    }

    public File getRoot(){
        return root;
    }

    /**
     * @return The repository name.
     */
    public String getRepositoryName(){
        return git.getRepositoryURL();
    }

    /*
     * @return Returns the date when this repository was created.
     */
    public Date getCreationDate(){
        // The value is cached once it is non-null. A null result (no commit yet) is queried again
        // on the next call, and until then it is now.
        if(creationDate == null){
            creationDate = git.getCreationDate();
        }
        return creationDate != null ? creationDate : new Date();
    }

    /**
     * @return The very first change Id (commit).
     */
    public String getFirstCommitId(){
        if(firstCommitId == null || firstCommitId.isEmpty()){
            firstCommitId = git.getFirstCommitId();
        }
        return firstCommitId;
    }

    /**
     * @return The most recent change Id.
     */
    public String getLastCommitId(){
        // This is not cached because it changes with every commit.
        return git.getLastCommitId();
    }

    /**
     * Returns the most recent committed Id.
     *
     * @param length The length of the returned Id.
     * @return The change Id.
     */
    public String getLastCommitId(int length){
        return git.getLastCommitId(length);
    }

    /**
     * Determines if a commit Id exists in the repository.
     *
     * @param commitId  - The commitId to look for
     * @return true if commitId exists, false if not.
     */
    public boolean isCommitId(String commitId){
        return git.isCommit(commitId);
    }

    /**
     * @return The set of message tags contained in this repository.
     */
    public Set<String> getMessageTags(){
        Set<String> tags = new HashSet<>();

        // Each top-level directory is a message tag. Dot directories such as .git are skipped, and
        // an unreadable root gives an empty set.
        File[] files = root.listFiles();
        if(files != null){
            for(File f : files){
                if(f.isDirectory() && !f.getName().startsWith(".")){
                    tags.add(f.getName());
                }
            }
        }
        return tags;
    }

    /**
     * Loads all the persisted entities into memory.
     *
     * @param listener The listener to notify when entities have been loaded.
     * @return The number of messages loaded.
     * @throws PersistException On error.
     */
    public int load(Listener listener) throws PersistException {
        Localise.logDebug(logger, "Loading git repository %s", root);
        int loaded = 0;

        // Returns the total number of messages loaded across all tags.
        for(String tag : getMessageTags()){
            loaded += load(listener, tag);
        }
        return loaded;
    }

    public int load(Listener listener, String tag) throws PersistException {
        File tagRoot = new File(root, tag);
        // The tag directory is passed as the strip root so message names are relative to the tag
        // directory, not the repository root.
        return load(listener, tagRoot, tagRoot);
    }

    private int load(Listener listener, File tagRoot, File f) throws PersistException {
        int loaded = 0;

        // Dot files and directories are never loaded.
        if(f.exists() && !f.getName().startsWith(".")){
            if(f.isDirectory()){
                File[] files = f.listFiles();
                if(files != null){
                    for(File subFile : files){
                        if(f.isDirectory()) {
                            if(!f.getName().startsWith(".")) { //NB do not include git entries or dot files
                                loaded += load(listener, tagRoot, subFile);
                            }
                        }else{
                            Name name = Name.parse(FileUtils.stripRoot(subFile, tagRoot));
                            loading = true;
                            try {
                                listener.messageLoaded(name, load(subFile));
                            } finally {
                                loading = false;
                            }
                            loaded++;
                        }
                    }
                }
            }else {
                // A single file is named by its path relative to the tag directory, loaded and
                // handed to the listener.
                Name name = Name.parse(FileUtils.stripRoot(f, tagRoot));
                loading = true;
                try {
                    listener.messageLoaded(name, load(f));
                } finally {
                    loading = false;
                }
                loaded++;
            }
        }
        return loaded;
    }

    /**
     * Loads and parses a message from file.
     *
     * @param name The identity of the entity
     * @param c message class
     * @return The message, in its un-serialised form.
     */
    public Message<?> load(Name name, Class<? extends Message<?>> c) throws PersistException {
        return load(getFile(root, name, c));
    }

    /**
     * Loads and parses a message from file.
     *
     * @param f The file containing the message
     * @return The parsed message
     */
    private Message<?> load(File f) throws PersistException {
        if(!f.exists()) {
            throw new PersistException(Localise.format("%s does not exist", f.toString()));
        }else if(!f.isFile()) {
            throw new PersistException(Localise.format("%s is not a file", f.toString()));
        }else if(!f.canRead()) {
            throw new PersistException(Localise.format("Cannot read %s", f.toString()));
        }

        // A message file is a 4-byte big-endian type number followed by the protobuf bytes, so the
        // payload is the file length minus 4. For example, a 104-byte file holds 100 payload
        // bytes.
        byte[] data = new byte[(int) f.length() - 4];
        int t;

        try (DataInputStream is = new DataInputStream(new FileInputStream(f))) {
            t = is.readInt();

            // A single read() must fill the whole buffer. A short read is reported as an
            // incomplete file rather than retried.
            if(is.read(data) != data.length){
                throw new PersistException(Localise.format("Incomplete read of message file %s", f.toString()));
            }
        } catch (IOException e) {
            throw new PersistException(Localise.format("Could not read message file %1$s - %2$s", f.toString(), e.getMessage()));
        }

        Class<?> c = MessageSerializer.getMessageClass(t);
        if(c == null) {
            throw new PersistException(Localise.format("%1$s unknown message type %2$s", f, t));
        }

        Message<?> msg;
        try {
            // The message class needs a no-argument constructor that can be reached. The value
            // returned by fromProto is what gets returned, not the empty instance.
            msg = ((Message<?>)c.newInstance()).fromProto(data);
        } catch (InstantiationException | IllegalAccessException e) {
            throw new PersistException(Localise.format("Could not instantiate %1$s - %2$s", c.getName(), e.getMessage()));
        }catch(Exception e){
            throw new PersistException(Localise.format("Parsing message %1$s - %2$s", c.getName(), e.getMessage()));
        }
        return msg;
    }

    /**
     * Determines if the file exists for a message.
     *
     * @param name - The Name identifying the message.
     * @param m  - The message
     */
    public boolean exists(Name name, Message<?> m){
        return getFile(root, name, m.getMessageTag()).exists();
    }

    /**
     * Updates the GIT repo with the given message.
     *
     * @param update information for update.
     * @throws PersistException
     */
    public void update(PersistUpdate update) throws PersistException {
        // While a listener callback is running, updates it causes are dropped rather than written.
        // This stops a load from writing every loaded message back into the repository as a new
        // commit.
        if(loading) return; //NB updates triggered while loading are not committed.

        int changeId = update.getChangeGroup();
        PersistUpdate.Type updateType = update.getType();

        //Establish change group to save file in, if no group, allocate a dummy one.
        LinkedList<PersistUpdate> changeList;
        // Change group 0 means ungrouped. The update gets its own list, which is committed on this
        // call and never stored in changeLists.
        if(changeId == 0){
            changeList = new LinkedList<>();
        }else {
            // Grouped updates build up across calls under their group id until a COMMIT update
            // with the same id arrives.
            changeList = changeLists.computeIfAbsent(changeId, k -> new LinkedList<>());
        }

        //Get the list to record change, insert command at start, other updates at end.
        if(updateType == PersistUpdate.Type.COMMIT){
            // The COMMIT update goes to the head of the list because commit() reads the
            // connection, time and reference from the first entry. For example, group 7 receiving
            // SAVE a, SAVE b, then COMMIT becomes [COMMIT, a, b]: one git commit with a header and
            // two entries.
            changeList.addFirst(update);
        }else{
            changeList.add(update);
        }

        //If no group then commit every time
        if(changeId == 0 || updateType == PersistUpdate.Type.COMMIT) {
            try {
                if(changeList.isEmpty()){
                    throw new PersistException(Localise.format("Nothing to commit in change %1$d", changeId));
                }
                commit(changeList);
            }finally{
                // The group is removed even when the commit throws. A failed group's updates are
                // therefore discarded, and later updates with that id start a new group.
                if(changeId != 0){
                    changeLists.remove(changeId); //All done, delete the change group.
                }
            }
        }
    }

    /**
     * Creates a commit from a list of persist updates.
     *
     * @param updates - The updates to commit. May have come from many sources/connections
     * @throws PersistException
     */
    private void commit(LinkedList<PersistUpdate> updates) throws PersistException{
        List<String> messages = new ArrayList<>();

        //Get the connection and time for this commit.
        PersistUpdate commitUpdate = updates.peekFirst();
        PersistUpdate.Type updateType = commitUpdate.getType();
        Connection connection = commitUpdate.getConnection();
        String reference = null;

        //If a command was sent, get attributes, remove command from list
        if(updateType == PersistUpdate.Type.COMMIT){
            Message<?> message = commitUpdate.getMessage();
            // The command only carries commit attributes and is never saved as a file. The
            // reference is taken only when its message is a PersistCommand.
            updates.removeFirst();
            if(message instanceof PersistCommand){
                reference = ((PersistCommand)message).getReference();
            }
        }

        //Creates the commit header
        messages.add(Change.getChangeHeader(connection, reference));

        //Go though all the messages and save/remove to files.
        for(PersistUpdate update : updates){
            Message<?> message = update.getMessage();

            // Update types other than SAVE and REMOVE write nothing and add no entry.
            switch(update.getType()){
                case SAVE:
                    messages.add(save(update.getName(), message));
                    break;

                case REMOVE:
                    messages.add(remove(update.getName(), message));
                    break;
            }
        }
        commitFinal(connection, commitUpdate.getTime(), messages);
    }

    /**
     * Commits the staged changes to the repository with the given change messages.
     *
     * @param connection The connection that caused the change, null if not connection based.
     * @param time  The time of the commit
     * @param messages The commit header followed by one entry per changed file
     * @throws PersistException Any error committing to Git.
     */
    private void commitFinal(Connection connection, long time, List<String> messages) throws PersistException {
        String authorName;
        String authorEmail;

        // The author comes from the client connection when there is one. Otherwise it is the local
        // program user, with an email formed as user@host.
        if(connection != null){
            String hostName = connection.getClientHostName();
            authorName = connection.getOsUserName();
            authorEmail = String.format("%s@%s", authorName, hostName);
        }else{
            String hostName = NetUtils.getHostName();
            authorName = Program.getUserName();
            authorEmail = String.format("%s@%s", authorName, hostName);
        }

        long gitStart = System.currentTimeMillis();

        try {
            // The header becomes the first line of the commit message, followed by one line per
            // file entry.
            git.commit(authorName, authorEmail, time, StringUtils.join("\n", messages));
        } catch(Exception e) {
            // The first entry of messages is the commit header, so size minus 1 is the number of
            // changed files. For example, a header plus 3 entries reports 3 files.
            throw new PersistException(Localise.format("Could not commit %1$d files - %2$s", messages.size() - 1, e.getMessage()));
        }

        if(Metrics.logger.isInfoEnabled()) {
            long gitEnd = System.currentTimeMillis();
            int fileCount = messages.size() - 1;

            if(fileCount > 1) {
                Localise.logInfo(Metrics.logger, "%1$s to commit %2$d files", TimeUtils.formatDuration(gitEnd - gitStart, true), messages.size() - 1);
            }else{
                Localise.logInfo(Metrics.logger, "%1$s to commit %2$d file", TimeUtils.formatDuration(gitEnd - gitStart, true), messages.size() - 1);
            }
        }
    }

    /**
     * Serialises and writes a message to the persistence location. This will be
     * written as the message type followed by the binary protobuf. An existing persistence
     * file for the entity will be overwritten. The change entry for the commit is given in the return.
     *
     * @param name The identity of the entity
     * @param m the message to persist
     *
     * @exception PersistException On failure to persist
     */
    protected String save(Name name, Message<?> m) throws PersistException{
        String tag = m.getMessageTag();
        File f = getFile(this.root, name, tag);
        File dir = f.getParentFile();

        boolean newFile = !f.exists();
        if(newFile){
            Localise.logDebug(logger, "Saving %s to repository", f);
        }else{
            Localise.logDebug(logger, "Updating %s in repository", f);
        }

        DataOutputStream out = null;
        if(newFile) {
            // The parent directory is only created for a new file, because an existing file
            // implies its directory is already there.
            if(!dir.exists() && !dir.mkdirs()) {
                throw new PersistException(Localise.format("Could not create directory %s", dir.toString()));
            }
        }

        try {
            out = new DataOutputStream(new FileOutputStream(f));
            // The type number is written first so that load() can pick the message class before
            // parsing the protobuf.
            out.writeInt(MessageSerializer.getMessageType(m.getClass()));
            m.toProto().build().writeTo(out);
        } catch(Exception e) {
            // On any write failure the stream is closed and the partial file is deleted. This
            // stops a truncated file from being loaded or added later.
            if(out != null) {
                try{
                    out.close();
                } catch(IOException ex) {}
            }
            out = null;
            f.delete();
            throw new PersistException(Localise.format("Could not create/open message file %1$s - %2$s", f.toString(), e.getMessage()));
        } finally{
            if(out != null) {
                try{
                    out.close();
                } catch(IOException e) {
                    throw new PersistException(Localise.format("Could not close message file %1$s - %2$s", f.toString(), e.getMessage()));
                }
            }
        }

        try {
            // The file is staged by its repository-relative path. The returned entry says CREATED
            // if the file did not exist before this write, otherwise UPDATED.
            git.add(getFile(name, tag));
        } catch(Exception e) {
            throw new PersistException(Localise.format("Could not add file %1$s - %2$s", f.toString(), e.getMessage()));
        }
        return Change.getChangeEntry(name, tag, newFile ? Change.Action.CREATED : Change.Action.UPDATED);
    }

    public void save(File f) throws PersistException{
        Localise.logDebug(logger, "Saving %s to repository", f);

        //Remove this dirs full path and write/commit it to the repo as a changeset
        File fileRelative = FileUtils.stripRoot(f, root, true);

        try {
            git.add(fileRelative);
        } catch(Exception e) {
            throw new PersistException(Localise.format("Could not add file %1$s - %2$s", f.toString(), e.getMessage()));
        }

        List<String> messages = new ArrayList<>();
        messages.add(Change.getChangeHeader(null, null));
        messages.add(Change.getChangeEntry(Name.parse(fileRelative), "file", Change.Action.UPDATED));
        commitFinal(null, System.currentTimeMillis(), messages);
    }

    /**
     * Erases the persisted message file for the entity. This cannot be undone.
     *
     * @param name The identity of the entity
     * @param m - Message with changes
     * @exception PersistFileNotFoundException If the file does not exist.
     */
    private String remove(Name name, Message<?> m) throws PersistException {
        String tag = m.getMessageTag();
        File f = getFile(this.root, name, tag);

        // A missing file is reported as PersistFileNotFoundException, which callers can tell apart
        // from other persistence errors.
        if(!f.exists()){
            throw new PersistFileNotFoundException(f);
        }

        Localise.logDebug(logger, "Deleting %s from repository", f);

        try {
            // The file is only removed through git.remove, and the entry records REMOVED.
            git.remove(getFile(name, tag));
        } catch(Exception e) {
            throw new PersistException(Localise.format("Could not remove file %1$s - %2$s", f.toString(), e.getMessage()));
        }
        return Change.getChangeEntry(name, tag, Change.Action.REMOVED);
    }

    /**
     * Extracts/parses the Name from a commit.
     *
     * @param message The commit message to extract name from
     * @return The message name from a commit
     */
    public static Name getMessageName(String message) {
        // The name is the text between the first ':' and the first space. For example, "x:/a/b y"
        // gives "/a/b". The result is null when there is no space after the colon, or no space at
        // all.
        int i = message.indexOf(':') + 1;
        int j = message.indexOf(' ');

        return ((i < j) ? Name.parse(message.substring(i, j)) : null);
    }

    /**
     * Re-loads messages from the repository.
     *
     * @param name  A pattern to match for the message name
     * @param messageTag If not null then only messages with this tag are returned.
     * @param commitId Message state at this commit.
     * @param directory If true then the name is treated as a directory.
     * @throws PersistException
     */
    public <T extends Message<?>> List<T> get(Name name, String messageTag, String commitId, boolean directory) throws PersistException {
        return git.get(name, messageTag, commitId, directory);
    }

    /**
     * @return The persist updates that were carried out as part of a commit.
     */
    public List<Change> getCommit(String commitId) throws PersistException {
        return git.getCommit(commitId);
    }

    /**
     * Gets the persist updates for all commits that occurred between a start and end date.
     *
     * @param startTimestamp - First commit must be after this date/time.
     * @param endTimestamp - Last commit must be before this date/time
     * @return List of changes for all commits in the time period.
     */
    public List<Change> getCommits(long startTimestamp, long endTimestamp) throws PersistException {
        return git.getCommits(startTimestamp, endTimestamp);
    }

    /**
     * @param name Only changes for these names are included.
     */
    public List<Change> getHistory(Name name, String messageTag) throws PersistException {
        return git.getHistory(name, messageTag);
    }

    /**
     * Gets the file path to the persistence file for the given stub object and the absolute path
     * if the project root.
     *
     * @param root local path for persistence files comes from.
     * @param name The identity of the entity
     * @param c message class for entity
     * @return Returns the file containing the persisted object.
     */
    public static File getFile(File root, Name name, Class<?> c) {
        return getFile(root, name, MessageSerializer.getMessageTag(c));
    }

    public static File getFile(File root, Name name, String tag) {
        String path = name.getPath();

        // The root name "/" is mapped to "/_". Otherwise its file would be named ".tag", and
        // load() skips names starting with '.'.
        if(path.equals("/")){
            path = "/_";
        }
        // The layout is root/tag/path.tag. For example, root "/data", path "/a/b" and tag "job"
        // give "/data/job/a/b.job".
        return new File(String.format("%1$s/%3$s%2$s.%3$s", root.toString(), path, tag));
    }

    /**
     * Gets the relative path to the persistence file for the given stub object
     *
     * @param name The identity of the entity
     * @param tag message tag for entity
     * @return Returns the path to the file containing the persisted object.
     */
    public static File getFile(Name name, String tag) {
        String path = name.getPath();

        if(path.equals("/")){
            path = "/_";
        }
        // This is the same layout relative to the repository root, for example "job/a/b.job". It
        // is the form passed to git add and remove.
        return new File(String.format("%2$s%1$s.%2$s", path, tag));
    }

    /**
     * Gets the path to the given message name and message tag.
     *
     * @param name The identity of the entity
     * @param c message class for entity
     * @return Returns the path to the file containing the persisted object.
     */
    public static String getPath(Name name, Class<?> c) {
        return getPath(name, MessageSerializer.getMessageTag(c));
    }

    /**
     * Gets the path to the given Name and message tag.
     *
     * @param name The identity of the entity
     * @param tag message tag for entity
     * @return Returns the path to the file containing the persisted object.
     */
    public static String getPath(Name name, String tag) {
        String path = name.getPath();

        if(path.equals("/")){
            path = "/_";
        }
        return String.format("%2$s%1$s.%2$s", path, tag);
    }

    /**
     * Gets the directory path to the given Name and message tag.
     *
     * @param name The identity of the entity
     * @param tag message tag for entity
     * @return Returns the directory path, always ending with '/'.
     */
    public static String getDirectoryPath(Name name, String tag) {
        // Unlike the file paths, this does not map "/" to "/_". For example, tag "job" and path
        // "/" give "job/".
        String path = String.format("%2$s%1$s", name.getPath(), tag);
        return path.endsWith("/") ? path : path + "/";
    }

    /**
     * Thrown on any persistence error.
     */
    public static class PersistException extends Exception {
        public PersistException(String message){
            super(message);
        }
    }

    public static class PersistFileNotFoundException extends PersistException {
        private File f;

        public PersistFileNotFoundException(File f){
            super(Localise.format("%s does not exist", f.toString()));
            this.f = f;
        }
        public File getFile(){
            return f;
        }
    }

    public static class PersistUnknownCommitException extends PersistException {
        private String commitId;

        public PersistUnknownCommitException(String commitId){
            super(Localise.format("Unknown commit %s", commitId));
            this.commitId = commitId;
        }
        public String getCommitId(){
            return commitId;
        }
    }

    /**
     * Receives each message as it is read during load().
     */
    public interface Listener{
        /**
         * This is invoked for each message loaded from the repository.
         *
         * @param name Message name
         * @param message The loaded in-memory message
         * @throws PersistException On error
         */
        void messageLoaded(Name name, Message<?> message) throws PersistException;
    }

    /*
     * This interface allows multiple implementations to be created for persisting to various forms of version control.
     */
    public interface Git {
        /**
         * The version-control back end used for staging, commits and history queries. init returns
         * the instance to use.
         */
        Git init(File root, InetAddress address, String master) throws Exception;
        String getRepositoryURL();
        Date getCreationDate();
        String getFirstCommitId();
        String getLastCommitId();
        String getLastCommitId(int length);
        boolean isCommit(String commitId);
        void add(File ...file) throws Exception;
        void remove(File ...file) throws Exception;
        void commit(String userName, String emailAddr, long timeMillis, String message) throws Exception;
        <T extends Message<?>> List<T> get(Name name, String messageTag, String commitId, boolean recursive) throws PersistException;
        List<Change> getCommit(String commitId) throws PersistException;
        List<Change> getCommits(long startTimestamp, long endTimestamp) throws PersistException;
        List<Change> getHistory(Name name, String messageTag) throws PersistException;
    }
}
