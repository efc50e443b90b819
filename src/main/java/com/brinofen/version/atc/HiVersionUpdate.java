/*
 * Runs the version-update steps for managed nodes, each as a static synchronized step reading and
 * writing the current message's ETF body. The steps fetch an update pack by repeated transfer with
 * an MD5 check, back up and apply it on a node, send it from a central point to a list of region
 * nodes while journaling each success, inspect a pack's list file, and run SQL statements. Paths
 * and transfer settings go into the shared static DataCont.map before VersionUpdate or
 * VersionTransfer run, and being synchronized on the class keeps one step using that map at a
 * time. Steps return 0 or 2; failures put the error text in ERR_INF and then throw.
 */
package com.brinofen.version.atc;

import com.brinofen.atc.common.HiArgUtils;
import com.brinofen.database.HiDataBaseUtil;
import com.brinofen.exception.HiException;
import com.brinofen.hilib.HiATLParam;
import com.brinofen.hilog4j.HiLog;
import com.brinofen.hilog4j.Logger;
import com.brinofen.message.HiETF;
import com.brinofen.message.HiMessage;
import com.brinofen.message.HiMessageContext;
import com.brinofen.version.VersionTransfer;
import com.brinofen.version.VersionUpdate;
import com.brinofen.version.info.DataCont;
import com.brinofen.version.utils.CalendarUtils;
import com.brinofen.version.utils.CompressUtils;
import com.brinofen.version.utils.Encrypt;
import com.brinofen.version.utils.FileUtils;
import com.brinofen.version.utils.HiTransactionUtils;
import com.brinofen.version.utils.ListFileUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;

public class HiVersionUpdate {

	/**
	 * Returns 0 after a fresh update run and 2 when the backup pack already exists; both paths set
	 * FIL_LST, OLD_PAK and OLD_PAK_MD5 in INFO.
	 */
	public static synchronized int VersionUpdate(HiATLParam args, HiMessageContext ctx) throws HiException {
		HiMessage mess = ctx.getCurrentMsg();
		Logger log = HiLog.getLogger(mess);
		HiETF root = mess.getETFBody();
		String workdir = "";
		String workspace = "";
		String rg_nm = "";
		String node_nm = "";
		File oldpack = null;
		try {
			workdir = root.getChildValue("WORKDIR");
			if (!workdir.startsWith("/")) {
				throw new HiException(new Exception("illegal WORK_DIR"));
			}
			workspace = root.getChildValue("WORKSPACE");
			rg_nm = root.getChildValue("RG_NM");
			node_nm = root.getChildValue("NODE_NM");
			HiETF info = root.getChildNode("INFO");
			String upd_pak = info.getChildValue("UPD_PAK");

			// The workspace is resolved under the process's WORKDIR environment variable, not the
			// WORKDIR field checked above, which only feeds DataCont.map and the icsver path.
			String wspath = System.getenv("WORKDIR")+"/"+workspace;
			if (!isInside(new File(String.valueOf(System.getenv("WORKDIR"))), new File(wspath))) {
				throw new HiException(new Exception("illegal WORKSPACE"));
			}
			DataCont.map.put("WORKSPACE", wspath);
			DataCont.map.put("FILELIST", upd_pak);
			DataCont.map.put("WORKDIR",workdir);
			DataCont.map.put("NODE_NM",node_nm);
			// The backup name joins region, node and pack, for example region R1, node N2 and pack
			// p.tar become R1_N2_p.tar inside the workspace.
			oldpack = new File(DataCont.map.get("WORKSPACE") + "/" + rg_nm + "_" +node_nm + "_" +upd_pak);
			if (!isInside(new File(wspath), oldpack)) {
				throw new HiException(new Exception("illegal UPD_PAK"));
			}
			// A missing backup means this pack has not yet been applied on this node, so the
			// update runs and creates the backup.
			if (!oldpack.exists()) {
				VersionUpdate update = new VersionUpdate();
				update.setBackupPack(oldpack);
				update.run();

				//record file list
				String list = update.getListContent();
				// An empty file list is recorded as "0" so FIL_LST always carries a value.
				if (StringUtils.isEmpty(list)) list ="0";
				info.setChildValue("FIL_LST",list);

				info.setChildValue("OLD_PAK", oldpack.getName());
				info.setChildValue("OLD_PAK_MD5", Encrypt.getFileMd5(oldpack));

				return 0;
			}

			String str = null;

			File rec_ver = new File(workdir + "/conf/icsver");
			FileReader fil_reader = null;
			BufferedReader reader = null;
			try {
				fil_reader = new FileReader(rec_ver);
				reader = new BufferedReader(fil_reader);
				// The first line of icsver is skipped; the second holds the file list recorded for
				// the already-applied pack.
				str = reader.readLine();
				str = reader.readLine(); // file list
				info.setChildValue("FIL_LST", str);
			} catch (IOException e) {
				throw new HiException(e);
			} finally {
				try {
					if (reader != null) {
						reader.close();
					}
					if (fil_reader != null) {
						fil_reader.close();
					}
				} catch (IOException e) {
					throw new HiException(e);
				}
			}

			info.setChildValue("OLD_PAK", oldpack.getName());
			info.setChildValue("OLD_PAK_MD5", Encrypt.getFileMd5(oldpack));
			return 2;

		} catch (Exception e) {
			HiException hie = new HiException(e);
			root.setChildValue("ERR_INF", hie.getAppMessage());

			throw hie;
		}

	}

