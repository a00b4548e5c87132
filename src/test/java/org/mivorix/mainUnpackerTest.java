package org.mivorix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.bukkit.plugin.java.StandInServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class mainUnpackerTest {

    @TempDir
    Path server;

    @Test
    void installsPacksThenSkipsThemUntilTheJarChanges() throws Exception {
        // The asserts below show that a pack's folder takes the zip's name without its extension
        // and keeps its case, so Beta.ZIP unpacks to scripts/Beta.
        File jar = pluginJar(Map.of(
            "alpha.zip", zip("lib/deep/util.js", "util", "main.js", "original"),
            "Beta.ZIP", zip("info.json", "{\"author\":\"me\"}", "b.js", "b")));
        start();

        Path alpha = scripts().resolve("alpha");
        assertEquals("util", Files.readString(alpha.resolve("lib/deep/util.js")));
        assertEquals("b", Files.readString(scripts().resolve("Beta/b.js")));
        // A key the pack's own info.json brings, such as author, survives the stamping.
        assertEquals("me", info("Beta").get("author").getAsString());
        for (String pack : List.of("alpha", "Beta")) {
            assertEquals("ScriptPackUnpacker", info(pack).get("pluginExtractor").getAsString());
            assertEquals(jar.lastModified(), info(pack).get("extractionTimestamp").getAsLong());
        }

        // The jar time is unchanged, so the second start skips the pack and the user's edit
        // survives.
        Files.writeString(alpha.resolve("main.js"), "edited");
        start();
        assertEquals("edited", Files.readString(alpha.resolve("main.js")));

        // Moving the jar's time forward a minute makes the stamp stale, so the third start unpacks
        // again and overwrites the edit.
        assertTrue(jar.setLastModified(jar.lastModified() + 60_000));
        start();
        assertEquals("original", Files.readString(alpha.resolve("main.js")));
        assertEquals(jar.lastModified(), info("alpha").get("extractionTimestamp").getAsLong());
    }

    @Test
    void onlyZipsAtTheJarRootArePacks() throws Exception {
        // A zip in a subfolder of the jar is not a pack, and with no pack at all the OpenJS data
        // folder is not even created.
        pluginJar(Map.of("packs/inner.zip", zip("a.js", "a")));
        start();
        assertFalse(Files.exists(server.resolve("plugins/OpenJS")));
    }

    @Test
    void skipsEntriesThatLeaveThePackFolder() throws Exception {
        // The ../ entry would resolve to scripts/outside.txt; it is dropped, while the other entry
        // of the same zip is still written.
        pluginJar(Map.of("pack.zip", zip("../outside.txt", "escaped", "inside.txt", "kept")));
        start();
        assertFalse(Files.exists(scripts().resolve("outside.txt")));
        assertEquals("kept", Files.readString(scripts().resolve("pack/inside.txt")));
    }

    @Test
    void resetsMalformedInfoJsonAndUnpacksAgain() throws Exception {
        File jar = pluginJar(Map.of("pack.zip", zip("main.js", "original")));
        start();
        Path pack = scripts().resolve("pack");
        // Unparseable info.json counts as no stamp, so the pack is unpacked again and the file is
        // rewritten with a valid timestamp.
        Files.writeString(pack.resolve("info.json"), "{broken");
        Files.writeString(pack.resolve("main.js"), "edited");

        start();
        assertEquals("original", Files.readString(pack.resolve("main.js")));
        assertEquals(jar.lastModified(), info("pack").get("extractionTimestamp").getAsLong());
    }

    private void start() throws Exception {
        // Each call opens a new class loader and enables the plug-in afresh, like a server
        // restart.
        StandInServer.main(new String[] {server.toString()});
    }

    private Path scripts() {
        return server.resolve("plugins/OpenJS/scripts");
    }

    private JsonObject info(String pack) throws IOException {
        return JsonParser.parseString(Files.readString(scripts().resolve(pack).resolve("info.json")))
            .getAsJsonObject();
    }

    // Lays the jar out as the build does: the compiled classes and plugin.yml, less the packs a user
    // put in the resources, with the given packs beside them.
    private File pluginJar(Map<String, byte[]> packs) throws IOException {
        Path jar = Files.createDirectories(server.resolve("plugins")).resolve("unpacker.jar");
        Path classes = Path.of("target", "classes");
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar));
             Stream<Path> files = Files.walk(classes)) {
            for (Path file : files
                .filter(file -> Files.isRegularFile(file) && !file.toString().toLowerCase(Locale.ROOT).endsWith(".zip"))
                .toList()) {
                // Jar entry names need forward slashes whatever the platform separator is.
                out.putNextEntry(new JarEntry(classes.relativize(file).toString().replace(File.separatorChar, '/')));
                out.write(Files.readAllBytes(file));
            }
            for (Map.Entry<String, byte[]> pack : packs.entrySet()) {
                out.putNextEntry(new JarEntry(pack.getKey()));
                out.write(pack.getValue());
            }
        }
        return jar.toFile();
    }

    private static byte[] zip(String... namesAndContents) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            // Arguments come in name and content pairs: zip("a.js", "a") gives one entry named
            // a.js that holds a.
            for (int i = 0; i < namesAndContents.length; i += 2) {
                zip.putNextEntry(new ZipEntry(namesAndContents[i]));
                zip.write(namesAndContents[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
        // Closing the ZipOutputStream first writes the zip's central directory; bytes taken before
        // that would not form a complete zip.
        return bytes.toByteArray();
    }
}
