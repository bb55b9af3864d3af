/*
 * Describes a trigger placed relative to calendar events: the start, the end or both boundaries,
 * moved by an offset period in one of four directions. getDefinition turns the settings into a
 * readable sentence and getScheduleBuilder hands the whole object to CalendarScheduleBuilder.
 * toJSON and toProto write a setting only when it differs from START, BEFORE or a zero offset;
 * fromJSON resets absent settings to those defaults, while fromProto always overwrites boundary
 * and direction but changes the offset only when one is present.
 */
package com.melrelix.core.schedule;

import com.melrelix.core.EnumMap;
import com.melrelix.core.Localise;
import com.melrelix.core.Period;
import com.melrelix.core.job.Job;
import com.melrelix.messaging.proto.ProtoJob;
import com.google.protobuf.InvalidProtocolBufferException;

import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;
import org.quartz.ScheduleBuilder;

public class CalendarSchedule extends com.melrelix.core.schedule.Schedule {

///////////////////////////////////////////////////////////////////////////
//                                                                           //
//	 Enumerators
//                                                                           //
///////////////////////////////////////////////////////////////////////////
	public static enum Boundary {START, END, BOTH;

		/**
		 * Two-way lookup: getA takes the protobuf value and returns the Boundary, getB takes a
		 * Boundary and returns the protobuf value.
		 */
		static EnumMap<Boundary, ProtoJob.CalendarSchedule.Boundary> boundaryMap = new EnumMap<>(Boundary.class, ProtoJob.CalendarSchedule.Boundary.class);
		public static Boundary fromProto(ProtoJob.CalendarSchedule.Boundary value) {
			return boundaryMap.getA(value);
		}
		public ProtoJob.CalendarSchedule.Boundary toProto() {
			return boundaryMap.getB(this);
		}
	}

	public static enum Direction { BEFORE, AFTER, INSIDE, OUTSIDE;

		static EnumMap<Direction, ProtoJob.CalendarSchedule.Direction> directionMap = new EnumMap<>(Direction.class, ProtoJob.CalendarSchedule.Direction.class);
		public static Direction fromProto(ProtoJob.CalendarSchedule.Direction value) {
			return directionMap.getA(value);
		}
		public ProtoJob.CalendarSchedule.Direction toProto() {
			return directionMap.getB(this);
		}
	}

///////////////////////////////////////////////////////////////////////////
//                                                                           //
//	 Constants
//                                                                           //
///////////////////////////////////////////////////////////////////////////
	public static final String JSON_BOUNDARY = "boundary";
	public static final String JSON_OFFSET_DIRECTION = "direction";
	public static final String JSON_OFFSET = "offset";

///////////////////////////////////////////////////////////////////////////
//                                                                           //
//	 Property declaration
//                                                                           //
///////////////////////////////////////////////////////////////////////////
	private CalendarSchedule.Boundary boundary = CalendarSchedule.Boundary.START;
	/**
	 * These defaults are exactly what the serialisers omit, so an untouched instance adds no
	 * calendar JSON keys and an empty protobuf extension.
	 */
	private CalendarSchedule.Direction offsetDirection = CalendarSchedule.Direction.BEFORE;
	private Period offset = new Period(0, Period.Unit.SECOND);

///////////////////////////////////////////////////////////////////////////
//                                                                           //
//	 Constructor
//                                                                           //
///////////////////////////////////////////////////////////////////////////
	public CalendarSchedule() {}
	/**
	 * No job, action START, direction BEFORE and a zero-second offset.
	 */
	public CalendarSchedule(CalendarSchedule.Boundary boundary) {
		this(null, Job.Action.START, boundary,
			Direction.BEFORE, new Period(0, Period.Unit.SECOND));
	}
	public CalendarSchedule(CalendarSchedule.Boundary boundary,
		CalendarSchedule.Direction direction, Period offset) {
		this(null, Job.Action.START, boundary, direction, offset);
	}
	/**
	 * Job and action go to the base Schedule; offset must be non-null because getDefinition,
	 * toJSON and toProto all call getValue on it.
	 */
	public CalendarSchedule(Job job, Job.Action action, CalendarSchedule.Boundary boundary,
		CalendarSchedule.Direction direction, Period offset) {
		super(job, action);
		this.boundary = boundary;
		this.offsetDirection = direction;
		this.offset = offset;
	}

///////////////////////////////////////////////////////////////////////////
//                                                                           //
//	 Public methods
//                                                                           //
///////////////////////////////////////////////////////////////////////////
	public CalendarSchedule.Boundary getBoundary() {
		return this.boundary;
	}

	public CalendarSchedule.Direction getOffsetDirection() {
		return this.offsetDirection;
	}

	public Period getOffset() {
		return this.offset;
	}

	public Schedule.Type getType() {
		return Schedule.Type.CALENDAR;
	}

