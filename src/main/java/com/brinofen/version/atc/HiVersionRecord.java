/*
 * Static handlers that record software update versions. They build a version record from the
 * system configuration and the message body, and write a node's version file. They read SQL
 * scripts and restart-service lists out of an update archive, and they update the journal and
 * file-list tables once nodes report back. Handlers taking HiATLParam and HiMessageContext read
 * arguments and the current message's ETF body and write their results back into that body. The
 * archive readers unpack into a temporary directory, read the list file there, and delete the
 * directory whether or not parsing succeeds.
 */
package com.brinofen.version.atc;

import com.brinofen.atc.common.HiArgUtils;
import com.brinofen.database.HiDataBaseUtil;
import com.brinofen.exception.HiException;
import com.brinofen.hilib.HiATLParam;
import com.brinofen.hilog4j.HiLog;
import com.brinofen.hilog4j.Logger;
import com.brinofen.message.HiETF;
import com.brinofen.message.HiETFFactory;
import com.brinofen.message.HiMessage;
import com.brinofen.message.HiMessageContext;
import com.brinofen.version.info.HiVerLog;
import com.brinofen.version.utils.CalendarUtils;
import com.brinofen.version.utils.CompressUtils;
import com.brinofen.version.utils.Encrypt;
import com.brinofen.version.utils.FileUtils;
import com.brinofen.version.utils.FormatUtils;
import com.brinofen.version.utils.HiTransactionUtils;
import com.brinofen.version.utils.ListFileUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;

public class HiVersionRecord {

    /***********************************************************************************************
     * 上传完毕，记录版本
     **********************************************************************************************/
    public static synchronized int RecProVerInfo(HiATLParam args, HiMessageContext ctx) throws HiException {
        // Builds an INFO node and appends it to the body. VER_NO and UPD_PAK are moved from the
        // body into INFO rather than copied. Required OMNGVERA settings that are missing abort the
        // call with an exception.
        HiMessage mess = ctx.getCurrentMsg();
        Logger log = HiLog.getLogger(mess);
        HiETF etf = mess.getETFBody();
        HiETF etfinfo = HiETFFactory.createETF();
        etfinfo.setName("INFO");
        try {
            HiETF syscfg = HiTransactionUtils.getSyscfgInfo();
            // LSN_PORT comes from the S.LSNSVR section; the manager connection settings below come
            // from OMNGVERA.
            etfinfo.setChildValue("LSN_PORT", syscfg.getChildNode("S.LSNSVR").getChildValue("_PORT"));

            HiETF mngver = syscfg.getChildNode("OMNGVERA");
            if (!mngver.isExist("_IP"))
                throw new HiException(new Exception("Config information err: no IP"));
            etfinfo.setChildValue("IP", mngver.getChildValue("_IP"));
            if (!mngver.isExist("_PORT"))
                throw new HiException(new Exception("Config information err: no PORT"));
            etfinfo.setChildValue("PORT", mngver.getChildValue("_PORT"));
            if (!mngver.isExist("_WORKSPACE"))
                throw new HiException(new Exception("Config information err: no WORKSPACE"));
            etfinfo.setChildValue("NOD_WSP", mngver.getChildValue("_WORKSPACE"));
            if (!mngver.isExist("_USER"))
                throw new HiException(new Exception("Config information err: no USER"));
            etfinfo.setChildValue("USR", mngver.getChildValue("_USER"));
            String passwd = "";
            // A missing password leaves PASSWD absent from INFO instead of writing an empty value.
            if (!mngver.isExist("_PASSWD"))
                passwd = "";
            else {
                passwd = mngver.getChildValue("_PASSWD");
                etfinfo.setChildValue("PASSWD", passwd);
            }

            if (!etf.isExist("VER_NO"))
                throw new HiException(new Exception("Version NO is not on ETF"));
            etfinfo.setChildValue("VER_NO", etf.getChildValue("VER_NO"));
            etf.removeChildNode("VER_NO");

            if (!etf.isExist("UPD_PAK"))
                throw new HiException(new Exception("Update package is not on ETF"));
            // PRO_ID is the text before the first underscore, e.g. UPD_PAK "P01_app_pak.tar" gives
            // "P01".
            String pro_id = StringUtils.splitByWholeSeparator(etf.getChildValue("UPD_PAK"), "_")[0];
            etfinfo.setChildValue("PRO_ID", pro_id == null ? "unknow" : pro_id);

            etfinfo.setChildValue("UPD_PAK", etf.getChildValue("UPD_PAK"));
            etf.removeChildNode("UPD_PAK");

            String md5 = "";
            try {
                // The package is looked up under the user's home directory plus the workspace
                // setting. resolveInWorkspace rejects a name whose canonical path leaves that
                // directory before the MD5 is taken.
                File wsp = new File(SystemUtils.getUserHome().getAbsoluteFile() + "/"
                        + mngver.getChildValue("_WORKSPACE"));
                md5 = Encrypt.getFileMd5(resolveInWorkspace(wsp, etfinfo.getChildValue("UPD_PAK")));
            } catch (Exception e) {
                throw new HiException(e);
            }
            etfinfo.setChildValue("UPD_PAK_MD5", md5);

            // New records carry status 1 here; checkVersionInfo later sets VER_STS to 2 in
            // MNGTVERINF.
            etfinfo.setChildValue("VER_STS", "1");

            etf.appendNode(etfinfo);
            return 0;

        } catch (Exception e) {
            // Any failure, including the configuration checks above, is wrapped, its message is
            // put into ERR_INF for the caller, and the exception is rethrown. Nodes already
            // removed from the body stay removed.
            HiException hie = new HiException(e);
            mess.getETFBody().setChildValue("ERR_INF", hie.getAppMessage());
            throw hie;
        }
    }

