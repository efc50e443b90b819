/*
 * Packs folders into tar or tar.gz files and unpacks them with Commons Compress.
 * createCompressFile writes a tar next to the target name, then gzips it; compressFile deletes the
 * tar once the .gz exists. decompressArchiveFile copies the package into the destination folder,
 * gunzips that copy when it ends in .tar.gz, extracts each entry there, and then removes the
 * temporary copy and tar. getEntryFile raises IOException for any entry whose canonical path lies
 * outside the destination folder.
 */
package com.brinofen.version.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream;
import org.apache.commons.compress.utils.IOUtils;
import org.apache.commons.lang.StringUtils;

public class CompressUtils {


    public static void decompressArchiveFile(File pack,File dst_path)
            throws IOException {
        // Only names ending in .tar.gz or .tar are accepted; the destination folder must already
        // exist.
        if (!pack.getName().endsWith(".tar.gz")  && !pack.getName().endsWith(".tar"))
            throw new IOException("file is not a compress package:" +
                                  pack.getAbsolutePath());
        if (!dst_path.exists()) {
            throw new IOException("dest path is not exist :" +
                                  dst_path.getAbsolutePath());
        }
        File tar = null;
    
        // Works on a copy placed inside dst_path (named copy_<name> when the package itself lies
        // there), so the cleanup below removes only the copy and the source package stays.
        File gzpack = new File(dst_path.getAbsolutePath()+"/"+pack.getName());
        if (gzpack.getCanonicalFile().equals(pack.getCanonicalFile()))
            gzpack = new File(dst_path.getAbsolutePath()+"/copy_"+pack.getName());
        FileUtils.duplicateFile(gzpack, pack, true);
        if (!gzpack.exists())
            throw new IOException("can not find temp backup file :"+gzpack.getName());
        try {
            // decompressFile turns the .tar.gz copy into a .tar of the same name without ".gz" and
            // deletes the gzip copy itself; a plain .tar copy is parsed as it is.
            if(gzpack.getName().endsWith(".tar.gz")) 
                tar = decompressFile(gzpack);
            else 
                tar = gzpack;
            parseTargetArchive(tar, dst_path);
        } catch (IOException e) {
            throw e;
        } finally {
            // These run even when extraction fails; for a plain .tar both name the same file.
            FileUtils.delLocalFile(tar);
            FileUtils.delLocalFile(gzpack);
        }
    }

    /**
     * 将src_folder打包为tar并压缩为gz
     * 
     * @param gz
     * @param src_folder
     * @throws IOException
     */
    public static File createCompressFile(File gz,File src_folder) throws IOException {
        // Drops the last extension: "/out/pkg.tar.gz" gives "/out/pkg.tar", and "a.tgz" gives "a",
        // whose compressed result is then "a.gz", not "a.tgz".
        File tar =
            new File(gz.getAbsolutePath().substring(0,gz.getAbsolutePath().lastIndexOf(".")));
        try {
            // src_folder is also the root, so entry names are relative to it: "/x/app/lib/a.jar"
            // under "/x/app" becomes "/lib/a.jar".
            tar = createTargetArchive(tar, src_folder,src_folder);
        } catch (IOException e) {
            FileUtils.delLocalFile(tar);
            throw e;
        }
        try {
            // On success compressFile has already deleted the tar; only the returned .gz is left.
            gz = compressFile(tar);
        } catch (IOException e) {
            FileUtils.delLocalFile(tar);
            FileUtils.delLocalFile(gz);
            throw e;
        }
        return gz;


    }

    /**
     * 打包对应的content文件夹下的
     * 
     * @param folder
     *            contentroot文件夹
     * @param tar
     *            tar名字
     * @throws IOException
     */
    public static File createTargetArchive(File tar, File folder,File root)
            throws IOException {

        FileOutputStream out = null;
        TarArchiveOutputStream tarout = null;
        try {
            out = new FileOutputStream(tar);
            tarout = new TarArchiveOutputStream(out);
            // POSIX mode lets names longer than the tar header's 100-character field be stored
            // through extended headers.
            tarout.setLongFileMode(TarArchiveOutputStream.LONGFILE_POSIX);
            // The folder itself gets no entry; only what is inside it is written.
            for (File file : folder.listFiles()) {
                writeTargetArchive(tar, file, tarout,root);
            }
            tarout.flush();
        } catch (IOException e) {
            throw e;
        } finally {
            if(tarout!=null)
                tarout.close();
            if(out!=null)
                out.close();
        }
        return tar;
    }

