/*
 * Wraps a Quartz CronExpression as a job schedule. Text from the constructors, setExpression and
 * the static helpers first goes through convertExpression, which adds a seconds field, puts '?' in
 * one day field and turns numeric weekdays into Quartz names. toJSON and toProto store the
 * converted text, and the readers parse it back without converting again. A ScheduleConverter
 * built on first use answers whether, and into which, other schedules this cron can be turned.
 */
package com.melrelix.core.schedule;

import com.melrelix.core.Localise;
import com.melrelix.core.LogUtils;
import com.melrelix.core.StringUtils;
import com.melrelix.core.job.Job;
import com.melrelix.core.schedule.cron.ScheduleConverter;
import com.melrelix.messaging.proto.ProtoJob;
import com.google.protobuf.InvalidProtocolBufferException;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

import org.apache.logging.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;
import org.quartz.CronExpression;
import org.quartz.CronScheduleBuilder;
import org.quartz.ScheduleBuilder;

public class CronSchedule extends com.melrelix.core.schedule.Schedule {

///////////////////////////////////////////////////////////////////////////
//                                                                           //
//	 Application logger
//                                                                           //
///////////////////////////////////////////////////////////////////////////
	private static final Logger logger = LogUtils.getLogger(CronSchedule.class);

///////////////////////////////////////////////////////////////////////////
//                                                                           //
//	 Constants
//                                                                           //
///////////////////////////////////////////////////////////////////////////
	public static final String JSON_EXPRESSION = "expression";
	/**
	 * A digit taken % 7 indexes 0 to 6, so 0 and 7 both mean SUN; the whole list, "*" and "?"
	 * included, is also the set of tokens the day check accepts.
	 */
	private static final List<String> cronDayName = List.of("SUN", "MON", "TUE", "WED", "THU", "FRI", "SAT", "SUN", "*", "?");
	/**
	 * Produced from forms like "5L"; the day check accepts them only when the field holds one day.
	 */
	private static final List<String> cronDayNameLast = List.of("SUNL", "MONL", "TUEL", "WEDL", "THUL", "FRIL", "SATL");

///////////////////////////////////////////////////////////////////////////
//                                                                           //
//	 Property declaration
//                                                                           //
///////////////////////////////////////////////////////////////////////////
	private CronExpression expression;
	/**
	 * Built on first use by getConverter and kept; setExpression and the readers leave it in
	 * place.
	 */
	private ScheduleConverter converter = null;

///////////////////////////////////////////////////////////////////////////
//                                                                           //
//	 Constructor
//                                                                           //
///////////////////////////////////////////////////////////////////////////
	protected CronSchedule() {}
	public CronSchedule(String cronExpression) throws ParseException {
		this(null, Job.Action.START, cronExpression);
	}
	public CronSchedule(Job job, Job.Action action, String cronExpression) throws ParseException {
		super(job, action);
		this.setExpression(cronExpression); // throws ParseException
	}

///////////////////////////////////////////////////////////////////////////
//                                                                           //
//	 Public methods
//                                                                           //
///////////////////////////////////////////////////////////////////////////
	public String getExpression() {
		// After the protected no-argument constructor, an expression exists only once
		// setExpression, fromJSON or fromProto has succeeded.
		return this.expression.toString();
	}
	public void setExpression(String expression) throws ParseException {
		try {
			this.expression = new CronExpression(convertExpression(expression));
		}
		catch (ParseException e) {
			// Errors from convertToQuartzDays and from Quartz both land here and are rethrown with
			// error offset 0.
			String msg = Localise.format("Invalid cron expression %1$s - %2$s", expression, e.getMessage());
			logger.debug(msg);
			throw new ParseException(msg, 0);
		}
	}

	public boolean canConvertSchedule() {
		return getConverter().canConvert();
	}
	public List<Schedule> convertSchedule() {
		return getConverter().getSchedules();
	}

///////////////////////////////////////////////////////////////////////////
//                                                                           //
//	 Private methods
//                                                                           //
///////////////////////////////////////////////////////////////////////////
	private ScheduleConverter getConverter() {
		if (converter == null) converter = new ScheduleConverter(this);
		return converter;
	}

///////////////////////////////////////////////////////////////////////////
//                                                                           //
//	 Quartz implementation
//                                                                           //
///////////////////////////////////////////////////////////////////////////
	public Schedule.Type getType() {
		return Schedule.Type.CRON;
	}

	@Override
	public String getDefinition(TimeZone timeZone) {
		return getExpression();
	}

