/*
 * File helpers built on Hutool for zipping a directory and deleting a tree.
 */
package io.v.nutz.web.commons.utils;

import cn.hutool.core.util.ZipUtil;

import java.io.File;

public class FileUtil {

    /**
     * 把 srcDir 下的文件压缩为 aimsDir/aimsName
     */
    public static void compressToZip(String srcDir, String aimsDir, String aimsName) {
        new File(aimsDir).mkdirs();
        // Zips the direct entries of srcDir without adding srcDir itself as a top folder.
        ZipUtil.zip(new File(aimsDir, aimsName), false, new File(srcDir).listFiles());
    }

    public static void deleteDir(File dir) {
        cn.hutool.core.io.FileUtil.del(dir);
    }
}
