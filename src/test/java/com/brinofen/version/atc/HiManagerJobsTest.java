/*
 * Tests manager-side version jobs: recording version information from SYSCFG.XML and a pack,
 * checking a pack's list and files, grouping and running its SQL, writing one journal row per
 * target node, querying versions and journals, and rolling a version back. Before each test there
 * is a SYSCFG.XML, a fresh database with region R1 and nodes N1 and N2, and the pack u01_m.tar.gz
 * in the workspace. Each case then sets its own state by inserting rows straight into MNGTVERINF
 * (versions), MNGTVERJRN (one journal row per node and version) and MNGTVERFIL (expanded file
 * lists), and checks the message body and those tables afterwards.
 */
package com.brinofen.version.atc;

import static com.brinofen.version.HiTestSupport.*;
import static org.junit.Assert.*;

import com.brinofen.database.HiDataBaseUtil;
import com.brinofen.exception.HiException;
import com.brinofen.message.HiETF;
import com.brinofen.message.HiMessageContext;
import com.brinofen.version.utils.CalendarUtils;

import java.io.File;

import org.junit.Before;
import org.junit.Test;

public class HiManagerJobsTest {

    private HiMessageContext ctx;

    private HiDataBaseUtil db;

    private HiETF body;

    /**
     * Each list line is kind:rest. File lines may end with ":node", the boot line names services
     * and a node, SQL lines are SQL:entity:statement, and PLOG lines carry log text. ENT1 has two
     * statements and ENT2 has one.
     */
    private static final String LIST = "file:lib/a.jar\nfile:conf/b.xml:N1\nboot:svcA,svcB:N1\n"
            + "SQL:ENT1:insert into T values(1)\nSQL:ENT2:update T set A = 2\nSQL:ENT1:delete from T\n"
            + "PLOG:first\nPLOG:second\n";

    @Before
    public void setUp() throws Exception {
        writeSyscfg();
        ctx = newContext();
        db = ctx.getDataBaseUtil();
        body = ctx.getCurrentMsg().getETFBody();
        // The two packed files hold "aaa" (3 bytes) and "<b/>" (4 bytes). These are the sizes
        // CheckFileInPack is expected to report.
        makePack(new File(workspace(), "u01_m.tar.gz"), "m.lst", LIST, "lib/a.jar", "aaa", "conf/b.xml", "<b/>");
        db.execUpdate("insert into MNGTRGNINF(RG_NM) values('R1')");
        // NODE_PORT is "90" followed by the node's digit, so N1 gets 901 and N2 gets 902. Both
        // nodes share REM_WSP node/ws, and WORK_DIR is /app/ followed by the node name.
        for (String node : new String[] { "N1", "N2" })
            db.execUpdate("insert into MNGTNODINF(RG_NM,NODE_NM,NODE_IP,NODE_PORT,APP_PORT,REM_WSP,WORK_DIR) values('R1','"
                    + node + "','127.0.0.1','90" + node.charAt(1) + "','80','node/ws','/app/" + node + "')");
    }

    private void sql(String... statements) throws Exception {
        for (String s : statements)
            db.execUpdate(s);
    }

    private void journal(String jrn, String node, String ver, String sts) throws Exception {
        // OLD_PAK is built as R1_<node>_p<ver>.tar.gz and OLD_PAK_MD5 as "md5" plus the journal
        // number. For example, J2 on N1 for 0.9.0 gives R1_N1_p0.9.0.tar.gz and md5J2, so
        // assertions can tell which row a value came from.
        sql("insert into MNGTVERJRN(JRN_NO,RG_NM,NODE_NM,VER_NO,STS,OLD_PAK,OLD_PAK_MD5) values('" + jrn + "','R1','"
                + node + "','" + ver + "','" + sts + "','R1_" + node + "_p" + ver + ".tar.gz','md5" + jrn + "')");
    }

