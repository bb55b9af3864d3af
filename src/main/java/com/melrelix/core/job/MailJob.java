/*
 * Defines the mail variant of a message job: a recipient address, a subject and a body. The
 * subject and body fall back to templates read from resources when the class loads. The checks in
 * canEnableReason run before the inherited ones. getSubject and getMessage supply the fallback
 * text, which the inherited expand then writes back into the fields.
 */
package com.melrelix.core.job;

import com.melrelix.core.ArrayUtils;
import com.melrelix.core.IOUtils;
import com.melrelix.core.Localise;
import com.melrelix.core.LogUtils;
import com.melrelix.core.MailUtils;
import com.melrelix.core.Name;
import com.melrelix.core.NetUtils;
import com.melrelix.core.Property;
import com.melrelix.core.StringUtils;

import java.io.IOException;
import java.util.List;

import org.apache.logging.log4j.Logger;

public class MailJob extends MessageJob {
	
	static final Logger logger = LogUtils.getLogger(MailJob.class);
	
	// hash of the legacy class name, kept so message types stay stable
	private static final int MESSAGE_TYPE = "au.com.tonbo.bliss.core.job.MailJob".hashCode(); //$NON-NLS-1$
	
	/**
	 * Single-element list shared by all instances and returned as is from getPropertyTypes.
	 */
	private static final List<Property.Type> propertyTypes = ArrayUtils.asList(
		Property.Type.VARIABLE
	);

	public static String DEFAULT_SUBJECT;
	public static String DEFAULT_MESSAGE;
	static {
		// Holds the path being read, so the warning in either catch names the resource that
		// failed.
		String resourceName = "";
		try {
			resourceName = "templates/MailJobSubject.txt";
			DEFAULT_SUBJECT = IOUtils.readResource(resourceName);
		} catch(IOException e) {
			Localise.logWarn(logger, "Could not load %1$s, using default - %2$s", resourceName, e.getMessage()); //$NON-NLS-1$
			// Inline fallback, used only when reading the resource throws IOException; the
			// double-brace placeholders are filled later by the inherited expand.
			DEFAULT_SUBJECT = "MelreLix job {{ event.name }} {{ event.result }}"; //$NON-NLS-1$
		}
		try {
			resourceName = "templates/MailJobMessage.txt";
			DEFAULT_MESSAGE = IOUtils.readResource(resourceName);
		} catch(IOException e) {
			Localise.logWarn(logger, "Could not load %1$s, using default - %2$s", resourceName, e.getMessage()); //$NON-NLS-1$
			DEFAULT_MESSAGE = "Job: {{ event.name }}\nResult: {{ event.result }}\nTime: {{ event.time }}\nValue: {{ event.value }}\nMessage: {{ event.message }}"; //$NON-NLS-1$
		}
	}

	public MailJob() {
	}

	/**
	 * The inherited copy constructor brings over only the message, so recipient and subject are
	 * copied here. Because getSubject substitutes the default template, copying a job with an
	 * empty subject gives the copy the default subject text.
	 */
	public MailJob(final Job job) {
		super(job);
		if(job instanceof MailJob) {
			final MailJob j = (MailJob) job;
			this.recipient = j.getRecipient();
			this.subject = j.getSubject();
		}
	}

	public MailJob(final Name name) {
		super(name);
	}
	
	public MailJob(final Name name, final String recipient, final String subject, final String message) {
		super(name, recipient, subject, message);
	}

	@Override
	public String canEnableReason() {
		// Checks run in order and the first failure wins. For example, an empty recipient reports
		// no recipient before the address syntax is tested. Only when all of them pass do the
		// inherited checks decide.
		if(StringUtils.isNullOrEmpty(this.recipient)) {
			return Localise.format("Job has no recipient");
		}
		if(!MailUtils.isValidAddress(this.recipient)) {
			return Localise.format("Invalid recipient");
		}
		if(StringUtils.isNullOrEmpty(this.subject)) {
			return Localise.format("Job has no subject");
		}
		return super.canEnableReason();
	}
	
	@Override
	public Type getType() {
		return Type.MAIL;
	}

	@Override
	public Property.Type getDefaultPropertyType() {
		return Property.Type.VARIABLE;
	}
	
	@Override
	public List<Property.Type> getPropertyTypes() {
		return propertyTypes;
	}

	@Override
	public boolean isEchoJob() {
		return NetUtils.isEchoEmail(this.recipient);
	}

	@Override
	public String getSubject() {
		// An empty or null stored subject yields the formatted default, so this getter never
		// returns an empty subject.
		return !StringUtils.isNullOrEmpty(subject) ? subject : Localise.format(DEFAULT_SUBJECT);
	}
	
	@Override
	public String getMessage() {
		return !StringUtils.isNullOrEmpty(message) ? message : Localise.format(DEFAULT_MESSAGE);
	}

	@Override
	public int getMessageType() {
		return MESSAGE_TYPE;
	}
}
