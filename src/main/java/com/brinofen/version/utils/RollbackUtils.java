/*
 * Rolls an update back by restoring listed files from a backup folder over the application folder,
 * deleting listed files, and removing a file together with emptied parent folders. resetUpdateFile
 * records each restored file in the instance list in the same FILE, MOD_TM and SIZE form as
 * FileUtils.copyFileOnList, and getResetFileList returns that same list.
 */
package com.brinofen.version.utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RollbackUtils {
    
    private List<Map> list = new ArrayList<Map>();
    
    /**
     * The first name that resolves outside folder stops the loop with an exception, and earlier
     * deletions stay done. Missing files are skipped, and the boolean result of delLocalFile is
     * not checked.
     */
    public static void delFileOnList(List<String> list, File folder) 
            throws IOException
    {
        if(!folder.exists())
            throw new IOException("folder is no exist:" + folder.getAbsolutePath());
        
        for (String filename : list)
        {
            File file = new File(folder.getAbsolutePath() + "/" + filename);
            if (!isWithin(folder, file))
                throw new IOException("file is outside folder: " + filename);
        
            if (file.exists())
                FileUtils.delLocalFile(file);
        }
    }
    
    /**
     * A directory whose listing has more than two entries stops with an IOException. Otherwise the
     * file is removed, and the method repeats on the parent when the parent's listing has exactly
     * two entries.
     */
    protected static void delFileAndEmptyParent(File file)
            throws IOException
    {
        
        if (file.exists())
        {
            if (file.isDirectory() && file.listFiles().length > 2)
                throw new IOException("folder is not empty:" +
                        file.getAbsolutePath());
            else
                FileUtils.delLocalFile(file);
        }

        if (file.getParentFile() != null
                && file.getParentFile().listFiles().length == 2)
            delFileAndEmptyParent(file.getParentFile());
            
        return;
    }
    
    /**
     * Copies each listed name from backupdir back over appdir. Names with no backup copy are
     * skipped. Failures, including names that escape either folder, are gathered and thrown
     * together after the loop, with list holding the files restored so far.
     */
    public List<Map> resetUpdateFile(List<String> upd_list, File appdir,
            File backupdir) throws IOException
    {
        list.clear();
        
        // Both folders must exist as directories, otherwise the call fails before anything is
        // copied.
        if(!appdir.exists() || appdir.isFile())
        {
            throw new IOException("Application Directory not exist:" +
                    appdir.getAbsolutePath());
        }
        
        if(!backupdir.exists() || backupdir.isFile())
        {
            throw new IOException("Backup Directory not exist:" +
                    backupdir.getAbsolutePath());
        }
        
        String err_inf = "";
        for (String filename : upd_list)
        {
            File src = new File(backupdir.getAbsolutePath() + "/" + filename);
            File dst = new File(appdir.getAbsolutePath() + "/" + filename);
            
            if (src.exists())
            {
                try {
                    if (!isWithin(backupdir, src) || !isWithin(appdir, dst))
                        throw new IOException("file is outside folder: " + filename);
                    FileUtils.duplicateFile(dst, src, false);
                    
                    // 填写备份信息列表
                    Map<String, String> map = new HashMap<String, String>();
                    // FILE holds the name as listed, relative to appdir.
                    map.put("FILE", filename);
                    map.put("MOD_TM", FileUtils.getFileModifyTime(dst));
                    map.put("SIZE", Long.toString(dst.length()));
                    list.add(map);
                }
                catch (IOException e)
                {
                    err_inf += e.getMessage() +"\n";
                }
            }
        }

        if (!"".equals(err_inf))
            throw new IOException(err_inf);

        return list;
    }

    /**
     * @return the list
     */
    public List<Map> getResetFileList()
    {
        return list;
    }

    /**
     * Canonical-path check that also matches base itself, with the trailing separator keeping
     * sibling folders such as /app2 from matching /app.
     */
    private static boolean isWithin(File base, File file) throws IOException
    {
        String basePath = base.getCanonicalPath();
        String path = file.getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return path.equals(basePath) || path.startsWith(prefix);
    }
}