    /** Version 1.0.0 in progress, with a journal row of the given STS on N1 and N2. */
    private HiRollbackUpdate versionOnBothNodes(String sts) throws Exception {
        // The version's UPD_PAK follows the same p<ver>.tar.gz naming as the backups written by
        // journal.
        sql("insert into MNGTVERINF(VER_NO,PRO_ID,UPD_PAK,VER_STS) values('1.0.0','u01','p1.0.0.tar.gz','1')");
        journal("J1", "N1", "1.0.0", sts);
        journal("J2", "N2", "1.0.0", sts);
        return new HiRollbackUpdate();
    }

    private String count(String sql) throws Exception {
        // The argument is placed after "from", so it may carry a where clause. The count comes
        // back as text through the alias N.
        return row(ctx, "select count(*) N from " + sql).get("N");
    }

    @Test
    public void recProVerInfoBuildsInfo() throws Exception {
        body.setChildValue("VER_NO", "1.0.0");
        body.setChildValue("UPD_PAK", "u01_m.tar.gz");
        // RecProVerInfo reads VER_NO and UPD_PAK from the body and builds INFO from SYSCFG.XML:
        // IP, PORT, WORKSPACE as NOD_WSP, USER as USR, PASSWD, and the listener PORT as LSN_PORT.
        assertEquals(0, HiVersionRecord.RecProVerInfo(args(), ctx));
        HiETF info = body.getChildNode("INFO");
        assertEquals("127.0.0.1", info.getChildValue("IP"));
        assertEquals("2222", info.getChildValue("PORT"));
        assertEquals("ver/upload", info.getChildValue("NOD_WSP"));
        assertEquals("u", info.getChildValue("USR"));
        assertEquals("p", info.getChildValue("PASSWD"));
        assertEquals("7001", info.getChildValue("LSN_PORT"));
        // PRO_ID u01 is the part of the pack name before the underscore, and the MD5 is taken of
        // the pack in the workspace.
        assertEquals("u01", info.getChildValue("PRO_ID"));
        assertEquals("1.0.0", info.getChildValue("VER_NO"));
        assertEquals(md5(new File(workspace(), "u01_m.tar.gz")), info.getChildValue("UPD_PAK_MD5"));
        assertEquals("1", info.getChildValue("VER_STS"));
        // VER_NO is expected to move into INFO and leave the top of the body.
        assertFalse(body.isExist("VER_NO"));

        // This SYSCFG has no IP attribute. A fresh message is used because the first call removed
        // VER_NO from ctx's body.
        writeSyscfg("PORT=\"2222\" WORKSPACE=\"ver/upload\" USER=\"u\"");
        HiMessageContext other = nextMessage(ctx);
        other.getCurrentMsg().getETFBody().setChildValue("VER_NO", "1.0.0");
        other.getCurrentMsg().getETFBody().setChildValue("UPD_PAK", "u01_m.tar.gz");
        try {
            HiVersionRecord.RecProVerInfo(args(), other);
            fail("a SYSCFG without IP is taken");
        } catch (HiException e) {
            assertTrue(other.getCurrentMsg().getETFBody().getChildValue("ERR_INF").contains("no IP"));
        }
    }