    /***********************************************************************************************
     * 
     * 记录版本信息到 NODE_PATH/conf/icsver文件中
     * 
     **********************************************************************************************/
    public synchronized static int RecordVerInNode(HiATLParam args, HiMessageContext ctx) throws HiException {
        // Overwrites NODE_PATH/conf/icsver with two lines: the version and the file list. At least
        // one of VER_NO and FIL_LST must be given. A blank VER_NO reuses the first line of the
        // existing file, so in that case the file must already exist, otherwise the read fails and
        // surfaces as HiException.
        HiMessage mess = ctx.getCurrentMsg();
        Logger log = HiLog.getLogger(mess);

        FileWriter fil_writer = null;
        BufferedWriter writer = null;
        FileReader fil_reader = null;
        BufferedReader reader = null;
        try {
            String workdir = HiArgUtils.getStringNotNull(args, "NODE_PATH");
            String ver = args.get("VER_NO");
            String fil_lst = args.get("FIL_LST");
            if (StringUtils.isBlank(ver) && StringUtils.isBlank(fil_lst))
                throw new HiException("220026", "VER_NO and FIL_LST");

            File rec_ver = new File(workdir + "/conf/icsver");
            if (StringUtils.isBlank(ver)) {
                try {
                    fil_reader = new FileReader(rec_ver);
                    reader = new BufferedReader(fil_reader);
                    ver = reader.readLine();
                } catch (IOException e) {
                    throw e;
                } finally {
                    if (reader != null)
                        reader.close();
                    if (fil_reader != null)
                        fil_reader.close();
                }
            }

            // 如果FIL_LST为0则是表示该版本目前为止无文件
            if (StringUtils.isBlank(fil_lst))
                fil_lst = "0";

            try {
                // FileWriter is opened without append, so earlier content is replaced; e.g. VER_NO
                // "V3" with a blank FIL_LST leaves the file as "V3" and "0" on two lines.
                fil_writer = new FileWriter(rec_ver);
                writer = new BufferedWriter(fil_writer);
                writer.write(ver);
                writer.newLine();
                writer.write(fil_lst);
                writer.newLine();
                writer.flush();
            } catch (IOException e) {
                throw e;
            } finally {
                if (writer != null)
                    writer.close();
                if (fil_writer != null)
                    fil_writer.close();
            }

            if (log.isInfoEnabled())
                log.info("record version information to " + rec_ver.getAbsolutePath());
            return 0;
        } catch (IOException e) {
            throw new HiException(e);
        }
    }

