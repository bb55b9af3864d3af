/*
 * Expands {{ name options }} placeholders in text for jobs and triggers. The instance expand
 * resolves job or supplied properties first, recursively up to a depth limit, and otherwise uses
 * built-in runtime variables drawn from the job, the trigger, its status and a fixed time. The
 * static expand and isValid work on a plain string map and skip runtime names, leaving those
 * placeholders for a later instance expansion. The static insert puts a placeholder into a format
 * at a selection, widening the range so it doesn't cut an existing tag in half.
 */
package com.melrelix.core.job;

import com.melrelix.core.FileUtils;
import com.melrelix.core.Localise;
import com.melrelix.core.LogUtils;
import com.melrelix.core.Name;
import com.melrelix.core.Property;
import com.melrelix.core.StringUtils;
import com.melrelix.core.TimeUtils;

import java.time.Instant;
import java.time.ZonedDateTime;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ThreadLocalRandom;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.Logger;

public class VariableFormatter {

  static final Logger logger = LogUtils.getLogger(VariableFormatter.class);

  /**
   * Matches an offset at the start of a time format: a sign, digits, a unit and trailing
   * whitespace; for "+2d yyyy-MM-dd" the groups are "+", "2", "d" and " ".
   */
  private static final Pattern offsetPattern = Pattern.compile("^([-+])(\\d+)([smhdMy])(\\s*)");
  /**
   * Random options are either "N" (upper bound only) or "N M" (both bounds).
   */
  private static final Pattern randomPattern = Pattern.compile("(\\d+)(\\s+(\\d+))?");

  /**
   * Group 1 is the name up to the first whitespace and group 3 the options; "{{ time +1h HH:mm }}"
   * gives name "time" and options "+1h HH:mm".
   */
  public static final Pattern variablePattern = Pattern.compile("\\{\\{\\s*(\\S+?)(\\s+(.*?))?\\s*\\}\\}");

  /**
   * Names the static expand never substitutes and isValid always accepts, because their values
   * exist only while a job runs.
   */
  private static final Set<String> runtimeVariables = new HashSet<>();

  public static final String FORMAT_EPOCH = "epoch";

  /**
   * Limits nested property expansion so a property that refers to itself stops after ten levels;
   * deeper values are appended unexpanded.
   */
  private static final int maxDepth = 10;

  static {
    runtimeVariables.add("dir.tmp");

    runtimeVariables.add("job.description");
    runtimeVariables.add("job.host");
    runtimeVariables.add("job.user");
    runtimeVariables.add("job.name");

    runtimeVariables.add("random");

    runtimeVariables.add("event.name");
    runtimeVariables.add("event.result");
    runtimeVariables.add("event.state");
    runtimeVariables.add("event.value");
    runtimeVariables.add("event.message");
    runtimeVariables.add("event.output");
    runtimeVariables.add("event.time");
    runtimeVariables.add("event.time.start");
    runtimeVariables.add("event.time.end");
    runtimeVariables.add("event.time.next");

    runtimeVariables.add("trigger.name");
    runtimeVariables.add("trigger.result");
    runtimeVariables.add("trigger.value");
    runtimeVariables.add("trigger.message");
    runtimeVariables.add("trigger.output");
    runtimeVariables.add("trigger.time");
    runtimeVariables.add("trigger.time.next");

    runtimeVariables.add("time");
  }

  private Job job = null;
  private Trigger trigger = null;
  private Status triggerStatus = null;
  private TimeZone timeZone;
  private long time;
  private Map<String, Property> properties = new HashMap<>();

  /**
   * Job, trigger and status stay null, so job and event variables expand to nothing here and only
   * properties, random, dir.tmp and time produce text.
   */
  public <T extends Property> VariableFormatter(Map<String, T> properties, TimeZone timeZone, long time) {
    this.properties.putAll(properties);
    this.timeZone = timeZone;
    this.time = time;
  }

  public VariableFormatter(Job job) {
    this(job, null, null, System.currentTimeMillis());
  }

