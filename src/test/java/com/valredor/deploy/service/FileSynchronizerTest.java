/*
 * Tests the deploy job end to end against a child JVM that runs the server in stubs/dropbox over
 * the shared temporary folder repository with the access key KEY. Each test lays out an
 * application folder under repository and publishes its file list, either with Md5Calculator or by
 * hand, then runs a FileSynchronizer into its own dir/local. The server is started once for the
 * class and stopped after all tests, so every test shares the repository folder and keeps apart
 * from the others by using its own application name.
 */
package com.valredor.deploy.service;

import com.amzass.common.Application;
import com.amzass.dist.DownloadResult;
import com.amzass.dist.DownloadResult.Status;
import com.valredor.deploy.model.DropboxFile;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;

import javax.swing.JProgressBar;
import javax.swing.JTextPane;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The deploy job against the Dropbox stand-in under stubs/, which serves the folder {@code repository}.
 */
class FileSynchronizerTest {
    private static final String KEY = "test-access-key";
    /**
     * Static because the server process receives this folder's path only once, at startup, and
     * every test must publish into that same folder.
     */
    @TempDir static Path repository;
    private static Process standIn;
    @TempDir Path dir;

    @BeforeAll
    static void startStandIn() throws IOException {
        // The server compares the request's Bearer token with KEY, so the synchronizers built
        // below use the same key; error output is merged so a startup failure shows up as the
        // first line.
        standIn = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/dropbox/DropboxStandIn.java",
                repository.toString(), KEY).redirectErrorStream(true).start();
        // Blocks until the server prints its first line, so no test runs before it listens; a null
        // line means the process ended without printing anything.
        String line = new BufferedReader(new InputStreamReader(standIn.getInputStream())).readLine();
        assertTrue(line != null && line.startsWith("Dropbox stand-in serving"), "Stand-in did not start: " + line);
    }

    @AfterAll
    static void stopStandIn() throws InterruptedException {
        // waitFor holds the test run until the process has ended, so the server's port is free
        // again for a later run.
        standIn.destroy();
        standIn.waitFor();
    }

    private static File write(File file, String content) throws IOException {
        FileUtils.write(file, content, StandardCharsets.UTF_8);
        return file;
    }

    /**
     * Write a repository file list by hand, for lists that Md5Calculator would never write.
     */
    private static void publishList(String app, String json) throws IOException {
        // The list goes into repository/<app> under Md5Calculator's list name, where Md5Calculator
        // itself would write it.
        write(repository.resolve(app).resolve(Md5Calculator.FILE_LIST_NAME).toFile(), json);
    }

    private FileSynchronizer synchronizer(String app, boolean beta, JTextPane pane, JProgressBar bar) {
        FileSynchronizer synchronizer = new FileSynchronizer(new Application(app, KEY), beta,
                dir.resolve("local").toString(), 2);
        synchronizer.initListener(pane, bar);
        return synchronizer;
    }

    private FileSynchronizer synchronizer(String app) {
        return synchronizer(app, false, new JTextPane(), new JProgressBar());
    }

    @Test
    void deploysRepositoryThenSkipsWhenUpToDate() throws Exception {
        File app = repository.resolve("App").toFile(), local = dir.resolve("local").toFile();
        write(new File(app, "lib/a.jar"), "new jar");
        write(new File(app, "README.txt"), "read me");
        write(dir.resolve("archive/data/packed.txt").toFile(), "packed");
        // 7za runs inside dir/archive so the archive holds data/packed.txt as a relative entry;
        // the test expects it unpacked into local/data and needs 7za on the path.
        assertEquals(0, new ProcessBuilder("7za", "a", new File(app, "data.7z").getAbsolutePath(), "data")
                .directory(dir.resolve("archive").toFile()).start().waitFor());
        FileUtils.copyFile(new File("stubs/7za.exe"), new File(app, "tools/7za.exe"));
        // Writes the file list for the repository's four files; a nonzero exit code fails the test
        // before any download.
        assertEquals(0, Md5CalculatorTest.run(app.getAbsolutePath()));
        // The local jar differs from the repository one, so it is replaced and its old content
        // must end up under local/bak.
        write(new File(local, "lib/a.jar"), "old jar");
        FileUtils.copyFile(new File("stubs/7za.exe"), new File(local, "tools/7za.exe"));

        JTextPane pane = new JTextPane();
        JProgressBar bar = new JProgressBar();
        FileSynchronizer synchronizer = synchronizer("App", false, pane, bar);
        DownloadResult result = synchronizer.execute();

        assertEquals(Status.Success, result.getStatus());
        for (String path : new String[]{"lib/a.jar", "README.txt", "data.7z"})
            assertTrue(FileUtils.contentEquals(new File(app, path), new File(local, path)), path);
        assertEquals("packed", FileUtils.readFileToString(new File(local, "data/packed.txt"), StandardCharsets.UTF_8));
        assertEquals("old jar", FileUtils.readFileToString(new File(local, "bak/lib/a.jar"), StandardCharsets.UTF_8));
        assertTrue(pane.getText().contains(result.getSummary()));
        // The bar's maximum is the number of listed files: lib/a.jar, README.txt, data.7z and
        // tools/7za.exe.
        assertEquals(4, bar.getMaximum());
        assertEquals(bar.getMaximum(), bar.getValue());

        // A second run against the unchanged repository finds every file up to date and reports
        // Skip.
        assertEquals(Status.Skip, synchronizer.execute().getStatus());
    }

    @Test
    void isSkippedComparesSizeThenModifiedTimeThenMd5() throws Exception {
        FileSynchronizer synchronizer = synchronizer("Rules");
        File local = write(dir.resolve("local/a.txt").toFile(), "hello");
        // The third and fourth cases differ only in this checksum, so it must be one that
        // isSkipped accepts for the local file.
        String md5 = "5d41402abc4b2a76b9719d911017c592";
        long modified = local.lastModified();

        // Sizes 6 and 5 differ, so the file is not skipped; with equal size and time the checksum
        // is not looked at; with only the time differing, a matching checksum still skips it, and
        // a different one does not.
        assertFalse(synchronizer.isSkipped(local, new DropboxFile("a.txt", 6, modified, md5)));
        assertTrue(synchronizer.isSkipped(local, new DropboxFile("a.txt", 5, modified, "other")));
        assertTrue(synchronizer.isSkipped(local, new DropboxFile("a.txt", 5, modified - 1000, md5)));
        assertFalse(synchronizer.isSkipped(local, new DropboxFile("a.txt", 5, modified - 1000, "other")));
    }

    @Test
    void pathOutsideLocalFolderIsNotWrittenAndFails() throws Exception {
        write(repository.resolve("x").toFile(), "x");
        // The listed path leads out of local into dir; the server can serve repository/x, so only
        // the synchronizer keeps it from writing dir/x.
        publishList("Escape", "[{\"relativePath\":\"../x\",\"size\":0,\"lastModified\":0,\"md5Hex\":\"\"}]");

        assertEquals(Status.Fail, synchronizer("Escape").execute().getStatus());
        assertFalse(dir.resolve("x").toFile().exists());
    }

    @Test
    void fileRecoveredByRetryCountsAsSucceeded() throws Exception {
        File app = repository.resolve("Late").toFile(), late = new File(app, "late.txt");
        write(late, "late");
        assertEquals(0, Md5CalculatorTest.run(app.getAbsolutePath()));
        File held = dir.resolve("late.txt").toFile();
        // The list is written while late.txt exists, then the file is moved out so the first
        // download pass finds nothing to fetch.
        FileUtils.moveFile(late, held);

        // The file is published while the first download pass has failed and the retry waits
        JTextPane pane = new JTextPane();
        // Runs in the background because the test must put the file back while execute waits to
        // retry; the loop below polls the message pane for the retry message.
        CompletableFuture<DownloadResult> result = CompletableFuture.supplyAsync(
                () -> synchronizer("Late", false, pane, new JProgressBar()).execute());
        while (!pane.getText().contains("downloaded again") && !result.isDone()) Thread.sleep(100);
        // If execute finished before the retry message appeared, the file comes back too late and
        // the status check below fails.
        FileUtils.moveFile(held, late);

        assertEquals(Status.Success, result.get().getStatus());
        // The file recovered by the retry counts once, as succeeded, and not as failed.
        assertTrue(result.get().getSummary().contains("1 succeeded, 0 skipped, 0 failed"), result.get().getSummary());
    }

    @Test
    void missingOrEmptyFileListThrows() throws Exception {
        // With no list published for Missing, execute throws instead of returning a Fail result.
        RuntimeException missing = assertThrows(RuntimeException.class, () -> synchronizer("Missing").execute());
        assertTrue(missing.getMessage().startsWith("Failed to download metadata list file"), missing.getMessage());

        // An empty list is a separate error that names the application.
        publishList("Empty", "[]");
        RuntimeException empty = assertThrows(RuntimeException.class, () -> synchronizer("Empty").execute());
        assertEquals("There is no programming file in Empty repository!", empty.getMessage());
    }

    @Test
    void betaReadsBetaRepository() throws Exception {
        // With beta set, the application is read from the BETA subfolder of the repository while
        // the local folder stays dir/local.
        File app = repository.resolve("BETA/Beta").toFile();
        write(new File(app, "beta.txt"), "beta");
        assertEquals(0, Md5CalculatorTest.run(app.getAbsolutePath()));

        assertEquals(Status.Success, synchronizer("Beta", true, new JTextPane(), new JProgressBar()).execute()
                .getStatus());
        assertEquals("beta", FileUtils.readFileToString(dir.resolve("local/beta.txt").toFile(),
                StandardCharsets.UTF_8));
    }
}
