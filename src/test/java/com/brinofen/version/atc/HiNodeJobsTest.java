/*
 * Tests node-side jobs: fetching a version pack over SFTP and checking its MD5, applying a pack to
 * an application folder after backing up the files it will replace, writing the version record in
 * conf/icsver, and restoring from such a backup. Each test gets a new application folder named
 * with System.nanoTime, holding lib/a.jar, lib/other.jar and an empty conf folder. Packs and
 * backups sit in node/ws under the work folder. Contexts are built by three helpers, one per job,
 * each filling only the body and INFO fields its job reads.
 */
package com.brinofen.version.atc;

import static com.brinofen.version.HiTestSupport.*;
import static org.junit.Assert.*;

import com.brinofen.exception.HiException;
import com.brinofen.message.HiETF;
import com.brinofen.message.HiMessageContext;
import com.brinofen.version.utils.CompressUtils;
import com.brinofen.version.utils.FileUtils;

import java.io.File;

import org.apache.sshd.server.SshServer;
import org.junit.Before;
import org.junit.Test;

public class HiNodeJobsTest {

    private File app;

    private File ws;

    @Before
    public void setUp() throws Exception {
        writeSyscfg();
        // The nanoTime suffix gives every test its own application folder. Pack names built from
        // it keep packs and backups from earlier tests out of the way.
        app = new File(work(), "app_" + System.nanoTime());
        ws = new File(work(), "node/ws");
        write(new File(app, "lib/a.jar"), "old-a");
        write(new File(app, "lib/other.jar"), "old-other");
        new File(app, "conf").mkdirs();
    }

    /**
     * INFO carries what the fetch needs: the pack and its expected MD5, the SFTP address and port,
     * NOD_WSP as a path under the server root, and the u/p login that startSftp accepts.
     */
    private HiMessageContext fetch(String pack, String md5, int port) throws Exception {
        HiMessageContext ctx = newContext();
        HiETF body = ctx.getCurrentMsg().getETFBody();
        body.setChildValue("WORKSPACE", "node/ws");
        HiETF info = body.appendNode("INFO");
        String[] fields = { "UPD_PAK", pack, "UPD_PAK_MD5", md5, "IP", "127.0.0.1", "PORT", Integer.toString(port),
                "NOD_WSP", "ver/upload", "USR", "u", "PASSWD", "p" };
        for (int i = 0; i < fields.length; i += 2)
            info.setChildValue(fields[i], fields[i + 1]);
        return ctx;
    }

    @Test
    public void getVersionPackFetchesAndChecksTheMd5() throws Exception {
        File manager = new File(work(), "manager");
        // The server root is the manager folder, so the pack at manager/ver/upload is reached
        // through NOD_WSP ver/upload.
        File pack = makePack(new File(manager, "ver/upload/u01_g.tar.gz"), "g.lst", "file:a\n", "a", "a");
        SshServer sshd = startSftp(manager);
        try {
            HiMessageContext ctx = fetch("u01_g.tar.gz", md5(pack), sshd.getPort());
            assertEquals(0, HiVersionUpdate.GetVersionPack(args(), ctx));
            assertEquals(md5(pack), md5(new File(ws, "u01_g.tar.gz")));
            // The pack is already in the workspace, so a second fetch is expected to return 2
            // instead of 0.
            assertEquals(2, HiVersionUpdate.GetVersionPack(args(), ctx));

            // "0123" cannot equal a 32-digit MD5. The fetch must throw, and the downloaded file is
            // expected to be gone afterwards.
            HiMessageContext wrong = fetch("u01_g.tar.gz", "0123", sshd.getPort());
            try {
                HiVersionUpdate.GetVersionPack(args(), wrong);
                fail("a pack with a wrong MD5 is kept");
            } catch (HiException e) {
                assertEquals("check file md5 fail", wrong.getCurrentMsg().getETFBody().getChildValue("ERR_INF"));
            }
            assertFalse(new File(ws, "u01_g.tar.gz").exists());
        } finally {
            // The server is stopped in finally, so its thread and port are released even when an
            // assertion fails.
            sshd.stop();
        }
    }

