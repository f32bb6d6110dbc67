/*
 * Checks the file-list command by running Md5Calculator's main in child JVMs over temporary
 * folders and reading back the JSON list it writes. The tests cover which files are listed, each
 * entry's size, modified time and checksum, whether a relative folder argument gives the same
 * list, and the exit codes. FileSynchronizerTest also uses run to publish its repositories.
 */
package com.valredor.deploy.service;

import com.alibaba.fastjson.JSON;
import com.valredor.deploy.model.DropboxFile;

import java.io.File;
import java.io.IOException;
import java.lang.ProcessBuilder.Redirect;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;

class Md5CalculatorTest {
    @TempDir Path dir;

    /**
     * Run Md5Calculator's main in a child JVM, as users run it, since main calls System.exit.
     */
    static int run(String... args) throws IOException, InterruptedException {
        return runIn(null, args);
    }

    /**
     * Run Md5Calculator's main in a child JVM started in a working directory, null for this one.
     */
    private static int runIn(File directory, String... args) throws IOException, InterruptedException {
        // The child gets this JVM's class path so it can load Md5Calculator and its libraries.
        List<String> command = new ArrayList<>(List.of(
                System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
                Md5Calculator.class.getName()));
        command.addAll(List.of(args));
        // Output is discarded so the child never blocks on a full pipe, and waitFor returns main's
        // exit code.
        return new ProcessBuilder(command).directory(directory).redirectErrorStream(true)
                .redirectOutput(Redirect.DISCARD).start().waitFor();
    }

    @Test
    void writesFileListOfAllFilesButSkippedNames() throws Exception {
        File app = dir.resolve("App").toFile();
        FileUtils.write(new File(app, "hello.txt"), "hello", StandardCharsets.UTF_8);
        FileUtils.write(new File(app, "lib/a.jar"), "jar", StandardCharsets.UTF_8);
        // These three names are expected to be left out of the list.
        for (String skipped : new String[]{"desktop.ini", "App.ver", ".hidden"})
            FileUtils.write(new File(app, skipped), "skip", StandardCharsets.UTF_8);

        assertEquals(0, run(app.getAbsolutePath()));

        List<DropboxFile> files = readList(app);
        assertEquals(2, files.size());
        // Sizes are the byte counts of the UTF-8 content, 5 for hello and 3 for jar, and the times
        // come from the files as written.
        assertEquals(new DropboxFile("hello.txt", 5, new File(app, "hello.txt").lastModified(),
                "5d41402abc4b2a76b9719d911017c592"), files.get(0));
        assertEquals(new DropboxFile("lib/a.jar", 3, new File(app, "lib/a.jar").lastModified(),
                "68995fcbf432492d15484d04a9d2ac40"), files.get(1));

        // Run inside the folder with a relative path, the list is the same
        assertEquals(0, runIn(app, "."));
        // The list file from the first run is present during this run, so an equal list also shows
        // that the list file is not listed in itself.
        assertEquals(files, readList(app));
    }

    private static List<DropboxFile> readList(File app) throws IOException {
        List<DropboxFile> files = JSON.parseArray(FileUtils.readFileToString(
                new File(app, Md5Calculator.FILE_LIST_NAME), StandardCharsets.UTF_8), DropboxFile.class);
        // Sorted by path so the comparison does not depend on the order in which main writes its
        // entries.
        files.sort(Comparator.comparing(DropboxFile::getRelativePath));
        return files;
    }

    @Test
    void exitsWithFourWithoutArgumentAndEightForMissingFolder() throws Exception {
        // No argument exits with 4, and a folder that does not exist exits with 8.
        assertEquals(4, run());
        assertEquals(8, run(dir.resolve("missing").toString()));
    }
}