    @Test
    public void checkFileInPackReportsThePack() throws Exception {
        assertEquals(0, HiVersionUpdate.CheckFileInPack(args("PAK_FILE", "u01_m.tar.gz", "STAT", "NEW", "VER_NO", "1.0.0"), ctx));
        String fileinfo = body.getChildValue("FILEINFO");
        // FILEINFO lists each packed file as name|14-digit time|size; with ";" after each entry,
        // in list order.
        assertTrue(fileinfo, fileinfo.matches("lib/a.jar\\|\\d{14}\\|3;conf/b.xml\\|\\d{14}\\|4;"));
        assertEquals("first,second", body.getChildValue("PLOG"));
        // The boot line is what makes REBOOT TRUE. The SQL lines make HASSQL TRUE and are numbered
        // SQL_1 to SQL_3 in list order, keeping their entity prefix.
        assertEquals("TRUE", body.getChildValue("REBOOT"));
        assertEquals("TRUE", body.getChildValue("HASSQL"));
        assertEquals("ENT1:insert into T values(1)", body.getChildNode("SQL_1").getChildValue("SENTENCE"));
        assertEquals("ENT1:delete from T", body.getChildNode("SQL_3").getChildValue("SENTENCE"));

        sql("insert into MNGTVERINF(VER_NO,UPD_PAK) values('1.0.0','u01_old.tar.gz')");
        // Once version 1.0.0 is in MNGTVERINF, a NEW check with that number returns 2 instead of
        // throwing.
        assertEquals(2, HiVersionUpdate.CheckFileInPack(args("PAK_FILE", "u01_m.tar.gz", "STAT", "NEW", "VER_NO", "1.0.0"), ctx));
        assertEquals("This version no has been used", body.getChildValue("ERR_INF"));
        // A pack already stored as some version's UPD_PAK is also refused with 2, even under a new
        // version number.
        assertEquals(2, HiVersionUpdate.CheckFileInPack(args("PAK_FILE", "u01_old.tar.gz", "STAT", "NEW", "VER_NO", "1.0.1"), ctx));
        // STAT FAIL allows the already-recorded 1.0.0 to be checked again.
        assertEquals(0, HiVersionUpdate.CheckFileInPack(args("PAK_FILE", "u01_m.tar.gz", "STAT", "FAIL", "VER_NO", "1.0.0"), ctx));

        // The list names lib/missing.jar, which the pack does not contain. The check is expected
        // to throw and name that entry in ERR_INF.
        makePack(new File(workspace(), "u01_bad.tar.gz"), "m.lst", "file:lib/a.jar\nfile:lib/missing.jar\n", "lib/a.jar", "a");
        try {
            HiVersionUpdate.CheckFileInPack(args("PAK_FILE", "u01_bad.tar.gz", "STAT", "NEW", "VER_NO", "2.0.0"), ctx);
            fail("a pack without a listed file passes");
        } catch (HiException e) {
            assertEquals("no file:lib/missing.jar", body.getChildValue("ERR_INF"));
        }
    }

    @Test
    public void getSqlFormPackGroupsByEntity() throws Exception {
        // Statements are grouped by entity. ENT_1 and ENT_2 can come in either order, so the test
        // finds ENT1 by name. Its two statements are joined, each ending in ";".
        assertEquals(0, HiVersionRecord.GetSQLFormPack(args("UPD_PAK", "u01_m.tar.gz"), ctx));
        assertEquals("2", body.getChildValue("ENT_NUM"));
        HiETF ent1 = "ENT1".equals(body.getChildNode("ENT_1").getChildValue("ENT_NAM")) ? body.getChildNode("ENT_1")
                : body.getChildNode("ENT_2");
        assertEquals("insert into T values(1);delete from T;", ent1.getChildValue("SQLS"));
    }

    @Test
    public void dataBaseUpdateRunsEachStatement() throws Exception {
        // SQLS is split on ";" and each insert runs. With R1 from setUp this gives 3 regions.
        assertEquals(0, HiVersionUpdate.DataBaseUpdate(
                args("SQLS", "insert into MNGTRGNINF(RG_NM) values('R2');insert into MNGTRGNINF(RG_NM) values('R3');"), ctx));
        assertEquals("3", count("MNGTRGNINF"));
        try {
            // The where clause matches no row, and an update of zero rows is expected to fail with
            // "update database fail".
            HiVersionUpdate.DataBaseUpdate(args("SQLS", "update MNGTRGNINF set RG_NM = 'X' where RG_NM = 'none'"), ctx);
            fail("an update of no row passes");
        } catch (HiException e) {
            assertTrue(body.getChildValue("ERR_INF").startsWith("update database fail"));
        }
    }