    private HiMessageContext update(String pack) throws Exception {
        HiMessageContext ctx = newContext();
        HiETF body = ctx.getCurrentMsg().getETFBody();
        // WORKDIR is the folder to update. RG_NM and NODE_NM pick this node's list lines and name
        // the backup R1_N1_ plus the pack name.
        body.setChildValue("WORKDIR", app.getAbsolutePath());
        body.setChildValue("WORKSPACE", "node/ws");
        body.setChildValue("RG_NM", "R1");
        body.setChildValue("NODE_NM", "N1");
        body.appendNode("INFO").setChildValue("UPD_PAK", pack);
        return ctx;
    }

    /** Applies a pack with a file for N1 (a space before its ":"), one for N2 and one in a new folder. */
    private HiETF applyPack(String pack) throws Exception {
        // a.jar is marked for N1 with a space before the colon and is expected to be applied.
        // other.jar is for N2 and is skipped. newdir/c.txt names no node, so it is applied and its
        // folder created.
        makePack(new File(ws, pack), "v.lst", "file:lib/a.jar :N1\nfile:lib/other.jar:N2\nfile:newdir/c.txt\n",
                "lib/a.jar", "new-a", "lib/other.jar", "new-other", "newdir/c.txt", "c");
        HiMessageContext ctx = update(pack);
        assertEquals(0, HiVersionUpdate.VersionUpdate(args(), ctx));
        return ctx.getCurrentMsg().getETFBody().getChildNode("INFO");
    }

    @Test
    public void versionUpdateBacksUpThenAppliesThisNodesFiles() throws Exception {
        String pack = "u01_v" + app.getName() + ".tar.gz";
        HiETF info = applyPack(pack);
        assertEquals("new-a", read(new File(app, "lib/a.jar")));
        assertEquals("old-other", read(new File(app, "lib/other.jar")));
        assertEquals("c", read(new File(app, "newdir/c.txt")));
        String filLst = info.getChildValue("FIL_LST");
        // FIL_LST lists only the applied files with their new sizes: "new-a" is 5 bytes and "c" is
        // 1.
        assertTrue(filLst, filLst.matches("lib/a.jar\\|\\d{14}\\|5;newdir/c.txt\\|\\d{14}\\|1;"));

        // The backup holds the old copy of each file the update replaced. other.jar was not
        // touched, and c.txt had no old copy, so neither is in it.
        File backup = new File(ws, "R1_N1_" + pack);
        assertEquals(backup.getName(), info.getChildValue("OLD_PAK"));
        assertEquals(md5(backup), info.getChildValue("OLD_PAK_MD5"));
        File unpacked = FileUtils.createTempDir();
        CompressUtils.decompressArchiveFile(backup, unpacked);
        assertEquals("old-a", read(new File(unpacked, "lib/a.jar")));
        assertFalse(new File(unpacked, "lib/other.jar").exists());

        HiMessageContext ctx = newContext();
        // Once icsver records this FIL_LST, applying the same pack again returns 2 and hands back
        // the recorded list unchanged.
        assertEquals(0, HiVersionRecord.RecordVerInNode(args("NODE_PATH", app.getPath(), "VER_NO", "1.0.0", "FIL_LST", filLst), ctx));
        HiMessageContext again = update(pack);
        assertEquals(2, HiVersionUpdate.VersionUpdate(args(), again));
        assertEquals(filLst, again.getCurrentMsg().getETFBody().getChildNode("INFO").getChildValue("FIL_LST"));
    }