    /***********************************************************************************************
     * 
     * 获取安装包中SQL脚本
     * 
     **********************************************************************************************/
    public static int GetSQLFormPack(HiATLParam args, HiMessageContext ctx) throws HiException {
        // Writes one ENT_i node per entity, numbered from 1, each holding ENT_NAM and SQLS, then
        // ENT_NUM with the count. Entity order follows HashMap iteration, so the numbering is not
        // tied to the order in the list file.
        HiMessage mess = ctx.getCurrentMsg();
        Logger log = HiLog.getLogger(mess);
        String upd_pak = HiArgUtils.getStringNotNull(args, "UPD_PAK");
        File workspace = getWorkspace();
        File pack = resolveInWorkspace(workspace, upd_pak);
        Map<String, List> map = readSQLInPack(pack);
        HiETF root = mess.getETFBody();
        Iterator iter = map.keySet().iterator();
        int i = 0;
        while (iter.hasNext()) {
            i++;
            String ent = (String) iter.next();
            List<String> list = map.get(ent);
            root.addNode("ENT_" + i);
            HiETF entetf = root.getChildNode("ENT_" + i);
            entetf.setChildValue("ENT_NAM", ent);
            // Every statement is followed by a semicolon, so statements "a" and "b" give "a;b;".
            // Each entity has at least one statement because readSQLInPack creates a list only
            // when adding to it.
            String sqls = "";
            for (String sql : list)
                sqls += sql + ";";
            entetf.setChildValue("SQLS", sqls);
        }
        root.setChildValue("ENT_NUM", Integer.toString(i));
        return 0;
    }

    /***********************************************************************************************
     * 
     * 获取安装包中SQL脚本
     * 
     **********************************************************************************************/
    public static Map<String, List> readSQLInPack(File pack) throws HiException {
        // Groups SQL: entries from the archive's list file by the entity named before the first
        // colon, keeping list order within each entity.
        File folder = null;
        Map<String, List> map = new HashMap<String, List>();
        try {
            folder = FileUtils.createTempDir();
            CompressUtils.decompressArchiveFile(pack, folder);
            File listfile = ListFileUtils.getListFile(folder);
            List<String> list = ListFileUtils.readListfile(listfile, "SQL:");
            for (String sql : list) {
                // For "E1:create table t" the key is "E1" and the SQL is "create table t"; later
                // colons stay in the SQL. An entry without a colon makes substring throw, which
                // surfaces as HiException.
                String ent = sql.substring(0, sql.indexOf(":"));
                sql = sql.substring(sql.indexOf(":") + 1);

                List<String> lis = map.get(ent);
                if (lis == null) {
                    lis = new ArrayList<String>();
                    lis.add(sql);
                    map.put(ent, lis);
                } else
                    lis.add(sql);
            }
            return map;
        } catch (Exception e) {
            throw new HiException(e);
        } finally {
            // The unpacked copy is removed on every exit path, including failures.
            if (folder != null)
                FileUtils.delLocalFile(folder);
        }
    }

    /***********************************************************************************************
     * 
     * 检查版本的所有流水是否都成功，若是则更新版本信息到成功状态。
     * 
     **********************************************************************************************/
    public static synchronized boolean checkVersionInfo(String ver_no, HiMessageContext ctx, HiVersionQuery hiverqry)
            throws HiException {
        // Returns true and sets the version's VER_STS to 2 only when both conditions hold: there
        // are at least as many journal rows with JRN_STS 1 as nodes returned by hiverqry, and
        // every row's STS is 1 or 5. Fewer rows means some nodes have not reported yet, and the
        // method returns false without any update.
        HiMessage mess = ctx.getCurrentMsg();
        Logger log = HiLog.getLogger(mess);
        HiDataBaseUtil db = ctx.getDataBaseUtil();
        String qry_ver_jnl = "select STS from MNGTVERJRN where VER_NO = ? and JRN_STS = '1'";
        if (log.isInfoEnabled())
            log.info("Execute SQL:[" + HiTransactionUtils.analystSQL(qry_ver_jnl, ver_no) + "]");
        List<Map> list = (List<Map>) db.execQueryBind(qry_ver_jnl, new String[] { ver_no });
        List lis = hiverqry.queryNode(ctx);
        if (list.size() < lis.size())
            return false;

        boolean isSuccess = true;
        for (Map<String, String> map : list) {
            // A single other status, e.g. STS 2, ends the scan and the method returns false.
            if (!"1".equals(map.get("STS")) && !"5".equals(map.get("STS"))) {
                isSuccess = false;
                break;
            }
        }

        if (isSuccess) {
            // 如果状态都是成功，则更新版本信息到成功状态
            String upd_ver_info = "update MNGTVERINF set VER_STS = 2 where VER_NO = ?";
            if (log.isInfoEnabled())
                log.info("Execute SQL:[" + HiTransactionUtils.analystSQL(upd_ver_info, ver_no) + "]");
            db.execUpdateBind(upd_ver_info, new String[] { ver_no });
            return true;
        }
        return false;
    }