  /**
   * Trigger and status may be null; properties are keyed by name, so a later property with a
   * duplicate name replaces an earlier one.
   */
  public VariableFormatter(Job job, Trigger trigger, Status triggerStatus, long time) {
    this.job = job;
    this.trigger = trigger;
    this.triggerStatus = triggerStatus;
    this.timeZone = job.getTimeZone();
    this.time = time;
    for (Property property : job.getProperties())
      this.properties.put(property.getName(), property);
  }

  public static boolean containsVariable(String value) {
    return variablePattern.matcher(value).find();
  }

  public long getTime() {
    return time;
  }

  public String expand(String format) {
    return expand(format, 0);
  }

  /**
   * Copies the literal text between matches and replaces each match; an unknown name only logs a
   * warning, so its placeholder disappears from the result.
   */
  private String expand(String format, int depth) {
    if (StringUtils.isNullOrEmpty(format))
      return format;

    StringBuilder sb = new StringBuilder();
    int start = 0;
    Matcher m = variablePattern.matcher(format);
    while (m.find(start)) {
      sb.append(format, start, m.start());
      start = m.end();
      String name = m.group(1);
      String options = m.group(3);
      // A whitespace-only tail such as "{{ a  }}" can yield empty options; treating them as none
      // keeps the property lookup working.
      if (options != null && options.isEmpty())
        options = null;

      // A property shadows a built-in of the same name only when no options are given; with
      // options the switch below handles the name, and a non-built-in name just logs a warning.
      Property property = properties.get(name);
      if (property != null && options == null) {
        if (depth < maxDepth)
          sb.append(expand(property.getValue(), depth + 1));
        else
          sb.append(property.getValue());
      } else
        switch (name) {
          case "dir.tmp":
            sb.append(FileUtils.temporaryDirectory);
            break;
          case "job.description":
            if (job != null)
              sb.append(job.getDescription());
            break;
          case "job.host":
            if (job instanceof CommandJob)
              sb.append(((CommandJob) job).getHostName());
            break;
          case "job.user":
            if (job instanceof CommandJob)
              sb.append(((CommandJob) job).getUserName());
            break;
          case "job.name":
            if (job != null)
              sb.append(formatName(job.getName(), options));
            break;
          case "random":
            sb.append(formatRandom(options));
            break;

          case "event.name":
          // For JOB-type triggers the job name honours the short and encode options; other trigger
          // types output the trigger text and ignore options.
          case "trigger.name":
            if (trigger != null)
              if (trigger.getType() == Trigger.Type.JOB)
                sb.append(formatName(trigger.getJobName(), options));
              else
                sb.append(trigger.getText());
            break;
          case "event.result":
          case "event.state":
          case "trigger.result":
            sb.append(formatEventState(triggerStatus, options));
            break;
          case "event.value":
          case "trigger.value":
            if (triggerStatus != null)
              sb.append(triggerStatus.getExitValue());
            break;
          case "event.message":
          case "trigger.message":
            String s = (triggerStatus != null ? triggerStatus.getMessage() : null);
            if (s != null)
              sb.append(s);
            break;
          case "event.output":
          case "trigger.output":
            if (triggerStatus != null)
              sb.append(formatEventOutput(triggerStatus.getOutput(), options));
            break;
          case "event.time":
          case "trigger.time":
            if (triggerStatus != null)
              sb.append(formatTimestamp(triggerStatus.getTimestamp(), timeZone,
                  (options != null ? options : TimeUtils.dateTimeFormat), TimeUtils.dateTimeFormat, false));
            break;
          case "event.time.start":
            if (triggerStatus != null)
              sb.append(formatTimestamp(triggerStatus.getStartTimestamp(), timeZone,
                  (options != null ? options : TimeUtils.dateTimeFormat), TimeUtils.dateTimeFormat, false));
            break;
          // The end time reuses the status timestamp, but only once the status is no longer
          // active.
          case "event.time.end":
            if (triggerStatus != null && !triggerStatus.isActive())
              sb.append(formatTimestamp(triggerStatus.getTimestamp(), timeZone,
                  (options != null ? options : TimeUtils.dateTimeFormat), TimeUtils.dateTimeFormat, false));
            break;
          case "event.time.next":
          case "trigger.time.next":
            if (triggerStatus != null) {
              // A negative next execution time means none, so nothing is appended.
              long l = triggerStatus.getNextExecution();
              if (l >= 0)
                sb.append(formatTimestamp(l, timeZone, (options != null ? options : TimeUtils.dateTimeFormat),
                    TimeUtils.dateTimeFormat, false));
            }
            break;
          // Only the time variable passes canOffset as true, so offsets like "+1d" apply to it
          // alone.
          case "time":
            sb.append(formatTimestamp(time, timeZone, (options != null ? options : TimeUtils.dateTimeFormat),
                TimeUtils.dateTimeFormat, true));
            break;
          default:
            Localise.logWarn(logger, "Unsupported variable - %1$s", name);
        }
    }
    // Appends the text after the last match, or the whole format when nothing matched.
    sb.append(format.substring(start));
    return sb.toString();
  }