	/**
	 * Returns 2 when a pack with the expected MD5 is already in the workspace, otherwise 0 once a
	 * transferred copy matches that MD5.
	 */
	public static synchronized int GetVersionPack(HiATLParam args, HiMessageContext ctx) throws HiException {
		HiMessage mess = ctx.getCurrentMsg();
		Logger log = HiLog.getLogger(mess);
		File file = null;
		try {
			// init params
			String workspace = mess.getETFBody().getChildValue("WORKSPACE");
			HiETF etf = mess.getETFBody().getChildNode("INFO");
			String upd_pak = etf.getChildValue("UPD_PAK");
			String upd_pak_md5 = etf.getChildValue("UPD_PAK_MD5");

			String ip = etf.getChildValue("IP");
			String port = etf.getChildValue("PORT");
			String remotedir = etf.getChildValue("NOD_WSP");
			String user = etf.getChildValue("USR");
			String passwd = etf.getChildValue("PASSWD");

			DataCont.map.put("SFTPHOST", ip + ":" + port);
			DataCont.map.put("SFTPUSER", user);
			DataCont.map.put("SFTPPASSWD", passwd);

			// The workspace here sits under the user's home directory, unlike VersionUpdate, which
			// resolves it under the WORKDIR environment variable.
			String wspath = SystemUtils.getUserHome().getAbsolutePath() + "/" + workspace;
			if (!isInside(SystemUtils.getUserHome(), new File(wspath))) {
				throw new HiException(new Exception("illegal WORKSPACE"));
			}
			DataCont.map.put("WORKSPACE", wspath);
			DataCont.map.put("REMOTEDIR", remotedir);
			DataCont.map.put("FILELIST", upd_pak);
			// check if file is exists
			File oldpack = new File(DataCont.map.get("WORKSPACE") + "/" + upd_pak);
			if (!isInside(new File(wspath), oldpack)) {
				throw new HiException(new Exception("illegal UPD_PAK"));
			}
			// An existing file with a different MD5 is deleted so the transfer starts from a clean
			// file.
			if (oldpack.exists()) {
				if (StringUtils.equalsIgnoreCase(upd_pak_md5, Encrypt.getFileMd5(oldpack)))
					return 2;
				FileUtils.delLocalFile(oldpack);
			}

			VersionTransfer transf = new VersionTransfer();

			// The transfer runs up to four times: after the fourth mismatch i becomes 4, which
			// exceeds 3, so the file is deleted and the step fails.
			int i = 0;
			while (true) {
				transf.run();

				i++;
				file = new File(DataCont.map.get("WORKSPACE") + "/" + upd_pak);

				if (StringUtils.equalsIgnoreCase(upd_pak_md5, Encrypt.getFileMd5(file)))
					break;
				if (i > 3) {
					FileUtils.delLocalFile(file);
					throw new HiException(new IOException("check file md5 fail"));
				}
			}

			return 0;

		} catch (Exception e) {
			HiException hie = new HiException(e);
			// A partly transferred or mismatched file is removed on any failure once the download
			// has started.
			if (null != file)
				FileUtils.delLocalFile(file);
			mess.getETFBody().setChildValue("ERR_INF", hie.getAppMessage());
			throw hie;
		}
	}

