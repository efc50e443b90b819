/*
 * Checks HiTransactionUtils: reading etc/SYSCFG.XML under the work folder into a message tree,
 * filling the ? marks of SQL with quoted values, flattening a tree into dotted keys, and preparing
 * a call to another transaction.
 */
package com.brinofen.version.utils;

import static com.brinofen.version.HiTestSupport.*;
import static org.junit.Assert.*;

import com.brinofen.exception.HiException;
import com.brinofen.message.HiETF;
import com.brinofen.message.HiETFFactory;
import com.brinofen.message.HiMessageContext;

import java.io.File;
import java.util.Arrays;
import java.util.Map;

import org.junit.Test;

public class HiTransactionUtilsTest {

    @Test
    public void getSyscfgInfoReadsSyscfgUnderHworkdir() throws Exception {
        write(new File(work(), "etc/SYSCFG.XML"), "<SYSCFG><OMNGVERA IP=\"127.0.0.1\" WORKSPACE=\"ver/upload\"/>"
                + "<S.LSNSVR PORT=\"7001\"><NOTE> a note </NOTE></S.LSNSVR></SYSCFG>");
        HiETF syscfg = HiTransactionUtils.getSyscfgInfo();
        assertEquals("SYSCFG", syscfg.getName());
        // Each XML attribute becomes a child whose name has a leading underscore, so IP is read as
        // _IP.
        assertEquals("127.0.0.1", syscfg.getChildNode("OMNGVERA").getChildValue("_IP"));
        assertEquals("ver/upload", syscfg.getChildNode("OMNGVERA").getChildValue("_WORKSPACE"));
        assertEquals("7001", syscfg.getChildNode("S.LSNSVR").getChildValue("_PORT"));
        // Element text is trimmed: " a note " comes back as "a note".
        assertEquals("a note", syscfg.getChildNode("S.LSNSVR").getChildValue("NOTE"));

        write(new File(work(), "etc/SYSCFG.XML"), "<SYSCFG><OMNGVERA></SYSCFG>");
        try {
            HiTransactionUtils.getSyscfgInfo();
            fail("a broken SYSCFG.XML is read");
        } catch (HiException e) {
            // The unclosed OMNGVERA makes the XML malformed, and that must reach the caller as a
            // HiException wrapping an IOException.
            assertTrue(e.getCause() instanceof java.io.IOException);
        }
    }

    @Test
    public void analystSqlQuotesEachValueInOrder() {
        // Values fill the ? marks in order, each quoted with any inner quote doubled: O'Neil
        // becomes 'O''Neil'.
        assertEquals("select A from T where B = 'O''Neil'  and C = 'x'",
                HiTransactionUtils.analystSQL("select A from T where B = ? and C = ?", "O'Neil", "x"));
        // Values may also come as one List.
        assertEquals("insert into T(A,B) values( '1' , '2' )",
                HiTransactionUtils.analystSQL("insert into T(A,B) values(?,?)", Arrays.asList("1", "2")));
        assertEquals("select 1 from dual", HiTransactionUtils.analystSQL("select 1 from dual"));
    }

    @Test
    public void etf2MapFlattensToDottedKeys() {
        HiETF root = HiETFFactory.createETF();
        root.setChildValue("A", "1");
        root.appendNode("INFO").setChildValue("VER_NO", "1.0.0");
        root.getChildNode("INFO").appendNode("SUB").setChildValue("X", "y");
        Map<String, String> map = HiTransactionUtils.etf2Map(root);
        // Only the three leaf values give keys; INFO and SUB, which hold children, add only their
        // names to the path, as in INFO.SUB.X.
        assertEquals(3, map.size());
        assertEquals("1", map.get("A"));
        assertEquals("1.0.0", map.get("INFO.VER_NO"));
        assertEquals("y", map.get("INFO.SUB.X"));
    }

    @Test
    public void callThirdTrancationRoutesToTheNode() throws Exception {
        HiMessageContext ctx = newContext();
        assertEquals(0, HiTransactionUtils.CallThirdTrancation("4717101", "OMNGUPDA", ctx, "127.0.0.1", "9001"));
        assertEquals("4717101", ctx.getCurrentMsg().getETFBody().getChildValue("RTxnCd"));
        assertEquals("127.0.0.1", ctx.getCurrentMsg().getHeadItem("OIP"));
        assertEquals("9001", ctx.getCurrentMsg().getHeadItem("OPT"));

        HiMessageContext local = newContext();
        // Without an IP and port no OIP head item is set.
        assertEquals(0, HiTransactionUtils.CallThirdTrancation("4717102", "OMNGUPDA", local));
        assertNull(local.getCurrentMsg().getHeadItem("OIP"));
    }
}