    /***********************************************************************************************
     * 
     * 更新流水状态，记录文件到数据表中
     * 
     **********************************************************************************************/
    public static synchronized int UpdateUPDJournal(HiATLParam args, HiMessageContext ctx) throws HiException {
        // Applies a node's RESP result to its journal row, keyed by JRN_NO. When RESP carries a
        // file list, it stores each file under a fresh list ID in MNGTVERFIL and writes a
        // formatted table of them to the version log.
        HiMessage mess = ctx.getCurrentMsg();
        Logger log = HiLog.getLogger(mess);
        HiDataBaseUtil db = ctx.getDataBaseUtil();

        HiETF root = mess.getETFBody();
        HiETF resp = root.getChildNode("RESP");
        String opr_id = root.getChildValue("CURUID");
        String datetime = root.getChildValue("DATETIME");
        if (StringUtils.isBlank(datetime))
            datetime = CalendarUtils.getInstance().toString();

        String sts = resp.getChildValue("STS");
        String old_pak = resp.getChildValue("OLD_PAK");
        String old_pak_md5 = resp.getChildValue("OLD_PAK_MD5");
        String fil_lst = StringUtils.trim(resp.getChildValue("FIL_LST"));
        String rg_nm = resp.getChildValue("RG_NM");
        String ver_no = resp.getChildValue("VER_NO");
        String node_nm = resp.getChildValue("NODE_NM");
        String jnl_no = resp.getChildValue("JNL_NO");
        String err_inf = resp.getChildValue("ERR_INF");

        // A list ID is drawn only for a real list. Blank, "none" in any case, or "0" mean no
        // files, and the journal then records FIL_LST as "none".
        String fil_lst_id = null;
        if (StringUtils.isNotBlank(fil_lst) && !StringUtils.equalsIgnoreCase(fil_lst, "none")
                && !StringUtils.equals(fil_lst, "0")) {
            fil_lst_id = getJournalNo(db);
        }

        // Parameter order must match the placeholders in update_jnl. Blank values get defaults
        // such as operator "none_user" and status "2".
        List<String> list = new ArrayList<String>();
        list.add(StringUtils.isBlank(opr_id) ? "none_user" : opr_id);
        list.add(datetime);
        list.add(StringUtils.isBlank(sts) ? "2" : sts);
        list.add(StringUtils.isBlank(old_pak) ? "" : old_pak);
        list.add(StringUtils.isBlank(old_pak_md5) ? "" : old_pak_md5);
        list.add(StringUtils.isBlank(fil_lst_id) ? "none" : fil_lst_id);
        list.add(err_inf == null ? "" : err_inf);
        list.add(jnl_no);
        String update_jnl = "update MNGTVERJRN set OPR_ID = ?,MOD_DT = ?,STS = ?,OLD_PAK = ? ,OLD_PAK_MD5 = ?,FIL_LST = ?,ERR_INF = ? where JRN_NO = ?";
        if (log.isInfoEnabled())
            log.info("Execute SQL:[" + HiTransactionUtils.analystSQL(update_jnl, list) + "]");
        // execUpdateBind returns the affected-row count; below 1 means JRN_NO matched nothing, and
        // no file is stored.
        int i = db.execUpdateBind(update_jnl, list);
        if (i < 1)
            throw new HiException(new SQLException("update version journal fail"));

        // 如果没有FIL_LST_ID则直接返回
        if (StringUtils.isBlank(fil_lst_id))
            return 0;

        // FIL_LST is a semicolon-separated list of file|time|size triples, e.g.
        // "a.sh|t1|512;b.sh|t2|64". Blank pieces, such as the one after a trailing semicolon, are
        // skipped. An entry with fewer than three fields throws ArrayIndexOutOfBoundsException.
        String[] files = StringUtils.splitByWholeSeparator(fil_lst, ";");
        List<Map> file_lst = new ArrayList<Map>();
        for (String fil : files) {
            if (StringUtils.isNotBlank(fil)) {
                Map<String, String> map = new HashMap<String, String>();
                String[] context = StringUtils.splitByWholeSeparator(fil, "|");
                map.put("file", context[0]);
                map.put("dt", context[1]);
                map.put("size", context[2]);
                file_lst.add(map);
            }
        }

        // The version log is written only after the journal update succeeds. It puts region, node,
        // version and current time ahead of the file table.
        Logger verlog = HiVerLog.getLogger(mess);
        if (verlog.isInfoEnabled()) {
            StringBuffer buf = new StringBuffer();
            buf.append("REGION:").append(rg_nm);
            verlog.info(buf.toString());
            buf.delete(0, buf.length());
            buf.append("NODE:").append(node_nm);
            verlog.info(buf.toString());
            buf.delete(0, buf.length());
            buf.append("VERSION:").append(ver_no);
            verlog.info(buf.toString());
            buf.delete(0, buf.length());
            buf.append("DATETIME:").append(CalendarUtils.getInstance().Format());
            verlog.info(buf.toString());
            buf.delete(0, buf.length());
            // Twenty-character dash blocks are appended until the buffer reaches 128 characters
            // (seven rounds, 140 characters), and the last 128 are logged as a fixed-width rule.
            do {
                buf.append("--------------------");
            } while (buf.length() < 128);
            verlog.info(buf.substring(buf.length() - 128));
            buf.delete(0, buf.length());
            // The header columns are 90, 20 and 25 wide, matching the per-file rows below.
            buf.append(FormatUtils.appendSpace("        file name", 90));
            buf.append(FormatUtils.appendSpace(" last modified", 20));
            buf.append(FormatUtils.SpaceAppend(" size ", 25));
            verlog.info(buf.toString());
            buf.delete(0, buf.length());
            do {
                buf.append("--------------------");
            } while (buf.length() < 128);
            verlog.info(buf.substring(buf.length() - 128));
        }
        String insert_verfil = "insert into MNGTVERFIL(FIL_LST_ID,UPD_FIL,MOD_DT,FIL_SIZE,VER_NO)  values(?,?,?,?,?)";
        for (Map<String, String> map : file_lst) {
            String fileN = map.get("file");
            String mod_dt = map.get("dt");
            String size = map.get("size");
            if (verlog.isInfoEnabled()) {
                StringBuffer buf = new StringBuffer();
                buf.append(FormatUtils.appendSpace(fileN, 90));
                buf.append(FormatUtils.FormatDataTime(mod_dt));
                buf.append(FormatUtils.SpaceAppend(size, 25));
                verlog.info(buf.toString());
            }
            // The journal parameter list is cleared and reused for each insert, so the order of
            // adds must match insert_verfil.
            list.clear();
            list.add(fil_lst_id);
            list.add(fileN);
            list.add(mod_dt);
            list.add(size);
            list.add(ver_no);

            if (log.isInfoEnabled())
                log.info("Execute SQL:[" + HiTransactionUtils.analystSQL(insert_verfil, list) + "]");
            try {
                i = db.execUpdateBind(insert_verfil, list);
            } catch (HiException e) {
                verlog.close();
                throw e;
            }
            // An insert that affects no row is only logged, and the loop continues with the next
            // file.
            if (i < 1 && log.isInfoEnabled())
                log.info("insert file list fail");
        }
        if (verlog.isInfoEnabled()) {
            StringBuffer buf = new StringBuffer();
            // Twenty-four equals signs per round reach 144 characters after six rounds, and the
            // last 128 are kept.
            do {
                buf.append("========================");
            } while (buf.length() < 128);
            verlog.info(buf.substring(buf.length() - 128));
        }
        // The file-list log is closed here, or above when an insert fails. The early return
        // above never opens it.
        verlog.close();
        return 0;
    }

