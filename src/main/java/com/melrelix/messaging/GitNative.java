package com.melrelix.messaging;

import com.melrelix.core.Configs;
import com.melrelix.core.IOUtils;
import com.melrelix.core.Localise;
import com.melrelix.core.LogUtils;
import com.melrelix.core.Name;
import com.melrelix.core.Period;
import com.melrelix.core.Program;
import com.melrelix.core.StringUtils;
import com.melrelix.core.config.IntegerConfig;
import com.melrelix.core.config.StringConfig;
import com.melrelix.messaging.Persist.Git;
import com.melrelix.messaging.Persist.PersistException;
import com.melrelix.messaging.message.Change;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.Logger;

/**
 * Native GIT implementation.
 */
public class GitNative implements Persist.Git
{
////////////////////////////////////////////////////////////////////////////////

  /**
   * Logger.
   */
  static final Logger logger = LogUtils.getLogger( GitNative.class );


////////////////////////////////////////////////////////////////////////////////

  /**
   * The longest command line, in characters, that one git command may take.
   */
  @IntegerConfig.Annotation( defaultValue = 100000, minValue = 1000 )
  public static final String ARG_MAX = "melrelix.execute.arg.max" ;
  /**
   * Formats the URL of a member's repository from its host name and directory: file:// for
   * members that share this machine's file system, ssh:// (for instance) for members elsewhere.
   */
  @StringConfig.Annotation( defaultValue = "file://%1$s%2$s", startup = true )
  public static final String REPOSITORY_URL = "melrelix.git.repository.url" ;

  static
  {
    Configs.addConfigs( GitNative.class ) ;
  }

  private static final int EXECUTE_ARG_MAX =
              (Integer)Configs.get( ARG_MAX ) ;

  protected class Command{
    String action ;
    String[] defaultArgs ;
    List<String> args = new ArrayList<String>();
    /**
     * Starts at -1 so that, after each argument adds its length plus one, the total equals the
     * joined command line with single spaces. For example, "git" and "add" give -1 + 4 + 4 = 7,
     * the length of "git add".
     */
    int argsLength = -1 ;

    public Command( String action, String... args ){
      this.action = action ;
      defaultArgs = args ;
      add( args );
    }
    public int add( String... args ){
      for( String arg: args ){
        this.args.add( arg );
        argsLength += arg.length()+1 ;
      }
      return argsLength ;
    }
    public String pop(){
      String arg = this.args.remove( this.args.size()-1 );
      if( arg != null ){ argsLength -= arg.length()+1 ; }
      return arg ;
    }
    public void reset(){
      args.clear();
      argsLength = -1 ;
      add( defaultArgs );
    }
    public boolean isEmpty(){
      return args.size() == defaultArgs.length ;
    }
    public int length(){
      return argsLength ;
    }
    public int size(){
      return args.size();
    }
    public void execute() throws PersistException {
      try{
        GitNative.this.execute( args );
      }catch( Exception e ){
        // With exactly one file argument the error names that file, taken off with pop().
        // Otherwise it reports the count of non-default arguments.
        if( args.size() - defaultArgs.length == 1 ){
          throw new PersistException( Localise.format(
              "Could not %1$s file %2$s - %3$s", this.action, pop(), e.getMessage() ) );
        } else {
          throw new PersistException( Localise.format(
              "Could not %1$s %2$d files - %3$s", this.action, this.args.size()-defaultArgs.length, e.getMessage() ) );
        }
      } finally {
        // Runs on success and on failure, so the queue is always back to just the default
        // arguments after an execute attempt. A failed batch is dropped rather than retried.
        reset();
      }
    }
  }

////////////////////////////////////////////////////////////////////////////////

  /**
   * git.
   */
  public static final String GIT = "git" ;

  /**
   * git init.
   */
  public static final String GIT_INIT = "init" ;

  /**
   * git clone.
   */
  public static final String GIT_CLONE = "clone" ;

  /**
   * git clone --quiet.
   */
  public static final String GIT_CLONE_QUIET = "--quiet" ;

