/*
 * Holds the editable fields of a job and converts between them and a core Job in both directions.
 * The secondary constructor copies a Job's type-specific fields, schedules, conditions and
 * properties into the bean, and the job getter builds a new Job from the current fields.
 * getProperties creates a PropertyDefaults for the job's name and stores it in defaults.
 * setDefaults reads that object to fill the fields from template values, so it does nothing while
 * defaults is null. Two reserved property names set confirm and mode instead of becoming property
 * rows.
 */
package com.melrelix.web.data

import com.melrelix.core.Localise
import com.melrelix.core.LogUtils
import com.melrelix.core.Name
import com.melrelix.core.NetUtils
import com.melrelix.core.Period
import com.melrelix.core.Property
import com.melrelix.core.PropertyDefaults
import com.melrelix.core.TimeUtils
import com.melrelix.core.job.CalendarUpdateJob
import com.melrelix.core.job.Command
import com.melrelix.core.job.CommandJob
import com.melrelix.core.job.ContainerJob
import com.melrelix.core.job.CustomJob
import com.melrelix.core.job.Job
import com.melrelix.core.job.MailJob
import com.melrelix.core.job.SQLJob
import com.melrelix.core.job.TriggerJob
import com.melrelix.core.job.URLJob
import com.melrelix.web.util.Data
import com.melrelix.web.util.Intl
import org.apache.logging.log4j.Logger
import java.net.URI
import java.net.URL
import java.util.Locale
import java.util.TimeZone

/**
 * Every field is a primary constructor parameter, so data class equality and copy cover all of
 * them. A copy shares the same lists and nested beans rather than duplicating them.
 */
