package net.calnotix;

import net.calnotix.config.Config;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Initializer {
    public static final Logger LOGGER = LogManager.getLogger("CalnoTix");

    public static Config CONFIG = new Config();

    private static String version = "unknown";

    public static String getVersion() {
        return version;
    }
}
