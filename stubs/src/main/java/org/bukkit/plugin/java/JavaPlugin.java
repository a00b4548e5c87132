// Stand-in for the Bukkit API's JavaPlugin, which no registry reachable here serves: only the
// members the plug-in calls. StandInServer sets what a plug-in is given before it creates one.
package org.bukkit.plugin.java;

import java.io.File;
import java.util.logging.Logger;

public abstract class JavaPlugin {

    static File loadingFile;
    static File loadingDataFolder;
    static String loadingName;

    // Set before a subclass's own fields, so they can already use them.
    private final File file = loadingFile;
    private final File dataFolder = loadingDataFolder;
    private final String name = loadingName;
    private final Logger logger = Logger.getLogger(name);

    public void onEnable() {
    }

    public final Logger getLogger() {
        return logger;
    }

    protected final File getFile() {
        return file;
    }

    public final File getDataFolder() {
        return dataFolder;
    }

    public final String getName() {
        return name;
    }
}