  /**
   * git config.
   */
  public static final String GIT_CONFIG = "config" ;

  /**
   * git config user.email.
   */
  public static final String GIT_CONFIG_USER_EMAIL = "user.email" ;

  /**
   * git config user.name.
   */
  public static final String GIT_CONFIG_USER_NAME = "user.name" ;

  /**
   * git reset.
   */
  public static final String GIT_RESET = "reset" ;

  /**
   * git reset --hard.
   */
  public static final String GIT_RESET_HARD = "--hard" ;

  /**
   * git reset tree/master.
   */
  public static final String GIT_RESET_TREE = "%s/master" ;

  /**
   * git remote.
   */
  public static final String GIT_REMOTE = "remote" ;

  /**
   * git remote add.
   */
  public static final String GIT_REMOTE_ADD = "add" ;

  /**
   * git fetch.
   */
  public static final String GIT_FETCH = "fetch" ;

  /**
   * git add.
   */
  public static final String GIT_ADD = "add" ;

  /**
   * git rm.
   */
  public static final String GIT_REMOVE = "rm" ;

  /**
   * git commit.
   */
  public static final String GIT_COMMIT = "commit" ;

  /**
   * git --author.
   */
  public static final String GIT_COMMIT_AUTHOR = "--author=%s <%s>" ;

  /**
   * git --date.
   */
  public static final String GIT_COMMIT_DATE = "--date=%d" ;

  /**
   * git --file.
   */
  public static final String GIT_COMMIT_MESSAGE_FILE = "--file=%s" ;

  /**
   * git --no-pager.
   */
  public static final String GIT_NO_PAGER = "--no-pager" ;

  /**
   * git log.
   */
  public static final String GIT_LOG = "log" ;

  /**
   * git log --abbrev-commit.
   */
  public static final String GIT_ABBREV_COMMIT = "--abbrev-commit" ;

  /**
   * git log --date.
   */
  public static final String GIT_LOG_DATE_RAW = "--date=raw" ;

  /**
   * git log --no-decorate.
   */
  public static final String GIT_LOG_NO_DECORATE = "--no-decorate" ;

  /**
   * git log --oneline.
   */
  public static final String GIT_ONELINE = "--oneline" ;

  /**
   * git log --pretty format.
   */
  public static final String GIT_LOG_DATES_ONLY = "--pretty=format:%at" ;

  /**
   * git log --max-parents.
   */
  public static final String GIT_MAX_PARENTS = "--max-parents=%d" ;

  /**
   * git log --max-count.
   */
  public static final String GIT_MAX_COUNT = "--max-count=%d" ;

  /**
   * git log --since.
   */
  public static final String GIT_LOG_SINCE = "--since=%d" ;

  /**
   * git log --until.
   */
  public static final String GIT_LOG_UNTIL = "--until=%d" ;

  /**
   * git rev-list.
   */
  public static final String GIT_REV_LIST = "rev-list" ;

  /**
   * git show.
   */
  public static final String GIT_SHOW = "show" ;

  /**
   * git show --format.
   */
  public static final String GIT_FORMAT_ABBREV_COMMIT = "--format=%h" ;

  /**
   * git show --abbrev.
   */
  public static final String GIT_ABBREV = "--abbrev=%d" ;

  /**
   * git show --no-patch.
   */
  public static final String GIT_NO_PATCH = "--no-patch" ;

  /**
   * Arguments end.
   */
  public static final String GIT_ARGS_END = "--" ;

  /**
   * Show object.
   */
  public static final String GIT_SHOW_OBJECT = "%s:%s" ;

  /**
   * HEAD.
   */
  public static final String GIT_HEAD = "HEAD" ;

////////////////////////////////////////////////////////////////////////////////

  /**
   * 'commit ID' line pattern in log.
   */
  private static final Pattern PATTERN_COMMIT_ID =
      Pattern.compile( "^commit\\s+(\\S+)$" );

