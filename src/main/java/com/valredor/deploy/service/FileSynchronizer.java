/*
 * Synchronizes a local directory with an application's Dropbox repository: execute downloads the
 * repository's FileList.json, decides per entry whether the local copy is current by size,
 * timestamp and MD5, and downloads the rest on a fixed thread pool. Entries ending in .7z are
 * fetched before the remaining files and unpacked in place with tools/7za.exe, which itself is
 * fetched synchronously during classification. Empty files left by failed downloads are retried
 * after a pause, and each file's latest status in a shared Counter decides whether the run ends in
 * Success, Skip or Fail. Progress and messages go to a ProgressListener, so initListener must be
 * called before execute.
 */
package com.valredor.deploy.service;

import com.alibaba.fastjson.JSON;
import com.amzass.common.Application;
import com.amzass.dist.DeployUtils;
import com.amzass.dist.DownloadResult;
import com.amzass.dist.DownloadResult.Status;
import com.amzass.dist.I18N;
import com.dropbox.core.DbxException;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.FileMetadata;
import com.valredor.deploy.model.DropboxFile;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.swing.JProgressBar;
import javax.swing.JTextPane;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * File synchronizer on Dropbox.
 * <p>
 */
public class FileSynchronizer {
    private static final Logger LOGGER = LoggerFactory.getLogger(FileSynchronizer.class);
    private final Application application;
    private final DbxClientV2 dbxClient;
    /**
     * Remote repository path, "/BETA/<application>" for beta builds or "/<application>" otherwise;
     * relative paths from the list are appended after a "/".
     */
    private final String dbxRootDir;
    private final String localRootDir;
    /**
     * Size of each fixed pool in _download; Executors.newFixedThreadPool rejects values below one
     * with IllegalArgumentException.
     */
    private final int threadCount;
    /**
     * Shared by all download threads; calcMd5Hex is synchronized, so MD5 checks of concurrent
     * downloads run one at a time.
     */
    private final Md5Calculator calculator;
    /**
     * Set by initListener; execute calls it on its first lines, so initListener has to run first.
     */
    private ProgressListener listener;
    /**
     * Executable file names of the application
     */
    private final String[] executables;

    /**
     * Tolerant times of failure
     */
    private static final int MAX_TOLERANT_TIMES = 3;

    /**
     * Wait time in milliseconds before corrupted files are downloaded again
     */
    private static final long RECOVER_WAIT_TIME = 5000;

    /**
     * Construct dropbox file synchronizer with all arguments to download files in life cycle.
     *
     * @param application application to deploy
     * @param beta        beta repository or not
     * @param localDir    local target directory to save programming files
     * @param threadCount thread number to digest programming task
     */
    public FileSynchronizer(Application application, boolean beta, String localDir, int threadCount) {
        this.application = application;
        // Two names are checked, a deploy launcher and the application itself, both built from the
        // application's string form; isExecutable and backup rely on these.
        executables = new String[]{"Deploy " + application + ".exe", application + ".exe"};
        // Requests identify themselves as "<application>/Deploy", and automatic retry is turned on
        // in the Dropbox SDK.
        DbxRequestConfig config = DbxRequestConfig.newBuilder(application + "/Deploy").withUserLocaleFrom(Locale.US)
                                                  .withAutoRetryEnabled().build();
        this.dbxClient = new DbxClientV2(config, application.getDropboxAccessKey());
        this.dbxRootDir = (beta ? "/BETA/" : "/") + application;
        this.localRootDir = localDir;
        try {
            // The local root is created up front so the list file can be written into it; failure
            // aborts construction with a DeployException.
            FileUtils.forceMkdir(new File(localDir));
        } catch (IOException e) {
            throw new DeployException("Failed to create directory '" + localDir + "'.");
        }
        this.threadCount = threadCount;
        this.calculator = new Md5Calculator();
    }

    /**
     * Test whether a path points to one of the application's executables, ignoring case.
     *
     * @param path file path
     * @return true if the path ends with an executable name, false otherwise
     */
    private boolean isExecutable(@NotNull String path) {
        // Both sides are upper-cased and only the path's end is compared, so a listed path
        // "bin/APP.EXE" matches an executable named "App.exe" whatever directories come before it.
        for (String executable : executables) if (path.toUpperCase().endsWith(executable.toUpperCase())) return true;

        return false;
    }

