/*
 * Models a monthly recurring schedule from a time, a day selector, a position and a last flag, and
 * turns them into a Quartz cron expression plus a readable definition. Every public constructor
 * and both deserialisers set the fields and then call init, which validates them before it builds
 * the expression and definition. getExpression and getScheduleBuilder read the expression that
 * init leaves behind. The JSON and protobuf forms leave out default values and restore them on
 * read, and they fold a legacy dayOfMonth field into position.
 */
package com.melrelix.core.schedule;

import com.melrelix.core.Day;
import com.melrelix.core.Localise;
import com.melrelix.core.LogUtils;
import com.melrelix.core.NumberUtils;
import com.melrelix.core.Program;
import com.melrelix.core.Time;
import com.melrelix.core.job.Job;
import com.melrelix.messaging.proto.ProtoJob;
import com.google.protobuf.InvalidProtocolBufferException;

import java.text.ParseException;
import java.util.TimeZone;

import org.apache.logging.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;
import org.quartz.CronExpression;
import org.quartz.CronScheduleBuilder;
import org.quartz.ScheduleBuilder;

public class MonthlySchedule extends Schedule {
	
	private final static Logger logger = LogUtils.getLogger(MonthlySchedule.class);
	
	public final static String JSON_DAY = "day";
	public final static String JSON_TIME = "time";
	public final static String JSON_DAY_OF_MONTH = "dayOfMonth";
	public final static String JSON_POSITION = "position";
	public final static String JSON_LAST = "last";
	public final static String DAILY_ALIAS = "DAY";
	
	private Time time;
	private Day day;
	private int position;
	boolean last;
	
	private CronExpression expression;
	
	// optimisation - compute once
	private String definition;
	
	/**
	 * Leaves every field unset and the expression null, so fromJSON or fromProto must run before
	 * getExpression or getScheduleBuilder.
	 */
	protected MonthlySchedule() {		
	}

	public MonthlySchedule(Time time, int position) {
		this(null, Job.Action.START, time, Day.DAILY, position, false);
	}

	public MonthlySchedule(Time time, Day day, int position) {
		this(null, Job.Action.START, time, day, position, false);
	}
	
	public MonthlySchedule(Time time, Day day, int position, boolean last) {
		this(null, Job.Action.START, time, day, position, last);
	}	
	
	public MonthlySchedule(Job job, Job.Action action, Time time, Day day, int position, boolean last) {
		super(job, action);
		this.time = time;
		this.day = day;
		this.position = position;
		this.last = last;
		
		init();

	} 
	
	/**
	 * A single-day selector can occur at most five times in a month, so for example position 6
	 * with one day is rejected. With last set, any selector other than DAILY needs position 1.
	 */
	private void validate() {
		
		if (!(position >= 1 && position <= 31)) 
			throw new IllegalArgumentException(Localise.format("position (%1$d) must be in the range 1 - 31", position));
		
		if (last) {
			if (day != Day.DAILY && position != 1) 
				throw new IllegalArgumentException(Localise.format("position (%1$d) must be 1 when last and not day", position));
		} else {
			if (day.getDays().size() == 1 && position > 5)
				throw new IllegalArgumentException(Localise.format("position (%1$d) must be in the range 1-5 when day is in the range mon-sun", position));
		}
		
	}
	
	private void init() {
		
		validate();
		
		// Cleared first so that a re-run of init from a deserialiser never keeps an expression
		// built from the old fields.
		expression = null;
		// Quartz takes a real value in only one of day-of-month and day-of-week, so the unused one
		// stays "?".
		String cronDayOfMonth = "?";
		String cronDayOfWeek = "?";

		if (last) {

			if (day == Day.DAILY || day == Day.WEEKDAY) {

				if (day == Day.DAILY) {
					if (position > 1) { // 3rd from last... 
						// Counts back from the last day, so position 3 gives "L-2", which is the
						// third-from-last day.
						cronDayOfMonth = String.format("L-%d", position - 1);
						definition = Localise.format("%s last day of month at %s", NumberUtils.getOrdinalHybrid(Math.abs(position)), time.toString());
					} else {
						cronDayOfMonth = "L";
						definition = Localise.format("Last day of month at %s", time.toString());
					}
				} else {
					cronDayOfMonth = "LW";
					definition = Localise.format("Last weekday of month at %s", time.toString());
				}				
			} else {
				// Only the first cron day of the selector is used, followed by L, meaning its last
				// occurrence in the month.
				String d = day.getCronDays().iterator().next();
				cronDayOfWeek = String.format("%sL", d);
				definition = Localise.format("last %s of month at %s", day.getName(), time.toString());
			}

		} else {

			if (day == Day.WEEKDAY) {
				
				// "W" picks the weekday nearest the given date, so position 15 gives "15W".
				cronDayOfMonth = String.format("%dW", position);
				definition = Localise.format("%s or closest weekday of month at %s",
						NumberUtils.getOrdinalHybrid(position), time.toString());

			} else {

				if (day.getDays().size() == 1) {
					String d = day.getCronDays().iterator().next();					
					// "#" selects the nth occurrence in the month, so position 2 gives the second
					// such day.
					cronDayOfWeek = String.format("%s#%d", d,  position);					
					definition = Localise.format("%s %s of month at %s", NumberUtils.getOrdinalHybrid(position), day.getName(), time.toString());
				} else {
					// any other day set - plain day of month
					cronDayOfMonth = String.format("%d", position);
					// Multi-day selectors other than WEEKDAY ignore which days they hold and fire
					// on that date of the month.
					definition = Localise.format("%s of month at %s", NumberUtils.getOrdinalHybrid(position), time.toString());
				}
			}

		}
		
		// create the expression
		
		String cronExpression = String.format("%1$d %2$d %3$d %4$s * %5$s", 
				time.getSecond(), 
				time.getMinute(), 
				time.getHour(), 
				cronDayOfMonth, 
				cronDayOfWeek); 
		
		// Fields are seconds, minutes, hours, day-of-month, month and day-of-week, so 09:30:00
		// with plain position 1 gives "0 30 9 1 * ?".
		try {
			expression = new org.quartz.CronExpression(cronExpression);
		} catch (ParseException e) {
			// should never get this
			Localise.logFatal(logger, e, "Unexpected error creating cron expression");
			// A parse failure is logged as fatal and ends the process instead of leaving the
			// expression null.
			Program.exit(1);
		}
	}