  /**
   * Replace {@code {{ VARIABLE }} } placeholders using variable values
   * 
   * @param format A format containing variables
   * @param variables A map containing variable values
   * @return A formatted value
   */
  public static String expand(String format, Map<String, String> variables) {
    if (StringUtils.isNullOrEmpty(format))
      return format;

    StringBuilder sb = new StringBuilder();
    int start = 0;
    Matcher m = variablePattern.matcher(format);
    while (m.find(start)) {
      sb.append(format, start, m.start());
      start = m.end();
      String name = m.group(1);
      // Runtime names are left as they are even when the map holds them; a name missing from the
      // map keeps its whole original tag, options included.
      String value = (!runtimeVariables.contains(name) ? variables.get(name) : null);
      if (value != null)
        sb.append(value);
      else
        sb.append(m.group(0));
    }
    sb.append(format.substring(start));
    return sb.toString();
  }

  /**
   * Check if variable values are valid given a format
   * 
   * @param format A format containing variables
   * @param variables A map containing variable values
   * @return True if all variables are valid
   */
  public static boolean isValid(String format, Map<String, String> variables) {
    int start = 0;
    Matcher m = variablePattern.matcher(format);
    while (m.find(start)) {
      start = m.end();
      String name = m.group(1);
      // A key present with a null value still counts as valid, since only the key is checked.
      if (!runtimeVariables.contains(name) && !variables.containsKey(name))
        return false;
    }
    return true;
  }

  private String formatName(Name name, String options) {
    if (name == null)
      return "";
    if (options == null)
      return name.toString();
    // Options are split on whitespace without regard to case; words other than short and encode
    // are ignored.
    List<String> opts = Arrays.asList(options.toLowerCase().split("\\s+"));
    return formatName(name, opts.contains("short"), opts.contains("encode"));
  }

  public static String formatName(Name name, boolean nameOnly, boolean encode) {
    String value = (nameOnly ? name.getName() : name.toString());
    if (encode) {
      // Encoding drops one leading slash unless it is the whole value and then turns slashes, at
      // signs and colons into underscores, so "/a/b@h" becomes "a_b_h".
      if (value.startsWith("/") && value.length() > 1)
        value = value.substring(1);
      value = value.replaceAll("[/@:]", "_");
    }
    return value;
  }

  private String formatRandom(String options) {
    // With no options the result is 0 or 1. "6" gives 0 to 6, and "10 5" is swapped to 5 to 10;
    // options that don't match the pattern keep the defaults.
    long min = 0;
    long max = 1;
    if (!StringUtils.isNullOrEmpty(options)) {
      Matcher m = randomPattern.matcher(options);
      if (m.matches()) {
        if (m.group(3) != null) {
          min = Long.parseLong(m.group(1));
          max = Long.parseLong(m.group(3));
        } else
          max = Long.parseLong(m.group(1));
      }
      if (min > max) {
        long l = min;
        min = max;
        max = l;
      }
    }
    // nextLong excludes its upper bound, so incrementing max makes the range inclusive.
    return Long.toString(ThreadLocalRandom.current().nextLong(min, ++max));
  }

