/*
 * Sends mail jobs over SMTP. execute accepts only START, expands the job for its trigger and start
 * time, and hands the send to the thread pool, so it returns before any mail goes out. The worker
 * reports RUNNING, then either sends one message built from the current host, port and sender
 * settings or, for an echo recipient, runs EchoUtil instead. Last it reports one STOPPED status,
 * where exit value 1 and a message mark a failure.
 */
package com.melrelix.agent.service;

import com.melrelix.agent.EchoUtil;
import com.melrelix.core.Configs;
import com.melrelix.core.Localise;
import com.melrelix.core.LogUtils;
import com.melrelix.core.ServiceException;
import com.melrelix.core.StringUtils;
import com.melrelix.core.ThreadUtils;
import com.melrelix.core.agent.AgentService;
import com.melrelix.core.config.IntegerConfig;
import com.melrelix.core.config.StringConfig;
import com.melrelix.core.job.Job;
import com.melrelix.core.job.MailJob;
import com.melrelix.core.job.Status;
import com.melrelix.core.job.Status.State;
import com.melrelix.messaging.message.JobExecute;

import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

import java.io.IOException;
import java.util.Date;
import java.util.Properties;

import org.apache.logging.log4j.Logger;

/**
 * Runs mail jobs: sends a job's subject and message, expanded for the run, to its recipient
 * through the SMTP server of the settings below. A job to an echo address sends nothing and ends
 * as an echo command job does.
 */
public class MailService extends AgentService {

  static Logger logger = LogUtils.getLogger(MailService.class);

  public static final String SERVICE_NAME = "Mail";

  @StringConfig.Annotation(defaultValue="localhost", startup=true, description="The SMTP server that mail jobs are sent through.")
  public static final String MAIL_HOST = "melrelix.agent.mail.host";

  /**
   * Only a valid TCP port, 1 to 65535, is accepted; the default 25 is the standard SMTP port.
   */
  @IntegerConfig.Annotation(defaultValue=25, minValue=1, maxValue=65535, startup=true)
  public static final String MAIL_PORT = "melrelix.agent.mail.port";

  @StringConfig.Annotation(defaultValue="melrelix@localhost", startup=true, description="The sender address of mail jobs.")
  public static final String MAIL_FROM = "melrelix.agent.mail.from";

  @StringConfig.Annotation(startup=true, description="The SMTP user, when the server asks for one.")
  public static final String MAIL_USER = "melrelix.agent.mail.user";

  @StringConfig.Annotation(secret=true, startup=true, description="The SMTP user's password, or file:PATH of a file whose first line holds it.")
  public static final String MAIL_PASSWORD = "melrelix.agent.mail.password";

  static {
    Configs.addConfigs(MailService.class);
  }

  public MailService() {
    super(SERVICE_NAME);
  }

  @Override
  protected void init() {
  }

  @Override
  public Job.Type getJobType() {
    return Job.Type.MAIL;
  }

  @Override
  public void close() {
  }

  @Override
  public void execute(JobExecute command) throws ServiceException {
    // Any action other than START is refused here, before anything is submitted.
    if (command.getAction() != Job.Action.START) {
      throw new ServiceException(Localise.format("Unsupported action - %s", command.getAction()));
    }
    // Expansion runs on the calling thread with this command's trigger, trigger status and start
    // time, so the worker sees only the expanded subject, message and recipient.
    MailJob job = (MailJob) command.getJob().expand(command.getTrigger(), command.getTriggerStatus(), command.getStartTimestamp());
    ThreadUtils.submit(() -> send(job));
  }

  private void send(MailJob job) {
    // Created first so its start timestamp is the one sent with RUNNING; it is updated just before
    // the final report.
    Status status = new Status(job.getName(), State.STOPPED);
    notifyListener(new Status(job.getName(), State.RUNNING).setStartTimestamp(status.getStartTimestamp()));
    EchoUtil echo = new EchoUtil(job);
    String failure = null;
    if (job.isEchoJob()) {
      // The echo run waits its configured time and sets a message only on failure, so failure
      // stays null on success.
      echo.run();
      failure = echo.message;
    } else {
      try {
        String user = Configs.get(MAIL_USER);
        // An empty or unset MAIL_USER is passed as a null user name.
        Transport.send(getMessage(job), StringUtils.isNullOrEmpty(user) ? null : user, Configs.getPassword(MAIL_PASSWORD));
        Localise.logInfo(logger, "%1$s: mail sent to %2$s", job.getName(), job.getRecipient());
      } catch (MessagingException | IOException e) {
        // Joins the exception's message with its cause's message, when there is a cause, after the
        // recipient.
        failure = Localise.format("Could not send mail to %1$s - %2$s%3$s", job.getRecipient(), e.getMessage(),
            e.getCause() != null ? " - " + e.getCause().getMessage() : "");
      }
    }
    status.updateTimestamp();
    // With no failure the status keeps no exit value or message; a failure sets exit value 1 and
    // the reason.
    if (failure != null) {
      status.setExitValue(1);
      status.setMessage(failure);
    }
    notifyListener(status);
  }

  private MimeMessage getMessage(MailJob job) throws MessagingException {
    // A new Session is built from the settings for every message, so the current host and port
    // settings are used each time; the port goes in as a string.
    Properties properties = new Properties();
    properties.put("mail.smtp.host", Configs.<String>get(MAIL_HOST));
    properties.put("mail.smtp.port", String.valueOf(Configs.<Integer>get(MAIL_PORT)));
    MimeMessage message = new MimeMessage(Session.getInstance(properties));
    message.setFrom(new InternetAddress(Configs.<String>get(MAIL_FROM)));
    // InternetAddress.parse accepts a comma-separated list, so one recipient value can name
    // several addresses.
    message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(job.getRecipient()));
    // Subject and body are both encoded as UTF-8 so non-ASCII text is kept.
    message.setSubject(job.getSubject(), "UTF-8");
    message.setText(job.getMessage(), "UTF-8");
    message.setSentDate(new Date());
    return message;
  }
}