	@Override
	public ScheduleBuilder<?> getScheduleBuilder() {
		// The trigger takes its time zone from the base schedule through inTimeZone.
		return CronScheduleBuilder.cronSchedule(this.expression).inTimeZone(this.getTimeZone());
	}

///////////////////////////////////////////////////////////////////////////
//                                                                           //
//	 Serialisation overrides
//                                                                           //
///////////////////////////////////////////////////////////////////////////
	@Override
	public JSONObject toJSON() {
		JSONObject json = super.toJSON();
		// getCronExpression returns the already converted text Quartz parsed, so fromJSON can
		// parse it directly.
		json.put(JSON_EXPRESSION, this.expression.getCronExpression());
		return json;
	}
	@Override
	public CronSchedule fromJSON(JSONObject json) throws JSONException {
		super.fromJSON(json);
		try {
			// A missing key makes getString throw JSONException; a parse failure becomes one
			// quoting the text.
			this.expression = new CronExpression(json.getString(JSON_EXPRESSION));
		} catch (ParseException e) {
			throw new JSONException(Localise.format("invalid %1$s - %2$s", JSON_EXPRESSION, json.getString(JSON_EXPRESSION)));
		}
		return this;
	}

	@Override
	public ProtoJob.Schedule.Builder toProto() {
		ProtoJob.Schedule.Builder baseBuilder = super.toProto();
		ProtoJob.CronSchedule.Builder builder = ProtoJob.CronSchedule.newBuilder();
		builder.setExpression(this.expression.getCronExpression());
		baseBuilder.setCronExt(builder);
		return baseBuilder;
	}

	@Override
	public CronSchedule fromProto(byte[] buffer) throws InvalidProtocolBufferException {
		ProtoJob.CronSchedule proto = ProtoJob.Schedule.parseFrom(buffer).getCronExt();
		super.fromProto(buffer);
		try {
			// Unlike fromJSON, a parse failure is only logged, leaving the expression as it was,
			// which is null on a fresh instance.
			this.expression = new CronExpression(proto.getExpression());
		} catch (ParseException e) {
			Localise.logError(logger, e, "Invalid cron expression %1$s", this.expression);
		}
		return this;
	}

///////////////////////////////////////////////////////////////////////////
//                                                                           //
//	 Static helpers
//                                                                           //
///////////////////////////////////////////////////////////////////////////
	public static boolean isValidExpression(final String expression) {
		try {
			// Same conversion and parsing as setExpression, but failure gives false and a debug
			// log instead of an exception.
			new CronExpression(convertExpression(expression));
			return true;
		} catch (ParseException e) {
			Localise.logDebug(logger, "%1$s - %2$s", expression, e.getMessage());
			return false;
		}
	}

	public static String convertExpression(final String expression) throws ParseException {
		List<String> values;
		// Null ends up as "0 0 0 0 0 SUN"; a blank string instead splits into one empty field,
		// which becomes day-of-week and fails the day check.
		if (expression != null) {
			values = new ArrayList<>(Arrays.asList(expression.split("\\s+")));
		} else {
			values = new ArrayList<>();
		}
		// Add seconds if missing
		while (values.size() < 6) values.add(0, "0");
		// Day-of-month and day-of-week may not both be set; replace a wildcard with '?'
		if (values.get(3).equals("*") && !values.get(5).equals("?")) {
			// "30 9 * * 1-5" is padded to "0 30 9 * * 1-5", then gives "0 30 9 ? * MON-FRI"; when
			// both day fields hold values neither changes.
			values.set(3, "?");
		} else if (values.get(5).equals("*") && !values.get(3).equals("?")) {
			// "0 0 1 * *" becomes "0 0 0 1 * ?"; only indices 3 and 5 change, so a seventh year
			// field passes through.
			values.set(5, "?");
		}
		// Map numeric days to day names, 0 and 7 both being Sunday
		values.set(5, convertToQuartzDays(values.get(5)));
		return StringUtils.join(" ", values);
	}

	public static CronExpression parseExpression(String expression) throws ParseException {
		return new CronExpression(convertExpression(expression));
	}
	public static CronExpression parseExpressionOrNull(String expression) {
		// Null, empty and unparseable input all give null, so callers must check the result.
		if (!StringUtils.isNullOrEmpty(expression)) {
			try {
				return parseExpression(expression);
			} catch (ParseException e) {
				return null;
			}
		}
		return null;
	}

	protected static String convertToQuartzDays(String days) throws ParseException {
		StringBuilder quartzDays = new StringBuilder();
		String suffix = "";
		for (char ch : days.toUpperCase().toCharArray()) {
			if (Character.isDigit(ch)) {
				// Digits are mapped one at a time, so "7" gives SUN through 7 % 7 = 0, while "10"
				// becomes "MONSUN" and fails the check below.
				quartzDays.append(cronDayName.get(Character.digit(ch, 10) % 7));
			} else if (ch == '#') {
				// Everything from the first '#', such as "#2" in "1#2", is appended unmapped,
				// giving "MON#2".
				suffix = days.substring(days.indexOf('#'));
				break;
			} else {
				// Letters, commas, dashes and other symbols pass through upper-cased, so "mon"
				// becomes MON and "5L" becomes "FRIL".
				quartzDays.append(ch);
			}
		}
		String[] dayList = quartzDays.toString().split("[,-]");
		for (String day : dayList) {
			if (!cronDayName.contains(day) && (!cronDayNameLast.contains(day) || dayList.length != 1))
				throw new ParseException("Invalid Day-of-Week value: '"+days+"'", 0);
		}
		return quartzDays + suffix;
	}

}