  /**
   * 'Author' line pattern in log.
   */
  private static final Pattern PATTERN_COMMIT_AUTHOR =
      Pattern.compile( "^Author:\\s+(\\S.+\\S)$" );

  /**
   * 'Date' line pattern for default date in log.
   */
  private static final Pattern PATTERN_COMMIT_DATE =
      Pattern.compile( "^Date:\\s+(\\d+) [-+]\\d{4}$" );

  /**
   * Remote name pattern.
   */
  private static final Pattern PATTERN_REMOTE_NAME =
      Pattern.compile( "^(ssh|git|http|https|ftp|ftps|file)://(.+?)/.*" );

////////////////////////////////////////////////////////////////////////////////

  /**
   * Root of repository in file system.
   */
  private File repositoryRoot ;

  /**
   * URL of repositoryRoot.
   */
  private String repositoryURL ;

  /**
   * Repository creation date.
   */
  private Date creationDate = null;

  /**
   * ID of first commit.
   */
  private String firstCommitId = null;

  /**
   * add args.
   */
  private Command addCommand = new Command( "add", GIT, GIT_ADD );

  /**
   * remove args.
   */
  private Command removeCommand = new Command( "remove", GIT, GIT_REMOVE );

////////////////////////////////////////////////////////////////////////////////

  /**
   * See {@link Persist.Git#init(File, InetAddress, String)}.
   */
  @Override
  public Git init( File repositoryRoot, InetAddress address, String masterURL )
                                                throws PersistException
  {
    this.repositoryRoot = repositoryRoot ;
    this.repositoryURL = String.format( (String)Configs.get(
        REPOSITORY_URL),
        address.getCanonicalHostName(),
        repositoryRoot.toString() );
    File gitDir = new File( repositoryRoot, ".git" );
    // There are three cases. With no master, a local repository is created if none exists. With a
    // master and no local repository, the master is cloned. With both, the remote is added if it
    // is missing, then fetched and reset.
    if( StringUtils.isNullOrEmpty( masterURL ) ) {
      if( !gitDir.exists() ){
        Localise.logDebug( logger, "Creating local repository" );
        try{
          execute( GIT, GIT_INIT, repositoryRoot.toString() );
        }catch( Exception e ){
          throw new PersistException( Localise.format(
              "Could not init %1$s - %2$s",
              repositoryRoot.toString(), e.getMessage() ) );
        }
      }
      initConfig();
      return this ;
    }
    if( !gitDir.exists() ){
      Localise.logDebug( logger, "Cloning %1$s", masterURL );
      // no repository local storage
      try{
        // clone master
        execute( GIT, GIT_CLONE, GIT_CLONE_QUIET, masterURL, repositoryRoot.toString() );
      }catch( Exception e ){
        throw new PersistException( Localise.format(
            "Could not clone %1$s - %2$s",
            masterURL, e.getMessage() ) );
      }
      initConfig();
      return this ;
    }
    Localise.logDebug( logger, "Pulling from %1$s", masterURL );
    // repository exists locally
    boolean knownMaster = false ;
    // The remote is named after the host part of masterURL, so the same master is recognised on
    // later runs by listing the remotes.
    String masterHost = getRemoteName( masterURL );
    try{
      for( String s: execute( GIT, GIT_REMOTE ) ){
        // check for master remote set
        if( s.equals( masterHost ) ){
          knownMaster = true ;
          break ;
        }
      }
    }catch( Exception e ){
      throw new PersistException( Localise.format(
          "Could not list remotes - %1$s", e.getMessage() ) );
    }
    if( !knownMaster ){
      try{
        execute( GIT, GIT_REMOTE, GIT_REMOTE_ADD, masterHost, masterURL );
      }catch( Exception e){
        throw new PersistException( Localise.format(
            "Could not add remote %1$s as %2$s - %3$s",
            masterURL, masterHost, e.getMessage() ) );
      }
    }
    // Identity is configured before fetch and reset, and in the other cases after init or clone,
    // because the repository must exist first.
    initConfig();

    try{
      execute( GIT, GIT_FETCH, masterHost );
    }catch( Exception e ){
      throw new PersistException( Localise.format(
          "Could not fetch from %1$s - %2$s",
          masterURL, e.getMessage() ) );
    }
    try{
      // The hard reset makes the working tree match the fetched master branch of the remote. Any
      // local uncommitted changes and local-only commits on that branch are discarded.
      execute( GIT, GIT_RESET, GIT_RESET_HARD, String.format( GIT_RESET_TREE, masterHost ) );
    }catch( Exception e ){
      throw new PersistException( Localise.format(
          "Could not reset tree - %1$s", e.getMessage() ) );
    }
    return this ;
  }


