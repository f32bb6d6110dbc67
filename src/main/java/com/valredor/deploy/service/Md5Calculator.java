/*
 * Computes lowercase hex MD5 digests of files and, run from the command line, writes
 * FileList.json: one entry per file under a directory with its forward-slash relative path, size,
 * timestamp and digest, which FileSynchronizer downloads and compares against local files. One
 * MessageDigest is reused behind a synchronized method, so concurrent callers hash one file at a
 * time.
 */
package com.valredor.deploy.service;

import com.alibaba.fastjson.JSON;
import com.amzass.dist.DeployUtils;
import com.valredor.deploy.model.DropboxFile;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Md5Calculator {
    /**
     * Name of the list both in the remote repository and in the local root; generateFileList never
     * lists files with this name.
     */
    static final String FILE_LIST_NAME = "FileList.json";
    private static final Logger LOGGER = LoggerFactory.getLogger(Md5Calculator.class);

    private final MessageDigest messageDigest;
    private final char digits[] =
            {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f',};

    Md5Calculator() {
        try {
            // MD5 is required on every Java platform, so the wrapped exception is not expected in
            // practice.
            this.messageDigest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Calculate MD5 hex digest of a file with absolute path.
     *
     * @param path absolute path
     * @return hex string
     * @throws IOException I/O exception on reading file to build MD5 byte array representation
     */
    synchronized String calcMd5Hex(String path) throws IOException {
        // The whole file is held in memory; digest resets the shared MessageDigest, so the next
        // call starts fresh.
        byte[] bytes = Files.readAllBytes(Paths.get(path));
        byte[] hash = messageDigest.digest(bytes);
        int length = hash.length, j = 0;
        // Two characters per byte: 16 MD5 bytes give 32 hex digits.
        char[] out = new char[length << 1];
        // Each byte of the digest is written as two hex digits, high nibble first
        for (int i = 0; i < length; i++) {
            // Masking before the shift keeps a negative byte from carrying sign bits, e.g. byte
            // 0xA7 (-89) gives (0xA0)>>>4 = 10, written 'a', and its low nibble 7, written '7'.
            out[j++] = digits[(0xF0 & hash[i]) >>> 4]; // 0xF0 = 11110000
            out[j++] = digits[0x0F & hash[i]]; // 0x0F = 00001111
        }

        return new String(out);
    }

    /**
     * Generate file list {@code FILE_LIST_NAME} with MD5 information under any level sub-directories and write it into
     * local directory.
     *
     * @param localDbxDir local directory to generate files. Windows style path will be transferred into Unix style for
     *                    compatibility.
     */
    private void generateFileList(@NotNull String localDbxDir) throws IOException {
        // Backslashes become slashes so the prefix stripping below and the stored paths use
        // forward slashes, as FileSynchronizer joins them to the remote root with "/".
        localDbxDir = localDbxDir.replace("\\", "/");
        File directory = new File(localDbxDir);
        if (!directory.exists()) throw new IllegalArgumentException("Directory " + localDbxDir + " does not exist.");

        long start = System.currentTimeMillis();
        // Null extensions with recursion lists every file in all sub-directories; an empty
        // directory writes no list at all.
        Collection<File> files = FileUtils.listFiles(directory, null, true);
        if (files.isEmpty()) {
            LOGGER.warn("There is no file under directory {}.", localDbxDir);
            return;
        }

        List<DropboxFile> list = new ArrayList<>(files.size());
        String absoluteDir = directory.getAbsolutePath().replace("\\", "/");
        // Version markers, the list itself, .dropbox and desktop.ini files and hidden files are
        // left out, so they are never downloaded.
        for (File file : files) {
            String fileName = file.getName();
            if (!(fileName.endsWith(".ver") || fileName.endsWith(FILE_LIST_NAME) || fileName.endsWith(".dropbox") ||
                    fileName.endsWith("desktop.ini") || file.isHidden())) {
                String absolutePath = file.getAbsolutePath().replace("\\", "/");
                String md5Hex = calcMd5Hex(absolutePath);
                // E.g. root "C:/repo" and file "C:/repo/lib/a.jar" give "/lib/a.jar", then
                // "lib/a.jar" once the leading slash is dropped.
                String relativePath = absolutePath.substring(absoluteDir.length());
                if (relativePath.charAt(0) == '/')
                    relativePath = relativePath.substring(1);
                list.add(new DropboxFile(relativePath, file.length(), file.lastModified(), md5Hex));
            } else {
                LOGGER.info("{} will be skipped since they will never be added to download queue.", fileName);
            }
        }

        File file = new File(localDbxDir, FILE_LIST_NAME);
        // Written pretty-printed as UTF-8 into the scanned directory itself.
        FileUtils.write(file, JSON.toJSONString(list, true), StandardCharsets.UTF_8);
        LOGGER.info("{} md5Hex of {} files written into file {} in {}.", list.size(), files.size(),
                file.getAbsolutePath(), DeployUtils.formatTime(System.currentTimeMillis() - start));
    }

    public static void main(final String[] args) throws IOException {
        if (args == null || args.length == 0) {
            System.err.println("Please provide absolute path of directory to continue.");
            // Exit code 4 means no argument, 8 a path that is not an existing directory, and 0 a
            // list written or skipped as empty.
            System.exit(4);
        }

        File dir = new File(args[0]);
        if (!dir.exists() || !dir.isDirectory()) {
            System.err.println(String.format("'%s' does not exist.", dir.getAbsolutePath()));
            System.exit(8);
        }

        Md5Calculator calculator = new Md5Calculator();
        calculator.generateFileList(args[0]);

        System.exit(0);
    }
}