data class JobBean(
        var name:Name? = null,
        var mode:Job.Mode? = Job.Mode.DISABLED,
        var type:Job.Type = Job.Type.COMMAND,
        var description:String = "",
        var userHost:UserHostBean = UserHostBean(),
        var command:String = "",
        var input:String = "",
        var image:String = "",
        var email:String = "",
        var subject:String = "",
        var message:String = "",
        var uri:URI? = null,
        var sql:String = "",
        var delay:PeriodBean = PeriodBean(),
        var method:URLJob.Method = URLJob.Method.GET,
        var url:URL? = null,
        var content:String = "",
        var output:URL? = null,
        var properties:MutableList<PropertyBean> = mutableListOf(),
        var confirm:Boolean? = null,
        var timeZone:TimeZone = Intl.timeZone,
        var calendar:Name? = null,
        var schedules:MutableList<ScheduleBean> = mutableListOf(),
        var events:MutableList<EventBean> = mutableListOf(),
        var defaults:PropertyDefaults? = null
): Data<JobBean> {
        /**
         * Declared in the body, so the logger takes no part in equals, hashCode or copy.
         */
        private val logger: Logger = LogUtils.getLogger(JobBean::class.java)

        constructor(job:Job, data:NameData): this(name = job.name, mode = job.mode, type = job.type, description = job.description) {
                // A type whose job fails the class check below keeps the field defaults from the
                // primary constructor.
                when(type) {
                        Job.Type.COMMAND -> {
                                if (job is CommandJob) {
                                        userHost = UserHostBean(user = job.userName, host = job.hostName)
                                        command = job.command?.command ?: ""
                                        // Input lines are joined with newlines into one string,
                                        // which the job getter passes back whole to
                                        // Command.setInput.
                                        input = job.command?.input?.joinToString("\n") ?: ""
                                }
                        }
                        Job.Type.CONTAINER -> {
                                if (job is ContainerJob) {
                                        image = job.imageName
                                        command = job.command?.command ?: ""
                                }
                        }
                        Job.Type.MAIL -> {
                                if (job is MailJob) {
                                        email = job.recipient
                                        subject = job.subject
                                        message = job.message
                                }
                        }
                        Job.Type.SQL -> {
                                if (job is SQLJob) {
                                        // SQL statements are joined with newlines, and the job
                                        // getter splits on newlines again. For example, ["select
                                        // 1","select 2"] becomes "select 1\nselect 2".
                                        sql = job.sql.joinToString("\n")
                                        uri = job.url
                                }
                        }
                        Job.Type.TRIGGER -> delay = PeriodBean((job as TriggerJob).delay)
                        Job.Type.URL -> {
                                if (job is URLJob) {
                                        method = job.method
                                        url = job.url
                                        content = job.content.joinToString("\n")
                                }
                        }
                        else -> {}
                }
                // Output, time zone and calendar are copied for every type, outside the type
                // switch.
                output = job.output
                timeZone = job.timeZone
                calendar = job.calendar
                job.schedules.forEach { schedules.add(ScheduleBean(it)) }
                job.conditions.forEach { events.add(EventBean(it)) }
                // Runs last because getProperties needs name to build defaults. It can also
                // replace mode with the value of a :job-mode property.
                setProperties(properties = job.properties.toList(), data = data)
        }

        /**
         * Unparsable template values are logged at info level and leave that field unchanged.
         * Description, user, host, command, image, recipient, subject and message are overwritten,
         * with an empty string as fallback. SQL and content are replaced only by non-blank values.
         */
        fun setDefaults() {
                defaults?.let {
                        description = it.getTemplateValue("description", "")
                        it.getTemplateValue("calendar")?.let { value ->
                                try {
                                        calendar = Name.parse(value)
                                } catch (exception:Exception) {
                                        Localise.logInfo(logger, "Invalid %1\$s - %2\$s - %3\$s", "calendar", value, exception.message)
                                }
                        }
                        // Uses the template's timezone value, falling back to the defaults' own
                        // zone id. If TimeUtils.getTimeZone returns null, the defaults' zone is
                        // used.
                        TimeUtils.getTimeZone(it.getTemplateValue("timezone", it.timeZone.id))?.let { timeZone = it } ?: run { timeZone = it.timeZone }
                        it.getTemplateValue("output", false)?.let { value ->
                                try {
                                        // The template value is prefixed with "file:", so
                                        // "/tmp/out" becomes the URL file:/tmp/out.
                                        output = URL("file:%s".format(value))
                                } catch (exception:Exception) {
                                        Localise.logInfo(logger, "Invalid %1\$s - %2\$s - %3\$s", "output", value, exception.message)
                                }
                        }
                        userHost.user = it.getTemplateValue("user", "")
                        userHost.host = it.getTemplateValue("host", "")
                        command = it.getTemplateValue("command", "", false)
                        image = it.getTemplateValue("image", "")
                        email = it.getTemplateValue("recipient", "")
                        subject = it.getTemplateValue("subject", "", false)
                        message = it.getTemplateValue("message", "", false)
                        // The "url" key is read twice. Here it is passed through
                        // NetUtils.encodeBraces and stored as the SQL job's uri. Further down it
                        // is parsed as-is into the URL job's url.
                        it.getTemplateValue("url", false)?.let { value ->
                                try {
                                        uri = URI(NetUtils.encodeBraces(value))
                                } catch (exception:Exception) {
                                        Localise.logInfo(logger, "Invalid %1\$s - %2\$s - %3\$s", "url", value, exception.message)
                                }
                        }
                        it.getTemplateValue("sql", false)?.let { value ->
                                if (value.isNotBlank()) {
                                        sql = value
                                }
                        }
                        it.getTemplateValue("delay")?.let { value ->
                                try {
                                        delay = PeriodBean(Period(value))
                                } catch (exception:Exception) {
                                        Localise.logInfo(logger, "Invalid %1\$s - %2\$s - %3\$s", "delay", value, exception.message)
                                }
                        }
                        it.getTemplateValue("url")?.let { value ->
                                try {
                                        url = URL(value)
                                } catch (exception:Exception) {
                                        Localise.logInfo(logger, "Invalid %1\$s - %2\$s - %3\$s", "url", value, exception.message)
                                }
                        }
                        it.getTemplateValue("method")?.let { value ->
                                try {
                                        // Enum valueOf matches constant names exactly, so "GET"
                                        // succeeds and "get" is logged as invalid.
                                        method = URLJob.Method.valueOf(value)
                                } catch (exception:Exception) {
                                        Localise.logInfo(logger, "Invalid %1\$s - %2\$s - %3\$s", "method", value, exception.message)
                                }
                        }
                        it.getTemplateValue("content", false)?.let { value ->
                                if (value.isNotBlank()) {
                                        content = value
                                }
                        }
                }
        }

        /**
         * Appends to the existing list rather than replacing it, so a second call adds the rows
         * again. It also replaces defaults through getProperties.
         */
        fun setProperties(properties:List<Property>? = null, data:NameData) {
                this.properties.addAll(getProperties(properties = properties, data = data))
        }

        /**
         * Returns the rows but also has side effects: it replaces defaults and may set confirm and
         * mode.
         */
        fun getProperties(properties:List<Property>? = null, data:NameData):List<PropertyBean> {
                val connection = data.connection
                val timeZone = Intl.timeZone
                // A group name is swapped for Name.getDummyName of it, and a null name becomes
                // Name.DUMMY_NAME, before the defaults are built.
                val name = name?.let { if (data.isGroup(it)) Name.getDummyName(it) else this.name } ?: Name.DUMMY_NAME
                defaults = PropertyDefaults(connection, timeZone, name)
                val values = mutableMapOf<String, PropertyBean>()
                // ":job-confirm" is compared in lower case, so "Enabled" gives true and any other
                // value gives false. ":job-mode" is upper-cased before valueOf, so "disabled"
                // gives DISABLED, and an unknown value throws out of this method.
                properties?.forEach { property ->
                        when(property.name) {
                                ":job-confirm"-> confirm = property.value.lowercase(Locale.ROOT) == "enabled"
                                ":job-mode"-> mode = Job.Mode.valueOf(property.value.uppercase(Locale.ROOT))
                                else-> {
                                        // A property that has a known default keeps that default
                                        // for comparison and secret display. An unknown property
                                        // becomes a plain row.
                                        defaults?.get(property.name)?.let { default ->
                                                values[property.name] = PropertyBean(property = property, default = default, showDefaultSecret = default.showSecrets())
                                        } ?: run {
                                                values[property.name] = PropertyBean(property = property)
                                        }
                                }
                        }
                }
                // Adds every default that is not a SYSTEM property and was not supplied, so the
                // form lists all settable properties.
                defaults?.properties?.values?.forEach { property ->
                        if (property.type != Property.Type.SYSTEM && !values.containsKey(property.name)) {
                                values[property.name] = PropertyBean(property = property, default = property, showDefaultSecret = property.showSecrets())
                        }
                }
                // The sorted map orders rows by property name in natural string order, whatever
                // order they were added in.
                return values.toSortedMap().values.toList()
        }

        /**
         * Relies on data class equality over all constructor fields.
         */
        override fun isSameAs(other:Any?): Boolean {
                return equals(other)
        }

        /**
         * Builds a whole new Job on each call. Any build failure, including an invalid schedule or
         * event, gives false.
         */
        fun isValid(): Boolean {
                return job?.canEnable() ?: false
        }

        /**
         * A shallow data class copy: the lists of properties, schedules and events are shared with
         * the original.
         */
        override fun clone():JobBean {
                return this.copy()
        }

        /**
         * Computed on each access, so changes to the fields show up in the next Job built.
         */
        val job: Job? get() {
                try {
                        val job =
                                when(type) {
                                        // This type uses none of the bean's name or type-specific
                                        // fields.
                                        Job.Type.CALENDAR_UPDATE-> CalendarUpdateJob()
                                        Job.Type.COMMAND-> CommandJob(name).setUserName(userHost.user).setHostName(userHost.host).setCommand(Command(command).setInput(input)).setOutput(output)
                                        Job.Type.CONTAINER-> ContainerJob(name).setImageName(image).setCommand(Command(command))
                                        Job.Type.CUSTOM-> CustomJob(name)
                                        Job.Type.MAIL-> MailJob(name).setRecipient(email).setSubject(subject).setMessage(message)
                                        Job.Type.SQL-> SQLJob(name).setSQL(sql.split("\n")).setURL(uri)
                                        // When the delay bean has no period, the trigger job is
                                        // created without a delay.
                                        Job.Type.TRIGGER-> delay.period?.let { TriggerJob(name).setDelay(it) } ?: TriggerJob(name)
                                        Job.Type.URL-> URLJob(name).setMethod(method).setURL(url).setContent(content)
                                }
                        job.setDescription(description)
                                .setMode(mode)
                                .setOutput(output)
                                .setTimeZone(timeZone)
                                .setCalendar(calendar)
                        // forEach is inline, so this return null leaves the whole getter. A single
                        // invalid schedule or event means no job is returned.
                        schedules.forEach { schedule ->
                                if (schedule.isValid()) {
                                        job.addSchedule(schedule.schedule)
                                } else {
                                        return null
                                }
                        }
                        events.forEach { event ->
                                if (event.isValid()) {
                                        job.addCondition(event.condition)
                                } else {
                                        return null
                                }
                        }
                        // Only properties that differ from their defaults are written, so a job
                        // does not store values that merely repeat the defaults.
                        properties.forEach { property ->
                                if (!property.isDefault()) {
                                        job.setProperty(property.property)
                                }
                        }
                        // With confirm null no property is written. True and false are written as
                        // "enabled" and "disabled", which getProperties reads back.
                        confirm?.let { job.setProperty(Property(":job-confirm", if (it) "enabled" else "disabled")) }
                        return job
                } catch(exception:Exception) {
                        Localise.logDebug(logger, exception, "Unexpected exception - %1\$s", exception.message)
                }
                return null
        }
}
