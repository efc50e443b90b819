/*
 * Manages version rollback across region/node pairs. GetRollbackType reads the active journal rows
 * for a version and all node rows into instance fields, then picks ADD_VER or DEL_VER. It must run
 * before CallRollback on the same instance, which walks those fields, writes MNGTVERJRN rows and
 * sends one request per node through callThirdTransfer. The static RollbackUpdate works from a
 * message's INFO fields: it checks the backup package's path and MD5, then either runs a
 * RollbackUpdate from it or reports the file list in conf/icsver. The fields ver_no, upd_pak and
 * last_ver pass values between helpers during a call, and synchronized keeps calls on one instance
 * from interleaving.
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
import com.brinofen.version.RollbackUpdate;
import com.brinofen.version.info.DataCont;
import com.brinofen.version.info.VersionNo;
import com.brinofen.version.utils.CalendarUtils;
import com.brinofen.version.utils.Encrypt;
import com.brinofen.version.utils.HiTransactionUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class HiRollbackUpdate {

    /**
     * Active MNGTVERJRN rows (RG_NM, NODE_NM, STS, OLD_PAK, OLD_PAK_MD5) for ver_no, set by
     * GetRollbackType and read by CallRollback; CallRollback also writes OLD_PAK and OLD_PAK_MD5
     * back into these row maps.
     */
    private List             list_jnl;

    /**
     * All MNGTNODINF rows, set by GetRollbackType; CallRollback reads them for each node's
     * address, workspace and work directory.
     */
    private List             list_nod;

    private String           ver_no;

    /**
     * Cache for getUPDPAK; CallRollback resets it to null so a new VER_NO triggers a fresh lookup.
     */
    private String           upd_pak;

    /**
     * Set by isFirstRollback to the latest version's VER_NO; insertVersionInfo may replace it with
     * the next version number, and ADD_VER journal rows are written under it.
     */
    private String           last_ver;
    
    /**
     * Static synchronized locks on the class, so concurrent calls can't overwrite each other's
     * entries in the static DataCont.map. Returns 0 after a rollback run from the backup, or 2
     * when an old_ backup already exists and FIL_LST comes from the icsver file.
     */
    public static synchronized int RollbackUpdate(HiATLParam args, HiMessageContext ctx) throws HiException {
        HiMessage mess = ctx.getCurrentMsg();
        HiLog.getLogger(mess);
        HiETF root = mess.getETFBody();
        
        HiETF info = root.getChildNode("INFO");
        String workdir = info.getChildValue("WORKDIR");
        String node_nm = info.getChildValue("NODE_NM");
        if (!workdir.startsWith("/")) {
            throw new HiException(new Exception("illegal WORK_DIR"));
        }
        String workspace = info.getChildValue("WORKSPACE");
        String old_pak = info.getChildValue("OLD_PAK");
        String old_pak_md5 = info.getChildValue("OLD_PAK_MD5");

        // The workspace is resolved under the HWORKDIR environment directory, the same base that
        // isInside checks against below.
        DataCont.map.put("WORKSPACE", System.getenv("HWORKDIR") + "/" + workspace);
        DataCont.map.put("FILELIST", old_pak);
        DataCont.map.put("WORKDIR", workdir);
        DataCont.map.put("NODE_NM", node_nm);

        File pack = new File(DataCont.map.get("WORKSPACE") + "/" + old_pak);

        try {
            File base = new File(System.getenv("HWORKDIR") + "/");
            // Blocks workspace or OLD_PAK values containing ".." or links from resolving outside
            // HWORKDIR before the file is hashed.
            if (!isInside(base, pack)) {
                throw new IOException("illegal backup file path:" + pack.getPath());
            }
            // Hex case is ignored, so an upper-case MD5 in the request still matches the value
            // Encrypt returns.
            if (!StringUtils.equalsIgnoreCase(old_pak_md5, Encrypt.getFileMd5(pack))) {
                throw new IOException("backup file have been injure:" + pack.getAbsolutePath());
            }
        } catch (Exception e) {
            // The catch also receives the IOExceptions thrown just above, so ERR_INF always holds
            // the reason before the exception is rethrown.
            root.setChildValue("ERR_INF", e.getMessage());
            throw new HiException(e);
        }

        // The old_ copy sits in the same directory as the package; whether it exists selects which
        // branch runs below.
        File old = new File(pack.getParentFile() + "/old_" + pack.getName());

        RollbackUpdate rollback = new RollbackUpdate();
        try {
            if (!old.exists()) {
                rollback.setBackupPack(old);
                rollback.run();
                String list = rollback.getListContent();
                // An empty list from the run is reported as "0", so FIL_LST is never blank on this
                // path.
                if (StringUtils.isEmpty(list)) list = "0";
                info.setChildValue("FIL_LST", list);
                info.setChildValue("OLD_PAK", old.getName());
                // The MD5 is taken after run, so it reflects the file at the old_ path as run left
                // it, and is returned with the new OLD_PAK name.
                info.setChildValue("OLD_PAK_MD5", Encrypt.getFileMd5(old));
                return 0;
            }

            File rec_ver = new File(workdir + "/conf/icsver");
            FileReader fil_reader = null;
            BufferedReader reader = null;
            try {
                fil_reader = new FileReader(rec_ver);
                reader = new BufferedReader(fil_reader);
                // The first line is read and discarded; FIL_LST takes the second line of
                // conf/icsver.
                String line = reader.readLine();
                line = reader.readLine();
                info.setChildValue("FIL_LST", line);
            }
            catch (IOException e) {
                throw new HiException(e);
            }
            finally {
                try {
                    if (reader != null) reader.close();
                    if (fil_reader != null) fil_reader.close();
                }
                catch (IOException e) {
                    throw new HiException(e);
                }
            }
            info.setChildValue("OLD_PAK", old.getName());
            info.setChildValue("OLD_PAK_MD5", Encrypt.getFileMd5(old));
            // The whole try is wrapped so that any failure, including one from getFileMd5, also
            // fills ERR_INF.
            return 2;
        } catch (Exception e) {
            HiException hie = new HiException(e);
            root.setChildValue("ERR_INF", hie.getAppMessage());
            throw hie;
        }
    }

    /**
     * Builds one request map per row in list_jnl, filled by a prior GetRollbackType on this
     * instance, then handles each according to ROLL_TYP. ADD_VER reverts to the latest version,
     * possibly creating a new version row; DEL_VER retires the journal rows of VER_NO.
     */
    public synchronized int CallRollback(HiATLParam args, HiMessageContext ctx) throws HiException {
        HiMessage mess = ctx.getCurrentMsg();
        Logger log = HiLog.getLogger(mess);
        HiDataBaseUtil db = ctx.getDataBaseUtil();
        HiETF root = mess.getETFBody();
        
        List<Map> list_rollback = new ArrayList<Map>();

        try {
            String roll_typ = HiArgUtils.getStringNotNull(args, "ROLL_TYP");
            ver_no = HiArgUtils.getStringNotNull(args, "VER_NO");
            upd_pak = null;
            root.setChildValue("ROLL_TYP", roll_typ);
            root.setChildValue("VER_NO", ver_no);
            
            String usr_id = root.getChildValue("USR_ID");
            HiETF syscfg = HiTransactionUtils.getSyscfgInfo();
            HiETF mngver = syscfg.getChildNode("OMNGVERA");
            // Every request map carries LSN_IP from this config node, so a missing _IP stops the
            // call before any database change.
            if (!mngver.isExist("_IP"))
                throw new HiException(new Exception("Config information err: no IP"));

            for (Object jnl : list_jnl) {
                Map<String, String> map_jnl = (Map<String, String>) jnl;
                String rg_jnl = map_jnl.get("RG_NM");
                String node_jnl = map_jnl.get("NODE_NM");

                // The pack name of this call's VER_NO is looked up once and reused for every row.
                upd_pak = getUPDPAK(ctx);
                // Example: RG_NM "R1", NODE_NM "N2", UPD_PAK "p.tar" gives "R1_N2_p.tar", the name
                // that is looked up in the journal.
                String old_pak = rg_jnl + "_" + node_jnl + "_" + upd_pak;
                String old_pak_md5 = getOLDPAKMD5(ctx, old_pak, rg_jnl, node_jnl);

                // No journal row with that package name for this version and node clears OLD_PAK,
                // so the request carries empty OLD_PAK and OLD_PAK_MD5.
                if (old_pak_md5.length() == 0) old_pak = "";
                map_jnl.put("OLD_PAK", old_pak);
                map_jnl.put("OLD_PAK_MD5", old_pak_md5);

                Map<String, String> roll_map = new HashMap<String, String>();
                roll_map.put("RG_NM", rg_jnl);
                roll_map.put("NODE_NM", node_jnl);
                roll_map.put("OLD_PAK", map_jnl.get("OLD_PAK"));
                roll_map.put("OLD_PAK_MD5", map_jnl.get("OLD_PAK_MD5"));
                roll_map.put("LSN_PORT", syscfg.getChildNode("S.LSNSVR").getChildValue("_PORT"));
                roll_map.put("LSN_IP", mngver.getChildValue("_IP"));
                roll_map.put("UPD_STS", map_jnl.get("STS"));

                // Only the first node row matching region and node case-insensitively is used;
                // with no match, IP, PORT, WORKSPACE and WORKDIR are absent from the map.
                for (Object nod : list_nod) {
                    Map<String, String> map_nod = (Map<String, String>) nod;
                    String rg_nod = map_nod.get("RG_NM");
                    String node_nod = map_nod.get("NODE_NM");
                    if (StringUtils.equalsIgnoreCase(rg_jnl, rg_nod)
                            && StringUtils.equalsIgnoreCase(node_nod, node_jnl)) {
                        roll_map.put("IP", map_nod.get("NODE_IP"));
                        roll_map.put("PORT", map_nod.get("NODE_PORT"));
                        roll_map.put("WORKSPACE", map_nod.get("REM_WSP"));
                        roll_map.put("WORKDIR", map_nod.get("WORK_DIR"));
                        break;
                    }
                }
                list_rollback.add(roll_map);
            }

            // INFO must exist before the loops, because JRN_NO and callThirdTransfer write into
            // the root's INFO child.
            root.appendNode("INFO");
            CalendarUtils cal = CalendarUtils.getInstance();
            List<String> var_list = new ArrayList<String>();
            String recordJRN = "insert into MNGTVERJRN(JRN_NO,RG_NM,VER_NO,MOD_DT,OPR_ID,STS,NODE_NM)values(?,?,?,?,?,?,?)";
            // Deactivates the active journal row for one region, version and node; binding order
            // is RG_NM, VER_NO, NODE_NM.
            String inviableRecord = "update MNGTVERJRN set JRN_STS = '0' where RG_NM = ? and VER_NO = ? and NODE_NM = ? and JRN_STS = '1'";

            if (roll_typ.equals("ADD_VER")) {
                // When the latest version isn't already a rollback version (VER_STS 1, ROL_FLAG
                // 2), a new one is inserted and last_ver advances to it. Later ADD_VER calls then
                // reuse that row rather than creating another.
                boolean isFirst = isFirstRollback(ctx);
                if (isFirst) insertVersionInfo(ctx);
                for (Map<String, String> map : list_rollback) {
                    boolean isSend = true;
                    String node_nm = map.get("NODE_NM");
                    // On a repeat rollback each node's active row under last_ver is checked: STS
                    // "5" skips the node, any other state (or no row) deactivates it before a new
                    // row is written.
                    if (!isFirst) {
                        String query_jnl_form_ver = "select STS from MNGTVERJRN where ver_no = ? and RG_NM = ? and NODE_NM = ? and JRN_STS = '1'";
                        if (log.isInfoEnabled()) log.info("Execute SQL:["
                                + HiTransactionUtils.analystSQL(query_jnl_form_ver, last_ver, map.get("RG_NM"),
                                        node_nm) + "]");
                        HashMap<String, String> hashmap = db.readRecordBind(
                                query_jnl_form_ver, new String[] { last_ver, map.get("RG_NM"), node_nm });
                        if (!hashmap.isEmpty()) {
                            String sts = hashmap.get("STS");
                            if (StringUtils.equals(sts, "5")) {
                                isSend = false;
                            }
                        }
                        if (isSend) {
                            if (log.isInfoEnabled()) log.info("Execute SQL:["
                                    + HiTransactionUtils.analystSQL(inviableRecord, map.get("RG_NM"), last_ver, node_nm)
                                    + "]");
                            db.execUpdateBind(inviableRecord, new String[] { map.get("RG_NM"), last_ver, node_nm });
                        }
                    }
                    if (isSend) {
                        // JRN_NO is placed in INFO before the transfer so the called transaction
                        // sees the same number as the journal row inserted after it.
                        String jrn_no = HiVersionRecord.getJournalNo(db);
                        root.getChildNode("INFO").setChildValue("JRN_NO", jrn_no);
                        callThirdTransfer(ctx, map);
                        // var_list is reused per node, so it is cleared and refilled in the column
                        // order of recordJRN.
                        var_list.clear();
                        var_list.add(jrn_no);
                        var_list.add(map.get("RG_NM"));
                        var_list.add(last_ver);
                        var_list.add(cal.toString());
                        var_list.add(usr_id);
                        var_list.add("4");
                        var_list.add(node_nm);
                        if (log.isInfoEnabled()) log.info("Execute SQL:[" + HiTransactionUtils.analystSQL(recordJRN, var_list)
                                + "]");
                        int i = db.execUpdateBind(recordJRN, var_list);
                        if (i < 1) {
                            if (log.isInfoEnabled()) log.info("update version journal fail");
                        }
                    }
                }
            } else {
                for (Map<String, String> map : list_rollback) {

                    String node_nm = map.get("NODE_NM");
                    String sts = map.get("UPD_STS");
                    if (log.isInfoEnabled()) log.info("Execute SQL:["
                            + HiTransactionUtils.analystSQL(inviableRecord, map.get("RG_NM"), ver_no, node_nm) + "]");
                    // The count of deactivated rows is kept in i, which the STS "2" branch uses to
                    // decide whether to check for leftover rows.
                    int i = db.execUpdateBind(inviableRecord, new String[] { map.get("RG_NM"), ver_no, node_nm });

                    // Nodes whose update status is "2" get no transfer and no new journal row.
                    // Once the last active row for VER_NO is retired, its MNGTVERINF row is
                    // deleted too.
                    if ("2".equals(sts)) {
                        String query_jnl = "select STS from MNGTVERJRN where VER_NO = ? and JRN_STS = '1'";
                        String delete_verinf = "delete from MNGTVERINF where VER_NO = ?";
                        if (i > 0) {
                            if (log.isInfoEnabled()) log.info("Execute SQL:[" + HiTransactionUtils.analystSQL(query_jnl, ver_no)
                                    + "]");
                            List lst = db.execQueryBind(query_jnl, new String[] { ver_no });
                            if (lst.isEmpty()) {
                                if (log.isInfoEnabled())
                                    log.info("Execute SQL:[" + HiTransactionUtils.analystSQL(delete_verinf, ver_no)
                                            + "]");
                                db.execUpdateBind(delete_verinf, new String[] { ver_no });
                            }
                        }
                        continue;
                    }

                    String jrn_no = HiVersionRecord.getJournalNo(db);
                    root.getChildNode("INFO").setChildValue("JRN_NO", jrn_no);
                    callThirdTransfer(ctx, map);
                    var_list.clear();
                    var_list.add(jrn_no);
                    var_list.add(map.get("RG_NM"));
                    var_list.add(ver_no);
                    var_list.add(cal.toString());
                    var_list.add(usr_id);
                    var_list.add("4");
                    var_list.add(node_nm);
                    if (log.isInfoEnabled()) log.info("Execute SQL:[" + HiTransactionUtils.analystSQL(recordJRN, var_list)
                            + "]");
                    i = db.execUpdateBind(recordJRN, var_list);
                    if (i < 1) {
                        if (log.isInfoEnabled()) log.info("update version journal fail");
                    }
                }
            }

            return 0;

        } catch (Exception e) {
            HiException hie = new HiException(e);
            root.setChildValue("ERR_INF", hie.getAppMessage());
            throw hie;
        }

    }

    /**
     * Stores ADD_VER in ROLL_TYP only if each node in MNGTNODINF has a matching journal row with
     * STS "1" or numeric ≥ 4. The rows are scanned in order, and a row with another STS reached
     * before the match ends the scan as DEL_VER. Example: nodes A, B with rows A STS 4, B STS 1
     * gives ADD_VER; a node C with no row gives DEL_VER. No node rows at all also gives ADD_VER.
     * Also fills list_jnl and list_nod for CallRollback.
     */
    public synchronized int GetRollbackType(HiATLParam args, HiMessageContext ctx) throws HiException {
        HiMessage mess = ctx.getCurrentMsg();
        Logger log = HiLog.getLogger(mess);
        HiDataBaseUtil db = ctx.getDataBaseUtil();

        String qry_updjnl = "select RG_NM,NODE_NM,STS,OLD_PAK,OLD_PAK_MD5 from MNGTVERJRN where VER_NO = ? and JRN_STS = '1'";
        String qry_node = "select RG_NM,NODE_NM,NODE_IP,NODE_PORT,REM_WSP,WORK_DIR from MNGTNODINF";

        try {
            ver_no = HiArgUtils.getStringNotNull(args, "VER_NO");
            if (log.isInfoEnabled()) log.info("Execute SQL:[" + HiTransactionUtils.analystSQL(qry_updjnl, ver_no) + "]");
            list_jnl = db.execQueryBind(qry_updjnl, new String[] { ver_no });

            if (log.isInfoEnabled()) log.info("Execute SQL:[" + qry_node + "]");
            list_nod = db.execQuery(qry_node);

            boolean isVerNoAdd = true;
            for (Object nod : list_nod) {
                boolean isContain = false;
                Map<String, String> map_nod = (Map<String, String>) nod;
                String rg_nod = map_nod.get("RG_NM");
                String node_nod = map_nod.get("NODE_NM");
                for (Object jnl : list_jnl) {
                    Map<String, String> map_jnl = (Map<String, String>) jnl;
                    String rg_jnl = map_jnl.get("RG_NM");
                    String node_jnl = map_jnl.get("NODE_NM");
                    // The "1" test comes first, so parseInt runs only for other STS values.
                    if ("1".equals(map_jnl.get("STS")) || Integer.parseInt(map_jnl.get("STS")) >= 4) {
                        if (StringUtils.equalsIgnoreCase(rg_jnl, rg_nod)
                                && StringUtils.equalsIgnoreCase(node_nod, node_jnl)) {
                            isContain = true;
                            break;
                        }
                    }
                    else {
                        isVerNoAdd = false;
                        break;
                    }
                }
                // A break inside the journal loop exits only that loop, so the outer loop must
                // stop here too.
                if (!isVerNoAdd) {
                    break;
                }
                if (!isContain) {
                    isVerNoAdd = false;
                    break;
                }
            }
            
            if (isVerNoAdd) {
                mess.getETFBody().setChildValue("ROLL_TYP", "ADD_VER");
                return 0;
            }
            else {
                mess.getETFBody().setChildValue("ROLL_TYP", "DEL_VER");
                return 0;
            }
            
        } catch (HiException e) {
            mess.getETFBody().setChildValue("ERR_INF", e.getAppMessage());
            throw e;
        }
    }
    
    /**
     * Compares canonical paths, so "..", "." and links are resolved first. A trailing separator is
     * added so a base "/opt/h" becomes "/opt/h/": "/opt/h/ws/../x.pak" passes as "/opt/h/x.pak",
     * while "/opt/hx/a" fails.
     */
    private static boolean isInside(File base, File file) throws IOException {
        String basePath = base.getCanonicalPath();
        if (!basePath.endsWith(File.separator)) basePath += File.separator;
        return file.getCanonicalPath().startsWith(basePath);
    }

    /**
     * Copies every map entry except IP and PORT (in any case) into INFO, then calls the
     * transaction with IP and PORT as its target. The return value is ignored by both callers.
     */
    private int callThirdTransfer(HiMessageContext ctx , Map<String, String> map) throws HiException {
        HiMessage mess = ctx.getCurrentMsg();
        HiETF info = mess.getETFBody().getChildNode("INFO");
        Iterator<String> iter = map.keySet().iterator();
        while(iter.hasNext()){
            String key = iter.next();
            if (!StringUtils.equalsIgnoreCase("IP", key) && !StringUtils.equalsIgnoreCase("PORT", key)) {
                info.setChildValue(key, map.get(key));
            }
        }
        return HiTransactionUtils.CallThirdTrancation("4717103", "OMNGUPDA", ctx, map.get("IP"), map.get("PORT"));
    }
    
    /**
     * Returns false only when the latest version has VER_STS "1" and ROL_FLAG "2"; always sets
     * last_ver as a side effect.
     */
    private boolean isFirstRollback(HiMessageContext ctx) throws HiException {

        Map<String, String> _last_ver = HiVersionQuery.qryLastVersionInfo(ctx);
        this.last_ver = _last_ver.get("VER_NO");
        String ver_sts = _last_ver.get("VER_STS");
        String rol_flag = _last_ver.get("ROL_FLAG");
        if (StringUtils.equals("1", ver_sts) && StringUtils.equals("2", rol_flag)) return false;
        return true;
    }
    
    private void insertVersionInfo(HiMessageContext ctx) throws HiException {
        HiMessage mess = ctx.getCurrentMsg();
        Logger log = HiLog.getLogger(mess);
        HiDataBaseUtil db = ctx.getDataBaseUtil();
        HiETF root = mess.getETFBody();

        // Takes the root's VER_NO, which CallRollback set to the version being rolled back, and
        // reuses its PRO_ID for the new row.
        String old_ver = root.getChildValue("VER_NO");
        String qry_pro_id = "select PRO_ID from mngtverinf where ver_no = ?";

        if (log.isInfoEnabled())
            log.info("Execute SQL:[" + HiTransactionUtils.analystSQL(qry_pro_id, old_ver) + "]");
        Map<String, String> pro_map = db.readRecordBind(qry_pro_id, new String[] { old_ver });
        String pro_id = pro_map.get("PRO_ID");

        root.setChildValue("OLD_VER", old_ver);
        try {
            // last_ver is replaced by the next number after the latest version, and the root's
            // VER_NO is overwritten with it.
            last_ver = new VersionNo(last_ver).nextVerNo().getVersionNo();
        } catch (VersionNo.VersionException e) {
            throw new HiException(e);
        }

        root.setChildValue("VER_NO", last_ver);

        String insert_ver = "insert into MNGTVERINF(VER_NO,PRO_ID,VER_STS,ROL_FLAG)values(?,?,?,?)";
        List<String> var_list = new ArrayList<String>();

        var_list.add(last_ver);
        var_list.add(pro_id);
        // Writes VER_STS "1" and ROL_FLAG "2", the pair isFirstRollback looks for, so later
        // ADD_VER calls see this row as the latest version.
        var_list.add("1");
        var_list.add("2");

        if (log.isInfoEnabled())
            log.info("Execute SQL:[" + HiTransactionUtils.analystSQL(insert_ver, var_list) + "]");

        db.execUpdate(insert_ver, var_list);
    }

    private String getUPDPAK(HiMessageContext ctx) throws HiException {
        // A non-blank cached value skips the query, so within one CallRollback only the first row
        // queries the database.
        if (StringUtils.isNotBlank(upd_pak))
            return upd_pak;
        HiMessage mess = ctx.getCurrentMsg();
        Logger log = HiLog.getLogger(mess);
        HiDataBaseUtil db = ctx.getDataBaseUtil();
        String qry_verinf = "select UPD_PAK from MNGTVERINF where VER_NO = ?";
        if (log.isInfoEnabled()) log.info("Execute SQL:[" + HiTransactionUtils.analystSQL(qry_verinf, ver_no) + "]");
        HashMap<String, String> hashmap = db.readRecordBind(qry_verinf,
                new String[] { ver_no });
        // An unknown VER_NO is an error here, ending CallRollback before the action branches run.
        if (hashmap.isEmpty()) {
            throw new HiException(new Exception("no information for version " + ver_no));
        }
        upd_pak = hashmap.get("UPD_PAK");
        return upd_pak;
    }

    private String getOLDPAKMD5(HiMessageContext ctx, String old_pak, String rg_nm, String node_nm) throws HiException {
        HiMessage mess = ctx.getCurrentMsg();
        HiLog.getLogger(mess);
        HiDataBaseUtil db = ctx.getDataBaseUtil();
        String qry_old_pak_md5 = "select OLD_PAK_MD5 from MNGTVERJRN where VER_NO = ? and RG_NM = ? and NODE_NM = ? and OLD_PAK = ?";
        HashMap<String, String> hashmap = db.readRecordBind(qry_old_pak_md5, new String[] {
                ver_no, rg_nm, node_nm, old_pak });
        // An empty string rather than null tells the caller that no backup package is recorded for
        // this node.
        if (hashmap.isEmpty())
            return "";
        String md5 = hashmap.get("OLD_PAK_MD5");
        return md5;
    }
}
