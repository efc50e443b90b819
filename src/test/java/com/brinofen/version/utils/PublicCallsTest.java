/*
 * Covers CommandLine.getopt, VersionNo with VersionInfo, and SFTPClient against an SFTP server
 * that startSftp runs inside the test over a folder of the work area; finally stops that server
 * even when an assertion fails.
 */
package com.brinofen.version.utils;

import static com.brinofen.version.HiTestSupport.*;
import static org.junit.Assert.*;

import com.brinofen.version.info.VersionInfo;
import com.brinofen.version.info.VersionNo;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.KeyPair;
import com.jcraft.jsch.SftpException;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.apache.sshd.server.SshServer;
import org.junit.Test;

public class PublicCallsTest {

    @Test
    public void getoptParsesOptions() {
        Map<Character, String> seen = new HashMap<Character, String>();
        String[] argv = { "stray", "-f", "file.txt", "-v", "-x" };
        // Each call gets the same argv and option string and no index, so getopt keeps its own
        // scan position until it answers -1; "f:" takes the next word as argument, "v" takes none,
        // and unknown -x comes back as '?' with getOptErr giving x.
        for (int c; (c = CommandLine.getopt(argv, "f:v")) != -1;)
            seen.put((char) c, c == '?' ? CommandLine.getOptErr() : CommandLine.getOptArg());
        // The leading word "stray" yields no entry.
        assertEquals(3, seen.size());
        assertEquals("file.txt", seen.get('f'));
        assertTrue(seen.containsKey('v'));
        assertNull(seen.get('v'));
        assertEquals("x", seen.get('?'));
    }

    @Test
    public void versionNumbersCompareAndAdvance() throws Exception {
        // Missing parts count as zero.
        assertTrue(new VersionNo("1.0").equals(new VersionNo("1.0.0")));
        assertTrue(new VersionNo("1.0.1").after(new VersionNo("1.0")));
        // Parts compare as numbers, 2 below 10, so 1.2 comes before 1.10, the reverse of a text
        // comparison.
        assertTrue(new VersionNo("1.2").before(new VersionNo("1.10")));
        // Only the last part rises, 9 to 10.
        assertEquals("1.2.10", new VersionNo("1.2.9").nextVerNo().toString());
        // Refused: a single part, a non-number, an empty first or last part, and the empty string.
        for (String bad : new String[] { "1", "1.a", ".1", "1.", "" }) {
            try {
                new VersionNo(bad);
                fail("version " + bad + " is taken");
            } catch (VersionNo.VersionException e) {
                assertEquals("illegal version No :" + bad, e.getMessage());
            }
        }
        File list = new File(work(), "RPT_1.0.txt");
        write(list, "x");
        // The NONE file below is never written, and gives null.
        assertEquals("RPT", VersionInfo.getProIDFromUpList(list));
        assertNull(VersionInfo.getProIDFromUpList(new File(work(), "NONE_1.0.txt")));
        VersionInfo info = VersionInfo.getInstance();
        info.setVersionNO("2.0");
        assertEquals("2.0", info.getVersionNO().toString());
        try {
            info.setProductID("");
            fail("an empty product id is taken");
        } catch (VersionNo.VersionException e) {
            assertEquals("illagel productID :", e.getMessage());
        }
    }

    @Test
    public void sftpClientPutsListsAndDeletes() throws Exception {
        File root = new File(work(), "sftproot");
        new File(root, "up").mkdirs();
        SshServer sshd = startSftp(root);
        try {
            File local = new File(work(), "local/f.txt");
            write(local, "data");
            SFTPClient sftp = SFTPClient.getInstance("127.0.0.1:" + sshd.getPort(), "u", "p");
            // A null remote name keeps the local name, so the file lands as up/f.txt; the later
            // call with a null folder puts g.txt in the server root.
            sftp.put(local.getAbsolutePath(), null, "up");
            assertEquals("data", read(new File(root, "up/f.txt")));
            assertTrue(sftp.isRemoteDir("up"));
            assertFalse(sftp.isRemoteDir("up/f.txt"));
            try {
                // A missing path throws rather than giving false.
                sftp.isRemoteDir("nosuch");
                fail("a missing folder is answered");
            } catch (SftpException e) {
                assertEquals("nosuch is not exist", e.getMessage());
            }
            sftp.put(local.getAbsolutePath(), "g.txt", null);
            assertTrue(new File(root, "g.txt").exists());
            sftp.delRemoteFile("g.txt");
            assertFalse(new File(root, "g.txt").exists());
            sftp.close();

            // without a password the key in $HOME/.ssh/id_rsa logs in
            KeyPair key = KeyPair.genKeyPair(new JSch(), KeyPair.RSA, 2048);
            key.writePrivateKey(new File(work(), ".ssh/id_rsa").getPath());
            SFTPClient bykey = SFTPClient.getInstance("127.0.0.1:" + sshd.getPort(), "u", "");
            // Fetches up/f.txt and saves it as h.txt in the local folder.
            bykey.get("up/f.txt", "h.txt", null, new File(work(), "local").getPath());
            assertEquals("data", read(new File(work(), "local/h.txt")));
            bykey.close();
        } finally {
            sshd.stop();
        }
    }
}