    /**
     * Test whether a file resolves to a location inside the local root directory.
     *
     * @param file local file
     * @return true if the file is located under the local root directory, false otherwise
     */
    private boolean isInsideRoot(@NotNull File file) {
        try {
            // Canonical paths resolve ".." segments and symbolic links before comparison, and
            // Path.startsWith compares whole name elements, so with root "/data/app" the entry
            // "../app2/x" resolves to "/data/app2/x" and is rejected.
            return file.getCanonicalFile().toPath().startsWith(new File(localRootDir).getCanonicalFile().toPath());
        } catch (IOException e) {
            // A path that cannot be canonicalized is treated as outside the root, so it is never
            // written.
            return false;
        }
    }

    /**
     * Unchecked, so it can leave the constructor, execute and backup without declarations; it
     * aborts the whole run rather than one file.
     */
    private class DeployException extends RuntimeException {
        private static final long serialVersionUID = -1L;

        private DeployException(String message) { super(message); }
    }

    /**
     * Execute downloading.
     *
     * @return download result with its summary
     */
    public DownloadResult execute() {
        long start = System.currentTimeMillis();
        // Clears listener state from a previous run; needs initListener to have run.
        listener.reset();
        listener.notify(I18N.text("deploy.preparation"));

        // Download file metadata list
        File listFile = new File(localRootDir, Md5Calculator.FILE_LIST_NAME);
        // The list sits at the top of the remote repository and is saved under the same name in
        // the local root, overwriting any earlier copy.
        String listFileName = dbxRootDir + "/" + Md5Calculator.FILE_LIST_NAME;
        try (FileOutputStream fos = new FileOutputStream(listFile)) {
            FileMetadata metadata = dbxClient.files().download(listFileName).download(fos);
            LOGGER.info("{} downloaded successfully in {}: {}", listFileName, _formatTime(start), metadata);
        } catch (DbxException | IOException e) {
            LOGGER.error("Failed to download file metadata list {} of {}: ", listFileName, application, e);
            // Without the list nothing can be compared, so the run stops with an exception instead
            // of returning a result.
            throw new DeployException("Failed to download metadata list file: " + e.getMessage());
        }

        // Entries carry relative path, size, timestamp and MD5 as written by
        // Md5Calculator.generateFileList.
        List<DropboxFile> dbxFiles = JSON.parseArray(DeployUtils.readFileToString(listFile), DropboxFile.class);
        if (dbxFiles.isEmpty())
            throw new DeployException("There is no programming file in " + application + " repository!");

        // Every listed file advances the bar either in the loop below or when its first download
        // task finishes.
        listener.initProgress(dbxFiles.size()); // Init progress bar

        // Categorize files into different subgroup with suitable strategy
        List<DropboxFile> compressed = new ArrayList<>(), misc = new ArrayList<>();
        // Each entry lands in exactly one place: handled now (skipped, or 7za.exe), the compressed
        // group, or the misc group.
        for (DropboxFile dbxFile : dbxFiles) {
            String relativePath = dbxFile.getRelativePath();
            File localFile = new File(localRootDir, relativePath);
            // An entry escaping the root is still queued, so download(DropboxFile) reports it as a
            // failure and it counts against the run.
            if (!isInsideRoot(localFile)) {
                misc.add(dbxFile);
                continue;
            }

            // Up-to-date files are reported and advance the bar but never reach the Counter, so
            // they do not affect the final status.
            if (isSkipped(localFile, dbxFile)) {
                listener.updateProgress();
                continue;
            }

            // 7za.exe is fetched synchronously here so that it is in place when archives are later
            // extracted with tools/7za.exe; its status is not added to the Counter.
            if (relativePath.toLowerCase().endsWith("7za.exe")) {
                download(dbxFile);
                listener.updateProgress();
                continue;
            }

            if (dbxFile.isCompressed()) {
                compressed.add(dbxFile);
                continue;
            }

            misc.add(dbxFile);
        }

        // Nothing left to download: the run returns Skip without backing up or writing any file
        // except the list.
        if (compressed.isEmpty() && misc.isEmpty()) {
            String elapsed = _formatTime(start);
            LOGGER.info("All files classified as up to date in {} and synchronization will skip.", elapsed);
            String summary = I18N.text("deploy.skip", elapsed);
            listener.displaySummary(summary, Status.Skip);

            return new DownloadResult(Status.Skip, summary);
        }

        int count = compressed.size() + misc.size();
        LOGGER.info("Determine {} of {} files need to download in {}.", count, dbxFiles.size(), _formatTime(start));
        // Backup runs only when something will change and before the pool starts, though 7za.exe
        // has already been written by then; failing to create bak aborts the run, while copy
        // errors are only reported.
        backup();
        listener.notify(I18N.text("deploy.start", count, dbxFiles.size(), localRootDir));

        // Compressed files are downloaded first, the rest afterwards
        Counter counter = download(compressed).plus(download(misc));
        // Skips never make the run fail; only a path whose latest status is Fail does, e.g. one
        // failure later fixed by a retry still yields Success.
        Status rc = counter.failureExists() ? Status.Fail : Status.Success;
        String elapsed = _formatTime(start), summary = I18N.text("deploy.summary", elapsed, count, counter.abbrev());
        listener.displaySummary(summary, rc);
        LOGGER.info("Synchronization finished in {} with return code {}.", elapsed, rc);

        return new DownloadResult(rc, summary);
    }

