package com.melrelix.core

import com.hazelcast.core.HazelcastInstance
import com.melrelix.core.config.BooleanConfig
import com.melrelix.core.config.Config
import com.melrelix.core.config.DoubleConfig
import com.melrelix.core.config.IntegerConfig
import com.melrelix.core.config.PeriodConfig
import com.melrelix.core.config.StringConfig
import com.melrelix.service.aws.AWSConfigService
import java.io.File
import java.io.IOException
import java.lang.reflect.Modifier
import java.util.regex.Pattern

/**
 * The configuration of this program: each key that a class declares with a config annotation on a
 * `static final String` constant, registered by [addConfigs] with its default and bounds. A key
 * takes its value from the environment variable of the same name, or from its name upper-cased
 * with '.' as '_'; a persisted configuration property, loaded later, replaces it.
 */
object Configs {
    @field:StringConfig.Annotation(defaultValue = "admin")
    const val ADMIN_ROLE_NAME = "melrelix.admin.role.name"

    @field:StringConfig.Annotation(defaultValue = "Administrators")
    const val ADMIN_ROLE_DESCRIPTION = "melrelix.admin.role.description"

    @field:StringConfig.Annotation(defaultValue = "everyone")
    const val EVERYONE_ROLE_NAME = "melrelix.everyone.role.name"

    @field:StringConfig.Annotation(defaultValue = "Every user")
    const val EVERYONE_ROLE_DESCRIPTION = "melrelix.everyone.role.description"

    @field:StringConfig.Annotation(defaultValue = "melrelix", startup = true)
    const val CLUSTER_NAME = "MELRELIX_CLUSTER_NAME"

    @field:StringConfig.Annotation(startup = true)
    const val DATA_DIR = "MELRELIX_DATA_DIR"

    @field:StringConfig.Annotation(startup = true, description = "The servers of the cluster, host[:port] separated by spaces.")
    const val SERVER_NAMES = "MELRELIX_SERVER_NAMES"

    /** The agent host of message jobs; its caller gives the default, this machine's host name as its agent registers it. */
    @field:StringConfig.Annotation(startup = true)
    const val AGENT_HOST_NAME_URL = "MELRELIX_AGENT_HOST_NAME_URL"

    @field:PeriodConfig.Annotation(defaultValue = "1 hour", minUnit = Period.Unit.MINUTE)
    const val CALENDAR_UPDATE = "melrelix.calendar.update"

    @field:StringConfig.Annotation(defaultValue = "bash")
    const val COMMAND_BASH = "melrelix.command.bash"

    @field:StringConfig.Annotation(description = "Licence text; none gives the evaluation licence.")
    const val LICENSE = "melrelix.license"

    @field:StringConfig.Annotation(description = "Where the list of released versions is read from.", startup = true)
    const val URL_RELEASES = "melrelix.url.releases"

    @field:StringConfig.Annotation
    const val URL_DOWNLOADS = "melrelix.url.downloads"

    @field:StringConfig.Annotation
    const val URL_STORE = "melrelix.url.store"

    @field:PeriodConfig.Annotation(defaultValue = "1 day")
    const val VERSIONS_TTL = "melrelix.versions.ttl"

    @field:StringConfig.Annotation
    const val ENVIRONMENT_NAME = "melrelix.environment.name"

    @field:StringConfig.Annotation
    const val SUPPORT_EMAIL = "melrelix.support.email"

    @field:PeriodConfig.Annotation(defaultValue = "10 seconds", minUnit = Period.Unit.MILLISECOND, minValue = 0)
    const val ECHO_RUN = "echo.run"

    @field:PeriodConfig.Annotation(defaultValue = "1 second", minUnit = Period.Unit.MILLISECOND, minValue = 0)
    const val ECHO_RUN_MIN = "echo.run.min"

    @field:PeriodConfig.Annotation(defaultValue = "1 minute", minUnit = Period.Unit.MILLISECOND, minValue = 0)
    const val ECHO_RUN_MAX = "echo.run.max"

    /** The per cent chance that an echo job succeeds. */
    @field:StringConfig.Annotation(defaultValue = "100", regex = "(100|[1-9]?[0-9])")
    const val ECHO_SUCCESS = "echo.success"

    private val configs = sortedMapOf<String, Config<*>>()
    private var hazelcast: HazelcastInstance? = null

    /** The AWS configuration service, when its table is named at startup. */
    private val configService: ConfigService? by lazy {
        if (System.getenv(AWSConfigService.AWS_TABLE_CONFIG).isNullOrEmpty()) null
        else try {
            AWSConfigService().also { it.connect() }
        } catch (e: ServiceException) {
            Localise.logError(LogUtils.getLogger(Configs::class.java), e, "Configuration service - %1\$s", e.message)
            null
        }
    }

    init {
        addConfigs(Configs::class.java)
    }