  /**
   * Set local configuration.
   *
   * @throws PersistException
   */
  private void initConfig() throws PersistException {
    try{
      // Commits pass --author explicitly, but git still takes the committer identity from this
      // config.
      execute( GIT, GIT_CONFIG, GIT_CONFIG_USER_EMAIL, "<>" );
      execute( GIT, GIT_CONFIG, GIT_CONFIG_USER_NAME, Program.getUserName() );
    }catch( Exception e ){
      throw new PersistException( Localise.format(
          "Could not update git config - %1$s", e.getMessage() ) );
    }
  }


  /**
   * See {@link Persist.Git#getRepositoryURL()}.
   */
  @Override
  public String getRepositoryURL(){
    return this.repositoryURL ;
  }

  /**
   * Get remote name from remote master.
   *
   * @param master
   * @return
   * @throws PersistException
   */
  public static String getRemoteName( String master )
                                      throws PersistException {
    Matcher m = PATTERN_REMOTE_NAME.matcher( master );
    if( !m.matches() ){
      throw new PersistException( Localise.format(
          "Unsupported master repository - %1$s", master ) );
    }
    return m.group( 2 ).replace( ':', '_' );
  }

  /**
   * See {@link Persist.Git#getCreationDate()}.
   */
  @Override
  public Date getCreationDate(){
    // see if creation date has been set
    if( creationDate == null ){
      // get times
      Set<Long> commitTimes = new TreeSet<Long>();
      try{
        for( String timestamp: execute( GIT, GIT_NO_PAGER, GIT_LOG, GIT_LOG_DATES_ONLY ) ){
          commitTimes.add( Long.parseLong( timestamp ) );
        }
      }catch( Exception e ){
        // A new repository has no commits yet, so it is created now.
        if( !e.getMessage().contains( "does not have any commits" ) )
          Localise.logError( logger, "Could not read repository log - %1$s", e.getMessage() );
      }
      // find oldest and first after the hour
      long hour = Period.Unit.HOUR.getSeconds( 1 );
      long firstTime = 0 ;
      long time = 0 ;
      // commitTimes is a TreeSet, so timestamps come in ascending order and the first one is the
      // oldest commit. The loop stops at the first commit more than an hour after that. For
      // example, times 1000, 1500 and 5000 seconds stop at 5000, because 5000 - 1000 = 4000 is
      // more than one hour in seconds.
      for( long t: commitTimes ){
        time = t ;
        // A timestamp of 0 or below is treated as not yet set, so firstTime is replaced by the
        // next value.
        if( firstTime <= 0 ){
          firstTime = time ;
        } else if( time - firstTime > hour ){
          break ;
        }
      }
      // set creation date
      if( time - firstTime > hour ){
        creationDate = new Date( time * 1000 );
      } else {
        creationDate = firstTime > 0 ? new Date( firstTime * 1000 ) : null; // oldest, or none before the first commit
      }
    }
    return creationDate ;
  }

