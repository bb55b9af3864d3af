package com.melrelix.agent;

import com.melrelix.agent.service.CommandService;
import com.melrelix.agent.service.MailService;
import com.melrelix.core.Localise;
import com.melrelix.core.LogUtils;
import com.melrelix.core.Name;
import com.melrelix.core.NetUtils;
import com.melrelix.core.Program;
import com.melrelix.core.ServiceException;
import com.melrelix.core.agent.AgentService;
import com.melrelix.core.job.CommandJob;
import com.melrelix.core.job.Job;
import com.melrelix.core.job.Status;
import com.melrelix.core.job.Trigger;
import com.melrelix.messaging.Hazelcast;
import com.melrelix.messaging.message.Connection;
import com.melrelix.messaging.message.JobExecute;
import com.melrelix.server.JobStatusManager;
import com.hazelcast.client.HazelcastClient;
import com.hazelcast.client.config.ClientConfig;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.IMap;
import com.hazelcast.core.IQueue;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import jnr.constants.platform.Signal;

import org.apache.logging.log4j.Logger;

/**
 * The agent: a client of the cluster that registers under its host name (lower case) in the
 * agents' map, takes the job runs from its queue and hands each to the service of its job type,
 * sending the statuses they report to the servers. It also serves the shared ssh queue (the runs
 * of jobs whose host has no agent) through a command service that always uses ssh; echo jobs
 * from that queue run here.
 *
 * The cluster is MELRELIX_CLUSTER_NAME, its servers MELRELIX_SERVER_NAMES (else localhost:5701).
 * TERM stops the agent with exit code 0, INT and HUP with 2.
 */
public class Agent implements AgentService.Listener, Program.SignalHandler {

  static Logger logger = LogUtils.getLogger(Agent.class);

  private final HazelcastInstance hazelcast;
  private final String name;
  private final Connection record;
  private final Map<Job.Type, AgentService> services = new ConcurrentHashMap<Job.Type, AgentService>();
  private final CommandService sshService;
  private final Map<Name, Trigger> triggers = new ConcurrentHashMap<Name, Trigger>();
  private final List<Thread> threads = new ArrayList<Thread>();
  private final CountDownLatch stopped = new CountDownLatch(1);
  private volatile boolean running = true;
  private int exitCode = 0;

  public static void main(String[] args) {
    try {
      Agent agent = new Agent();
      Program.registerHandler(agent);
      LogUtils.consolePrint(logger, Program.getName() + " agent " + agent.name + " started " + new Date());
      agent.stopped.await();
      Program.exit(agent.exitCode, agent.exitCode != 0, false);
    } catch (Exception e) {
      Localise.logFatal(logger, e, "Agent failed - %1$s", e.getMessage());
      Program.exit(1);
    }
  }

  /** Connects to the cluster, registers this agent and starts taking its job runs. */
  public Agent() throws ServiceException {
    ClientConfig config = com.melrelix.messaging.Connection.getClientConfig();
    try {
      hazelcast = HazelcastClient.newHazelcastClient(config);
    } catch (IllegalStateException e) {
      throw new ServiceException(Localise.format("Could not connect to %1$s - %2$s", config.getNetworkConfig().getAddresses(),
          e.getMessage()));
    }

    String hostName = NetUtils.getHostName();
    name = hostName.toLowerCase();
    CommandService command = new CommandService(hazelcast);
    command.setListener(this);
    services.put(command.getJobType(), command);
    MailService mail = new MailService();
    mail.setListener(this);
    services.put(mail.getJobType(), mail);
    sshService = new CommandService(hazelcast).setAlwaysUseSsh(true);
    sshService.setListener(this);

    record = new Connection(hazelcast.getLocalEndpoint().getUuid(), com.melrelix.messaging.Connection.Type.AGENT,
        Program.getUserName(), Program.getUserName(), hostName, "", Program.getVersion().toString());
    Connection old = Hazelcast.getAgentMap(hazelcast).put(name, record);
    if (old != null && old.isConnected()) {
      Localise.logWarn(logger, "Agent %1$s replaces %2$s", name, old);
    }
    take(Hazelcast.getAgentCommandQueue(hazelcast, name), false);
    take(Hazelcast.getAgentSshCommandQueue(hazelcast), true);
  }

  public String getName() {
    return name;
  }

  private void take(final IQueue<JobExecute> queue, final boolean ssh) {
    Thread thread = new Thread(() -> {
      while (running) {
        try {
          JobExecute execute = queue.poll(1, TimeUnit.SECONDS);
          if (execute != null) {
            execute(execute, ssh);
          }
        } catch (InterruptedException e) {
          break;
        } catch (RuntimeException e) {
          if (running) {
            Localise.logError(logger, e, "%1$s - %2$s", queue.getName(), e.getMessage());
          }
        }
      }
    }, "agent-" + queue.getName());
    thread.setDaemon(true);
    thread.start();
    threads.add(thread);
  }

  /** Hands a job run to the service of its type; a run it refuses ends with ERROR. */
  private void execute(JobExecute execute, boolean ssh) {
    Job job = execute.getJob();
    Localise.logInfo(logger, "%1$s %2$s%3$s", job.getName(), execute.getAction(), ssh ? " (ssh)" : "");
    AgentService service = services.get(job.getType());
    if (ssh && service instanceof CommandService && !NetUtils.isEchoHost(((CommandJob) job).getHostName())) {
      service = sshService;
    }
    if (execute.getAction() == Job.Action.START && execute.getTrigger() != null) {
      triggers.put(job.getName(), execute.getTrigger());
    }
    if (service == null) {
      statusChanged(new Status(job.getName(), Status.Result.ERROR).setMessage(
          Localise.format("Job type %1$s not supported by agent %2$s", job.getType(), name)));
      return;
    }
    try {
      service.execute(execute);
    } catch (ServiceException e) {
      statusChanged(new Status(job.getName(), Status.Result.ERROR).setMessage(e.getMessage()));
    }
  }

  /** Sends a status to the servers, which record it. */
  @Override
  public void statusChanged(Status status) {
    Trigger trigger = triggers.get(status.getName());
    if (!status.hasTrigger() && trigger != null) {
      status.setTrigger(trigger);
    }
    try {
      JobStatusManager.sendStatus(hazelcast, status);
    } catch (Exception e) {
      Localise.logError(logger, "Could not send the status of %1$s (%2$s %3$s) - %4$s", status.getName(), status.getState(),
          status.getResult(), e.toString());
    }
  }

  @Override
  public void signal(int value) {
    exitCode = Signal.valueOf(value) == Signal.SIGTERM ? 0 : 2;
    close();
  }

  /** Unregisters this agent and leaves the cluster; runs still going on are not followed. */
  public synchronized void close() {
    if (!running) {
      return;
    }
    running = false;
    for (Thread thread : threads) {
      try {
        thread.join(5000);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
    }
    try {
      IMap<String, Connection> agents = Hazelcast.getAgentMap(hazelcast);
      Connection current = agents.get(name);
      if (current != null && current.getClientId().equals(record.getClientId())) {
        agents.remove(name);
      }
    } catch (RuntimeException e) {
      Localise.logWarn(logger, "Could not unregister agent %1$s - %2$s", name, e.getMessage());
    }
    for (AgentService service : services.values()) {
      service.close();
    }
    sshService.close();
    hazelcast.shutdown();
    Localise.logInfo(logger, "Agent %1$s stopped", name);
    stopped.countDown();
  }
}