	/**
	 * Sends the update to every node named in DEST and returns 0 only if each node call returns
	 * without throwing.
	 */
	public static synchronized int CallRegronUpdate(HiATLParam args, HiMessageContext ctx) throws HiException {

		HiMessage mess = ctx.getCurrentMsg();
		Logger log = HiLog.getLogger(mess);
		HiDataBaseUtil db = ctx.getDataBaseUtil();
		HiETF root = mess.getETFBody();
		try {
			String dest = root.getChildValue("DEST");

			// DEST holds region-node pairs such as "R1-N1|R1-N2|R2-N1", which are grouped below
			// into R1 to [N1, N2] and R2 to [N1].
			String[] regron = StringUtils.splitByWholeSeparator(dest, "|");

			Map<String, List> map = new HashMap<String, List>();

			for (String str : regron) {
				// Each pair needs a "-" separator; an entry without one has no node[1] and fails
				// the whole step.
				String[] node = StringUtils.splitByWholeSeparator(str, "-");
				String reg = node[0];
				String node_nm = node[1];

				boolean isContain = false;
				Iterator iter = map.keySet().iterator();
				while (iter.hasNext()) {
					String reg_nm = iter.next().toString();
					if (reg_nm.equals(reg)) {
						List<String> tmp = map.get(reg_nm);
						tmp.add(node_nm);
						isContain = true;
					}
				}

				if (!isContain) {
					List<String> list = new ArrayList<String>();
					list.add(node_nm);
					map.put(reg, list);
				}

			}

			// Each region's list of node names is replaced by the first matching node record, so
			// the map values change from names to row maps.
			String sql_query_node = "select REM_WSP,NODE_NM,NODE_IP,NODE_PORT,WORK_DIR from MNGTNODINF where RG_NM = ? and NODE_NM = ?";
			Iterator iter = map.keySet().iterator();
			while (iter.hasNext()) {
				String regnam = iter.next().toString();
				List<String> list = map.get(regnam);
				List<Map> nodlist = new ArrayList<Map>();
				for (String node_nm : list) {

					if (log.isInfoEnabled())
						log.info("Execute SQL:" + HiTransactionUtils.analystSQL(sql_query_node, regnam,node_nm) + "]");
					List tmp = db.execQueryBind(sql_query_node, new String[] { regnam,node_nm });
					if (tmp.isEmpty()) {
						if (log.isInfoEnabled())
							log.info("no node information about regron:" + regnam);
						// Nodes with no row in MNGTNODINF are skipped rather than failing the
						// step.
						continue;
					}
					nodlist.add((Map) tmp.get(0));
				}
				map.put(regnam, nodlist);
			}

			iter = map.keySet().iterator();
			while (iter.hasNext()) {
				String regnam = iter.next().toString();
				List<Map> nodelist = map.get(regnam);
				// Nodes are called one after another, and the first failure stops the remaining
				// nodes.
				for (Map nodmap : nodelist) {
					nodmap.put("RG_NM", regnam);
					callThirdTransfer(ctx, nodmap);
				}
			}
			return 0;
		} catch (Exception e) {
			HiException hie = new HiException(e);
			mess.getETFBody().setChildValue("ERR_INF", hie.getAppMessage());
			throw hie;
		}
	}

