/*
 * Downloads the update archive named by FILELIST over SFTP into the workspace directory. run calls
 * init, which reads the connection settings and names from DataCont.map, and creates the workspace
 * if it is missing. It then fetches each listed file from the remote directory and closes the
 * client in every case. When a download fails, the listed files are deleted locally before the
 * error is rethrown.
 */
package com.brinofen.version;

import com.brinofen.version.info.DataCont;
import com.brinofen.version.utils.FileUtils;
import com.brinofen.version.utils.SFTPClient;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class VersionTransfer {

	private List<String> filelist = new ArrayList<String>();

	private String host = null;

	private String user = null;

	private String passwd = null;

	private String remotedir = null;

	private String workspace = null;

	/**
	 * An empty host, user, workspace or FILELIST stops here with NullPointerException, while the
	 * password is only trimmed. Each call adds FILELIST to filelist again.
	 */
	public void init() {

		host = DataCont.map.get("SFTPHOST");

		if (StringUtils.isEmpty(host)) {
			throw new NullPointerException("sftp host is empty");
		}

		user = DataCont.map.get("SFTPUSER");

		if (StringUtils.isEmpty(user)) { 
			throw new NullPointerException("sftp user is empty");
		}

		passwd = DataCont.map.get("SFTPPASSWD"); 
       
		passwd = StringUtils.trim(passwd);
		
		workspace = DataCont.map.get("WORKSPACE");

		if (StringUtils.isEmpty(workspace)) {
			throw new NullPointerException("workspace is empty");
		}

		remotedir = DataCont.map.get("REMOTEDIR");

		String info = DataCont.map.get("FILELIST");

		if (StringUtils.isEmpty(info)) {
			throw new NullPointerException("no transfer file");
		}
		filelist.add(info);
	}

	public synchronized void run() throws Exception {

		init();
		
		File ws = new File(workspace);
		
		if(!ws.exists()){
			if(!ws.mkdirs()){
				throw new Exception("Work Space is not exists:" + ws.getAbsolutePath());
			}
		}

		SFTPClient sftp = SFTPClient.getInstance(host, user, passwd);

		try {

			for (String file : filelist) {
				sftp.get(file, null, remotedir, workspace);
			}

		} catch (Exception e) {
			rollback();
			throw e;
		} finally {
			sftp.close();
		}
		
	}

	public void rollback() {
		for (String name : filelist) {
			if (StringUtils.isEmpty(name)) {
				continue;
			}
			FileUtils.delLocalFile(workspace + "/" + name);
		}
	}
}
