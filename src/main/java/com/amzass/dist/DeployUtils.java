package com.amzass.dist;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;

/**
 * Helpers shared by the deploy jobs.
 */
public class DeployUtils {

    /**
     * Format an elapsed time in a readable way, e.g. {@code 1m 5.020s} or {@code 350ms}.
     *
     * @param millis elapsed time in milliseconds
     * @return readable elapsed time
     */
    public static String formatTime(long millis) {
        if (millis < 1000) return millis + "ms";

        long minutes = TimeUnit.MILLISECONDS.toMinutes(millis);
        String seconds = String.format("%.3fs", (millis - TimeUnit.MINUTES.toMillis(minutes)) / 1000.0);
        return minutes > 0 ? minutes + "m " + seconds : seconds;
    }

    /**
     * Read a file's content as UTF-8 text.
     *
     * @param file file to read
     * @return file content
     * @throws UncheckedIOException if the file can't be read
     */
    public static String readFileToString(File file) {
        try {
            return FileUtils.readFileToString(file, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Sleep for a while; an interruption ends the sleep early and keeps the thread's interrupted flag.
     *
     * @param duration how long to sleep
     * @param unit     unit of the duration
     */
    public static void sleep(long duration, TimeUnit unit) {
        try {
            unit.sleep(duration);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Test whether a running process was started from an executable file.
     *
     * @param absolutePath absolute path of the executable file
     * @return true if a running process's executable is that file, false otherwise
     */
    public static boolean isProcessRunning(String absolutePath) {
        return ProcessHandle.allProcesses().anyMatch(process -> process.info().command()
                .map(command -> Paths.get(command).equals(Paths.get(absolutePath))).orElse(false));
    }
}
