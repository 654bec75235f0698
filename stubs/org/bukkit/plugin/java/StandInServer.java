// Stand-in for the Minecraft server, not a real one: it does only the host's part in loading this plug-in. It
// reads plugin.yml from the classpath, creates the class that "main:" names, gives it the data folder
// <plugins folder>/<name> and calls onEnable(). The plugins folder is "plugins" under the working directory, or
// the first argument.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.InputStream;
import java.util.Properties;

public class StandInServer {

    public static void main(String[] args) throws Exception {
        // plugin.yml here is flat "key: value" lines, which Properties reads as they are
        Properties description = new Properties();
        try (InputStream in = StandInServer.class.getClassLoader().getResourceAsStream("plugin.yml")) {
            description.load(in);
        }
        JavaPlugin plugin = (JavaPlugin) Class.forName(description.getProperty("main")).getDeclaredConstructor().newInstance();
        plugin.dataFolder = new File(args.length > 0 ? args[0] : "plugins", description.getProperty("name"));
        plugin.onEnable();
    }
}
