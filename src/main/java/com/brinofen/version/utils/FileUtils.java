/*
 * Local file helpers for an update and backup flow: recursive delete, creating a uniquely named
 * temporary directory, byte-for-byte copying, and copying either a folder tree or a list of
 * relative names. The two copy methods share the instance field list. Each one clears and refills
 * it with one map per copied file, holding FILE, MOD_TM and SIZE, and getFileList returns that
 * same list, so the next copy on the instance replaces the earlier result. copyFileOnList checks
 * each listed name against both folders by canonical path, and it throws all per-file failures
 * together at the end.
 */
package com.brinofen.version.utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.RandomStringUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;

public class FileUtils
{
    /**
     * Handed out by reference from getFileList and the copy methods, so a caller holding it sees
     * it cleared by the next copy call on this instance.
     */
    private List<Map> list = new ArrayList<Map>();// 备份文件返回列表

    public static boolean delLocalFile(String path)
    {
        return delLocalFile(new File(path));
    }

    /**
     * Deletes depth-first, children before the parent, because File.delete only removes an empty
     * directory. Returns true if the path did not exist or everything was removed. Any single
     * failure makes the result false, but the walk still continues through the rest of the tree.
     */
    public static boolean delLocalFile(File file)
    {
        boolean over = true;

        if (file.exists())
        {
            if (file.isDirectory())
            {
                for (File f : file.listFiles())
                {
                    if (!f.getName().equals(".") && !f.getName().equals(".."))
                        if (!delLocalFile(f))
                        {
                            over = false;
                        }
                }
            }

            // A path that cannot be removed now is scheduled for deletion at JVM exit, but it is
            // still reported as a failure.
            if (!file.delete())
            {
                file.deleteOnExit();
                over = false;
            }
        }

        return over;
    }

    /**
     * Builds the name from java.io.tmpdir, then hiversion_upd_, then six random letters or digits.
     * If that name exists, a 0 is appended until it is free, e.g. hiversion_upd_a1B2c3 then
     * hiversion_upd_a1B2c30. A failed mkdir returns null rather than throwing.
     */
    public static File createTempDir() throws IOException
    {
        File parent = SystemUtils.getJavaIoTmpDir();

        if (!parent.isDirectory())
            throw new IOException("folder is not exist:" + parent.getAbsolutePath());

        String temp = parent.getAbsolutePath()
                + "/hiversion_upd_"
                + RandomStringUtils.random(6, "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ");
        File tempdir;
        while (true)
        {
            tempdir = new File(temp);
            if (tempdir.exists())
                temp = temp + "0";
            else
                break;
        }
        if (tempdir.mkdir())
            return tempdir;
        return null;
    }

    // 拷贝src目录下 所有文件及文件夹(不包括文件夹src本身)到 指定dst目录下,如果dst目录不存在,
    // 则新建之.返回所有拷贝成功的文件列表
    private List<Map> copyFileInFolder(File src, File dst) throws Exception
    {
        if ((!src.exists()) || !(src.isDirectory()))
            throw new IOException("src folder is not exist:" + src.getAbsolutePath());

        // A missing dst is created with all missing parents. A dst that exists as a plain file
        // also reaches mkdirs, which fails, so an exception is thrown.
        if (!((dst.exists()) && (dst.isDirectory())) && !dst.mkdirs())
            throw new IOException("dest folder is not exist:" + dst.getAbsolutePath());

        List<Map> li = new ArrayList<Map>();//防止list受到干扰，采用li保存文件信息
        try
        {
            // A recursive call returns the shared list, whose entries are appended to this level's
            // li. This level's finally then replaces list with li, so the outermost call ends with
            // every file in the tree.
            for (File file : src.listFiles())
            {
                if (file.getName().equals(".") || file.getName().equals(".."))
                    continue;

                File fil = new File(dst.getAbsolutePath() + "/" + file.getName());

                if (file.isFile())
                {
                    // Files ending in .lst are not copied and never appear in the result.
                    if (file.getName().endsWith(".lst"))
                        continue;

                    // Overwrites any existing target without keeping the source time, so MOD_TM
                    // records when this copy was written.
                    duplicateFile(fil, file, false);

                    // 填写备份信息列表
                    Map<String,String> map = new HashMap<String, String>();
                    // FILE is the absolute target path here, whereas copyFileOnList records the
                    // name as listed.
                    map.put("FILE", fil.getAbsolutePath());
                    map.put("MOD_TM", getFileModifyTime(fil));
                    map.put("SIZE", Long.toString(fil.length()));
                    li.add(map);

                    File dest = new File(dst.getAbsolutePath() + "/" + file.getName());
                    if (!dest.exists() && !dest.mkdirs())
                        throw new IOException("dest folder is not exist:" + dest.getAbsolutePath());
                }
                else
                {
                    // 是目录
                    if (fil.exists() || fil.mkdirs())// 如果dst目录文件里无此文件,新建文件夹
                    {
                        li.addAll(copyFileInFolder(file, fil));
                    }
                    else
                    {
                        throw new IOException("dest folder is not exist:" + fil.getAbsolutePath());
                    }
                }
            }
        }
        catch (Exception e)
        {
            throw e;
        }
        finally{
            // Runs even when a copy throws, so after a failure list holds only what this level had
            // copied before the error.
            list.clear();
            list.addAll(li);
        }
        return list;
    }