    @Test
    public void callRegronUpdateJournalsEachNode() throws Exception {
        sql("insert into MNGTNODINF(RG_NM,NODE_NM,NODE_IP,NODE_PORT,APP_PORT,REM_WSP,WORK_DIR) values('R2','N3','127.0.0.2','9003','80','ws3','/app/N3')");
        // DEST holds region-node pairs separated by "|". R2-N3 is on another region, so three
        // journal rows are expected, each STS 0, JRN_STS 1 and OPR_ID taken from CURUID.
        body.setChildValue("DEST", "R1-N1|R1-N2|R2-N3");
        body.setChildValue("STAT", "NEW");
        body.setChildValue("CURUID", "admin");
        body.appendNode("INFO").setChildValue("VER_NO", "1.0.0");
        assertEquals(0, HiVersionUpdate.CallRegronUpdate(args(), ctx));
        assertEquals("3", count("MNGTVERJRN where VER_NO = '1.0.0' and STS = '0' and JRN_STS = '1' and OPR_ID = 'admin'"));
        String jnl = body.getChildNode("INFO").getChildValue("JNL_NO");
        // The journal number left in INFO belongs to the node whose name is left in the body's
        // NODE_NM.
        assertEquals(body.getChildValue("NODE_NM"), row(ctx, "select NODE_NM from MNGTVERJRN where JRN_NO = '" + jnl + "'").get("NODE_NM"));

        body.setChildValue("DEST", "R1-N1");
        // HAVE_FAIL on N1 adds a second journal row, but only one N1 row is expected to stay at
        // JRN_STS 1.
        body.setChildValue("STAT", "HAVE_FAIL");
        assertEquals(0, HiVersionUpdate.CallRegronUpdate(args(), ctx));
        assertEquals("2", count("MNGTVERJRN where NODE_NM = 'N1'"));
        assertEquals("1", count("MNGTVERJRN where NODE_NM = 'N1' and JRN_STS = '1'"));
        assertEquals("/app/N1", body.getChildValue("WORKDIR"));
        // The expected header value 901 equals N1's NODE_PORT from setUp, and WORKDIR is N1's
        // WORK_DIR.
        assertEquals("901", ctx.getCurrentMsg().getHeadItem("OPT"));
    }

    @Test
    public void updateUpdJournalRecordsTheAnswer() throws Exception {
        journal("J1", "N1", "1.0.0", "0");
        HiETF resp = body.appendNode("RESP");
        // RESP carries what a node answered after an update: status, backup pack and its MD5, the
        // node, the version, the journal number and a FIL_LST of two entries.
        String[] fields = { "STS", "1", "OLD_PAK", "R1_N1_p.tar.gz", "OLD_PAK_MD5", "abc", "RG_NM", "R1", "NODE_NM", "N1",
                "VER_NO", "1.0.0", "JNL_NO", "J1", "FIL_LST", "lib/a.jar|20261217101010|3;conf/b.xml|20261217101011|4;" };
        for (int i = 0; i < fields.length; i += 2)
            resp.setChildValue(fields[i], fields[i + 1]);
        assertEquals(0, HiVersionRecord.UpdateUPDJournal(args(), ctx));
        java.util.Map<String, String> jrn = row(ctx, "select * from MNGTVERJRN where JRN_NO = 'J1'");
        assertEquals("1", jrn.get("STS"));
        assertEquals("R1_N1_p.tar.gz", jrn.get("OLD_PAK"));
        // The body has no CURUID here, so OPR_ID is expected to be none_user.
        assertEquals("none_user", jrn.get("OPR_ID"));
        // FIL_LST in the journal is replaced by a 15-character id. MNGTVERFIL gets one row per
        // ";"-separated entry under that id, two here.
        assertEquals(15, jrn.get("FIL_LST").length());
        assertEquals("2", count("MNGTVERFIL where FIL_LST_ID = '" + jrn.get("FIL_LST") + "' and VER_NO = '1.0.0'"));

        // The version log is one file per month under ver/verlog, named after CalendarUtils'
        // month.
        File log = new File(work(), "ver/verlog/" + CalendarUtils.getInstance().getMonth() + ".log");
        String text = read(log);
        assertTrue(text.contains("REGION:R1\nNODE:N1\nVERSION:1.0.0\n"));
        // The 14-digit time of the second FIL_LST entry is expected in the log in slash-and-colon
        // form.
        assertTrue(text.contains("2026/12/17 10:10:11"));

        // An unknown journal number updates no row and is expected to throw.
        resp.setChildValue("JNL_NO", "NOSUCH");
        try {
            HiVersionRecord.UpdateUPDJournal(args(), ctx);
            fail("an unknown journal is updated");
        } catch (HiException e) {
            assertEquals("update version journal fail", e.getMessage());
        }
    }