    /***********************************************************************************************
     * 
     * 获取日志编号
     * 
     **********************************************************************************************/
    public static String getJournalNo(HiDataBaseUtil db) throws HiException {
        // Takes the next PUBSIDN sequence value and left-pads it with zeros to 15 characters, e.g.
        // ID "123" gives "000000000000123". Values longer than 15 digits keep only their last 15.
        HashMap hashmap = db.readRecord("select PUBSIDN.NEXTVAL ID from dual");
        String msgId = (String) hashmap.get("ID");
        msgId = "000000000000000000" + msgId;
        // The 18-zero prefix makes the string at least 18 characters long, so the cut to the last
        // 15 characters applies every time.
        if (msgId.length() - 15 > -1)
            msgId = msgId.substring(msgId.length() - 15);
        return msgId;
    }

    /*********************************************************************************************** 
     * 读取需要重启的服务列表
     **********************************************************************************************/
    @SuppressWarnings("unchecked")
    public static Map readServiceNameInPack(File pack) throws HiException {
        // Maps each entity to the services to restart, using the entries read for the boot:
        // prefix. Services come before the first colon, separated by commas, and entities come
        // after it, separated by colons. So "s1,s2:N1:N2" adds s1 and s2 to both N1 and N2.
        // Entries for the same entity accumulate, and entries without a colon are skipped.
        File folder = null;
        Map<String, List> map = new HashMap<String, List>();
        try {
            folder = FileUtils.createTempDir();
            CompressUtils.decompressArchiveFile(pack, folder);
            File listfile = ListFileUtils.getListFile(folder);
            List<String> list = ListFileUtils.readListfile(listfile, "boot:");
            for (String str : list) {
                if (!str.contains(":"))
                    continue;

                String ent_stream = str.substring(str.indexOf(":") + 1);
                String ser_stream = str.substring(0, str.indexOf(":"));
                if (ent_stream.contains(":")) {
                    for (String ent : StringUtils.splitByWholeSeparator(ent_stream, ":")) {
                        List<String> serList = map.get(ent);
                        if (serList == null)
                            serList = new ArrayList<String>();
                        serList.addAll(parseServices(ser_stream));
                        map.put(ent, serList);
                    }
                } else {
                    List<String> serList = map.get(ent_stream);
                    if (serList == null)
                        serList = new ArrayList<String>();
                    serList.addAll(parseServices(ser_stream));
                    map.put(ent_stream, serList);
                }
            }
            // This runs after all entries are merged, so an "a" from any entry collapses that
            // entity's whole list.
            checkServices(map);
            return map;
        } catch (Exception e) {
            throw new HiException(e);
        } finally {
            if (folder != null)
                FileUtils.delLocalFile(folder);
        }
    }