	/**
	 * With a zero offset the direction is ignored: BOTH gives "start and end of calendar events".
	 * With an offset and BOTH, INSIDE gives "<offset> inside calendar event boundaries" and BEFORE
	 * gives "<offset> before start and end of calendar events". Otherwise enum names are inserted,
	 * so END with AFTER gives "<offset> after end of calendar events"; offset branches lowercase
	 * everything, offset text included.
	 */
	public String getDefinition(TimeZone timeZone) {
		if (this.offset.getValue() != 0) {
			if (this.boundary == CalendarSchedule.Boundary.BOTH) {
				if ((this.offsetDirection == CalendarSchedule.Direction.INSIDE) ||
					(this.offsetDirection == CalendarSchedule.Direction.OUTSIDE)) {
					return Localise.format("%1$s %2$s calendar event boundaries", this.offset.toString(), this.offsetDirection).toLowerCase();
				} else {
					return Localise.format("%1$s %2$s start and end of calendar events", this.offset.toString(), this.offsetDirection).toLowerCase();
				}
			} else {
				return Localise.format("%1$s %2$s %3$s of calendar events", this.offset.toString(), this.offsetDirection, this.boundary).toLowerCase();
			}
		} else {
			return String.format("%s of calendar events",
				(this.boundary == CalendarSchedule.Boundary.BOTH) ? "start and end"
				: this.boundary.toString().toLowerCase());
		}
	}

	@Override
	public ScheduleBuilder<?> getScheduleBuilder() {
		return CalendarScheduleBuilder.calendarSchedule(this);
	}

///////////////////////////////////////////////////////////////////////////
//                                                                           //
//	 Serialisation overrides
//                                                                           //
///////////////////////////////////////////////////////////////////////////
	@Override
	public JSONObject toJSON() {
		// Base fields come first; the offset is written as toString(true) text, which fromJSON
		// later hands to the Period string constructor.
		JSONObject json = super.toJSON();
		if (this.boundary != CalendarSchedule.Boundary.START) {
			json.put(JSON_BOUNDARY, this.boundary.toString());
		}
		if (this.offsetDirection != CalendarSchedule.Direction.BEFORE) {
			json.put(JSON_OFFSET_DIRECTION, this.offsetDirection.toString());
		}
		if (this.offset.getValue() != 0) {
			json.put(JSON_OFFSET, this.offset.toString(true));
		}
		return json;
	}
	@Override
	public CalendarSchedule fromJSON(JSONObject json) throws JSONException {
		// Base fields are read first; each absent key resets its field to the default, so a reused
		// instance keeps no earlier values.
		super.fromJSON(json);

		if (json.has(JSON_BOUNDARY)) {
			try {
				// Upper-casing lets "end" match END; an unknown name is rethrown as JSONException
				// quoting the raw text.
				this.boundary = Boundary.valueOf(json.getString(JSON_BOUNDARY).toUpperCase());
			} catch (IllegalArgumentException ex) {
				throw new JSONException(Localise.format("invalid %1$s - %2$s",
					JSON_BOUNDARY, json.getString(JSON_BOUNDARY)));
			}
		} else {
			this.boundary = Boundary.START;
		}

		if (json.has(JSON_OFFSET_DIRECTION)) {
			try {
				this.offsetDirection = Direction.valueOf(json.getString(JSON_OFFSET_DIRECTION).toUpperCase());
			} catch (IllegalArgumentException ex) {
				throw new JSONException(Localise.format("invalid %1$s - %2$s",
					JSON_OFFSET_DIRECTION, json.getString(JSON_OFFSET_DIRECTION)));
			}
		} else {
			this.offsetDirection = Direction.BEFORE;
		}

		try {
			// An absent offset is parsed from "0 seconds"; a Period parse failure is rethrown as
			// JSONException.
			this.offset = new Period(json.optString(JSON_OFFSET, "0 seconds"), Period.Unit.HOUR);
		} catch (IllegalArgumentException ex) {
			throw new JSONException(Localise.format("invalid %1$s - %2$s",
				JSON_OFFSET, json.optString(JSON_OFFSET)));
		}

		return this;
	}

	@Override
	public ProtoJob.Schedule.Builder toProto() {
		// Calendar settings use the same non-default rule as toJSON, and the extension is attached
		// even when empty.
		ProtoJob.Schedule.Builder baseBuilder = super.toProto();
		ProtoJob.CalendarSchedule.Builder builder = ProtoJob.CalendarSchedule.newBuilder();
		if (this.boundary != CalendarSchedule.Boundary.START) {
			builder.setBoundary(this.boundary.toProto());
		}
		if (this.offsetDirection != CalendarSchedule.Direction.BEFORE) {
			builder.setOffsetDirection(this.offsetDirection.toProto());
		}
		if (this.offset.getValue() != 0) {
			builder.setOffset(this.offset.toProto());
		}
		baseBuilder.setCalendarExt(builder);

		return baseBuilder;
	}

	@Override
	public CalendarSchedule fromProto(byte[] buffer) throws InvalidProtocolBufferException {
		// The calendar extension is taken from the parsed bytes, then the same buffer goes to
		// super.fromProto for the base fields.
		ProtoJob.CalendarSchedule proto = ProtoJob.Schedule.parseFrom(buffer).getCalendarExt();
		super.fromProto(buffer);

		// Overwritten on every call, whether or not the message set them, with whatever the
		// protobuf getters return.
		this.boundary = Boundary.fromProto(proto.getBoundary());
		this.offsetDirection = Direction.fromProto(proto.getOffsetDirection());
		// Without an offset in the message the current Period is kept, whether the default or one
		// set earlier; otherwise fromProto is called on that existing object.
		if (proto.hasOffset()) this.offset.fromProto(proto.getOffset().toByteArray());

		return this;
	}

}
