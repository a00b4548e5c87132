/*
 * Unpacks zip archives stored at the root of the plugin jar into per-archive folders under
 * OpenJS/scripts, which sits beside this plugin's data folder, when the plugin is enabled. The
 * jar's last-modified time acts as a version stamp. Each folder's info.json records the stamp of
 * the jar it came from, and a folder whose stamp matches is skipped. Otherwise the archive is
 * extracted over the folder, and only then is info.json rewritten, so an extraction that throws
 * leaves the old stamp and is retried on the next enable.
 */
package org.mivorix;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.bukkit.plugin.java.JavaPlugin;

public final class mainUnpacker extends JavaPlugin {

    private final Logger logger = getLogger();

    @Override
    public void onEnable() {
        logger.info("Loading plugin!");

        // A failure in any single archive ends the whole unpacking run here; it is logged and the
        // plugin still finishes enabling.
        try {
            processZipFiles(logger);
        } catch (Exception e) {
            logger.severe("An error occurred during unpacking: " + e.getMessage());
            printStackTrace(e);
        }
    }

    /**
     * Logs only this exception's own frames, one severe line each; causes are not walked.
     */
    private void printStackTrace(Exception e) {
        for (StackTraceElement element : e.getStackTrace()) {
            logger.severe(element.toString());
        }
    }

    private void processZipFiles(Logger logger) throws Exception {
        File pluginJar = this.getFile();
        // Rebuilding or replacing the jar changes this value, so every previously stamped folder
        // then counts as out of date.
        long jarTimestamp = pluginJar.lastModified();

        List<String> zipEntryNames = findZipEntriesInJar(pluginJar);
        if (zipEntryNames.isEmpty()) {
            logger.info("No zip files found inside the plugin jar. Nothing to unpack.");
            return;
        }

        // Base output: ../OpenJS/
        File pluginsFolder = getDataFolder().getParentFile(); // parent of this plugin's data folder
        File openJSFolder = new File(pluginsFolder, "OpenJS");
        if (!openJSFolder.exists()) openJSFolder.mkdirs();

        // Ensure scripts folder exists
        File scriptsFolder = new File(openJSFolder, "scripts");
        if (!scriptsFolder.exists()) scriptsFolder.mkdirs();

        for (String zipEntryName : zipEntryNames) {
            // The folder name is the entry name minus its last extension, e.g. "Tools.ZIP" becomes
            // "Tools".
            String baseName = stripExtension(zipEntryName);
            File scriptFolder = new File(scriptsFolder, baseName);

            if (scriptFolder.exists()) {
                File infoJson = new File(scriptFolder, "info.json");

                // A missing info.json, a missing key or an unreadable file all count as a
                // mismatch, so the pack is extracted again.
                if (infoJson.exists() && timestampMatches(infoJson, jarTimestamp, logger)) {
                    // extractionTimestamp MATCHES, so we skip.
                    continue;
                }

                logger.info("Updating: " + baseName + "!");
            } else {
                scriptFolder.mkdirs();
                logger.info("Installing scriptPack: " + baseName);
            }

            // Files with the same names are overwritten; files already in the folder that the
            // archive lacks are left in place.
            extractZipEntryFromJar(pluginJar, zipEntryName, scriptFolder, logger);
            logger.info("Successfully installed '" + zipEntryName + "' → " + scriptFolder
                .getPath());
            // Write/refresh the script folder's info.json with extractor metadata
            File infoJson = new File(scriptFolder, "info.json");
            // This runs after extraction, so an info.json shipped inside the archive keeps its own
            // keys and only gains the two extractor fields.
            injectMetadata(infoJson, jarTimestamp, logger);


        }

    }