    @Test
    public void getLastVersionPromotesOnlyTheCompleteVersion() throws Exception {
        // Only 1.0.1 has an UPD_LST, so REC can be told apart from 1.0.0.
        sql("insert into MNGTVERINF(VER_NO,PRO_ID,UPD_PAK,VER_STS) values('1.0.0','u01','p1.tar.gz','1')",
                "insert into MNGTVERINF(VER_NO,PRO_ID,UPD_LST,UPD_PAK,VER_STS) values('1.0.1','u01','a.jar','p2.tar.gz','1')");
        journal("J1", "N1", "1.0.0", "1");
        journal("J2", "N2", "1.0.0", "5");
        journal("J3", "N1", "1.0.1", "0");
        // For 1.0.0, N1 is at STS 1 and N2 at STS 5; for 1.0.1, N1 is at STS 0. The test expects
        // 1.0.0 moved to VER_STS 2 and 1.0.1 left at 1 and reported as REC.
        assertEquals(0, HiVersionQuery.GetLastVersion(args(), ctx));
        assertEquals("1.0.1", body.getChildNode("REC").getChildValue("VER_NO"));
        assertEquals("1", body.getChildNode("REC").getChildValue("VER_STS"));
        assertEquals("a.jar", body.getChildNode("REC").getChildValue("UPD_LST"));
        assertEquals("2", row(ctx, "select VER_STS from MNGTVERINF where VER_NO = '1.0.0'").get("VER_STS"));
        assertEquals("1", row(ctx, "select VER_STS from MNGTVERINF where VER_NO = '1.0.1'").get("VER_STS"));
    }

    @Test
    public void getNextVerInfoGivesNextOrFailedVersion() throws Exception {
        sql("insert into MNGTVERINF(VER_NO,PRO_ID,UPD_PAK,VER_STS) values('1.0.9','u01','p.tar.gz','2')");
        journal("J1", "N1", "1.0.9", "1");
        journal("J2", "N2", "1.0.9", "5");
        assertEquals(0, new HiVersionQuery().GetNextVerInfo(args(), ctx));
        assertEquals("NEW", body.getChildValue("STAT"));
        // The next number after 1.0.9 is 1.0.10, so the last part is increased as a number, not as
        // text.
        assertEquals("1.0.10", body.getChildValue("VER_NO"));
        assertEquals("/ver/upload/", body.getChildValue("UPLOAD_DIR"));
        // REC_NUM counts the journal rows of the last version, one per node.
        assertEquals("2", body.getChildValue("REC_NUM"));
        assertEquals("1.0.9", body.getChildNode("NODE_2").getChildValue("VER_NO"));

        // One node at STS 3 turns the answer into HAVE_FAIL, which offers the same version and its
        // pack again instead of a new number.
        sql("update MNGTVERJRN set STS = '3' where JRN_NO = 'J2'");
        HiMessageContext next = nextMessage(ctx);
        assertEquals(0, new HiVersionQuery().GetNextVerInfo(args(), next));
        HiETF root = next.getCurrentMsg().getETFBody();
        assertEquals("HAVE_FAIL", root.getChildValue("STAT"));
        assertEquals("1.0.9", root.getChildValue("VER_NO"));
        assertEquals("p.tar.gz", root.getChildValue("UPD_PAK"));
    }