    /**
     * 拷贝list列表中列出的文件名 从srcdir目录到destdir目录
     * 
     * @param filelist
     * @param srcdir
     * @param dsetdir
     * @param isall 是否所有文件都需存在
     * @param createFolder 是否只创建到最后一个文件夹	
     * @return
     * @throws IOException
     */
    public List<Map> copyFileOnList(List<String> filelist,
    		File srcdir,
    		File dsetdir, 
    		boolean isall,
    		boolean createFolder)
            throws IOException
    {
        // Reset so the result holds only this call's files, one entry per name copied, keyed by
        // the name as given.
        list.clear();// 清空列表
        // 对两个目录做有效性检查
        if (!srcdir.exists())
            throw new IOException("source folder is not exist:" + srcdir.getAbsolutePath());
        if (!dsetdir.exists())
            throw new IOException("dest folder is not exist:" + dsetdir.getAbsolutePath());

        // 遍历文件列表
        String err_inf = "";
        for (String filename : filelist)
        {
            File srcfile = new File(srcdir.getAbsolutePath() + "/" + filename);// 原文件
            File dstfile = new File(dsetdir.getAbsolutePath() + "/" + filename); // 目的文件
            try
            {
                // Rejects names such as ../x that resolve outside either folder before anything is
                // written.
                if (!isWithin(srcdir, srcfile) || !isWithin(dsetdir, dstfile))
                    throw new IOException("file is outside folder: " + filename);
                File dstdir = dstfile.getParentFile();
                if (srcfile.exists())// 如果原文件存在，对文件进行复制
                {
                    if (!dstdir.exists())// 如果目录不存在，创建相关目录
                    {
                        // When the target folder is missing, createFolder always creates it.
                        // Otherwise it is created only if the name contains a slash, e.g.
                        // bin/app.jar, and a name with no slash is an error.
                        String[] tmp = StringUtils.splitByWholeSeparator(filename, "/");
                        if(createFolder){
                        	if(!dstdir.mkdirs())
                        		throw new IOException( "dest folder is not exist: " + dstdir.getAbsolutePath());
                        }
                        else{
                        	if (tmp.length > 1)
	                        {
	                            if (!dstdir.mkdirs())
	                                throw new IOException( "dest folder is not exist: " + dstdir.getAbsolutePath());   
	                        }
	                        else{
	                        	throw new IOException("dest folder is not exist: " + dstdir.getAbsolutePath());
	                        }
                        }
                    }
                    duplicateFile(dstfile, srcfile, false);

                    // 记录备份信息到列表
					Map<String,String> map = new HashMap<String, String>();
                    map.put("FILE", filename);
                    map.put("MOD_TM", getFileModifyTime(dstfile));
                    map.put("SIZE", Long.toString(dstfile.length()));
                    list.add(map);
                }
                else
                // 如果文件不存在，记录错误
                {
                    // A missing source is skipped silently unless isall demands every listed file.
                    if (isall)
                        throw new IOException( "resource file is not exist:" + srcfile.getAbsolutePath());
                }
            }
            catch (Exception e)
            {
                err_inf += e.getMessage() + "\n";
            }
        }

        if(!"".equals(err_inf))
            throw new IOException(err_inf);
        
        return list;
    }

    /**
     * @return the list
     */
    public List<Map> getFileList()
    {
        return list;
    }

    /**
     * Compares canonical paths, so .. segments and symbolic links are resolved first. The trailing
     * separator in prefix stops a sibling such as /app2 from matching base /app, and base itself
     * also counts as within.
     */
    private static boolean isWithin(File base, File file) throws IOException
    {
        String basePath = base.getCanonicalPath();
        String path = file.getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return path.equals(basePath) || path.startsWith(prefix);
    }

    /**
     * Formats the time through CalendarUtils.toString. File.lastModified gives 0 for a missing
     * file.
     */
    public static String getFileModifyTime(File file)
    {
        CalendarUtils cal = CalendarUtils.getInstance();

        cal.setDateTime(new Date(file.lastModified()));

        return cal.toString();
    }

    /**
     * Creates or truncates dest and copies src into it in chunks of up to 1 MiB. holdTime copies
     * the modification time of src onto dest, and only after a copy that did not throw.
     */
    public static void duplicateFile(File dest, File src, boolean holdTime)
            throws IOException
    {
        FileInputStream fil_in = null;
        FileOutputStream fil_out = null;

        BufferedInputStream in = null;
        BufferedOutputStream out = null;

        try
        {
            fil_in = new FileInputStream(src);
            fil_out = new FileOutputStream(dest);

            in = new BufferedInputStream(fil_in);
            out = new BufferedOutputStream(fil_out);

            byte[] bytes = new byte[1024 * 1024];
            while (true)
            {
                for (int i = 0; i < bytes.length; i++)
                {
                    bytes[i] = 0;
                }

                int length = in.read(bytes);
                if (length == -1)
                    break;
                out.write(bytes, 0, length);
                // Each chunk is pushed through to the file before the next read.
                out.flush();
            }
        }
        catch (IOException e)
        {
            throw e;
        }
        finally
        {
            // The buffered wrappers are closed before the raw streams, so the bytes still held by
            // out are written first.
            if (out != null)
                out.close();
            if (in != null)
                in.close();

            if (fil_out != null)
                fil_out.close();
            if (fil_in != null)
                fil_in.close();
        }

        if (holdTime)
        {
            dest.setLastModified(src.lastModified());
        }
    }

}
