package com.valredor.deploy.model;

import com.alibaba.fastjson.annotation.JSONField;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Abstraction of Dropbox file metadata, which will be used to sync local and original file.
 *
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class DropboxFile {
    private String relativePath;
    private long size;
    private long lastModified;
    /**
     * MD5 hex string of this file on Dropbox
     */
    private String md5Hex;

    @JSONField(serialize = false, deserialize = false)
    public boolean isCompressed() {
        return relativePath.toLowerCase().endsWith(".7z");
    }
}