  /**
   * Get ID of first commit.
   *
   * @return the fist commit ID, empty if none
   */
  @Override
  public String getFirstCommitId(){
    if( firstCommitId == null ){
      try{
        // With --max-parents=0, rev-list lists only root commits. The first line printed is taken.
        for( String commitId: execute( GIT, GIT_NO_PAGER, GIT_REV_LIST, GIT_ABBREV_COMMIT, String.format( GIT_MAX_PARENTS, 0 ), GIT_HEAD ) ){
          // get first commit ID
          firstCommitId = commitId ;
          break ;
        }
        // With no commits, "" is returned and firstCommitId stays null, so the lookup is repeated
        // on the next call.
        if( firstCommitId == null ){
          // no commits found
          return "" ;
        }
      }catch( Exception e ){
        Localise.logError( logger, "Could not read repository log - %1$s", e.getMessage() );
        return "" ;
      }
    }
    return firstCommitId ;
  }

  /**
   * See {@link Persist.Git#getLastCommitId()}.
   */
  @Override
  public String getLastCommitId(){
    return getLastCommitId( 0 );
  }

  /**
   * Get ID of most recent commit, null if none.
   *
   * @param length length for abbreviated commits, if 0 default length
   * @return the most recent commit ID
   */
  @Override
  public String getLastCommitId( int length ){
    // getting last ID
    try{
      // Without --abbrev, git chooses its default abbreviation length. Only the first output line
      // is used, and null comes back if there is none or the command fails.
      if( length > 0 ){
        for( String commitId: execute(
                GIT, GIT_SHOW, GIT_FORMAT_ABBREV_COMMIT, String.format( GIT_ABBREV, length ), GIT_NO_PATCH ) ){
          return commitId ;
        }
      } else {
        for( String commitId: execute(
                GIT, GIT_SHOW, GIT_FORMAT_ABBREV_COMMIT, GIT_NO_PATCH ) ){
          return commitId ;
        }
      }
    }catch( Exception e ){
      Localise.logError( logger, "Could not read repository log - %1$s", e.getMessage() );
    }
    return null ;
  }

  /**
   * See {@link Persist.Git#isCommit(String)}.
   */
  @Override
  public boolean isCommit( String commitId ){
    try{
        // "--" suppresses ambiguity detection when commitId also exists as a filename
        return execute( GIT, GIT_SHOW, GIT_FORMAT_ABBREV_COMMIT, GIT_NO_PATCH, commitId, GIT_ARGS_END ).size() == 1 ;
    }catch( Exception e ){
      // Unknown IDs produce "bad object" or "bad revision" from git. These are the expected
      // negative answer, so they are not logged as errors.
      if( ! e.getMessage().contains( "bad object" ) &&
          ! e.getMessage().contains( "bad revision" ) ){
        Localise.logError( logger, "Could not read repository log - %1$s", e.getMessage() );
      }
    }
    return false ;
  }

  /**
   * See {@link Persist.Git#add(File...)}.
   */
  @Override
  public void add( File... files ) throws PersistException {
    // add file arguments
    for( File file: files ){
      String fileName = file.toString();
      // Pending file names are only queued here and run by commit() or by this overflow path. When
      // adding a name pushes the joined length past EXECUTE_ARG_MAX, that name is taken back out,
      // the batch is run, and the name starts the next batch.
      if( addCommand.add(fileName) > EXECUTE_ARG_MAX ){
        addCommand.pop();
        addCommand.execute();
        addCommand.add(fileName);
      }
    }
  }

  /**
   * See {@link Persist.Git#remove(File...)}.
   */
  @Override
  public void remove( File... files ) throws PersistException {
    // remove file arguments
    for( File file: files ){
      String fileName = file.toString();
      // Same batching as add(). Removals queued here wait until commit() or until a batch
      // overflows EXECUTE_ARG_MAX.
      if( removeCommand.add(fileName) > EXECUTE_ARG_MAX ){
        removeCommand.pop();
        removeCommand.execute();
        removeCommand.add(fileName);
      }
    }
  }

