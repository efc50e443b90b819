/*
 * Reads the version-management tables (nodes, versions, update journals and file lists) through
 * the message context's database utility and writes the results into the current message's ETF
 * body. The chosen "last version" row comes from qryLastVersionInfo, and GetLastVersion,
 * GetNextVerInfo and the journal queries all build on it. queryNode keeps node rows in an instance
 * list for up to five minutes, and qryLastestVerJRN reads that list's size directly after
 * refreshing it. Journal FIL_LST ids are expanded into "file|date|size;" strings by
 * parseFileListID, which ParseFileList also applies to records already in a message.
 */
package com.brinofen.version.atc;

import com.brinofen.database.HiDataBaseUtil;
import com.brinofen.exception.HiException;
import com.brinofen.hilib.HiATLParam;
import com.brinofen.hilog4j.HiLog;
import com.brinofen.hilog4j.Logger;
import com.brinofen.message.HiETF;
import com.brinofen.message.HiETFFactory;
import com.brinofen.message.HiMessage;
import com.brinofen.message.HiMessageContext;
import com.brinofen.version.info.VersionNo;
import com.brinofen.version.utils.HiTransactionUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class HiVersionQuery {

	/**
	 * Cached node rows from MNGTNODINF, shared by queryNode and the journal query that compares
	 * its size against journal counts.
	 */
	private List<Map> nod_list = new ArrayList<Map>();

	/**
	 * Time of the last cache reset; it starts at construction, so the first expiry is five minutes
	 * after the object is created.
	 */
	private Calendar cal = Calendar.getInstance();

	/**
	 * Returns the cached node rows unless more than 300000 ms (5 × 60 × 1000) have passed since
	 * cal, in which case the cache is dropped and the table is read again. An empty result is
	 * never served from cache, so an empty node table is queried on every call. The returned list
	 * is the cached one itself, so values a caller puts into its maps are still there on the next
	 * call.
	 */
	public List<Map> queryNode(HiMessageContext ctx) throws HiException {

		Calendar now = Calendar.getInstance();
		if (now.getTimeInMillis() - cal.getTimeInMillis() > 1000 * 60 * 5) {
			cal = now;
			if (!nod_list.isEmpty()) {
				nod_list = new ArrayList<Map>();
			}
		}

		if (!nod_list.isEmpty()) {

			return nod_list;
		}

		HiMessage mess = ctx.getCurrentMsg();
		Logger log = HiLog.getLogger(mess);
		HiDataBaseUtil db = ctx.getDataBaseUtil();

		String qry_node = "select NODE_NM,NODE_IP,NODE_PORT,RG_NM from MNGTNODINF";

		if (log.isInfoEnabled()) {
			log.info("Execute SQL:[" + qry_node + "]");
		}

		nod_list = ctx.getDataBaseUtil().execQuery(qry_node);

		return nod_list;
	}

	/**
	 * Appends a REC node holding the five columns of the row picked by qryLastVersionInfo and
	 * always returns 0; with no version rows every field is read from an empty map.
	 */
	public static int GetLastVersion(HiATLParam argsMap, HiMessageContext ctx)
			throws HiException {

		HiMessage mess = ctx.getCurrentMsg();
		Logger log = HiLog.getLogger(mess);
		Map map = qryLastVersionInfo(ctx);

		HiETF etf = HiETFFactory.createETF();
		etf.setName("REC");
		etf.setChildValue("VER_NO", (String) map.get("VER_NO"));
		etf.setChildValue("PRO_ID", (String) map.get("PRO_ID"));
		etf.setChildValue("UPD_LST", (String) map.get("UPD_LST"));
		etf.setChildValue("UPD_PAK", (String) map.get("UPD_PAK"));
		etf.setChildValue("VER_STS", (String) map.get("VER_STS"));
		mess.getETFBody().appendNode(etf);
		return 0;
	}

	/**
	 * Decides whether a new version may be started: writes UPLOAD_DIR, STAT ("NEW" or
	 * "HAVE_FAIL"), VER_NO, a NODE array with one entry per node and REC_NUM. Any failure is
	 * wrapped in a HiException, written to ERR_INF and rethrown.
	 */
	@SuppressWarnings("unchecked")
	public int GetNextVerInfo(HiATLParam argsMap, HiMessageContext ctx)
			throws HiException {

		HiMessage mess = ctx.getCurrentMsg();
		Logger log = HiLog.getLogger(mess);
		HiETF root = mess.getETFBody();
		HiDataBaseUtil db = ctx.getDataBaseUtil();
		argsMap.clear();
		try {
			File workspace = HiVersionRecord.getWorkspace();
			String HWORKDIR = HiTransactionUtils.getHIWORKDIR();
			String upload_dir = workspace.getAbsolutePath();
			// The workspace path is made relative to the work directory and wrapped in slashes,
			// e.g. workspace "/w/app/ver" with HWORKDIR "/w/app" gives "ver", then "/ver", then
			// "/ver/".
			upload_dir = StringUtils.removeStart(upload_dir, HWORKDIR);
			if (!upload_dir.startsWith("/")) {
				upload_dir = ("/" + upload_dir);
			}
			if (!upload_dir.endsWith("/")) {
				upload_dir = (upload_dir + "/");

			}
			root.setChildValue("UPLOAD_DIR", upload_dir);

			List<Map> list = queryNode(ctx);
			Map<String, String> map_ver = qryLastVersionInfo(ctx);

			List<Map> jrn_list = new ArrayList<Map>();
			List new_list = new ArrayList();
			// For each node, reads at most one active journal record for the last version; nodes
			// with no record are left out of jrn_list.
			if (!map_ver.isEmpty()) {
				boolean isComplete = true;
				String qry_ver_jnl = "select RG_NM,NODE_NM,VER_NO,MOD_DT,STS,OPR_ID,"
						+ "FIL_LST,OLD_PAK,ERR_INF from MNGTVERJRN"
						+ " where VER_NO = ? and JRN_STS = '1'"
						+ " and RG_NM = ? and NODE_NM = ?";
				String ver_no = map_ver.get("VER_NO");
				for (Map<String, String> map : list) {
					String rg_nm = map.get("RG_NM");
					String node_nm = map.get("NODE_NM");
					if (log.isInfoEnabled()) {
						log.info("Execute SQL:["
								+ HiTransactionUtils.analystSQL(qry_ver_jnl,
										new String[] { ver_no, rg_nm, node_nm })
								+ "]");
					}

					HashMap hashmap = db.readRecordBind(qry_ver_jnl,
							new String[] { ver_no, rg_nm, node_nm });
					if (hashmap.isEmpty()) {
						isComplete = false;
					} else
						jrn_list.add(hashmap);
				}

				VersionNo verno = new VersionNo(map_ver.get("VER_NO"));

				boolean isAllSuccess = true;
				// The version counts as fully applied only if every found journal matches the
				// version number and has STS "1" or "5", and no node lacks a journal.
				for (int i = 0; i < jrn_list.size(); i++) {
					Map<String, String> map = jrn_list.get(i);
					VersionNo jnl_ver = new VersionNo(map.get("VER_NO"));
					if (!StringUtils.equals(verno.toString(),
							jnl_ver.toString())) {
						isAllSuccess = false;
						break;
					}
					if ((!map.get("STS").equals("1"))
							&& (!map.get("STS").equals("5"))) {
						isAllSuccess = false;
						break;
					}
				}
				if (list.size() > jrn_list.size()) {
					isAllSuccess = false;
				}
				// On success the next version number is offered; otherwise the current version's
				// number, update list, package and PRO_ID are sent back unchanged.
				if (isAllSuccess) {
					root.setChildValue("STAT", "NEW");
					VersionNo ver = new VersionNo();
					ver.setVersionNo(map_ver.get("VER_NO"));
					ver = ver.nextVerNo();
					root.setChildValue("VER_NO", ver.toString());
				} else {
					root.setChildValue("STAT", "HAVE_FAIL");
					root.setChildValue("VER_NO", map_ver.get("VER_NO"));
					root.setChildValue("UPD_LST", map_ver.get("UPD_LST"));
					root.setChildValue("UPD_PAK", map_ver.get("UPD_PAK"));
					root.setChildValue("PRO_ID", map_ver.get("PRO_ID"));
				}
			} else {
				// With no version rows at all, numbering starts at "1.0.0".
				root.setChildValue("VER_NO", "1.0.0");
				root.setChildValue("STAT", "NEW");
			}

			// Three ways to build the node rows: every node has a journal, so journal rows are
			// used directly; no node has one, so node rows get blank placeholders; or a mix, where
			// each node is matched to a journal by RG_NM and NODE_NM ignoring case. With no nodes
			// both lists are empty and nothing is written.
			if (list.size() == jrn_list.size()) {
				new_list = jrn_list;
			} else if (jrn_list.isEmpty()) {
				new_list = new ArrayList();
				for (Iterator iterator = list.iterator(); iterator.hasNext();) {
					Map map = (Map) iterator.next();
					map.put("VER_NO", " ");
					map.put("MOD_DT", " ");
					map.put("MOD_TM", " ");
					map.put("STS", " ");
					new_list.add(map);
				}
			} else {
				new_list = new ArrayList();
				for (Iterator iterator = list.iterator(); iterator.hasNext();) {
					Map map = (Map) iterator.next();
					boolean isContaint = false;
					for (Iterator iterator1 = jrn_list.iterator(); iterator1
							.hasNext();) {
						Map jrnMap = (Map) iterator1.next();

						if ((StringUtils.equalsIgnoreCase((String) map
								.get("RG_NM"), (String) jrnMap.get("RG_NM")))
								&& (StringUtils.equalsIgnoreCase((String) map
										.get("NODE_NM"), (String) jrnMap
										.get("NODE_NM")))) {
							isContaint = true;
							new_list.add(jrnMap);
							break;
						}
					}
					if (!isContaint) {
						map.put("VER_NO", " ");
						map.put("MOD_DT", " ");
						map.put("MOD_TM", " ");
						map.put("STS", " ");
						new_list.add(map);
					}
				}
			}
			// Array entries are numbered from 1, so i ends one past the list size; for 3 rows the
			// loop stops at i = 4 and REC_NUM is "3".
			int i = 0;
			for (i = 1; i <= new_list.size(); i++) {
				Map<String, String> map = (Map) new_list.get(i - 1);
				HiETF nodetf = root.addArrayNode("NODE", i);
				nodetf.setChildValue("RG_NM", map.get("RG_NM"));
				nodetf.setChildValue("NODE_NM", map.get("NODE_NM"));
				nodetf.setChildValue("VER_NO", map.get("VER_NO"));
				nodetf.setChildValue("MOD_DT", map.get("MOD_DT"));
				nodetf.setChildValue("MOD_TM", map.get("MOD_TM"));
				nodetf.setChildValue("STS", map.get("STS"));
				nodetf.setChildValue("ERR_INF", map.get("ERR_INF"));
			}
			root.setChildValue("REC_NUM", Integer.toString(i - 1));
			return 0;
		} catch (Exception e) {
			HiException hie = new HiException(e);
			root.setChildValue("ERR_INF", hie.getAppMessage());
			throw hie;
		}
	}

	/**
	 * Returns the active journal row with the highest VER_NO for one region and node, or an empty
	 * map if there is none. Because before() is strict, equal versions keep the earlier row, and
	 * an unparseable VER_NO becomes a HiException.
	 */
	@SuppressWarnings("unchecked")
	public Map qryLastestVerJRN(HiMessageContext ctx, String rg_nm,
			String node_nm) throws HiException {

		HiMessage mess = ctx.getCurrentMsg();
		Logger log = HiLog.getLogger(mess);
		HiDataBaseUtil db = ctx.getDataBaseUtil();
		String qry_ver_jnl = "select RG_NM,NODE_NM,VER_NO,MOD_DT,STS,OPR_ID,"
				+ "FIL_LST,OLD_PAK,ERR_INF from MNGTVERJRN where JRN_STS = '1'"
				+ " and RG_NM = ? and NODE_NM = ?";

		if (log.isInfoEnabled()) {
			log.info("Execute SQL:["
					+ HiTransactionUtils.analystSQL(qry_ver_jnl, new String[] {
							rg_nm, node_nm }) + "]");
		}

		List<Map> list = db.execQueryBind(qry_ver_jnl, new String[] { rg_nm,
				node_nm });
		if (list.isEmpty()) {
			return new HashMap();
		}
		Map<String, String> map = list.get(0);
		for (Iterator iterator = list.iterator(); iterator.hasNext();) {
			Map obj = (Map) iterator.next();
			try {
				VersionNo last_ver = new VersionNo(map.get("VER_NO"));
				VersionNo ver = new VersionNo((String) obj.get("VER_NO"));
				if (last_ver.before(ver)) {
					last_ver = ver;
					map = obj;
				}
			} catch (VersionNo.VersionException e) {
				throw new HiException(e);
			}
		}

		return map;
	}

	/**
	 * Writes each latest journal row as REC_1 … REC_n, copying every column, plus REC_NUM; returns
	 * 2 with ERR_INF "no journal record" when the list is empty.
	 */
	public int GetLastestUPDJRN(HiATLParam argsMap, HiMessageContext ctx)
			throws HiException {

		HiMessage mess = ctx.getCurrentMsg();
		Logger log = HiLog.getLogger(mess);
		HiETF etf = mess.getETFBody();

		try {
			int i = 0;
			List<Map> new_list = qryLastestVerJRN(ctx);
			if (new_list.isEmpty()) {
				mess.getETFBody().setChildValue("ERR_INF", "no journal record");
				return 2;
			}
			for (Map map : new_list) {
				i++;
				etf.addNode("REC_" + i);
				for (Iterator<String> iter = map.keySet().iterator(); iter
						.hasNext();) {
					String key = iter.next();
					try {
						// A null column value makes toString throw, and the catch below writes " "
						// in its place.
						String str = map.get(key).toString();
						etf.getChildNode("REC_" + i).setChildValue(key,
								str == null ? " " : str);
					} catch (NullPointerException e) {
						etf.getChildNode("REC_" + i).setChildValue(key, " ");
					}
				}
			}
			etf.setChildValue("REC_NUM", Integer.toString(i));
			return 0;
		} catch (Exception e) {
			HiException hie = new HiException(e);
			mess.getETFBody().setChildValue("ERR_INF", hie.getAppMessage());
			throw hie;
		}
	}

	/**
	 * Passing null makes the overload look up the last version itself.
	 */
	public List<Map> qryLastestVerJRN(HiMessageContext ctx) throws HiException {
		return qryLastestVerJRN(ctx, null);
	}

	/**
	 * Returns the active journals for the given version when there are at least as many as cached
	 * nodes; otherwise falls back to all active journals, keeping one row per (RG_NM, NODE_NM)
	 * with the highest VER_NO. An empty result is returned when there is no version or no journal.
	 * FIL_LST of every returned row is replaced with its expanded file list.
	 */
	@SuppressWarnings("unchecked")
	public List<Map> qryLastestVerJRN(HiMessageContext ctx,
			Map<String, String> map_ver) throws HiException {
		Logger log = HiLog.getLogger(ctx.getCurrentMsg());
		HiDataBaseUtil db = ctx.getDataBaseUtil();
		List<Map> new_list = new ArrayList<Map>();
		if ((map_ver == null) || (map_ver.isEmpty())) {
			map_ver = qryLastVersionInfo(ctx);
			if (map_ver.isEmpty()) {
				return new_list;
			}
		}
		String qry_upd_jnl = "select RG_NM,NODE_NM,VER_NO,MOD_DT,STS,OPR_ID,FIL_LST,OLD_PAK,ERR_INF from MNGTVERJRN where VER_NO = ? and JRN_STS = '1'";
		String qry_all_jnl = "select RG_NM,NODE_NM,VER_NO,MOD_DT,STS,OPR_ID,FIL_LST,OLD_PAK,ERR_INF from MNGTVERJRN where JRN_STS = '1'";

		List<Map> list = null;

		if (log.isInfoEnabled()) {
			log.info("Execute SQL:["
					+ HiTransactionUtils.analystSQL(qry_upd_jnl,
							new String[] { map_ver.get("VER_NO") }) + "]");
		}

		list = db.execQueryBind(qry_upd_jnl,
				new String[] { map_ver.get("VER_NO") });

		// Refreshes nod_list so the size comparison below uses current node rows.
		queryNode(ctx);

		if ((list.isEmpty()) || (list.size() < nod_list.size())) {
			if (log.isInfoEnabled()) {
				log.info("Execute SQL:[" + qry_all_jnl + "]");
			}

			list = db.execQuery(qry_all_jnl);
			if (list.isEmpty()) {
				if (log.isInfoEnabled()) {
					log.info("no update record");
				}
				return new_list;
			}

			for (Iterator iterator = list.iterator(); iterator.hasNext();) {
				Map obj = (Map) iterator.next();
				boolean iscontain = false;
				for (Map new_map : new_list) {
					if ((StringUtils.equals(new_map.get("RG_NM").toString(),
							obj.get("RG_NM").toString()))
							&& (StringUtils.equals(new_map.get("NODE_NM")
									.toString(), obj.get("NODE_NM").toString()))) {
						iscontain = true;

						VersionNo new_ver = new VersionNo();
						VersionNo ver = new VersionNo();
						try {
							new_ver.setVersionNo(new_map.get("VER_NO")
									.toString());
							ver.setVersionNo(obj.get("VER_NO").toString());
						} catch (VersionNo.VersionException e) {
							throw new HiException(e);
						}
						// The newer row replaces the old one; the break right after keeps the
						// enhanced for from going on over the list it just changed. Equal versions
						// keep the row found first.
						if (ver.after(new_ver)) {
							new_list.remove(new_map);
							new_list.add(obj);
						}
						break;
					}
				}

				if (!iscontain) {
					new_list.add(obj);
				}
			}
		} else {
			new_list.addAll(list);
		}
		for (Map<String, String> map : new_list) {
			String fil_lst_id = map.get("FIL_LST");
			String file_list = parseFileListID(ctx, fil_lst_id);
			map.put("FIL_LST", file_list);
		}
		return new_list;
	}

	/**
	 * Expands a file-list id into one "UPD_FIL|MOD_DT|FIL_SIZE;" segment per MNGTVERFIL row, e.g.
	 * two rows give "f1|d1|s1;f2|d2|s2;". A null, blank or "none" id (any case) is returned
	 * trimmed as is, and an id with no rows yields "none".
	 */
	private static String parseFileListID(HiMessageContext ctx, String fil_lst_id)
			throws HiException {
		HiMessage mess = ctx.getCurrentMsg();
		HiDataBaseUtil db = ctx.getDataBaseUtil();
		Logger log = HiLog.getLogger(mess);
		String qry_fil_lst = "select UPD_FIL,MOD_DT,FIL_SIZE from MNGTVERFIL where FIL_LST_ID = ?";
		fil_lst_id = StringUtils.trim(fil_lst_id);
		if ((StringUtils.isBlank(fil_lst_id))
				|| (StringUtils.equalsIgnoreCase(fil_lst_id, "none"))) {
			return fil_lst_id;
		}
		if (log.isInfoEnabled()) {
			log.info("Execute SQL:["
					+ HiTransactionUtils
							.analystSQL(qry_fil_lst, new String[] { fil_lst_id })
					+ "]");
		}

		List<Map> lis = db.execQueryBind(qry_fil_lst,
				new String[] { fil_lst_id });

		if (lis.isEmpty()) {
			return "none";
		}
		String file_list = "";
		for (Map<String, String> file_pro : lis) {
			file_list = file_list + file_pro.get("UPD_FIL") + "|";
			file_list = file_list + file_pro.get("MOD_DT") + "|";
			file_list = file_list + file_pro.get("FIL_SIZE") + ";";
		}
		return file_list;
	}

	/**
	 * Scans every MNGTVERINF row and returns the one with the highest VER_NO, with a rule for rows
	 * whose VER_STS is "1": such a row is passed over only when HiVersionRecord.checkVersionInfo
	 * returns true for it, and then its map gets VER_STS "2". Example: 1.0.1 (status "1") then
	 * 1.0.2 picks 1.0.2 if the check on 1.0.1 passes, else keeps 1.0.1. Returns an empty map for
	 * an empty table.
	 */
	@SuppressWarnings("unchecked")
	public static Map qryLastVersionInfo(HiMessageContext ctx)
			throws HiException {
		HiMessage mess = ctx.getCurrentMsg();
		Logger log = HiLog.getLogger(mess);
		HiDataBaseUtil db = ctx.getDataBaseUtil();

		String sql_query_verNo = "select VER_NO,PRO_ID,UPD_LST,UPD_PAK,VER_STS,ROL_FLAG from MNGTVERINF";
		if (log.isInfoEnabled()) {
			log.info("Execute SQL:[" + sql_query_verNo + "]");
		}
		List<Map> list = db.execQuery(sql_query_verNo);

		if (list.isEmpty()) {
			return new HashMap();
		}
		Map<String, String> map = list.get(0);
		// A fresh instance is passed to the check, so it uses its own node cache rather than any
		// caller's.
		HiVersionQuery hiverqry = new HiVersionQuery();
		try {
			for (Iterator iterator = list.iterator(); iterator.hasNext();) {
				Map obj = (Map) iterator.next();
				VersionNo last_ver = new VersionNo(map.get("VER_NO"));
				VersionNo ver = new VersionNo((String) obj.get("VER_NO"));
				if (last_ver.before(ver)) {
					if ("1".equals(map.get("VER_STS"))) {
						boolean b = HiVersionRecord.checkVersionInfo(
								last_ver.toString(), ctx, hiverqry);
						if (b) {
							map.put("VER_STS", "2");
							last_ver = ver;
							map = obj;
						}
					} else {
						last_ver = ver;
						map = obj;
					}
				} else if ((last_ver.after(ver))
						&& ("1".equals(obj.get("VER_STS")))) {
					boolean b = HiVersionRecord.checkVersionInfo(
							ver.toString(), ctx, hiverqry);
					if (b) {
						obj.put("VER_STS", "2");
					} else {
						last_ver = ver;
						map = obj;
					}
				}
			}
			return map;
		} catch (VersionNo.VersionException e) {
			throw new HiException(e);
		}
	}

	/**
	 * Reads REC_NUM and REC_1 … REC_n already in the message body and replaces each FIL_LST id
	 * with its expanded list; a missing or non-numeric REC_NUM makes parseInt throw.
	 */
	@SuppressWarnings("unchecked")
	public static int ParseFileList(HiATLParam argsMap, HiMessageContext ctx)
			throws HiException {
		HiMessage mess = ctx.getCurrentMsg();
		HiETF root = mess.getETFBody();
		List new_list = new ArrayList();
		int num = Integer.parseInt(root.getChildValue("REC_NUM"));

		for (int i = 1; i <= num; i++) {
			HiETF rec = root.getChildNode("REC_" + i);
			String list_id = rec.getChildValue("FIL_LST");
			String fil_lst = parseFileListID(ctx, list_id);
			rec.setChildValue("FIL_LST", fil_lst);
		}
		return 0;
	}
}