	@Override
	public Type getType() {
		return Type.MONTHLY;
	}
	
	@Override
	public String getDefinition(TimeZone timeZone) {
		// The time zone argument is not used; the text comes from init.
		return definition;
	}
		
	public Day getDay() {
		return day;
	}

	public Time getTime() {
		return time;
	}

	public int getPosition() {
		return position;
	}
	
	public boolean isLast() {
		return last;
	}

	public String getExpression() {
		return expression.toString();
	}

	@Override
	public ScheduleBuilder<?> getScheduleBuilder() {
		// Fires in the zone returned by getTimeZone rather than the system default.
		return CronScheduleBuilder.cronSchedule(expression).inTimeZone(getTimeZone());
	}
	
	@Override
    public JSONObject toJSON()
    {
		JSONObject json = super.toJSON();
		// Defaults are omitted: a DAILY day, position 1 and a false last flag.
		if (day != Day.DAILY)
			json.put(JSON_DAY, day.toString());
		json.put(JSON_TIME, time.toString());
		if (position > 1) 
			json.put(JSON_POSITION, position);
		if (last)
			json.put(JSON_LAST, true);
	    return json;
    }
	
	@Override
	public MonthlySchedule fromJSON(JSONObject json)
	{
		super.fromJSON(json);
		
		try {
			// A missing day falls back to daily, and "DAY" in any case is accepted as an alias for
			// it.
			String s = json.optString(JSON_DAY, Day.DAILY.toString()).toUpperCase();
			day = s.equals(DAILY_ALIAS) ? Day.DAILY : Day.valueOf(s);
		} catch (IllegalArgumentException e) {
			throw new JSONException(Localise.format("invalid %1$s - %2$s", JSON_DAY, json.get(JSON_DAY).toString()));
		}
		
		try {
			time = new Time(json.getString(JSON_TIME));
		} catch (IllegalArgumentException e) {
			throw new JSONException(Localise.format("invalid %1$s - %2$s", JSON_TIME, json.getString(JSON_TIME)));
		}

		// Negative positions are made positive and zero becomes 1, before validation runs.
		position = Math.abs(json.optInt(JSON_POSITION, 1));
		if (position == 0)
			position = 1;
		last = json.optBoolean(JSON_LAST, false);
		
		// deal with legacy schedules - if dayOfMonth is present we have a legacy schedule
		if (json.has(JSON_DAY_OF_MONTH)) {
			
			// assume this can be used in place of position and correct for possible legacy errors
			int dayOfMonth = json.optInt(JSON_DAY_OF_MONTH, 0);
			// A legacy dayOfMonth of 0 or 1 leaves position as read; larger values replace it.
			if (dayOfMonth > 1)
				position = dayOfMonth;
			Localise.logWarn(logger, "converting legacy schedule: %1$d %2$d %3$s %4$s", dayOfMonth, position, day.toString(), Boolean.toString(last));
		}

		try {
			init();
		} catch (IllegalArgumentException e) {			
			// Validation errors reach JSON callers as JSONException.
			throw new JSONException(e.getMessage());
		}
		
		return this;
	}
	
	@Override
	public ProtoJob.Schedule.Builder toProto() {

		ProtoJob.Schedule.Builder baseBuilder = super.toProto();
		ProtoJob.MonthlySchedule.Builder builder = ProtoJob.MonthlySchedule.newBuilder();
		builder.setDay(day.toProto());
		builder.setTime(time.toProto());
		// Position 1 is the default that fromProto restores from an unset zero, so it is left out.
		if (position != 1)
			builder.setPosition(position);
		if (last)
			builder.setLast(true);
		baseBuilder.setMonthlyExt(builder);

		return baseBuilder;
	}
	
	@Override
	public MonthlySchedule fromProto(byte[] bytes) throws InvalidProtocolBufferException {
		
		// The extension is read from the same bytes that super.fromProto parses again for the
		// shared fields.
		ProtoJob.MonthlySchedule proto = ProtoJob.Schedule.parseFrom(bytes).getMonthlyExt();

		super.fromProto(bytes);
		day = Day.fromProto(proto.getDay());
		time = new Time().fromProto(proto.getTime().toByteArray());
		position = Math.abs(proto.getPosition());
		if (position == 0)
			position = 1;
		last = proto.getLast();

		// deal with legacy schedules - if dayOfMonth is present we have a legacy schedule
		if (proto.hasDayOfMonth()) {
			// assume this can be used in place of position and correct for possible legacy errors
			int dayOfMonth = proto.getDayOfMonth();
			if (dayOfMonth > 1)
				position = dayOfMonth;
			Localise.logWarn(logger, "converting legacy schedule: %1$d %2$d %3$s %4$s", dayOfMonth, position, day.toString(), Boolean.toString(last));
		}

		// Unlike fromJSON, an invalid combination surfaces here as IllegalArgumentException.
		init();

		return this;
	}
	
}