    /**
     * Download files concurrently with a fixed thread pool and wait until all of them are processed.
     *
     * @param dbxFiles Dropbox file abstract list
     * @return processing summary
     */
    private Counter _download(@NotNull List<DropboxFile> dbxFiles) {
        Counter counter = new Counter();
        // Returning early avoids creating a pool and a zero-count latch for an empty group.
        if (dbxFiles.isEmpty()) return counter;

        long start = System.currentTimeMillis();
        // A new pool is created per call, so the first pass and each retry round run on their own
        // threads, and it is shut down before returning.
        ExecutorService executorService = Executors.newFixedThreadPool(threadCount);
        // One count per file; the finally block counts down even when a task throws, so await
        // cannot wait on a file that already failed.
        CountDownLatch latch = new CountDownLatch(dbxFiles.size());
        for (DropboxFile dbxFile : dbxFiles) {
            executorService.execute(() -> {
                try {
                    Status rc = download(dbxFile);
                    // Counter keeps its tallies in atomics and a ConcurrentHashMap, so concurrent
                    // tasks can record into the same instance.
                    counter.add(dbxFile.getRelativePath(), rc);
                } catch (Exception e) {
                    // Catches unchecked errors escaping download(DropboxFile), which handles only
                    // I/O and Dropbox exceptions itself, and records them as failures.
                    LOGGER.error("Unexpected error occurred while processing {}: ", dbxFile.getRelativePath(), e);
                    counter.add(dbxFile.getRelativePath(), Status.Fail);
                } finally {
                    listener.updateProgress();
                    latch.countDown();
                }
            });
        }

        // If the waiting thread is interrupted, the method goes on to shut the pool down and
        // return whatever has been recorded so far.
        try {
            latch.await();
        } catch (InterruptedException e) {
            // Swallow
        }
        executorService.shutdown();

        LOGGER.info("{} dbxFiles in {} repository processed in {}: {}.", dbxFiles.size(), application,
                _formatTime(start), counter.abbrev());

        return counter;
    }

    private Counter download(@NotNull List<DropboxFile> dbxFiles) {
        // First pass over the whole group, then up to MAX_TOLERANT_TIMES (3) recovery rounds, so a
        // file can be requested at most four times.
        Counter counter = _download(dbxFiles);
        for (int i = 0; i < MAX_TOLERANT_TIMES; i++) {
            List<DropboxFile> corruptedFiles = new ArrayList<>();
            for (DropboxFile dbxFile : dbxFiles) {
                File file = new File(localRootDir, dbxFile.getRelativePath());
                // Only an empty file whose listed size is nonzero counts as corrupted;
                // File.length() is also 0 for a missing file, so an entry never written or
                // truncated by a failed download is retried, while a non-empty file of another
                // size is not.
                if (file.length() == 0 && file.length() != dbxFile.getSize()) {
                    LOGGER.error("Fatal error: '{}' is only {} of {} bytes after deployment! We will retry to recover.",
                            dbxFile.getRelativePath(), file.length(), dbxFile.getSize());
                    corruptedFiles.add(dbxFile);
                }
            }

            // The loop ends as soon as a round finds no corrupted file.
            if (corruptedFiles.isEmpty()) break;

            listener.notify(I18N.text("deploy.retry", corruptedFiles.size(),
                    DeployUtils.formatTime(RECOVER_WAIT_TIME)));
            // Pauses RECOVER_WAIT_TIME (5000 ms) before each retry round.
            DeployUtils.sleep(RECOVER_WAIT_TIME, TimeUnit.MILLISECONDS);
            // plus replaces each retried path's earlier status, e.g. Fail then Success moves one
            // count from failure to success.
            counter.plus(_download(corruptedFiles));
        }

        return counter;
    }