  /**
   * See {@link Persist.Git#commit(String, String, long, String)}.
   */
  @Override
  public void commit(
      String authorName, String authorEmail, long authorDate,
      String message)
                     throws PersistException {
    // execute add
    if( !addCommand.isEmpty() )
      addCommand.execute();

    // execute remove
    if( !removeCommand.isEmpty() )
      removeCommand.execute();

    // execute commit
    List<String> command = new ArrayList<String>();
    command.add( GIT );
    command.add( GIT_COMMIT );
    // The author is passed as a single argument, with the name and e-mail formatted in.
    command.add( String.format( GIT_COMMIT_AUTHOR, authorName, authorEmail ) );
    command.add( String.format( GIT_COMMIT_DATE, authorDate / 1000 ) ); // git wants seconds

    // create temporary file to read message
    File messageFile = null ;
    try{
      messageFile = File.createTempFile( "melrelix", null );
    }catch( IOException e ){
      throw new PersistException( Localise.format(
          "Could not create temporary GIT message file - %1$s", e.getMessage() ) );
    }
    // deleteOnExit() covers the case where the explicit delete below is never reached.
    messageFile.deleteOnExit();

    // write message to temporary file
    try{
      PrintStream messageOut = new PrintStream( messageFile );
      messageOut.println( message );
      messageOut.close();
    }catch( FileNotFoundException e ){
      throw new PersistException( Localise.format(
          "Could not write to GIT message file %1$s - %2$s",
          messageFile.toString(), e.getMessage() ) );
    }
    // The message is passed through a file, so its length and line breaks do not depend on
    // argument handling.
    command.add( String.format( GIT_COMMIT_MESSAGE_FILE, messageFile.toString() ) );
    try{
      execute( command );
    }catch( Exception e ){
      throw new PersistException( Localise.format(
          "Could not commit changes - %s", e.getMessage() ) );
    } finally {
      // Deletes the message file whether or not the commit succeeded.
      messageFile.delete();
    }
  }

  /**
   * See {@link Persist.Git#get(Name, String, String, boolean)}.
   */
  @Override
  public <T extends Message<?>> List<T> get( Name name, String messageTag,
                                             String commitId,
                                             boolean directory )
                                                 throws PersistException {
    List<T> messages = new ArrayList<T>();
    List<String> paths = new ArrayList<String>();
    if( !directory ){
      // just file
      paths.add( Persist.getPath( name, messageTag ) );
    } else {
      // get all files
      String pathDir = Persist.getDirectoryPath( name, messageTag );
      try{
        for( String file: execute( Arrays.asList(
            GIT, GIT_NO_PAGER, GIT_SHOW,
            String.format( GIT_SHOW_OBJECT, commitId,
                       Persist.getDirectoryPath( name, messageTag ) ) ) ) ){
          // check length and don't added directories
          if( file.length() > 0 && !file.endsWith( "/" ) ){
            paths.add( pathDir+file );
          }
        }
      }catch( Exception e ){
        throw new PersistException( Localise.format(
            "Could not read commit files in %1$s - %2$s", pathDir, e.getMessage() ) );
      }
    }
    for( String path: paths ){
      try{
        byte[] data = executeBinary( Arrays.asList(
                                     GIT, GIT_NO_PAGER, GIT_SHOW,
                                     String.format( GIT_SHOW_OBJECT, commitId, path ) ) );
        @SuppressWarnings("unchecked")
        T message = (T)new MessageSerializer().read( data );
        // A null result from the serializer is skipped. Any other read failure aborts the whole
        // call, with no partial list returned.
        if( message != null ){
          messages.add( message );
        }
      } catch( Exception e ){
        // The message is lowercased before matching, so "Invalid object name" is also recognised
        // as an unknown commit ID.
        String msg = e.getMessage().toLowerCase();
        if( msg.contains( "invalid object name" ) ){
          // invalid commit ID
          throw new PersistException( Localise.format(
                  "Illegal commit id - %1$s", commitId ) );
        }
        throw new PersistException( Localise.format(
            "Could not read file %1$s - %2$s", path, e.getMessage() ) );
      }
    }
    return messages ;
  }