	/**
	 * Returns 2 with ERR_INF set when a NEW version reuses a version number or pack name;
	 * otherwise it describes the pack in FILEINFO, PLOG, REBOOT, HASSQL and SQL_n nodes and
	 * returns 0.
	 */
	public static synchronized int CheckFileInPack(HiATLParam args, HiMessageContext ctx) throws HiException {
		HiMessage mess = ctx.getCurrentMsg();
		Logger log = HiLog.getLogger(mess);
		HiDataBaseUtil db = ctx.getDataBaseUtil();
		String upd_pak = HiArgUtils.getStringNotNull(args, "PAK_FILE");
		String stat = HiArgUtils.getStringNotNull(args, "STAT");

		String ver_no = HiArgUtils.getStringNotNull(args, "VER_NO");

		if (StringUtils.equalsIgnoreCase(stat, "NEW")) {
			String qry_verpack = "select VER_NO from MNGTVERINF where UPD_PAK = ?";
			String qry_ver_no = "select UPD_PAK from MNGTVERINF where VER_NO = ?";

			if (log.isInfoEnabled())
				log.info("Execute SQL:[" + HiTransactionUtils.analystSQL(qry_ver_no,ver_no) + "]");
			try {
				List list = db.execQueryBind(qry_ver_no, new String[] { ver_no });
				if (!list.isEmpty()) {
					mess.getETFBody().setChildValue("ERR_INF", "This version no has been used");
					return 2;
				}

				if (log.isInfoEnabled())
					log.info("Execute SQL:[" + HiTransactionUtils.analystSQL(qry_verpack,upd_pak) + "]");
				list = db.execQueryBind(qry_verpack, new String[] { upd_pak });
				if (!list.isEmpty()) {
					mess.getETFBody().setChildValue("ERR_INF", "A pack with the same name has been updated");
					return 2;
				}
			} catch (HiException e) {
				mess.getETFBody().setChildValue("ERR_INF", e.getAppMessage());
				throw e;
			}
		}

		File workspace = HiVersionRecord.getWorkspace();
		File pakfile = new File(workspace.getAbsolutePath() + "/" + upd_pak);
		File folder = null;
		List<String> list = null;
		List<String> ploglist = new ArrayList<String>();
		String ver_desc = "";
		File listfile;
		String fileinfo = "";

		HiETF root = mess.getETFBody();
		try {
			if (!isInside(workspace, pakfile)) {
				throw new HiException(new Exception("illegal PAK_FILE"));
			}
			// The pack is unpacked into a temporary directory that the finally block always
			// removes.
			folder = FileUtils.createTempDir();

			CompressUtils.decompressArchiveFile(new File(workspace.getAbsolutePath() + "/" + upd_pak), folder);

			listfile = ListFileUtils.getListFile(folder);
			list = ListFileUtils.readListfile(listfile, "file:");
			for (String filenam : list) {
				// A list entry may carry extra data after a colon; only the part before the first
				// colon is the file name.
				if (filenam.contains(":")) {
					String[] tmp = StringUtils.splitByWholeSeparator(filenam, ":");
					filenam = tmp[0];
				}
				if (StringUtils.isBlank(filenam))
					throw new IOException("file name is empty");
				filenam = StringUtils.trim(filenam);
				File file = new File(folder.getAbsolutePath() + "/" + filenam);
				// Each named file must resolve inside the unpacked folder and exist there, or the
				// whole check fails.
				if (!isInside(folder, file)) {
					throw new HiException(new Exception("illegal file:" + filenam));
				}
				if (!file.exists()) {
					throw new HiException(new Exception("no file:" + filenam));
				}
				// Each file adds "name|modify-time|size;", for example a 10-byte a.jar adds
				// "a.jar|<time>|10;".
				fileinfo += filenam;
				fileinfo += "|" + FileUtils.getFileModifyTime(file);
				fileinfo += "|" + Long.toString(file.length()) + ";";
			}
			// A single space stands in for an empty FILEINFO so the field is still present.
			if (StringUtils.isBlank(fileinfo))
				root.setChildValue("FILEINFO", " ");
			else
				root.setChildValue("FILEINFO", fileinfo);

			root.setChildValue("VER_DESC", ver_desc);

			// check if PLOG exists in listfile
			ploglist = ListFileUtils.readListfile(listfile, "PLOG:");
			String plog = "";
			// PLOG entries are joined with commas, and the trailing comma is trimmed below.
			for (String s : ploglist) {
				plog += s + ",";
			}
			if (plog.endsWith(","))
				plog = plog.substring(0, plog.length() - 1);
			root.setChildValue("PLOG", plog);

			// check if reboot process
			list = ListFileUtils.readListfile(listfile, "boot:");
			if (list != null && !list.isEmpty()) {
				root.setChildValue("REBOOT", "TRUE");
			} else {
				root.setChildValue("REBOOT", "FALSE");
			}

			// check if contain database operation
			list = ListFileUtils.readListfile(listfile, "SQL:");
			if (list != null && !list.isEmpty()) {
				// SQL statements become nodes SQL_1 to SQL_n, numbered from 1 in list order.
				for (int i = 1; i <= list.size(); i++) {
					root.appendNode("SQL_" + i);
					HiETF etf1 = root.getChildNode("SQL_" + i);
					etf1.setChildValue("SENTENCE", list.get(i - 1));
				}
				root.setChildValue("HASSQL", "TRUE");
			} else {
				root.setChildValue("HASSQL", "FALSE");
			}

			return 0;
		} catch (Exception e) {
			HiException hie = new HiException(e);
			root.setChildValue("ERR_INF", hie.getAppMessage());
			throw hie;
		} finally {
			if (folder != null)
				FileUtils.delLocalFile(folder);
		}
	}