    /**
     * If an entity's list holds "a" in any case, the list is replaced by the single value "a";
     * e.g. [s1, A, s2] becomes [a]. Breaking right after clear stops the loop from iterating the
     * list it just modified.
     */
    @SuppressWarnings("unchecked")
    private static void checkServices(Map<String, List> map) {
        Iterator<String> iter = map.keySet().iterator();
        while (iter.hasNext()) {
            String node = iter.next();
            List<String> list = map.get(node);
            for (String service : list) {
                if ("a".equalsIgnoreCase(service)) {
                    list.clear();
                    list.add("a");
                    break;
                }
            }
        }
    }

    /**
     * Splits on commas and drops blank pieces, so "s1,,s2" gives [s1, s2] and a blank stream gives
     * an empty list.
     */
    private static List<String> parseServices(String ser_stream) {
        List<String> list = new ArrayList<String>();
        if (StringUtils.contains(ser_stream, ",")) {
            String[] services = StringUtils.splitByWholeSeparator(ser_stream, ",");
            for (String service : services) {
                if (StringUtils.isNotBlank(service))
                    list.add(service);
            }
        } else {
            if (StringUtils.isNotBlank(ser_stream))
                list.add(ser_stream);
        }
        return list;
    }

    /**
     * Joins name onto base and requires the canonical result to lie under the canonical base. The
     * separator is appended first so a sibling such as /opt/ws2 does not pass as inside /opt/ws. A
     * name like "../x.tar" resolves outside and fails.
     */
    private static File resolveInWorkspace(File base, String name) throws HiException {
        try {
            File file = new File(base.getAbsolutePath() + "/" + name);
            String basePath = base.getCanonicalPath();
            if (!basePath.endsWith(File.separator))
                basePath = basePath + File.separator;
            if (!file.getCanonicalPath().startsWith(basePath))
                throw new IOException("Update package is not in WORKSPACE:" + name);
            return file;
        } catch (IOException e) {
            throw new HiException(e);
        }
    }

    /***********************************************************************************************
     * 
     * 获取本地工作空间
     * 
     **********************************************************************************************/
    public static File getWorkspace() throws HiException {
        // Returns HIWORKDIR plus the configured workspace, creating the directory tree when it is
        // missing. Failure to create it, or a plain file already at that path, raises HiException.
        try {
            HiETF confetf = HiTransactionUtils.getSyscfgInfo().getChildNode("OMNGVERA");
            String workspace = HiTransactionUtils.getHIWORKDIR() + "/" + confetf.getChildValue("_WORKSPACE");
            File ws = new File(workspace);
            if (!ws.exists()) {
                if (!ws.mkdirs())
                    throw new IOException("WORKSPACE is not exist:" + ws.getAbsolutePath());
            } else {
                if (ws.isFile())
                    throw new IOException("WORKSPACE is not Directory:" + ws.getAbsolutePath());
            }
            return ws;
        } catch (IOException e) {
            throw new HiException(e);
        }
    }
}