  /**
   * See {@link Persist.Git#getCommit(String)}.
   */
  @Override
  public List<Change> getCommit( String commitId )
                      throws PersistException {
    List<String> command = new ArrayList<String>();
    command.add( GIT );
    command.add( GIT_NO_PAGER );
    command.add( GIT_LOG );
    command.add( GIT_ABBREV_COMMIT );
    command.add( GIT_LOG_DATE_RAW );
    command.add( GIT_LOG_NO_DECORATE );
    command.add( String.format( GIT_MAX_COUNT, 1 ) );
    // "--" suppresses ambiguity detection when commitId also exists as a filename
    command.add( commitId );
    command.add( GIT_ARGS_END );

    try{
      // Name.ROOT is used because these commits are not tied to one message path.
      return parseGitLogOutput( Name.ROOT, command );
    }catch( Exception e ){
      throw new PersistException( Localise.format(
          "Could not get information for commit %1$s - %2$s", commitId, e.getMessage() ) );
    }
  }

  /**
   * See {@link Persist.Git#getCommits(long, long)}.
   */
  @Override
  public List<Change> getCommits( long startTimestamp, long endTimestamp )
                                                     throws PersistException {
    List<String> command = new ArrayList<String>();
    command.add( GIT );
    command.add( GIT_NO_PAGER );
    command.add( GIT_LOG );
    command.add( GIT_ABBREV_COMMIT );
    command.add( GIT_LOG_DATE_RAW );
    command.add( GIT_LOG_NO_DECORATE );
    // A negative timestamp leaves that end of the range open.
    if( startTimestamp >= 0 ){
      command.add( String.format( GIT_LOG_SINCE, startTimestamp ) );
    }
    if( endTimestamp >= 0 ){
      command.add( String.format( GIT_LOG_UNTIL, endTimestamp ) );
    }
    command.add( GIT_ARGS_END );

    try{
      return parseGitLogOutput( Name.ROOT, command );
    }catch( Exception e ){
      throw new PersistException( Localise.format(
          "Could not get information for commits since %1$d - %2$s", startTimestamp, e.getMessage() ) );
    }
  }

  /**
   * See {@link Persist.Git#getHistory(Name, String)}.
   */
  @Override
  public List<Change> getHistory( Name name, String messageTag )
                  throws PersistException {
    List<String> command = new ArrayList<String>();
    command.add( GIT );
    command.add( GIT_NO_PAGER );
    command.add( GIT_LOG );
    command.add( GIT_ABBREV_COMMIT );
    command.add( GIT_LOG_DATE_RAW );
    command.add( GIT_LOG_NO_DECORATE );
    // The path comes after "--" so git treats it as a file, not a revision.
    command.add( GIT_ARGS_END );
    command.add( Persist.getPath( name, messageTag ) );

    try{
      return parseGitLogOutput( name, command );
    }catch( Exception e ){
      throw new PersistException( Localise.format(
          "Could not get history for file %1$s - %2$s",
          Persist.getFile( repositoryRoot, name, messageTag ),
          e.getMessage() ) );
    }
  }


  /**
   * Parse output of git log command and return list of Changes.
   *
   * @param name of path to get log for
   * @param command for git log
   * @return list of Changes
   * @throws Exception if command fails
   */
  private List<Change> parseGitLogOutput( Name name, List<String> command ) throws Exception {
    List<Change> changes = new ArrayList<Change>();
    String commitId = null ;
    String author = "" ;
    long timestamp = 0 ;
    List<String> message = new ArrayList<String>();

    for( String s: execute( command ) ){
      Matcher m = PATTERN_COMMIT_ID.matcher( s );
      if( m.matches() ){
        // new commit ID found - add change
        if( commitId != null ){
          changes.add( new Change( name, commitId, timestamp, author,
              StringUtils.join( "\n", message ) ) );
          message.clear();
        }
        commitId = m.group( 1 );
        continue ;
      }
      m = PATTERN_COMMIT_AUTHOR.matcher( s );
      if( m.matches() ){
        author = m.group( 1 );
        continue ;
      }
      m = PATTERN_COMMIT_DATE.matcher( s );
      if( m.matches() ){
        // With --date=raw, the date line holds seconds since the epoch and a zone offset. For
        // example, "Date:   1234 +0000" gives 1234000 ms.
        timestamp = Long.parseLong( m.group( 1 ) )*1000 ;
        continue ;
      }
      // append to message
      s = s.trim();
      if( s.length() > 0 )
        message.add( s );
    }

    // add change
    if( commitId != null ){
      changes.add( new Change( name, commitId, timestamp, author,
          StringUtils.join( "\n", message ) ) );
    }

    return changes ;
  }

