package com.melrelix.core.job;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Folds the statuses of each run (same job, same start time) into one consolidated status: the
 * latest status of the run, with the triggers of all of them.
 */
public class StatusConsolidator
{
    private StatusConsolidator()
    {
    }

    public static List<Status> consolidate(List<Status> statuses)
    {
        Map<String, List<Status>> runs = new LinkedHashMap<>();
        for (Status status : statuses)
            runs.computeIfAbsent(status.getName() + "@" + status.getStartTimestamp(), k -> new ArrayList<>()).add(status);

        List<Status> consolidated = new ArrayList<>();
        for (List<Status> run : runs.values())
        {
            Status last = run.get(0);
            List<Trigger> triggers = new ArrayList<>();
            for (Status status : run)
            {
                if (status.getTimestamp() > last.getTimestamp()) last = status;
                if (status.hasTrigger() && !triggers.contains(status.getTrigger())) triggers.add(status.getTrigger());
            }
            consolidated.add(new ConsolidatedStatus(last, triggers));
        }
        return consolidated;
    }
}