    @Test
    public void getLastestUpdJrnAndParseFileListExpandFileLists() throws Exception {
        HiVersionQuery query = new HiVersionQuery();
        // With no journal rows at all, the call returns 2 and sets ERR_INF instead of throwing.
        assertEquals(2, query.GetLastestUPDJRN(args(), ctx));
        assertEquals("no journal record", body.getChildValue("ERR_INF"));

        sql("insert into MNGTVERINF(VER_NO,PRO_ID,UPD_PAK,VER_STS) values('1.0.0','u01','p.tar.gz','2')",
                "insert into MNGTVERFIL(FIL_LST_ID,UPD_FIL,MOD_DT,FIL_SIZE,VER_NO) values('F1','lib/a.jar','20261217101010','3','1.0.0')");
        journal("J1", "N1", "1.0.0", "1");
        journal("J2", "N2", "1.0.0", "1");
        // J1 points at list id F1 and J2 at "none". Only J1's list should be expanded from
        // MNGTVERFIL into name|time|size; form.
        sql("update MNGTVERJRN set FIL_LST = 'F1' where JRN_NO = 'J1'", "update MNGTVERJRN set FIL_LST = 'none' where JRN_NO = 'J2'");
        HiMessageContext next = nextMessage(ctx);
        assertEquals(0, query.GetLastestUPDJRN(args(), next));
        HiETF root = next.getCurrentMsg().getETFBody();
        assertEquals("2", root.getChildValue("REC_NUM"));
        // The REC_n order is not fixed, so N1's record is found by name.
        HiETF n1 = "N1".equals(root.getChildNode("REC_1").getChildValue("NODE_NM")) ? root.getChildNode("REC_1")
                : root.getChildNode("REC_2");
        assertEquals("lib/a.jar|20261217101010|3;", n1.getChildValue("FIL_LST"));

        HiMessageContext parse = nextMessage(ctx);
        HiETF prt = parse.getCurrentMsg().getETFBody();
        prt.setChildValue("REC_NUM", "2");
        prt.appendNode("REC_1").setChildValue("FIL_LST", "F1");
        prt.appendNode("REC_2").setChildValue("FIL_LST", "F9");
        // ParseFileList expands each REC_n's FIL_LST id. An id with no MNGTVERFIL rows, F9 here,
        // becomes "none".
        assertEquals(0, HiVersionQuery.ParseFileList(args(), parse));
        assertEquals("lib/a.jar|20261217101010|3;", prt.getChildNode("REC_1").getChildValue("FIL_LST"));
        assertEquals("none", prt.getChildNode("REC_2").getChildValue("FIL_LST"));
    }

    @Test
    public void getRollbackTypeAddsOnlyWhenEveryNodeSucceeded() throws Exception {
        journal("J1", "N1", "1.0.0", "1");
        journal("J2", "N2", "1.0.0", "5");
        // With N1 at STS 1 and N2 at STS 5, ROLL_TYP is ADD_VER.
        assertEquals(0, new HiRollbackUpdate().GetRollbackType(args("VER_NO", "1.0.0"), ctx));
        assertEquals("ADD_VER", body.getChildValue("ROLL_TYP"));
        sql("update MNGTVERJRN set STS = '2' where JRN_NO = 'J2'");
        // One node at STS 2 turns it into DEL_VER.
        assertEquals(0, new HiRollbackUpdate().GetRollbackType(args("VER_NO", "1.0.0"), ctx));
        assertEquals("DEL_VER", body.getChildValue("ROLL_TYP"));
        sql("update MNGTVERJRN set JRN_STS = '0' where JRN_NO = 'J2'");
        // Clearing J2's JRN_STS while its STS stays 2 still gives DEL_VER.
        assertEquals(0, new HiRollbackUpdate().GetRollbackType(args("VER_NO", "1.0.0"), ctx));
        assertEquals("DEL_VER", body.getChildValue("ROLL_TYP"));
    }