  /**
   * Execute command with arguments.
   *
   * @param command
   * @return list of lines of STDOUT from command
   * @throws Exception from STDERR if exit code non-zero
   */
  private List<String> execute( String... command )
                throws Exception {
    return execute( Arrays.asList( command ) );
  }

  /**
   * Execute command with arguments.
   *
   * @param command
   * @return list of lines of STDOUT from command
   * @throws Exception from STDERR if exit code non-zero
   */
  private List<String> execute( List<String> command ) throws Exception {
  List<String> output = new ArrayList<String>();

  ProcessBuilder builder = new ProcessBuilder( command );
  // stderr is merged into stdout, so the returned lines and the failure message include git's
  // error text.
  builder.redirectErrorStream( true );
  builder.directory( repositoryRoot );

  // start process
  Process process = builder.start();

  try{
    // close STDOUT
    try( BufferedReader processOut =
        new BufferedReader( new InputStreamReader( process.getInputStream() ) ) ){
                                       // process STDOUT
      String line ;
      // stdin is closed at once so git cannot wait for input.
      process.getOutputStream().close();
      // All output is read before waitFor(); waiting first could block if the process fills the
      // pipe.
      while( ( line = processOut.readLine() ) != null ){
        output.add( line );
      }
      int exitValue = process.waitFor();
      if( exitValue != 0 ){
        // concatenate first 5 lines of output
        int lineCount = output.size();
        if( lineCount > 5 )
          lineCount = 5 ;
        // Only the first five output lines are kept as the exception message. Callers match
        // substrings such as "bad object" against this text.
        throw new Exception( StringUtils.join( "\n", output.subList( 0, lineCount ) ) );
      }
    }
  } finally {
    // Logging happens in finally, so the command and its output are also logged when it fails.
    if( logger.isDebugEnabled() ){
      Localise.logDebug( logger, "Executing: %1$s", StringUtils.join( " ", command ) );
      Localise.logDebug( logger, "Returned: %1$s", StringUtils.join( "\n  ", output ) );
    }
  }
  return output ;
}

  /**
   * Execute bytes command and return binary STDOUT.
   *
   * @param command
   * @return array of STDOUT
   * @throws Exception
   */
  private byte[] executeBinary( List<String> command ) throws Exception {
    if( logger.isDebugEnabled() ){
      Localise.logDebug( logger, "Executing: %1$s", StringUtils.join( " ", command ) );
    }
    byte[] bytes = null ;
    ProcessBuilder builder = new ProcessBuilder( command );
    builder.redirectErrorStream( true );
    builder.directory( repositoryRoot );

    // start process
    Process process = builder.start();
    try( InputStream processOut = process.getInputStream() ){
      process.getOutputStream().close();
      // process STDOUT
      bytes = IOUtils.readBytes( processOut );
      if( logger.isDebugEnabled() ) {
        Localise.logDebug( logger, "Read %1$d bytes", bytes.length );
      }
      int exitValue = process.waitFor();
      if( logger.isDebugEnabled() ) {
        Localise.logDebug( logger, "Exit value: %1$d", exitValue );
      }
      if( exitValue != 0 ){
        // On failure, the whole output, decoded with the platform default charset, becomes the
        // exception message.
        throw new Exception( new String( bytes ).trim() );
      }
    }
    return bytes ;
  }

////////////////////////////////////////////////////////////////////////////////
}
