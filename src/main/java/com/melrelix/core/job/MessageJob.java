/*
 * Base for jobs that carry a recipient, a subject and a message, layered over the inherited agent
 * job state. Every constructor registers the START and KILL actions. The constructors and the JSON
 * and proto readers keep the three strings non-null, so setDefaults can test them with isBlank.
 * The same fields travel through JSON, protobuf and diff. Empty values are left out on output and
 * read back as empty strings, so a round trip through either format gives the same values.
 */
package com.melrelix.core.job;

import com.melrelix.core.Configs;
import com.melrelix.core.Diff;
import com.melrelix.core.Name;
import com.melrelix.core.NetUtils;
import com.melrelix.core.PropertyDefaults;
import com.melrelix.core.StringUtils;
import com.melrelix.messaging.proto.ProtoJob;
import com.google.protobuf.InvalidProtocolBufferException;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class MessageJob extends AgentJob {

	public static final String JSON_RECIPIENT = "recipient"; //$NON-NLS-1$
	public static final String JSON_SUBJECT = "subject"; //$NON-NLS-1$
	public static final String JSON_MESSAGE = "message"; //$NON-NLS-1$

	/**
	 * Read once when the class loads and shared by every message job; unset, this machine's host,
	 * whose agent registers under its host name.
	 */
	private static String hostName = Configs.get(Configs.AGENT_HOST_NAME_URL, NetUtils.getHostName());

	/**
	 * These start empty rather than null; setDefaults calls isBlank on them, so they must not be
	 * null when it runs.
	 */
	protected String recipient = "";
	protected String subject = "";
	protected String message = "";
	
	public MessageJob() {
		init();
	}

	/**
	 * Copies only the message here; recipient and subject stay empty unless a subclass copies
	 * them, as MailJob does.
	 */
	public MessageJob(Job job) {
		super(job);
		init();
		if(job instanceof MessageJob) {
			final MessageJob m = (MessageJob) job;
			this.message = m.message;
		}
	}
	
	public MessageJob(final Name name) {
		super(name);
		init();
	}
	
	public MessageJob(final Name name, final String recipient, final String subject, final String message) {
		super(name);
		init();
		this.recipient = (recipient != null) ? recipient : "";
		this.subject = (subject != null) ? subject : "";
		this.message = (message != null) ? message : "";
	}
	
	/**
	 * Override default values.
	 */
	@Override
	public void setDefaults(final PropertyDefaults defaults) {
		// A null defaults object skips everything, including the inherited defaults. Only blank
		// fields are filled, so a recipient that is already set, for example one read from JSON,
		// survives.
		if(defaults != null) {
			super.setDefaults(defaults);
			if(this.recipient.isBlank()) {
				this.recipient = defaults.getTemplateValue("recipient"); //$NON-NLS-1$
			}
			if(this.subject.isBlank()) {
				this.subject = defaults.getTemplateValue("subject", false); //$NON-NLS-1$
			}
			if(this.message.isBlank()) {
				this.message = defaults.getTemplateValue("message", false); //$NON-NLS-1$
			}
		}
	}
	
	/**
	 * Called from every constructor, so each message job offers START and KILL however it was
	 * built.
	 */
	private void init() {
		this.addAction(Action.START);
		this.addAction(Action.KILL);
	}

	@Override
	public String getHostName() {
		return hostName;
	}
	
	public String getRecipient() {
		return recipient;
	}
	
	public MessageJob setRecipient(final String recipient) {
		this.recipient = recipient;
		return this;
	}

	public String getSubject() {
		return subject;
	}
	
	public MessageJob setSubject(final String subject) {
		this.subject = subject;
		return this;
	}

	public String getMessage() {
		return message;
	}
	
	public MessageJob setMessage(final String message) {
		this.message = message;
		return this;
	}
	
	@Override
	protected Job expand(final VariableFormatter formatter) {
		// Reads through getSubject and getMessage rather than the fields. A subclass fallback,
		// such as MailJob's default template, is therefore expanded and then stored in the field.
		// The recipient is not expanded.
		super.expand(formatter);
		this.subject = formatter.expand(getSubject());
		this.message = formatter.expand(getMessage());
		return this;
	}

	@Override
	public JSONObject diff(final Job that, boolean showSecrets) {
		final JSONObject diffs = super.diff(that, showSecrets);
		// Field diffs are added only when the other job is also a message job, and each key
		// appears only when Diff reports at least one change.
		if(that instanceof MessageJob) {
			final MessageJob mThat = (MessageJob) that;
			JSONArray diff = Diff.diff(recipient, mThat.recipient);
			if(diff.length() > 0) {
				diffs.put(JSON_RECIPIENT, diff);
			}
			diff = Diff.diff(subject, mThat.subject);
			if(diff.length() > 0) {
				diffs.put(JSON_SUBJECT, diff);
			}
			diff = Diff.diff(message, mThat.message);
			if(diff.length() > 0) {
				diffs.put(JSON_MESSAGE, diff);
			}
		}
		return diffs;
	}

	/**
	 * Get job as JSON.
	 * @return JSONObject
	 */
	@Override
	public JSONObject toJSON(boolean showSecrets) {
		JSONObject json = super.toJSON(showSecrets);
		if(!StringUtils.isNullOrEmpty(this.recipient)) {
			json.put(JSON_RECIPIENT, this.recipient);
		}
		if(!StringUtils.isNullOrEmpty(this.subject)) {
			json.put(JSON_SUBJECT, this.subject);
		}
		if(!StringUtils.isNullOrEmpty(this.message)) {
			json.put(JSON_MESSAGE, this.message);
		}
		return json;
	}
	
	/**
	 * Set job from JSON.
	 * @param json JSONObject
	 * @return this job
	 */
	@Override
	public MessageJob fromJSON(JSONObject json) {
		super.fromJSON(json);
		// optString yields an empty string for a missing key. This matches toJSON, which omits
		// empty fields, and keeps the fields non-null.
		this.recipient = json.optString(JSON_RECIPIENT);
		this.subject = json.optString(JSON_SUBJECT);
		this.message = json.optString(JSON_MESSAGE);
		return this;
	}

	/**
	 * Get job as proto.
	 * @return job builder
	 */
	@Override
	public ProtoJob.Job.Builder toProto() {
		return toProto(false);
	}
	
	/**
	 * Get job as proto.
	 * @return job builder
	 */
	@Override
	public ProtoJob.Job.Builder toProto(boolean summary) {
		final ProtoJob.Job.Builder baseBuilder = super.toProto(summary);
		final ProtoJob.MessageJob.Builder builder = ProtoJob.MessageJob.newBuilder();
		// A summary still attaches an empty message extension, so the extension is present on
		// every output; only its fields are left out.
		if(!summary) {
			if(!StringUtils.isNullOrEmpty(this.recipient)) {
				builder.setRecipient(this.recipient);
			}
			if(!StringUtils.isNullOrEmpty(this.subject)) {
				builder.setSubject(this.subject);
			}
			if(!StringUtils.isNullOrEmpty(this.message)) {
				builder.setMessage(this.message);
			}
		}
		baseBuilder.setMessageExt(builder);
		return baseBuilder;
	}
	
	/**
	 * Read job from proto data.
	 * @return this job
	 * @throws InvalidProtocolBufferException
	 */
	@Override
	public MessageJob fromProto(final byte[] data) throws InvalidProtocolBufferException {
		// The data is parsed here for the extension and again by the inherited reader. Fields
		// unset in the proto come back as empty strings, including ones toProto left out because
		// they were empty.
		final ProtoJob.MessageJob proto = ProtoJob.Job.parseFrom(data).getMessageExt();
		super.fromProto(data);
		this.recipient = proto.hasRecipient() ? proto.getRecipient() : "";
		this.subject = proto.hasSubject() ? proto.getSubject() : "";
		this.message = proto.hasMessage() ? proto.getMessage() : "";
		return this;
	}
}
