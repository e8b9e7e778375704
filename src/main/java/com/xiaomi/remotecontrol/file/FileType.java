/*
 * Classifies a file by its name's extension, compared in lower case, against a fixed table built
 * once in the static block. It returns a Chinese category label. Names without a dot, and
 * extensions missing from the table, get the unknown-type label instead.
 */
package com.xiaomi.remotecontrol.file;

import java.util.HashMap;
import java.util.Map;

public class FileType {
    /**
     * Keys are lower-case extensions without the dot; values are the labels getFileType returns.
     */
    private static Map<String, String> extensionToTypeMap = new HashMap<>();

    static {
        // 文档文件
        extensionToTypeMap.put("docx", "文档文件");
        extensionToTypeMap.put("pdf", "文档文件");
        extensionToTypeMap.put("txt", "文档文件");
        // 图片文件
        extensionToTypeMap.put("jpg", "图片文件");
        extensionToTypeMap.put("png", "图片文件");
        extensionToTypeMap.put("gif", "图片文件");
        // 视频文件
        extensionToTypeMap.put("mp4", "视频文件");
        extensionToTypeMap.put("avi", "视频文件");
        extensionToTypeMap.put("mov", "视频文件");
        // 音频文件
        extensionToTypeMap.put("mp3", "音频文件");
        extensionToTypeMap.put("wav", "音频文件");
        extensionToTypeMap.put("flac", "音频文件");
        // 数据表格文件
        extensionToTypeMap.put("xlsx", "表格文件");
        extensionToTypeMap.put("csv", "表格文件");
        extensionToTypeMap.put("ods", "表格文件");
        // 压缩文件
        extensionToTypeMap.put("zip", "压缩文件");
        extensionToTypeMap.put("rar", "压缩文件");
        extensionToTypeMap.put("7z", "压缩文件");
        // 幻灯片文件
        extensionToTypeMap.put("pptx", "幻灯片文件");
        extensionToTypeMap.put("key", "幻灯片文件");
        extensionToTypeMap.put("odp", "幻灯片文件");
        // 数据文件
        extensionToTypeMap.put("json", "数据文件");
        extensionToTypeMap.put("xml", "数据文件");
        extensionToTypeMap.put("sql", "数据文件");
        // 程序文件
        extensionToTypeMap.put("exe", "程序文件");
        extensionToTypeMap.put("apk", "程序文件");
        extensionToTypeMap.put("jar", "程序文件");
        // 网页文件
        extensionToTypeMap.put("html", "网页文件");
        extensionToTypeMap.put("css", "网页文件");
        extensionToTypeMap.put("js", "网页文件");
    }

    /**
     * Only the text after the last dot counts: photo.JPG gives jpg and the image label,
     * archive.tar.gz gives gz and the unknown label, and a name ending in a dot yields an empty
     * extension that misses the table. A null fileName throws at contains.
     */
    public static String getFileType(String fileName) {
        if (!fileName.contains(".")) {
            return "未知文件类型";
        }

        String extension = fileName.substring(fileName.lastIndexOf(".") + 1).toLowerCase();
        String type = extensionToTypeMap.get(extension);

        return (type != null) ? type : "未知文件类型";
    }

}