    private Status download(DropboxFile dbxFile) {
        String relativePath = dbxFile.getRelativePath();
        File file = new File(localRootDir, relativePath);
        // Entries queued by execute despite leaving the root end here and are reported as failures
        // without any request.
        if (!isInsideRoot(file)) {
            LOGGER.warn("File {} is outside of directory {} and will not be downloaded.", relativePath, localRootDir);
            listener.message(I18N.text("download.fail", relativePath,
                    "path is outside of directory " + localRootDir), Status.Fail);

            return Status.Fail;
        }

        FileOutputStream fos = null;
        try {
            long begin = System.currentTimeMillis();
            // The same skip test runs again at download time, which also covers files passed to
            // retry rounds.
            if (isSkipped(file, dbxFile)) return Status.Skip;

            // Parent directories are created so nested relative paths such as "lib/x.jar" can be
            // written.
            FileUtils.forceMkdir(file.getParentFile());
            // Opening the stream truncates any existing file, so a download that fails before any
            // bytes arrive leaves an empty file for the retry check in download(List).
            fos = new FileOutputStream(file);
            FileMetadata metadata = dbxClient.files().download(dbxRootDir + "/" + relativePath).download(fos);

            // The stream is closed before setting the timestamp so no later write through it can
            // change the time; the finally block closes it again, which closeQuietly tolerates.
            IOUtils.closeQuietly(fos);
            // Copying Dropbox's client-modified time lets a later run match the list's
            // lastModified in isSkipped and skip without hashing.
            if (!file.setLastModified(metadata.getClientModified().getTime())) {
                LOGGER.warn("Failed to set last modify time for {}.", file.getAbsolutePath());
            }

            String elapsed = _formatTime(begin);
            LOGGER.info("Download {} successfully in {}: {}", relativePath, elapsed, metadata);
            listener.message(I18N.text("download.succeed", relativePath, file.getAbsolutePath(), elapsed),
                    Status.Success);

            // The extraction result does not change this file's status; a failed extraction is
            // only reported by extract.
            if (dbxFile.isCompressed())
                extract(file, new File(localRootDir, "tools/7za.exe").getAbsolutePath());

            return Status.Success;
        } catch (IOException | DbxException e) {
            LOGGER.warn("Failed to download file {}: ", relativePath, e);
            // A FileNotFoundException here means the file could not be opened for writing; if the
            // message says another process holds it, or the path is one of the executables, it is
            // reported as locked and skipped rather than failed.
            String message = e.getMessage();
            // Skip the file if it's used by another process or it's an executable of the application
            Status code = (e instanceof FileNotFoundException &&
                    (message.contains("being used by another process") || isExecutable(relativePath)))
                    ? Status.Skip : Status.Fail;
            String messageKey = code == Status.Fail ? "download.fail" : "download.skip.locked";
            listener.message(I18N.text(messageKey, relativePath, message), code);

            return code;
        } finally {
            IOUtils.closeQuietly(fos);
        }
    }

    /**
     * Determine whether a local file should be downloaded by comparing its size, modify time and MD5 digest.
     *
     * @param local  local file to be downloaded
     * @param remote metadata of file on server
     * @return true if it should be skipped, false otherwise
     */
    boolean isSkipped(@NotNull File local, @NotNull DropboxFile remote) {
        // A missing path, a directory or a size mismatch always means download; only same-size
        // files go on to the checks below.
        if (!local.exists() || !local.isFile() || local.length() != remote.getSize()) return false;

        String relativePath = remote.getRelativePath();
        // Equal size and timestamp are accepted without hashing.
        if (local.lastModified() == remote.getLastModified()) {
            listener.message(I18N.text("download.skip.not.modified", relativePath, formatDate(remote.getLastModified())),
                    Status.Skip);

            return true;
        }

        // A running executable is skipped this time even if its content differs, since it is in
        // use.
        if (isExecutable(relativePath) && DeployUtils.isProcessRunning(local.getAbsolutePath())) {
            LOGGER.warn("Executable file {} is running. We will skip synchronize this time.", relativePath);
            listener.message(I18N.text("download.skip.locked", relativePath, ""), Status.Skip);

            return true;
        }

        // Same size but different modify time, compare MD5 digest
        try {
            // Reads the whole file into memory to hash it; calls from several threads run one
            // after another because calcMd5Hex is synchronized.
            String localMd5 = calculator.calcMd5Hex(local.getAbsolutePath());
            // When hashes match the timestamp is left as it is, so this file is hashed again on
            // every later run until it is downloaded anew.
            if (localMd5.equals(remote.getMd5Hex())) {
                listener.message(I18N.text("download.skip.md5.equal", relativePath, localMd5), Status.Skip);

                return true;
            }

            LOGGER.info("Md5 of {} is different: {} -> {}, though same size({} bytes).", relativePath, localMd5,
                    remote.getMd5Hex(), local.length());
        } catch (IOException e) {
            // Falls through to false, so a file that cannot be hashed is downloaded.
            LOGGER.warn("Failed to calculate MD5Hex for {}: ", local.getAbsolutePath(), e);
        }

        return false;
    }