    @Test
    public void recordVerInNodeWritesIcsver() throws Exception {
        HiMessageContext ctx = newContext();
        assertEquals(0, HiVersionRecord.RecordVerInNode(args("NODE_PATH", app.getPath(), "VER_NO", "1.0.0", "FIL_LST", "a|1|2;"), ctx));
        // icsver holds two lines, the version and then the file list.
        assertEquals("1.0.0\na|1|2;\n", read(new File(app, "conf/icsver")));
        // Leaving out VER_NO keeps the recorded version and replaces only the list.
        assertEquals(0, HiVersionRecord.RecordVerInNode(args("NODE_PATH", app.getPath(), "FIL_LST", "b|1|2;"), ctx));
        assertEquals("1.0.0\nb|1|2;\n", read(new File(app, "conf/icsver")));
        assertEquals(0, HiVersionRecord.RecordVerInNode(args("NODE_PATH", app.getPath(), "VER_NO", "1.0.1"), ctx));
        // Leaving out FIL_LST writes 0 as the list.
        assertEquals("1.0.1\n0\n", read(new File(app, "conf/icsver")));
        try {
            // With neither value given, the call throws and names both fields.
            HiVersionRecord.RecordVerInNode(args("NODE_PATH", app.getPath()), ctx);
            fail("a record without version and files is written");
        } catch (HiException e) {
            assertEquals("220026:VER_NO and FIL_LST", e.getMessage());
        }
    }

    private HiMessageContext rollback(String oldPak, String md5) throws Exception {
        HiMessageContext ctx = newContext();
        HiETF info = ctx.getCurrentMsg().getETFBody().appendNode("INFO");
        info.setChildValue("WORKDIR", app.getAbsolutePath());
        info.setChildValue("NODE_NM", "N1");
        info.setChildValue("WORKSPACE", "node/ws");
        info.setChildValue("OLD_PAK", oldPak);
        info.setChildValue("OLD_PAK_MD5", md5);
        return ctx;
    }

    @Test
    public void rollbackUpdateRestoresTheBackup() throws Exception {
        String pack = "u01_r" + app.getName() + ".tar.gz";
        HiETF updated = applyPack(pack);
        String oldPak = updated.getChildValue("OLD_PAK");
        String md5 = updated.getChildValue("OLD_PAK_MD5");
        try {
            // A backup whose MD5 does not match is refused before anything is restored.
            HiRollbackUpdate.RollbackUpdate(args(), rollback(oldPak, "0123"));
            fail("a backup with a wrong MD5 is restored");
        } catch (HiException e) {
            assertTrue(e.getMessage().startsWith("backup file have been injure"));
        }
        try {
            // A path that climbs out of the work folder with ".." is refused.
            HiRollbackUpdate.RollbackUpdate(args(), rollback("../../../" + oldPak, md5));
            fail("a backup outside HWORKDIR is restored");
        } catch (HiException e) {
            assertTrue(e.getMessage().startsWith("illegal backup file path"));
        }
        // Neither refused call changed the application files.
        assertEquals("new-a", read(new File(app, "lib/a.jar")));

        HiMessageContext ctx = rollback(oldPak, md5);
        // Restoring brings back old-a, but the new file c.txt stays, because the backup only holds
        // replaced files.
        assertEquals(0, HiRollbackUpdate.RollbackUpdate(args(), ctx));
        assertEquals("old-a", read(new File(app, "lib/a.jar")));
        assertEquals("c", read(new File(app, "newdir/c.txt")));
        HiETF info = ctx.getCurrentMsg().getETFBody().getChildNode("INFO");
        // Before restoring, the current files are saved again as "old_" plus the backup's name,
        // and INFO reports that pack and its MD5.
        File old = new File(ws, "old_" + oldPak);
        assertEquals(old.getName(), info.getChildValue("OLD_PAK"));
        assertEquals(md5(old), info.getChildValue("OLD_PAK_MD5"));
        // The restored a.jar is listed with its size: "old-a" is 5 bytes.
        assertTrue(info.getChildValue("FIL_LST"), info.getChildValue("FIL_LST").matches("lib/a.jar\\|\\d{14}\\|5;"));

        // Once icsver records x|1|1;, the same rollback returns 2 and reports the recorded list
        // instead of restoring again.
        HiVersionRecord.RecordVerInNode(args("NODE_PATH", app.getPath(), "VER_NO", "1.0.0", "FIL_LST", "x|1|1;"), ctx);
        HiMessageContext again = rollback(oldPak, md5);
        assertEquals(2, HiRollbackUpdate.RollbackUpdate(args(), again));
        assertEquals("x|1|1;", again.getCurrentMsg().getETFBody().getChildNode("INFO").getChildValue("FIL_LST"));
    }
}