    @Test
    public void callRollbackAddsOneRollbackVersion() throws Exception {
        HiRollbackUpdate rollback = versionOnBothNodes("1");
        assertEquals(0, rollback.GetRollbackType(args("VER_NO", "1.0.0"), ctx));
        // ADD_VER is expected to create 1.0.1 for the same project with ROL_FLAG 2 and one STS 4
        // journal row per node. The old version is kept in OLD_VER.
        assertEquals(0, rollback.CallRollback(args("ROLL_TYP", "ADD_VER", "VER_NO", "1.0.0"), ctx));
        assertEquals("1.0.1", body.getChildValue("VER_NO"));
        assertEquals("1.0.0", body.getChildValue("OLD_VER"));
        java.util.Map<String, String> ver = row(ctx, "select * from MNGTVERINF where VER_NO = '1.0.1'");
        assertEquals("u01", ver.get("PRO_ID"));
        assertEquals("2", ver.get("ROL_FLAG"));
        assertEquals("2", count("MNGTVERJRN where VER_NO = '1.0.1' and STS = '4' and JRN_STS = '1'"));
        String oldPak = body.getChildNode("INFO").getChildValue("OLD_PAK");
        // INFO takes its OLD_PAK from one node's journal; which node is not fixed, hence the N[12]
        // pattern.
        assertTrue(oldPak, oldPak.matches("R1_N[12]_p1.0.0.tar.gz"));

        // a repeated rollback re-sends the rollback version and adds none
        assertEquals(0, rollback.GetRollbackType(args("VER_NO", "1.0.0"), ctx));
        assertEquals(0, rollback.CallRollback(args("ROLL_TYP", "ADD_VER", "VER_NO", "1.0.0"), ctx));
        // Still only 1.0.0 and 1.0.1 exist. 1.0.1 now has four journal rows, but only the two
        // newest are active.
        assertEquals("2", count("MNGTVERINF"));
        assertEquals("4", count("MNGTVERJRN where VER_NO = '1.0.1'"));
        assertEquals("2", count("MNGTVERJRN where VER_NO = '1.0.1' and JRN_STS = '1'"));
    }

    @Test
    public void callRollbackDeletesAFailedVersion() throws Exception {
        HiRollbackUpdate rollback = versionOnBothNodes("2");
        rollback.GetRollbackType(args("VER_NO", "1.0.0"), ctx);
        // DEL_VER is expected to remove the version row and leave no active journal rows.
        assertEquals(0, rollback.CallRollback(args("ROLL_TYP", "DEL_VER", "VER_NO", "1.0.0"), ctx));
        assertEquals("0", count("MNGTVERJRN where JRN_STS = '1'"));
        assertEquals("0", count("MNGTVERINF"));
    }

    @Test
    public void callRollbackTakesEachVersionsOwnPack() throws Exception {
        // N2 is removed, so each rollback touches N1 alone. 0.9.0 has a failed journal at STS 3.
        sql("insert into MNGTVERINF(VER_NO,PRO_ID,UPD_PAK,VER_STS) values('1.0.0','u01','p1.0.0.tar.gz','2')",
                "insert into MNGTVERINF(VER_NO,PRO_ID,UPD_PAK,VER_STS) values('0.9.0','u01','p0.9.0.tar.gz','2')",
                "delete from MNGTNODINF where NODE_NM = 'N2'");
        journal("J1", "N1", "1.0.0", "1");
        journal("J2", "N1", "0.9.0", "3");
        HiRollbackUpdate rollback = new HiRollbackUpdate();
        rollback.GetRollbackType(args("VER_NO", "1.0.0"), ctx);
        rollback.CallRollback(args("ROLL_TYP", "DEL_VER", "VER_NO", "1.0.0"), ctx);
        // Each rollback takes the backup pack from the journal of the version named in the call,
        // not from the latest journal.
        assertEquals("R1_N1_p1.0.0.tar.gz", body.getChildNode("INFO").getChildValue("OLD_PAK"));
        rollback.GetRollbackType(args("VER_NO", "0.9.0"), ctx);
        rollback.CallRollback(args("ROLL_TYP", "DEL_VER", "VER_NO", "0.9.0"), ctx);
        assertEquals("R1_N1_p0.9.0.tar.gz", body.getChildNode("INFO").getChildValue("OLD_PAK"));
        // md5J2 shows that the 0.9.0 rollback read row J2.
        assertEquals("md5J2", body.getChildNode("INFO").getChildValue("OLD_PAK_MD5"));
    }
}