    private static void writeTargetArchive(File tar, File file,
                                           TarArchiveOutputStream tarout,File root)
            throws IOException {

        TarArchiveEntry ent = new TarArchiveEntry(file);
        // Removing the root prefix keeps the leading separator, so names start with "/".
        String path = StringUtils.removeStart(file.getAbsolutePath(), root.getAbsolutePath());
        ent.setName(path);
        tarout.putArchiveEntry(ent);

        // A folder entry carries no data, so it is closed first and its children are written after
        // it, depth first.
        if (file.isDirectory()) {
            tarout.closeArchiveEntry();

            for (File fil : file.listFiles()) {
                writeTargetArchive(tar, fil, tarout,root);
            }

        } else {
            FileInputStream in = null;
            try {
                in = new FileInputStream(file);
                IOUtils.copy(in, tarout);
            } catch (IOException e) {
                throw e;
            } finally {
                if(in!=null)
                    in.close();
            }
            tarout.closeArchiveEntry();
        }
        if (tarout != null)
            tarout.flush();

    }


    public static void parseTargetArchive(File tar, File folder)
            throws IOException {
        FileInputStream in = null;
        TarArchiveInputStream tarin = null;
        try {
            in = new FileInputStream(tar);
            tarin = new TarArchiveInputStream(in);
            TarArchiveEntry ent = null;

            // getNextTarEntry returns null after the last entry, which ends the loop.
            while ((ent = tarin.getNextTarEntry()) != null) {

                if (ent.isDirectory()) {
                    File dir = getEntryFile(folder, ent.getName());
                    if (!dir.exists()) {

                        if (!dir.mkdirs()) {
                            throw new IOException("parse target archive fail:" +
                                                  ent.getName());
                        }
                        //Set the directory's last modified time
                        dir.setLastModified(ent.getLastModifiedDate().getTime());
                    }
                } else {

                    File file = getEntryFile(folder, ent.getName());
                    FileOutputStream fil_out = null;
                    try {
                        // The parent folder is made here, since an archive need not hold entries
                        // for its folders.
                        file.getParentFile().mkdirs();
                        fil_out = new FileOutputStream(file);
                        // The tar stream reads only up to the end of the current entry, so each
                        // copy takes exactly one file's bytes.
                        IOUtils.copy(tarin, fil_out);
                    } catch (IOException e) {
                        throw e;
                    } finally {
                        if(fil_out!=null)
                            fil_out.close();
                    }
                    file.setLastModified(ent.getLastModifiedDate().getTime());
                }
            }
        } catch (IOException e) {
            throw e;
        } finally {
            if(tarin!=null)
                tarin.close();
            if(in!=null)
                in.close();
            
        }

    }

    private static File getEntryFile(File folder, String name)
            throws IOException {
        File base = folder.getCanonicalFile();
        // Both sides are made canonical so "..", "." and links are resolved before the prefix
        // test; "../x" under "/d" resolves to "/x" and is refused.
        File file = new File(folder.getAbsolutePath() + "/" + name).getCanonicalFile();
        if (!file.toPath().startsWith(base.toPath()))
            throw new IOException("parse target archive fail:" + name);
        return file;
    }

    /**
     * 
     * 对文件进行gzip压缩
     * 
     * @param tar
     * @return
     * @throws IOException
     */
    public static File compressFile(File tar) throws IOException {

        String filnam = tar.getAbsolutePath();

        // The output is the input path plus ".gz": "/out/pkg.tar" becomes "/out/pkg.tar.gz".
        File gz = new File(filnam + ".gz");
        FileOutputStream fil_out = null;
        GzipCompressorOutputStream out = null;
        FileInputStream fil_in = null;
        try {
            fil_out = new FileOutputStream(gz);
            out = new GzipCompressorOutputStream(fil_out);

            fil_in = new FileInputStream(tar);
            IOUtils.copy(fil_in, out);
            out.flush();
        } catch (IOException e) {
            throw e;
        } finally {
            // The gzip stream is closed before the file stream so it can write its trailer first.
            if(out!=null)
                out.close();
            if(fil_in!=null)
                fil_in.close();
            if(fil_out!=null)
                fil_out.close();
        }
        // The tar is removed only after all streams are closed and the copy succeeded.
        FileUtils.delLocalFile(tar);

        return gz;

    }

    public static File decompressFile(File gz) throws IOException {

        String filnam = gz.getAbsolutePath();
        if (!filnam.toLowerCase().endsWith(".gz"))
            throw new IOException("not a compress file:" + gz.getAbsolutePath());

        //获取出“.gz”后缀名前的内容
        filnam =
                filnam.substring(0, filnam.lastIndexOf('.'));

        File file =
            new File(filnam);
        FileOutputStream fil_out = null;
        FileInputStream fil_in = null;
        GzipCompressorInputStream in = null;
        try {

            fil_out = new FileOutputStream(file);

            fil_in = new FileInputStream(gz);
            in = new GzipCompressorInputStream(fil_in);
            IOUtils.copy(in, fil_out);
            fil_out.flush();
        } catch (IOException e) {
            throw e;
        } finally {
            if(fil_out!=null)
                fil_out.close();
            if(in!=null)
                in.close();
            if(fil_in!=null)
                fil_in.close();
        }
        // The .gz is deleted only after a successful copy; on failure the exception skips this
        // line.
        FileUtils.delLocalFile(gz);

        return file;

    }
}
