/*
 * Gives the tests one shared fixture: a work folder taken from the HWORKDIR environment variable,
 * a SYSCFG.XML under its etc folder, a new in-memory H2 database for each context, tar packs built
 * from name/content pairs, small file helpers and a local SFTP server. Each helper creates the
 * folders it writes to, so callers only need to write SYSCFG.XML before calling code that reads
 * it. A static counter gives every newContext call its own database, while nextMessage keeps an
 * existing context's database and gives it a fresh message.
 */
package com.brinofen.version;

import com.brinofen.atc.HiAtcRunner;
import com.brinofen.database.HiDataBaseUtil;
import com.brinofen.hilib.HiATLParam;
import com.brinofen.message.HiMessage;
import com.brinofen.message.HiMessageContext;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.util.Collections;
import java.util.Map;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream;
import org.apache.commons.compress.utils.IOUtils;
import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;

/** Shared set-up of the tests: the work folder that surefire names, SYSCFG.XML, H2, packs. */
public class HiTestSupport {

    /**
     * Number of databases opened so far. It is incremented before use, so the first database is
     * named t1, the next t2, and no two contexts in one run share one.
     */
    private static int dbCount = 0;

    /** HWORKDIR, WORKDIR, HOME and user.home of the tests. */
    public static File work() {
        // There is no fallback when HWORKDIR is unset: new File(null) throws NullPointerException.
        // When the folder already exists, mkdirs does nothing, so every helper may call work()
        // again.
        File work = new File(System.getenv("HWORKDIR"));
        work.mkdirs();
        return work;
    }

    public static File workspace() {
        // Uses the same relative path that the default writeSyscfg gives as WORKSPACE, so packs
        // made here sit where that configuration points.
        File ws = new File(work(), "ver/upload");
        ws.mkdirs();
        return ws;
    }

    public static void writeSyscfg(String omngvera) throws IOException {
        // The argument is pasted raw as the attribute text of OMNGVERA, so callers pass
        // already-quoted NAME="value" pairs. The listener port is fixed at 7001 in every variant.
        write(new File(work(), "etc/SYSCFG.XML"), "<SYSCFG><OMNGVERA " + omngvera
                + "/><S.LSNSVR PORT=\"7001\"/></SYSCFG>");
    }

    public static void writeSyscfg() throws IOException {
        // The default has every attribute. Tests that need one left out call the one-argument form
        // with their own text.
        writeSyscfg("IP=\"127.0.0.1\" PORT=\"2222\" WORKSPACE=\"ver/upload\" USER=\"u\" PASSWD=\"p\"");
    }

    /** A context on a new H2 database in Oracle mode with the shipped schema. */
    public static HiMessageContext newContext() throws Exception {
        // Pre-incrementing gives names such as jdbc:h2:mem:t1, then t2. MODE=Oracle makes H2
        // accept Oracle-style SQL.
        HiDataBaseUtil db = HiAtcRunner.openDataBase("jdbc:h2:mem:t" + (++dbCount) + ";MODE=Oracle");
        return new HiMessageContext(new HiMessage("req" + dbCount), db);
    }

    /** A new message on the same database. */
    public static HiMessageContext nextMessage(HiMessageContext ctx) {
        // Sharing the database keeps rows written through the earlier context visible. The new
        // message starts with an empty body, so nodes from earlier calls do not mix in.
        return new HiMessageContext(new HiMessage("req"), ctx.getDataBaseUtil());
    }

    public static HiATLParam args(String... pairs) {
        HiATLParam args = new HiATLParam();
        // Pairs are read as key then value, so args("A", "1", "B", "2") puts A=1 and B=2. An odd
        // count throws ArrayIndexOutOfBoundsException on the last key.
        for (int i = 0; i < pairs.length; i += 2)
            args.put(pairs[i], pairs[i + 1]);
        return args;
    }

    /** A .tar.gz (or .tar) of name/content pairs, with no entries for folders. */
    public static File makePack(File pack, String... entries) throws IOException {
        // FileOutputStream fails when the parent folder does not exist, so it is created first.
        pack.getParentFile().mkdirs();
        OutputStream file = new FileOutputStream(pack);
        // Only a name ending in ".gz" gets gzip compression; any other name gets a plain tar.
        OutputStream out = pack.getName().endsWith(".gz") ? new GzipCompressorOutputStream(file) : file;
        // Closing the tar stream also finishes it and closes the streams beneath it, so the gzip
        // trailer is written before the pack is read.
        try (TarArchiveOutputStream tar = new TarArchiveOutputStream(out)) {
            for (int i = 0; i < entries.length; i += 2) {
                byte[] bytes = entries[i + 1].getBytes(StandardCharsets.UTF_8);
                TarArchiveEntry ent = new TarArchiveEntry(entries[i]);
                // The tar header records the size before the data, so it must be set before
                // putArchiveEntry. It is the UTF-8 byte count, so "aaa" gives 3.
                ent.setSize(bytes.length);
                tar.putArchiveEntry(ent);
                tar.write(bytes);
                tar.closeArchiveEntry();
            }
        }
        return pack;
    }

    public static void write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        // Files.write creates the file or truncates an existing one.
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    public static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    public static String md5(File file) throws Exception {
        MessageDigest md = MessageDigest.getInstance("MD5");
        try (FileInputStream in = new FileInputStream(file)) {
            // The whole file is read into memory and digested in one update.
            md.update(IOUtils.toByteArray(in));
        }
        StringBuilder hex = new StringBuilder();
        // Each byte becomes two lowercase hex digits, so a byte of 10 gives "0a" and the 16-byte
        // digest gives 32 characters.
        for (byte b : md.digest())
            hex.append(String.format("%02x", b));
        return hex.toString();
    }

    public static Map<String, String> row(HiMessageContext ctx, String sql) throws Exception {
        // Returns one record keyed by column name, which is why callers alias columns, as with
        // count(*) N.
        return ctx.getDataBaseUtil().readRecord(sql);
    }

    /**
     * An SFTP server on 127.0.0.1 whose file system is rooted at root, with user u / password p
     * (and any key of user u); its host key goes into $HOME/.ssh/known_hosts.
     */
    public static SshServer startSftp(File root) throws Exception {
        root.mkdirs();
        SshServer sshd = SshServer.setUpDefaultServer();
        sshd.setHost("127.0.0.1");
        // Port 0 lets the system pick a free port. The real port is only known after start().
        sshd.setPort(0);
        // The host key is kept in target/hostkey.ser, so later runs reuse the same key.
        sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(new File("target/hostkey.ser").toPath()));
        sshd.setPasswordAuthenticator((user, pass, session) -> "u".equals(user) && "p".equals(pass));
        sshd.setPublickeyAuthenticator((user, key, session) -> "u".equals(user));
        sshd.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
        // The absolute root becomes "/" for SFTP clients, so a client path such as ver/upload
        // resolves inside root.
        sshd.setFileSystemFactory(new VirtualFileSystemFactory(root.getAbsoluteFile().toPath()));
        sshd.start();
        // The host key is read after start so that the known_hosts line below can carry the port
        // the server actually bound. The first key from the provider is used.
        PublicKey key = sshd.getKeyPairProvider().loadKeys(null).iterator().next().getPublic();
        write(new File(work(), ".ssh/known_hosts"), "[127.0.0.1]:" + sshd.getPort() + " "
                + PublicKeyEntry.toString(key) + "\n");
        return sshd;
    }
}
