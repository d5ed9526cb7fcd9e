/*
 * Maps a document-center context to a location on local disk and carries out the file operations
 * on it: write, read, delete, existence, modification time and directory listing. A path is built
 * from a base directory, then the app id, repository, group and file value segments, and each
 * stage is checked to stay under the one before it. Encrypted content passes through
 * SecurityProcessorHelper. Reads and lookups fall back to a cold-storage root and, when enabled,
 * to a legacy encrypted file name.
 */
package com.evvalio.bpms.server.fs.dc.impl;

import com.evvalio.apps.lifecycle.api.AppsAPIManager;
import com.evvalio.apps.resource.AppContext;
import com.evvalio.bpms.commons.security.processor.SecurityProcessorHelper;
import com.evvalio.bpms.server.conf.server.AWSServerConf;
import com.evvalio.bpms.server.fs.DCContext;
import com.evvalio.bpms.server.fs.dc.DCUtil;
import com.evvalio.bpms.server.fs.dc.cloud.AbstDCStore;
import com.evvalio.bpms.server.fs.file.FileStoreUtil;
import com.evvalio.bpms.util.UtilIO;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.i18n.I18nRes;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;

import jodd.io.FileUtil;

public class FileStore extends AbstDCStore {
    /**
     * Read once per instance from the platform property, defaulting to false; when true, encrypted
     * lookups also try the legacy encrypted name from getEncryptHistoryPath.
     */
    private boolean compatibleName = SDK.getAppAPI().getPropertyBooleanValue("_bpm.platform", "dc.compatible.enc.filename", false);

    /**
     * Each static helper below builds a fresh store bound to the given context, so no state
     * carries over between calls.
     */
    public static FileStore create(DCContext dc) {
        FileStore fs = new FileStore();
        fs.setContext(dc);
        return fs;
    }

    public static String getFilePath(DCContext dc) {
        return create(dc).getPath();
    }

    public static File getFile(DCContext dc) {
        return new File(create(dc).getPath());
    }

    public static String getDirPath(DCContext dc) {
        return create(dc).getDirPath();
    }

