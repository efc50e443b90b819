/*
 * Applies an update archive to the working directory after taking a backup. run reads its settings
 * in init, unpacks the archive from the workspace into a temporary directory and keeps the listed
 * entries meant for this node. Those files go through FileCompareUtils, then are copied from the
 * working directory into a backup directory together with the archive's list file. The backup is
 * packed to the file set by setBackupPack before the new files are copied in. If copying in fails,
 * the files recorded by fileutils are restored from the backup directory, and both temporary
 * directories are always removed.
 */
package com.brinofen.version;

import com.brinofen.version.info.DataCont;
import com.brinofen.version.info.VersionNo;
import com.brinofen.version.utils.CompressUtils;
import com.brinofen.version.utils.FileCompareUtils;
import com.brinofen.version.utils.FileUtils;
import com.brinofen.version.utils.ListFileUtils;
import com.brinofen.version.utils.RollbackUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class VersionUpdate {

	private File tarpackage;

	private File backupPack;

	private List<String> list = new ArrayList<String>();

	private String workspace = null;

	private String listContent = "";

	private File workdir;

	private String node_nm;
	
	private FileUtils fileutils = new FileUtils();

	public void setBackupPack(File backupPack) {
		this.backupPack = backupPack;
	}

	/**
	 * Adds one "FILE|MOD_TM|SIZE;" segment per entry recorded by fileutils to the field, so
	 * earlier results stay in the returned string.
	 */
	public String getListContent() {
		for (Map<String, String> map : fileutils.getFileList()) {
			listContent = listContent + map.get("FILE") + "|"
					+ map.get("MOD_TM") + "|" + map.get("SIZE") + ";";
		}
		return listContent;
	}

	private void init() throws VersionNo.VersionException, IOException {

		// force WorkingDir
		workspace = DataCont.map.get("WORKSPACE");

		// force FileList
		String tar = DataCont.map.get("FILELIST");

		// Only FILELIST is checked for emptiness; WORKSPACE and WORKDIR are used as read.
		if (StringUtils.isEmpty(tar)) {
			throw new NullPointerException("update file is empty");
		}

		tarpackage = new File(workspace + "/" + tar);

		if (!tarpackage.exists() || tarpackage.isDirectory()) {
			throw new FileNotFoundException(tarpackage.getAbsolutePath());
		}

		workdir = new File(DataCont.map.get("WORKDIR"));
		node_nm = DataCont.map.get("NODE_NM");
	}

	public synchronized void run() throws Exception {

		File tempdir = null;
		File backupdir = null;

		init();

		try {

			// Decompress the tarfile to a temporary directory
			tempdir = FileUtils.createTempDir();
			CompressUtils.decompressArchiveFile(tarpackage, tempdir);

			// Get the updatefile list
			File listfile = ListFileUtils.getListFile(tempdir);

			List<String> lis = ListFileUtils.readListfile(listfile, "file:");

			for (String path : lis) {
				if (StringUtils.contains(path, ":")) {
					String[] tmp = StringUtils.splitByWholeSeparator(path, ":");

					boolean isContain = false;

					for (int i = 1; i < tmp.length; i++) {
						if (StringUtils.equalsIgnoreCase(node_nm, tmp[i])) {
							isContain = true;
							break;
						}
					}
					if (isContain) {
						String s = StringUtils.trim(tmp[0]);
						list.add(s);
					}
				} else {
					list.add(path);
				}
			}
			FileCompareUtils.CompareFilePropertyOnList(tempdir, workdir, list);
			
			// backup the updatefile before update
			backupdir = FileUtils.createTempDir();
			fileutils.copyFileOnList(list, workdir, backupdir, false, true);
			
			// The list file is placed in the backup so the packed backup carries the same list,
			// which RollbackUpdate finds with ListFileUtils.getListFile after unpacking.
			FileUtils.duplicateFile(new File(backupdir.getAbsolutePath() + "/"
					+ listfile.getName()), listfile, true);
			
			backupPack = CompressUtils.createCompressFile(backupPack, backupdir);
			
			try {
				fileutils.copyFileOnList(list, tempdir, workdir, true, false);
			} catch (Exception e) {

				// If restoring also fails, one IOException carries both messages and the
				// rollback's stack trace. Otherwise the original copy error is rethrown.
				try {
					if (backupdir != null) {
						rollback(backupdir, workdir);
					}
				} catch (Exception e1) {
					IOException ioe = new IOException("update rollback fail:"
							+ e1.getMessage() + "(update fail:"
							+ e.getMessage() + ")");
					ioe.setStackTrace(e1.getStackTrace());
					throw ioe;
				}
				throw e;
			}

		} catch (Exception e) {
			
			// An existing pack is copied to the same path with ".tmp" appended and then deleted.
			// The file list is cleared so getListContent reports nothing.
			if(backupPack.exists()){
				FileUtils.duplicateFile(new File(backupPack.getAbsolutePath() + ".tmp"), backupPack, false);
				FileUtils.delLocalFile(backupPack);
			}

			fileutils.getFileList().clear();

			throw e;

		} finally {
			
			if (null != tempdir) {
				FileUtils.delLocalFile(tempdir);
			}
			if (null != backupdir) {
				FileUtils.delLocalFile(backupdir);
			}
		}
	}

	private void rollback(File backupdir, File app) throws Exception {

		List<String> li = new ArrayList<String>();

		for (Map<String, String> map : fileutils.getFileList()) {
			String filename = map.get("FILE");
			li.add(filename);
		}

		RollbackUtils rol = new RollbackUtils();

		rol.resetUpdateFile(li, app, backupdir);
	}
}