    /**
     * Init GUI framework listener.
     *
     * @param messagePane message displayed on text pane
     * @param progressBar progress bar
     */
    public void initListener(JTextPane messagePane, JProgressBar progressBar) {
        // Must be called before execute, which uses the listener from its first lines.
        listener = new ProgressListener(messagePane, progressBar);
    }

    /**
     * Shared by all threads and formatted in the JVM's default time zone.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    private String formatDate(long timestamp) {
        // SimpleDateFormat is not thread-safe and this is called from download threads
        synchronized (DATE_FORMAT) {
            return DATE_FORMAT.format(new Date(timestamp));
        }
    }

    /**
     * Shortcut method of {@link DeployUtils#formatTime(long)}
     *
     * @param start begin time in millisecond
     * @return time-used format
     */
    private String _formatTime(long start) {
        return DeployUtils.formatTime(System.currentTimeMillis() - start);
    }

    /**
     * Extract a 7z file into the directory of the compressed file.
     *
     * @param file     local compressed file
     * @param sevenZPath  7-Zip command line tool path
     */
    void extract(File file, String sevenZPath) {
        long start = System.currentTimeMillis();
        // Extraction runs in the archive's own directory, so its contents land beside it, e.g.
        // lib/pack.7z unpacks into lib.
        String dir = file.getParentFile().getAbsolutePath(), fileName = file.getName();
        // Only used in the failure log; the process itself is started below with separate
        // arguments, not through cmd.exe.
        String command = String.format("cmd.exe /c cd %s & %s x %s -aoa -r", dir, sevenZPath, fileName);
        BufferedReader reader = null;
        try {
            // 7-Zip switches: x extracts with full paths, -aoa overwrites existing files without
            // prompting, -r recurses.
            Process process = new ProcessBuilder(sevenZPath, "x", fileName, "-aoa", "-r")
                    .directory(file.getParentFile()).start();
            reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            // Standard output is drained to the log before waitFor, so the tool cannot stall on a
            // full output pipe.
            while ((line = reader.readLine()) != null) {
                if (line.length() > 0) LOGGER.info(line);
            }

            // Exit code 0 is success; any other code is reported as a failure but does not change
            // the archive's download status.
            int rc = process.waitFor();
            if (rc == 0) {
                String message = I18N.text("extract.succeed", fileName, _formatTime(start));
                listener.notify(message);
                LOGGER.info(message);
            } else {
                String message = I18N.text("extract.fail", fileName, rc);
                LOGGER.warn(message);
                listener.message(message, Status.Fail);
            }
        } catch (InterruptedException | IOException e) {
            // Launch and interruption errors are only logged; the caller gets no signal.
            LOGGER.warn("Failed to execute command '{}': ", command, e);
        } finally {
            IOUtils.closeQuietly(reader);
        }
    }

    private void backup() {
        long start = System.currentTimeMillis();
        // bak lives inside the local root; forceMkdir also succeeds when it already exists.
        File bakDir = new File(localRootDir, "bak");
        try {
            FileUtils.forceMkdir(bakDir);
        } catch (IOException e) {
            // Aborts execute before any parallel download starts.
            throw new DeployException("Failed to create directory " + bakDir + " for backup and deployment.");
        }

        try {
            // Backup dependency libraries
            File libs = new File(localRootDir, "lib");
            // Without a lib directory nothing is backed up, not even the executables, and no
            // success message is shown.
            if (libs.exists() && libs.isDirectory()) {
                // Copies lib as bak/lib.
                FileUtils.copyDirectoryToDirectory(libs, bakDir);

                // Copy launch programs from the local root directory
                for (String executable : executables) {
                    File exe = new File(localRootDir, executable);
                    if (exe.exists() && exe.isFile()) FileUtils.copyFileToDirectory(exe, bakDir);
                }

                String elapsed = _formatTime(start);
                LOGGER.info("Backup finished successfully in {}.", elapsed);
                listener.notify(I18N.text("backup.succeed", application, libs.getAbsolutePath(), elapsed, localRootDir));
            }
        } catch (IOException e) {
            LOGGER.warn("Failed to backup core programming files for {}: ", application, e.getMessage());
            // Copy errors are reported but do not stop the deployment.
            listener.message(I18N.text("backup.fail", e.getMessage()), Status.Fail);
        }
    }
}
