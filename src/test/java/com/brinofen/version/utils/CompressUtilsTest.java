/*
 * Round-trips a folder tree through CompressUtils.createCompressFile and decompressArchiveFile,
 * then checks which packages decompressArchiveFile accepts and which it refuses with an
 * IOException.
 */
package com.brinofen.version.utils;

import static com.brinofen.version.HiTestSupport.*;
import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;

import org.apache.commons.lang.StringUtils;
import org.junit.Test;

public class CompressUtilsTest {

    @Test
    public void packAndUnpackAFolderTree() throws Exception {
        File src = FileUtils.createTempDir();
        write(new File(src, "top.txt"), "top");
        // "deeper" repeated 20 times is 120 characters, so this entry path is 130 characters,
        // longer than the 100 a plain tar header name holds.
        String deep = "sub/" + StringUtils.repeat("deeper", 20) + "/x.txt";
        write(new File(src, deep), "x");
        File gz = CompressUtils.createCompressFile(new File(work(), "round.tar.gz"), src);
        assertEquals("round.tar.gz", gz.getName());
        // No plain round.tar may be left beside the .tar.gz.
        assertFalse(new File(work(), "round.tar").exists());
        File dst = FileUtils.createTempDir();
        CompressUtils.decompressArchiveFile(gz, dst);
        assertEquals("top", read(new File(dst, "top.txt")));
        assertEquals("x", read(new File(dst, deep)));
        // Unpacking into another folder leaves the package in place.
        assertTrue(gz.exists());
        // A package that lies in the folder it is unpacked into stays.
        File inPlace = makePack(new File(dst, "in.tar"), "in.txt", "in");
        CompressUtils.decompressArchiveFile(inPlace, dst);
        assertEquals("in", read(new File(dst, "in.txt")));
        // A non-zero length shows the package was not emptied while its entries were written
        // beside it.
        assertTrue(inPlace.length() > 0);
    }

    @Test
    public void unpackPlainTarAndRefuseOthers() throws Exception {
        File tar = makePack(new File(work(), "plain.tar"), "p.lst", "file:lib/a.jar\n", "lib/a.jar", "a");
        File dst = FileUtils.createTempDir();
        CompressUtils.decompressArchiveFile(tar, dst);
        assertEquals("a", read(new File(dst, "lib/a.jar")));
        try {
            CompressUtils.decompressArchiveFile(new File(work(), "x.zip"), dst);
            fail("a zip is unpacked");
        } catch (IOException e) {
            assertTrue(e.getMessage().startsWith("file is not a compress package"));
        }
        File evil = makePack(new File(work(), "evil.tar.gz"), "../evil.txt", "e");
        try {
            CompressUtils.decompressArchiveFile(evil, FileUtils.createTempDir());
            fail("an entry outside the folder is written");
        } catch (IOException e) {
            // ../evil.txt would resolve outside the target folder, so unpacking must stop with an
            // IOException naming the entry.
            assertEquals("parse target archive fail:../evil.txt", e.getMessage());
        }
    }
}