  private String formatTimestamp(long time, TimeZone timeZone, String format, String defaultFormat,
      boolean canOffset) {
    ZonedDateTime dateTime = ZonedDateTime.ofInstant(Instant.ofEpochMilli(time), timeZone.toZoneId());

    // See if we need to apply a delta
    if (canOffset) {
      Matcher m = offsetPattern.matcher(format);
      if (m.find())
        if (m.group(4).length() > 0 || m.end() == format.length()) {
          int offset = Integer.parseInt(m.group(2)) * (m.group(1).equals("+") ? 1 : -1);
          switch (m.group(3)) {
            case "s":
              dateTime = dateTime.plusSeconds(offset);
              break;
            case "m":
              dateTime = dateTime.plusMinutes(offset);
              break;
            case "h":
              dateTime = dateTime.plusHours(offset);
              break;
            case "d":
              dateTime = dateTime.plusDays(offset);
              break;
            case "M":
              dateTime = dateTime.plusMonths(offset);
              break;
            case "y":
              dateTime = dateTime.plusYears(offset);
              break;
          }
          format = format.substring(m.end());
          // A bare offset such as "+1d" leaves nothing to format, so the default format is used.
          if (format.isEmpty())
            format = defaultFormat;
        }
    }

    // "epoch" gives milliseconds since the epoch after any offset, so "+1h epoch" is the time one
    // hour later in milliseconds.
    if (format.equals(FORMAT_EPOCH))
      return Long.toString(dateTime.toInstant().toEpochMilli());

    return TimeUtils.formatDateTime(dateTime, format, defaultFormat);
  }

  private String formatEventOutput(Output output, String options) {
    if (output == null || output.isEmpty())
      return "";
    if (options != null) {
      // "first" is checked before "last", so options holding both return the first line; any other
      // option logs a warning and returns the whole output.
      List<String> opts = Arrays.asList(options.toLowerCase().split("\\s"));
      if (opts.contains("first"))
        return output.getFirstLine();
      if (opts.contains("last"))
        return output.getLastLine();
      Localise.logWarn(logger, "Unsupported trigger output option/s - %1$s", options);
    }
    return output.toString();
  }

  private String formatEventState(Status status, String options) {
    if (status == null)
      return "";
    if (options != null) {
      List<String> opts = Arrays.asList(options.toLowerCase().split("\\s"));
      // The cronitor option maps an active status to "run", a success to "complete" and anything
      // else to "fail".
      if (opts.contains("cronitor")) {
        if (status.isActive())
          return "run";
        else if (status.getResult() == Status.Result.SUCCESS)
          return "complete";
        else
          return "fail";
      }
      Localise.logWarn(logger, "Unsupported trigger result format - %1$s", options);
    }
    // Without a recognised option an inactive status shows its result label and an active one its
    // state label.
    return (status.isInactive() ? status.getResult().getLabel() : status.getState().getLabel());
  }

  public static String insert(String format, String name, int start, int end) {
    // An empty format yields just the placeholder, whatever the range.
    if (StringUtils.isNullOrEmpty(format))
      return "{{ " + name + " }}";

    // Clamp start and end to the format length
    int length = format.length();
    if (start < 0)
      start = 0;
    else if (start > length)
      start = length;
    if (end < start)
      end = start;
    else if (end > length)
      end = length;

    // Move the start to before any prior unclosed variable tags
    String prefix = format.substring(0, start);
    // When the text before start holds an unclosed "{{", start moves back to it. For "x {{
    // job.name }} y" with start and end 5, start becomes 2.
    int prefixStart = prefix.lastIndexOf("{{");
    int prefixEnd = prefix.lastIndexOf("}}");
    if (prefixStart > prefixEnd)
      start = prefixStart;

    // Move the end to after any following closed variable tags
    String suffix = format.substring(end);
    int suffixStart = suffix.indexOf("{{");
    int suffixEnd = suffix.indexOf("}}");
    // A "}}" in the text after end, before any "{{", means end is inside a tag, so end moves past
    // it; in the example above end becomes 16 and the result is "x {{ name }} y".
    if (suffixEnd > -1)
      if (suffixStart < 0 || suffixEnd < suffixStart)
        end += suffixEnd + 2;

    // Return the new format
    return String.format("%1$s{{ %2$s }}%3$s",
        format.substring(0, start), name, format.substring(end));
  }
}
