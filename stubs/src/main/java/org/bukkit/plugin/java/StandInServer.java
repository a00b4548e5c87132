// Stand-in for a Bukkit server, which no registry reachable here serves. Given a server folder, it
// loads each plugins/*.jar as named by its plugin.yml, enables it, and exits.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.jar.JarFile;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.yaml.snakeyaml.Yaml;

public final class StandInServer {

    public static void main(String[] args) throws Exception {
        for (Handler handler : Logger.getLogger("").getHandlers()) {
            handler.setFormatter(new Formatter() {
                @Override
                public String format(LogRecord record) {
                    return String.format("[%tT %s]: [%s] %s%n", record.getMillis(), record.getLevel(),
                        record.getLoggerName(), formatMessage(record));
                }
            });
        }

        File pluginsFolder = new File(args.length > 0 ? args[0] : ".", "plugins");
        File[] jars = pluginsFolder.listFiles((dir, fileName) -> fileName.endsWith(".jar"));
        // Orders jars by file name, where Bukkit orders plugins by the depend, softdepend and
        // loadbefore entries of plugin.yml.
        Arrays.sort(jars);

        List<JavaPlugin> plugins = new ArrayList<>();
        List<URLClassLoader> loaders = new ArrayList<>();
        for (File jar : jars) {
            Map<String, Object> description;
            try (JarFile jarFile = new JarFile(jar);
                 InputStream in = jarFile.getInputStream(jarFile.getEntry("plugin.yml"))) {
                description = new Yaml().load(in);
            }
            String name = String.valueOf(description.get("name"));
            // Unlike under Bukkit, no plugin here can see another jar's classes.
            URLClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()},
                StandInServer.class.getClassLoader());
            loaders.add(loader);

            JavaPlugin.loadingFile = jar;
            JavaPlugin.loadingDataFolder = new File(pluginsFolder, name);
            JavaPlugin.loadingName = name;
            Logger.getLogger(name).info("Loading " + name + " v" + description.get("version"));
            plugins.add(Class.forName(String.valueOf(description.get("main")), true, loader)
                .asSubclass(JavaPlugin.class).getDeclaredConstructor().newInstance());
        }

        for (JavaPlugin plugin : plugins) {
            plugin.getLogger().info("Enabling " + plugin.getName());
            plugin.onEnable();
        }
        // Bukkit would call onDisable on each plugin before shutting down; this does not.
        for (URLClassLoader loader : loaders) {
            loader.close();
        }
    }
}