    /**
     * 按group删除
     */
    public void deleteByGroup() {
        String file = getGroupPath();
        try {
            // Removes the whole group directory with its contents; a missing directory is silently
            // ignored.
            FileUtil.delete(file);
        } catch (java.io.FileNotFoundException e) {
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void deleteParent() {
        File f = FileStore.getFile(getContext());
        if (f != null && f.getParentFile() != null) {
            // Deletes every entry in the file's parent directory, including the file itself;
            // File.delete leaves non-empty subdirectories in place, and failures are not reported.
            File[] ff = f.getParentFile().listFiles();
            if (ff != null) {
                for (File file : ff)
                    file.delete();
            }
        }
    }

    /**
     * 按group和指定的文件名规则删除文件
     */
    public void deleteByGroupName(FilenameFilter ff) {
        String file = getGroupPath();
        // A null result, from a missing or unreadable directory, skips deletion entirely.
        File[] fs = new File(file).listFiles(ff);
        if (fs != null) {
            for (File f : fs) {
                try {
                    FileUtil.delete(f);
                } catch (java.io.FileNotFoundException e) {
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public boolean delete() {
        File file = new File(FileStoreUtil.getRealPath(getContext()));
        // If the file under its current encrypted name can't be deleted, the legacy encrypted name
        // is tried and its result returned; every other case returns true.
        if (!file.delete()) {
            if (getContext().isEncrypt()) {
                return new File(getEncryptHistoryPath()).delete();
            }
        }
        return true;
    }

    @Override
    public boolean delete(Object o) {
        if (o instanceof File) {
            return ((File) o).delete();
        }
        return false;
    }

    private String getFileNameOfHistory(String fileName) {
        return DCUtil.encryptFileName_history(fileName);
    }

    @Override
    public long getLastModified() {
        File file = new File(FileStoreUtil.getRealPath(getContext()));
        // Fallback order: the real path, then its cold-storage twin, then (for encrypted contexts
        // with compatibleName) the legacy name and its cold twin. The later steps run only when
        // the real path lies under the hot root and a cold root exists. File.lastModified yields 0
        // when nothing is found.
        if (!file.exists() && FileStoreUtil.useColdPath(file.getPath())) {
            file = new File(toColdPath(file));
            if (compatibleName && getContext().isEncrypt() && !file.exists()) {
                file = new File(getEncryptHistoryPath());
                if (!file.exists() && FileStoreUtil
                        .useColdPath(file.getPath())) {
                    file = new File(toColdPath(file));
                }
            }
        }
        return file.lastModified();
    }

    @Override
    public void write(InputStream in) throws Exception {
        String outFile = FileStoreUtil.getRealPath(this.context);
        File f = new File(outFile);
        // Parent directories are created on demand so the first file of a group can be written.
        if (!f.getParentFile().exists()) {
            f.getParentFile().mkdirs();
        }
        FileOutputStream fos = new FileOutputStream(outFile);
        try {
            // The key is derived from the output path, so read() must decrypt with the key of the
            // same real path.
            if (this.context.isEncrypt()) {
                in = SecurityProcessorHelper.encrypt(in, DCUtil.getSecurityKey(outFile));
            }
            long size = UtilIO.copy(in, fos);
            // Stores on the context, as a string, the byte count actually written (the encrypted
            // stream when encryption is on).
            getContext().setFileLength("" + size);
            fos.close();
            // Clearing fos after a successful close keeps the finally block from closing it twice;
            // if copying fails, the finally block closes it instead.
            fos = null;
        } finally {
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public InputStream read() throws Exception {
        AppContext app = AppsAPIManager.getInstance().getAppContext(context.getAppId());
        // An unknown app id returns null with a warning set on the context's message, rather than
        // throwing.
        if (app == null) {
            context.getDCMessage().setType("warning");
            context.getDCMessage().setMessage(I18nRes.findValue("_bpm.platform", "无效的AppId") + "[" + context.getAppId() + "]");
            return null;
        }
        String realPath = FileStoreUtil.getRealPath(context);
        if (getContext().isEncrypt()) {
            InputStream stream = null;
            try {
                stream = FileStoreUtil.readFile(realPath);
            } catch (FileNotFoundException e) {
                // Only an encrypted file missing under its current name falls back to the legacy
                // name; decryption still uses the key derived from realPath.
                if (compatibleName) {
                    // 兼容历史的加密文件名
                    stream = FileStoreUtil.readFile(getEncryptHistoryPath());
                } else {
                    throw e;
                }
            }
            if (stream != null) {
                return SecurityProcessorHelper.decrypt(stream, DCUtil.getSecurityKey(realPath));
            }
        }
        // Unencrypted files, and encrypted ones whose stream came back null, are read raw;
        // readFile itself falls back to the cold root.
        return FileStoreUtil.readFile(realPath);
    }

    /**
     * 得到复杂转换的加密文件路径，只为兼容历史的路径获取方式
     */
    private String getEncryptHistoryPath() {
        String newFileName = getFileNameOfHistory(getContext().getFileName());
        // Same directory as the current name; only the file name differs.
        return getDirPath() + newFileName;
    }

    private String toColdPath(File file) {
        return FileStoreUtil.toColdPath(file.getPath());
    }

    @Override
    public boolean exists() {
        if (UtilString.isEmpty(getContext().getFileName())) {
            return false;
        }
        File file = new File(FileStoreUtil.getRealPath(getContext()));
        boolean found = file.exists();
        if (!found && FileStoreUtil.useColdPath(file.getPath())) {
            // Unlike getLastModified, the legacy name below is checked even when the real path is
            // not under the hot root.
            found = new File(toColdPath(file)).exists();
        }
        if (!found && compatibleName && getContext().isEncrypt()) {
            File file_old = new File(getEncryptHistoryPath());
            found = found || file_old.exists();
            if (!found && FileStoreUtil.useColdPath(file_old.getPath())) {
                found = new File(toColdPath(file_old)).exists();
            }
        }
        return found;
    }

    /**
     * 文件存放路径
     */
    public String getPath() {
        String dir = getDirPath();
        // The file name comes from the context, so a name such as "../x" that normalizes outside
        // the directory throws IllegalArgumentException.
        return requireInside(dir, dir + getContext().getFileName());
    }

    private static String requireInside(String base, String path) {
        // Both paths are made absolute and normalized before comparing, so ".." segments are
        // resolved; the caller still gets back the original string.
        Path b = Paths.get(base).toAbsolutePath().normalize();
        Path p = Paths.get(path).toAbsolutePath().normalize();
        if (!p.startsWith(b)) {
            throw new IllegalArgumentException("Invalid path: " + path);
        }
        return path;
    }

    public String getDirPath() {
        StringBuilder sb = new StringBuilder();
        // 仓库组路径
        String groupPath = getGroupPath();
        sb.append(groupPath);
        // Big-storage repositories insert a bucket segment before the file value. Example: file
        // value 25000 gives 25000/10000+1 = 3, so the tail is 3/25000/. A non-numeric value
        // "ab1234" uses its last three characters, "234". Shorter non-numeric values keep "0".
        if (DCUtil.isBigStorage(getContext().getRepositoryName())) {
            String fDeep = "0";
            try {
                fDeep = Integer.toString(getDeepNum(Integer.parseInt(getContext().getFileValue())));
            } catch (Exception ex) {
                if (getContext().getFileValue().length() >= 3) {
                    fDeep = getContext().getFileValue().substring(getContext().getFileValue().length() - 3);
                }
            }
            // With an empty file value, the big-storage path stops at the group directory.
            if (UtilString.isNotEmpty(getContext().getFileValue())) {
                sb.append(fDeep).append("/");
                sb.append("").append(getContext().getFileValue()).append("/");
            }
        } else {
            sb.append("").append(getContext().getFileValue()).append("/");
        }
        return requireInside(groupPath, sb.toString());
    }

    private String getGroupPath() {
        StringBuilder sb = new StringBuilder();
        // 从AppsAPI中取得路径
        String dc = SDK.getAppAPI().getProperty(getContext().getAppId(), "dc.path");
        // A per-app dc.path wins. Otherwise the global dc.path is used, replaced by the cold root
        // only when the context asks for it and one is configured.
        if (UtilString.isEmpty(dc)) {
            dc = AWSServerConf.getProperty("dc.path");// 全局配置
            if (getContext().isUseColdPath()) {
                String coldPath = DCUtil.getColdPath();
                if (!UtilString.isEmpty(coldPath)) {
                    dc = coldPath;
                }
            }
        }
        sb.append(dc);
        // Adds a "/" only when the configured path doesn't already end in "/" or "\".
        if (sb.charAt(sb.length() - 1) != '/' && sb.charAt(sb.length() - 1) != '\\') {
            sb.append('/');
        }
        String basePath = sb.toString();
        sb.append(getContext().getAppId()).append("/").append(getContext().getRepositoryName()).append("/");
        String repositoryPath = requireInside(basePath, sb.toString());
        // Group bucketing mirrors getDirPath: group 25000 in big storage gives
        // <base>/<app>/<repo>/3/25000/.
        if (DCUtil.isBigStorage(getContext().getRepositoryName())) {
            String gDeep = "0";
            try {
                gDeep = Integer.toString(getDeepNum(Integer.parseInt(getContext().getGroupValue())));
            } catch (Exception ex) {
                if (getContext().getGroupValue().length() >= 3) {
                    gDeep = getContext().getGroupValue().substring(getContext().getGroupValue().length() - 3);
                }
            }
            sb.append(gDeep).append("/");
            sb.append("").append(getContext().getGroupValue()).append("/");
        } else {
            sb.append("").append(getContext().getGroupValue()).append("/");
        }
        return requireInside(repositoryPath, sb.toString());
    }

    private int getDeepNum(int num) {
        // Integer division into buckets of 10000: 0–9999 gives 1, 10000–19999 gives 2.
        return num / 10000 + 1;
    }

    @Override
    public Map<String, Object> list() {
        File[] files = null;
        File dir = new File(getDirPath());
        if (dir != null && dir.exists()) {
            files = dir.listFiles();
        }
        boolean coldPath = false;
        // A cold-flagged clone of the context is tried only when the hot directory is missing or
        // can't be listed; this context stays unchanged.
        if (files == null) {
            if (DCUtil.existColdPath()) {
                DCContext dc = getContext().clone();
                dc.setUseColdPath(true);
                dir = new File(dc.getPath());
                if (dir != null && dir.exists()) {
                    files = dir.listFiles();
                    coldPath = true;
                }
            }
        }
        JSONObject jo = null;
        // The result maps each file name to its File object, plus a "useColdPath" flag; it is null
        // when neither directory could be listed.
        if (files != null) {
            jo = new JSONObject();
            for (int i = 0; i < files.length; i++) {
                jo.put(files[i].getName(), files[i]);
            }
        }
        if (jo != null) {
            jo.put("useColdPath", coldPath);
        }
        return jo;
    }
}
