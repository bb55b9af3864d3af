package com.melrelix.core;

import org.apache.logging.log4j.Logger;

/**
 * Holds the "metrics" logger, for timings that can be turned on apart from other logging.
 */
public class Metrics
{
    public static final Logger logger = LogUtils.getLogger("metrics");
}