    /**
     * Registers the annotated keys of a class. A key already registered is left as it is.
     */
    @JvmStatic
    fun addConfigs(type: Class<*>) {
        for (field in type.declaredFields) {
            if (!Modifier.isStatic(field.modifiers) || field.type != String::class.java)
                continue
            field.isAccessible = true
            val name = field.get(null) as String
            val config = createConfig(name, field) ?: continue
            synchronized(configs) {
                if (configs.containsKey(name))
                    return@synchronized
                (System.getenv(name) ?: System.getenv(name.uppercase().replace('.', '_')))
                    ?.let { config.set(it, if (config.isStartup) Config.Type.STARTUP else Config.Type.CONFIG) }
                configs[name] = config
            }
        }
    }

    private fun createConfig(name: String, field: java.lang.reflect.Field): Config<*>? {
        field.getAnnotation(BooleanConfig.Annotation::class.java)?.let {
            return BooleanConfig(name, it.description, it.defaultValue, it.secret, it.startup, it.hidden)
        }
        field.getAnnotation(IntegerConfig.Annotation::class.java)?.let {
            val default = if (it.defaultValue == IntegerConfig.NO_DEFAULT) null else it.defaultValue
            return IntegerConfig(name, it.description, default, it.minValue, it.maxValue, it.secret, it.startup, it.hidden)
        }
        field.getAnnotation(DoubleConfig.Annotation::class.java)?.let {
            val default = if (it.defaultValue.isNaN()) null else it.defaultValue
            return DoubleConfig(name, it.description, default, it.minValue, it.maxValue, it.secret, it.startup, it.hidden)
        }
        field.getAnnotation(StringConfig.Annotation::class.java)?.let {
            return StringConfig(name, it.description, it.defaultValue, it.regex, it.secret, it.startup, it.hidden)
        }
        field.getAnnotation(PeriodConfig.Annotation::class.java)?.let {
            return PeriodConfig(name, it.description, Period(it.defaultValue), it.minValue, it.maxValue,
                it.minUnit, it.maxUnit, it.secret, it.startup, it.hidden)
        }
        return null
    }

    /**
     * Returns the value of a key (its default when unset), or null for a key not registered.
     * Kotlin callers cast it (`Configs["k"] as Int`).
     */
    @JvmStatic
    @JvmName("getValue")
    operator fun get(name: String): Any? = getConfig(name)?.value

    /**
     * The same for Java callers, typed by the assignment or a type argument.
     */
    @JvmStatic
    @JvmName("get")
    @Suppress("UNCHECKED_CAST")
    fun <T> getTyped(name: String): T = get(name) as T

    /**
     * Returns the value of a key, or the given default when it has none or an empty one.
     */
    @JvmStatic
    @Suppress("UNCHECKED_CAST")
    fun <T> get(name: String, defaultValue: T): T {
        val value = get(name)
        return if (value == null || value == "") defaultValue else value as T
    }

    /**
     * Returns the value of a key for an OS: the key named "<name>.<os>" when one is registered,
     * else the key itself.
     */
    @JvmStatic
    @Suppress("UNCHECKED_CAST")
    fun <T> get(name: String, os: Program.OS): T =
        get(getConfig(name + "." + os.name.lowercase())?.name ?: name) as T

    @JvmStatic
    fun getPattern(name: String, os: Program.OS): Pattern = Pattern.compile(get<String>(name, os))

    /**
     * Returns a password: the value itself, or the first line of the file that a "file:" value
     * names.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun getPassword(name: String): String? {
        val value = get(name) as String?
        return if (value != null && value.startsWith("file:"))
            File(value.substring(5)).useLines { it.firstOrNull() ?: "" }
        else value
    }

    /**
     * Sets a key from its text, at startup. A key not registered is added as a string.
     *
     * @throws IllegalArgumentException The text is not a valid value for the key.
     */
    @JvmStatic
    fun set(name: String, value: String) {
        synchronized(configs) {
            val config = configs[name]
            if (config != null)
                config.set(value, Config.Type.STARTUP)
            else
                configs[name] = StringConfig(name, value)
        }
    }

    @JvmStatic
    fun isDefault(name: String): Boolean = getConfig(name)?.isDefault ?: true

    @JvmStatic
    fun getConfig(name: String): Config<*>? = synchronized(configs) { configs[name] }

    @JvmStatic
    fun setConfig(config: Config<*>) {
        synchronized(configs) { configs[config.name] = config }
    }

    /**
     * Returns the keys in name order, the hidden ones only when asked.
     */
    @JvmStatic
    fun getConfigs(hidden: Boolean): Iterable<Config<*>> =
        synchronized(configs) { configs.values.filter { hidden || !it.isHidden } }

    @JvmStatic
    fun hasService(): Boolean = configService != null

    @JvmStatic
    fun getService(): ConfigService = configService!!

    /**
     * Joins the configuration to a cluster.
     */
    @JvmStatic
    fun setHazelcast(hazelcast: HazelcastInstance?) {
        this.hazelcast = hazelcast
    }

    @JvmStatic
    fun isClustered(): Boolean = hazelcast != null
}