	/**
	 * Statements in SQLS are separated by ";" and run in order, and the first failure stops the
	 * rest after the earlier ones have already executed.
	 */
	public static synchronized int DataBaseUpdate(HiATLParam args, HiMessageContext ctx) throws HiException {
		HiMessage mess = ctx.getCurrentMsg();
		Logger log = HiLog.getLogger(mess);
		HiDataBaseUtil db = ctx.getDataBaseUtil();
		HiETF root = mess.getETFBody();
		String sqls = HiArgUtils.getStringNotNull(args, "SQLS");
		String[] sqllist = StringUtils.splitByWholeSeparator(sqls, ";");
		int re;
		for (String sql : sqllist) {
			if (StringUtils.isNotBlank(sql)) {
				if (log.isInfoEnabled())
					log.info("Execute SQL:[" + sql + "]");
				try {
					re = db.execUpdate(sql);
					String tmp = sql.toLowerCase().trim();
					// An UPDATE, INSERT or DELETE that affects zero rows counts as a failure;
					// other statements are accepted whatever their count.
					if ((tmp.startsWith("update") || tmp.startsWith("insert") || tmp.startsWith("delete")) && re == 0)
						throw new HiException(new SQLException("update database fail:" + sql));
				} catch (Exception e) {
					HiException hie = new HiException(e);
					root.setChildValue("ERR_INF", hie.getAppMessage());
					throw hie;
				}
			}
		}
		return 0;
	}
	
	/**
	 * Canonical paths resolve ".." and symbolic links before comparing, and the trailing separator
	 * keeps "/a/bc" from counting as inside "/a/b".
	 */
	private static boolean isInside(File base, File file) throws IOException {
		String basePath = base.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return filePath.equals(basePath) || filePath.startsWith(prefix);
	}