    /**
     * Merges into the existing JSON object rather than replacing it; content that is not a JSON
     * object is discarded, leaving only the two extractor fields.
     */
    private void injectMetadata(File infoJson, long jarTimestamp, Logger logger) {
        try {
            JsonObject json;

            if (infoJson.exists()) {
                String raw = Files.readString(infoJson.toPath());
                try {
                    json = new JsonParser().parse(raw).getAsJsonObject();
                } catch (Exception e) {
                    logger.warning("info.json was malformed. Resetting it.");
                    json = new JsonObject();
                }
            } else {
                json = new JsonObject();
            }

            json.addProperty("pluginExtractor", getName());
            json.addProperty("extractionTimestamp", jarTimestamp);

            try (FileWriter fw = new FileWriter(infoJson)) {
                fw.write(new GsonBuilder().setPrettyPrinting().create().toJson(json));
            }
        } catch (IOException e) {
            logger.warning("Could not update info.json: " + e.getMessage());
        }
    }

    private boolean timestampMatches(File infoJson, long jarTimestamp, Logger logger) {
        try {
            String raw = new String(Files.readAllBytes(infoJson.toPath()), "UTF-8");
            JsonObject json = new JsonParser().parse(raw).getAsJsonObject();

            if (!json.has("extractionTimestamp")) {
                return false;
            }

            // Exact equality is required, so a jar older than the stamp also triggers
            // re-extraction.
            return json.get("extractionTimestamp").getAsLong() == jarTimestamp;
        } catch (Exception e) {
            logger.warning("Could not read extractionTimestamp from info.json: " + e.getMessage());
            return false;
        }
    }

    // Lists the top-level ".zip" entries inside the plugin jar.
    private List<String> findZipEntriesInJar(File jarFile) throws IOException {
        List<String> found = new ArrayList<>();
        try (JarFile jar = new JarFile(jarFile)) {
            Enumeration<JarEntry> entries = jar.entries();
            while (entries.hasMoreElements()) {
                JarEntry entry = entries.nextElement();
                String name = entry.getName();
                // Only root-level files qualify and the suffix test ignores case, so "Pack.ZIP" is
                // found while "assets/pack.zip" is not.
                if (!entry.isDirectory() && !name.contains("/") && name.toLowerCase(Locale.ROOT).endsWith(".zip")) {
                    found.add(name);
                }
            }
        }
        return found;
    }


    // Reads the named zip entry straight from the jar and extracts its contents into destDir.
    private void extractZipEntryFromJar(File jarFile, String zipEntryName, File destDir, Logger logger)
        throws IOException {
        try (JarFile jar = new JarFile(jarFile)) {
            JarEntry zipEntry = jar.getJarEntry(zipEntryName);
            if (zipEntry == null) {
                throw new IOException("Expected jar entry not found: " + zipEntryName);
            }

            // The archive is read straight from the jar entry's stream, so it is never written to
            // disk as a zip file.
            try (
                InputStream entryStream = jar.getInputStream(zipEntry);
                ZipInputStream zis = new ZipInputStream(entryStream)
            ) {
                byte[] buffer = new byte[8192];
                ZipEntry ze;

                while ((ze = zis.getNextEntry()) != null) {
                    File outFile = new File(destDir, ze.getName());

                    // Appending the separator rejects entries that resolve outside destDir,
                    // including siblings that merely share its prefix: with destDir /s/a, the
                    // entry "../ab/x" resolves to /s/ab/x, which fails the check against "/s/a/".
                    if (!outFile.getCanonicalPath().startsWith(destDir.getCanonicalPath() + File.separator)) {
                        logger.warning("Skipping potentially dangerous entry: " + ze.getName());
                        zis.closeEntry();
                        continue;
                    }

                    if (ze.isDirectory()) {
                        outFile.mkdirs();
                    } else {
                        // A file entry can come before any directory entry for its parent, so the
                        // parent folders are created here as well.
                        outFile.getParentFile().mkdirs();
                        try (FileOutputStream fos = new FileOutputStream(outFile)) {
                            int len;
                            // read returns -1 at the end of the current entry, which ends the
                            // copy; the same 8 KB buffer is reused for every entry.
                            while ((len = zis.read(buffer)) > 0) {
                                fos.write(buffer, 0, len);
                            }
                        }
                    }
                    zis.closeEntry();
                }
            }
        }
    }

    private String stripExtension(String filename) {
        int dot = filename.lastIndexOf('.');
        // Requiring dot > 0 keeps a name like ".zip" whole, while "a.b.zip" becomes "a.b".
        return dot > 0 ? filename.substring(0, dot) : filename;
    }
}
