/*
 * Restores application files from an earlier backup archive. run calls init, which reads the
 * workspace, archive name, application directory and node name from DataCont.map. It then unpacks
 * the archive into a temporary directory and keeps the listed entries meant for this node. The
 * current copies of those files are packed to the location given by setBackupPack, which must be
 * called first. RollbackUtils then writes the archived files back into the application directory,
 * and getListContent reports what it recorded.
 */
package com.brinofen.version;

import com.brinofen.version.info.DataCont;
import com.brinofen.version.utils.CompressUtils;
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

public class RollbackUpdate {

	private File back_pack = null;

	private File workspace = null;
	
	private List<String> list = new ArrayList<String>();
	
	private String listContent = "";

	private File appdir;

	private File backupPack;

	private String node_nm;
	
	private FileUtils fileutils = new FileUtils();
	
	private RollbackUtils rol = new RollbackUtils();
	
	public void setBackupPack(File backupPack) {
		this.backupPack = backupPack;
	}
	
	/**
	 * Adds one "FILE|MOD_TM|SIZE;" segment per recorded entry to the field, so a repeated call
	 * also returns the text of earlier calls.
	 */
	public String getListContent(){
		for (Map<String,String> map : rol.getResetFileList()) {
		listContent = listContent +  map.get("FILE")+ "|" +  map.get("MOD_TM")
				         + "|" +  map.get("SIZE") 
				         + ";";
		}
		return listContent;
	}

	private void init() throws IOException {

		// force WorkingDir
		workspace = new File(DataCont.map.get("WORKSPACE"));

		// force FileList
		String tar = DataCont.map.get("FILELIST");

		back_pack = new File(workspace + "/" + tar);

		// A missing archive, or a directory with that name, fails here before any temporary
		// directory is made.
		if (!back_pack.exists() || back_pack.isDirectory()) {
			throw new FileNotFoundException(back_pack.getAbsolutePath());
		}

		appdir = new File(DataCont.map.get("WORKDIR"));
		node_nm = DataCont.map.get("NODE_NM");
		
	}

	public void run() throws Exception {

		init();

		File tmpdir = null;
		File backupdir = null;

		try {
			tmpdir = FileUtils.createTempDir();

			CompressUtils.decompressArchiveFile(back_pack, tmpdir);

			File listfile = ListFileUtils.getListFile(tmpdir);

			List<String> lis = ListFileUtils.readListfile(listfile, "file:");

			for (String path : lis) {
				// Example: with node_nm "node2", the entry "bin/app.jar:NODE1:NODE2" splits into a
				// path and two node names. The last name matches ignoring case, so the trimmed
				// "bin/app.jar" is kept. An entry without ":" is kept as is for every node.
				if (StringUtils.contains(path, ":")) {
                   String[] tmp = StringUtils.splitByWholeSeparator(path, ":");
                   
                   boolean isContain = false;
                   
                   for (int i = 1; i < tmp.length; i++) {
					if(StringUtils.equalsIgnoreCase(node_nm, tmp[i])){
						isContain = true;
						break;
					}
				   }
                   if(isContain){
                	   list.add(StringUtils.trim(tmp[0]));
                   }
				}else{
				list.add(path);
				}
			}
			backupdir = FileUtils.createTempDir();

			fileutils.copyFileOnList(list, appdir, backupdir, true, true);

			CompressUtils.createCompressFile(backupPack, backupdir);
			
			rol.resetUpdateFile(list, appdir, tmpdir);

		} catch (Exception e) {
			// Clearing the recorded list stops getListContent from reporting files after a failed
			// run.
			rol.getResetFileList().clear();
			throw e;
		} finally {
			if (tmpdir != null) {
				FileUtils.delLocalFile(tmpdir);
			}
			if (backupdir != null)
				FileUtils.delLocalFile(backupdir);
		}

	}

}
