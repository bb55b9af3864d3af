package com.melrelix.agent;

import com.melrelix.core.Configs;
import com.melrelix.core.Localise;
import com.melrelix.core.LogUtils;
import com.melrelix.core.Period;
import com.melrelix.core.Property;
import com.melrelix.core.job.Job;

import java.util.concurrent.ThreadLocalRandom;

import org.apache.logging.log4j.Logger;

/**
 * The run of an echo job (a job on an echo host, or a mail job to an echo address), which only
 * pretends to run: it takes the time its echo.run property says (or, with echo.run.min or
 * echo.run.max set on the job, a random time between the two) and succeeds as often as its
 * echo.success per cent says.
 * Each property not set on the job comes from the setting of the same name. For any other job
 * run does nothing and wasSuccess stays true.
 */
public class EchoUtil {

  static Logger logger = LogUtils.getLogger(EchoUtil.class);

  private final Job job;

  /** Whether the run succeeded. */
  public boolean wasSuccess = true;
  /** Why it did not. */
  public String message = null;

  public EchoUtil(Job job) {
    this.job = job;
  }

  public void run() {
    if (!job.isEchoJob()) {
      return;
    }
    long time;
    if (job.getProperty(Configs.ECHO_RUN) == null
        && (job.getProperty(Configs.ECHO_RUN_MIN) != null || job.getProperty(Configs.ECHO_RUN_MAX) != null)) {
      long min = getPeriod(Configs.ECHO_RUN_MIN);
      long max = Math.max(min, getPeriod(Configs.ECHO_RUN_MAX));
      time = min + ThreadLocalRandom.current().nextLong(max - min + 1);
    } else {
      time = getPeriod(Configs.ECHO_RUN);
    }
    int success = Integer.parseInt(getValue(Configs.ECHO_SUCCESS, Configs.<String>get(Configs.ECHO_SUCCESS)).trim());

    Localise.logDebug(logger, "%1$s: echo run of %2$d ms, %3$d%% success", job.getName(), time, success);
    try {
      Thread.sleep(time);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
    wasSuccess = ThreadLocalRandom.current().nextInt(100) < success;
    if (!wasSuccess) {
      message = Localise.format("Echo job failed (%1$s %2$d%%)", Configs.ECHO_SUCCESS, success);
    }
  }

  private long getPeriod(String name) {
    Period period = Configs.get(name);
    String value = getValue(name, null);
    return (value != null ? new Period(value) : period).getMilliseconds();
  }

  private String getValue(String name, String defaultValue) {
    Property property = job.getProperty(name);
    return property != null && property.getValue() != null ? property.getValue() : defaultValue;
  }
}