	/**
	 * Overwrites WORKSPACE, WORKDIR, RG_NM and NODE_NM in the shared message body for this node,
	 * so each call replaces the previous node's values before the remote transaction is sent.
	 */
	private static void callThirdTransfer(HiMessageContext ctx, Map<String, String> nodmap) throws HiException {

		HiMessage mess = ctx.getCurrentMsg();
		Logger log = HiLog.getLogger(mess);
		HiDataBaseUtil db = ctx.getDataBaseUtil();
		HiETF root = mess.getETFBody();
		int iRet = -1;
		String regnam = nodmap.get("RG_NM");
		String REM_WSP = nodmap.get("REM_WSP");

		// set arguments

		root.setChildValue("WORKSPACE", REM_WSP);
		root.setChildValue("WORKDIR", nodmap.get("WORK_DIR").toString());
		root.setChildValue("RG_NM", regnam);
		root.setChildValue("NODE_NM", nodmap.get("NODE_NM"));

		try {
			// A new journal number is taken for each node and sent in INFO, and the same number
			// keys the journal row inserted on success.
			String jnl_no = HiVersionRecord.getJournalNo(db);
			root.getChildNode("INFO").setChildValue("JNL_NO", jnl_no);
			iRet = HiTransactionUtils.CallThirdTrancation("4717101", "OMNGUPDA",ctx, nodmap.get("NODE_IP"), nodmap.get("NODE_PORT"));

			if (iRet == 0) {
				String stat = root.getChildValue("STAT");
				String ver_no = root.getChildNode("INFO").getChildValue("VER_NO");
				String node_nm = root.getChildValue("NODE_NM");

				// For versions that are not NEW, earlier active journal rows (status '1') for this
				// version, region and node are set to '0'; a failure here is only logged.
				if (!StringUtils.equalsIgnoreCase(StringUtils.trim(stat), "NEW")) {
					String invalid_jnl_sts = "update MNGTVERJRN set JRN_STS = '0' where VER_NO = ? and RG_NM = ? and NODE_NM = ? and JRN_STS = '1'";
					if (log.isInfoEnabled())
						log.info("Execute SQL:[" + HiTransactionUtils.analystSQL(invalid_jnl_sts,ver_no, regnam,node_nm) + "]");
					try {
						db.execUpdateBind(invalid_jnl_sts, new String[] { ver_no, regnam, node_nm });
					} catch (HiException hie) {
						if (log.isInfoEnabled())
							log.info("invalid version journal fail:" + hie.getAppMessage());
					}
				}

				List<String> vallist = new ArrayList<String>();
				vallist.add(regnam);
				vallist.add(ver_no);
				CalendarUtils cal = CalendarUtils.getInstance();
				vallist.add(cal.toString());
				vallist.add(root.getChildValue("CURUID"));
				vallist.add("0");
				// Inserting the journal number at index 0 gives the column order [JRN_NO, RG_NM,
				// VER_NO, MOD_DT, OPR_ID, STS, NODE_NM], with status "0".
				vallist.add(0, jnl_no);
				vallist.add(node_nm);

				String recordJRN = "insert into MNGTVERJRN(JRN_NO,RG_NM,VER_NO,MOD_DT,OPR_ID,STS,NODE_NM) values(?,?,?,?,?,?,?)";

				if (log.isInfoEnabled())
					log.info("Execute SQL:[" + HiTransactionUtils.analystSQL(recordJRN, vallist) + "]");

				try {
					int re = db.execUpdateBind(recordJRN, vallist);
					// An insert that affects no rows is only logged, so the node still counts as
					// updated.
					if (re < 1) {
						if (log.isInfoEnabled())
							log.info("insert version journal fail");
					}
				} catch (HiException hie) {
					throw hie;
				}

			}

		} catch (HiException e) {
			if (log.isInfoEnabled()) {
				log.info("CallThireOther return : [" + iRet + "]");
				log.info(e.getMessage());
			}
			throw e;
		}

	}

}
