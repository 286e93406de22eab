/*
 * Builds a storage name for an upload: a random UUID with its dashes removed, plus the text after
 * the last dot of the original name as extension.
 */
package com.ai.ipu.server.util;

import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.springframework.web.multipart.MultipartFile;

/**
 * 文件上传工具
 */
public final class FileUploadUtil {

    private FileUploadUtil() {
    }

    /**
     * 生成上传文件的存储名称，每次不同，保留原扩展名
     *
     * @param multipartFile 上传文件
     * @return 文件名
     */
    public static String getFileName(MultipartFile multipartFile) {
        String name = UUID.randomUUID().toString().replace("-", "");
        String extension = StringUtils.substringAfterLast(multipartFile.getOriginalFilename(), ".");
        // A name with no dot or ending in a dot has an empty extension, so the result is the bare
        // 32-character name.
        return StringUtils.isEmpty(extension) ? name : name + "." + extension;
    }
}
