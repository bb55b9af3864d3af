/*
 * Applies configuration properties loaded from persistent storage to the process-wide Configs
 * registry. A loaded ConfigProperty updates the registered config of the same name, or becomes a
 * new StringConfig when no config of that name is registered, and either way the result is then
 * registered again through Configs.setConfig.
 */
package com.melrelix.server;

import com.melrelix.core.Configs;
import com.melrelix.core.Localise;
import com.melrelix.core.LogUtils;
import com.melrelix.core.Name;
import com.melrelix.core.config.Config;
import com.melrelix.core.config.ConfigProperty;
import com.melrelix.core.config.StringConfig;
import com.melrelix.messaging.Message;
import com.melrelix.messaging.Persist;

import org.apache.logging.log4j.Logger;

/**
 * Update local configuration when configuration properties are loaded.
 */
public class ConfigManager implements Persist.Listener {

    final static Logger logger = LogUtils.getLogger (ConfigManager.class);

    /**
     * Constructor.
     */
    public ConfigManager() {
    }
    
    @Override
    public void messageLoaded (Name name, Message<?> message) {
        if (message instanceof ConfigProperty) {
            ConfigProperty property = (ConfigProperty)message;
            Config<?> config = Configs.getConfig (property.getName());
            if (config != null) {
                try {
                    config.set (property.getValue());
                } catch (IllegalArgumentException e) {
                    // A rejected value leaves the config's current value in place, and that config
                    // is still registered below.
                    Localise.logError (logger, "Ignoring configuration property %1$s (%2$s) - %3$s",
                                       property.getName(), property.getValue(), e.getMessage());
                }
            } else {
                // Names with no registered config keep their value as a plain string.
                config = new StringConfig (property.getName(), property.getValue());
            }
            Configs.setConfig (config);
        } else {
            // Any other message type is logged and otherwise ignored.
            Localise.logWarn (logger, "Unsupported message type %1$s", message.getClass().getName());
        }
    }
    
}
