/*
 * Tests service start, stop, restart and query calls against a HiServiceManager run in-process
 * with three services: svcA and svcB in app1 and group g1, and svcC in app2 and group g2. Each
 * test gets a new database with region R1 and node N1, whose APP_PORT is the manager's port, so
 * calls driven by a pack's boot line reach that manager. The pack-driven tests read service names
 * from the "boot:" line of an s.lst inside the pack. Results come back as numbered SERVICES_n
 * nodes, which the services helper turns into a set of "name:status" strings so their order does
 * not matter.
 */
package com.brinofen.version.atc;

import static com.brinofen.version.HiTestSupport.*;
import static org.junit.Assert.*;

import com.brinofen.exception.HiException;
import com.brinofen.message.HiETF;
import com.brinofen.message.HiMessageContext;
import com.brinofen.sysmng.HiServiceManager;
import com.brinofen.version.utils.ServiceManageUtils;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class HiAppServiceManageTest {

    /**
     * A new manager is created for every test and stopped in tearDown, so service states never
     * carry from one test to the next.
     */
    private HiServiceManager manager;

    private String port;

    private HiMessageContext ctx;

    private HiETF body;

    @Before
    public void setUp() throws Exception {
        writeSyscfg();
        // Port 0 is passed and the real port is read back with getPort. The queries below place
        // svcC in app2 and g2, so each argument reads as service:application:group.
        manager = new HiServiceManager(0, "svcA:app1:g1", "svcB:app1:g1", "svcC:app2:g2");
        port = Integer.toString(manager.getPort());
        ctx = newContext();
        body = ctx.getCurrentMsg().getETFBody();
        ctx.getDataBaseUtil().execUpdate("insert into MNGTRGNINF(RG_NM) values('R1')");
        // APP_PORT holds the manager's port as text. This is how a node name in a pack is routed
        // to the running manager.
        ctx.getDataBaseUtil().execUpdate("insert into MNGTNODINF(RG_NM,NODE_NM,NODE_IP,APP_PORT) values('R1','N1','127.0.0.1','"
                + port + "')");
    }

    @After
    public void tearDown() {
        manager.stop();
    }

    private static Set<String> setOf(String... items) {
        return new HashSet<String>(Arrays.asList(items));
    }

    private Set<String> services(HiETF root) {
        Set<String> names = new HashSet<String>();
        // Reads SERVICES_NUM and then SERVICES_1 to SERVICES_n. If SERVICES_NUM is absent,
        // Integer.parseInt throws, so the test fails loudly instead of seeing an empty set.
        int num = Integer.parseInt(root.getChildValue("SERVICES_NUM"));
        for (int i = 1; i <= num; i++)
            names.add(root.getChildNode("SERVICES_" + i).getChildValue("SERVICE") + ":"
                    + root.getChildNode("SERVICES_" + i).getChildValue("STS"));
        return names;
    }

    @Test
    public void restartAndStatusCoverEveryNamedService() throws Exception {
        // The boot line names svcA and svcB for node N1, so only those two are expected to be
        // restarted and reported.
        makePack(new File(workspace(), "u01_s2.tar.gz"), "s.lst", "boot:svcA,svcB:N1\n");
        assertEquals(0, new HiAppServiceManage().RestartAPPService(args("UPD_PAK", "u01_s2.tar.gz"), ctx));
        assertEquals(setOf("svcA:started", "svcB:started"), services(body));
        assertEquals("R1", body.getChildNode("SERVICES_2").getChildValue("RG_NM"));
        // START_TM is expected in the form yyyy-MM-dd HH:mm:ss.
        assertTrue(body.getChildNode("SERVICES_2").getChildValue("START_TM").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));

        // The boot line names only "a", yet the status expected next covers all three services.
        // The test therefore treats "a" as every service.
        makePack(new File(workspace(), "u01_all.tar.gz"), "s.lst", "boot:a:N1\n");
        // A fresh message on the same database keeps R1/N1 but starts with an empty body, so the
        // restart's SERVICES_ nodes do not count again.
        HiMessageContext status = nextMessage(ctx);
        assertEquals(0, new HiAppServiceManage().GetAPPServiceStatus(args("UPD_PAK", "u01_all.tar.gz"), status));
        assertEquals(setOf("svcA:started", "svcB:started", "svcC:stopped"),
                services(status.getCurrentMsg().getETFBody()));

        // svcX is not one of the manager's services, so the restart is expected to throw. Its
        // ERR_INF should point the reader to SYS.log.
        makePack(new File(workspace(), "u01_bad.tar.gz"), "s.lst", "boot:svcX:N1\n");
        HiMessageContext bad = nextMessage(ctx);
        try {
            new HiAppServiceManage().RestartAPPService(args("UPD_PAK", "u01_bad.tar.gz"), bad);
            fail("an unknown service is restarted");
        } catch (HiException e) {
            assertTrue(bad.getCurrentMsg().getETFBody().getChildValue("ERR_INF").contains("see SYS.log"));
        }
    }

    @Test
    public void queryServiceByMode() throws Exception {
        HiAppServiceManage manage = new HiAppServiceManage();
        // In mode "a" all three services are reported.
        assertEquals(0, manage.QueryService(args("IP", "127.0.0.1", "PORT", port, "MODE", "a"), ctx));
        assertEquals("3", body.getChildValue("SERVICES_NUM"));
        // Mode "g" with NAME_1 g1 selects the group's two services, and ROOT names the child node
        // that receives them. Nothing was started in this test, so both are stopped.
        assertEquals(0, manage.QueryService(args("IP", "127.0.0.1", "PORT", port, "MODE", "g", "NAME_1", "g1", "ROOT", "G"), ctx));
        assertEquals(setOf("svcA:stopped", "svcB:stopped"), services(body.getChildNode("G")));
        // Mode "s" selects one service by name. The result carries its application, app2.
        assertEquals(0, manage.QueryService(args("IP", "127.0.0.1", "PORT", port, "MODE", "s", "NAME_1", "svcC", "ROOT", "S"), ctx));
        assertEquals("app2", body.getChildNode("S").getChildNode("SERVICES_1").getChildValue("APP"));
        assertEquals("1", body.getChildNode("S").getChildValue("SERVICES_NUM"));
        try {
            manage.QueryService(args("IP", "127.0.0.1", "PORT", port, "MODE", "x"), ctx);
            fail("an illegal mode is taken");
        } catch (HiException e) {
            // The expected message is exact: the literal text followed by the rejected mode.
            assertEquals("Illegal mode:x", e.getMessage());
        }
    }

    @Test
    public void queryServiceGroupListsEachGroupOnce() throws Exception {
        assertEquals(0, new HiAppServiceManage().QueryServiceGroup(args("IP", "127.0.0.1", "PORT", port), ctx));
        // g1 has two services but is counted once, so GROUP_NUM is 2.
        assertEquals("2", body.getChildValue("GROUP_NUM"));
        assertEquals(setOf("g1", "g2"), setOf(
                body.getChildNode("GROUP_1").getChildValue("GROUP"), body.getChildNode("GROUP_2").getChildValue("GROUP")));
    }

    @Test
    public void manageRegionRunCopiesTheFile() throws Exception {
        write(new File(work(), "mr/cfg/a.txt"), "abc");
        // SRCFIL and DSTFIL are both resolved under WORK_DIR/PATH. The copy is checked by reading
        // the new file's content.
        assertEquals(0, HiAppServiceManage.ManageRegionRun(
                args("WORK_DIR", work().getPath(), "PATH", "mr/cfg", "SRCFIL", "a.txt", "DSTFIL", "b.txt"), ctx));
        assertEquals("abc", read(new File(work(), "mr/cfg/b.txt")));
    }

    @Test
    public void serviceManageUtilsDrivesServices() throws Exception {
        // The calls run in order. Start all, then stop group g1, leaving svcA and svcB stopped.
        // Restarting svcA with "-s" then leaves only svcB stopped and svcC untouched.
        ServiceManageUtils.StartAllService("127.0.0.1", port);
        ServiceManageUtils.StopServices("127.0.0.1", port, "g", "g1");
        ServiceManageUtils.RestartServices("127.0.0.1", port, "-s", "svcA");
        Map<String, Map<String, String>> all = ServiceManageUtils.GetAllServiceStatus("127.0.0.1", port);
        assertEquals("started", all.get("svcA").get("STS"));
        assertEquals("stopped", all.get("svcB").get("STS"));
        // A stopped service reports an empty START_TM, not a missing key.
        assertEquals("", all.get("svcB").get("START_TM"));
        assertEquals("started", all.get("svcC").get("STS"));
        assertEquals("restart", all.get("svcA").get("DESC"));
        ServiceManageUtils.StopAllService("127.0.0.1", port);
        // After everything is stopped, "s" without a dash selects one service, the same way "-s"
        // did above.
        ServiceManageUtils.StartServices("127.0.0.1", port, "s", "svcB");
        assertEquals("started", ((Map) ServiceManageUtils.GetServicesStatus("127.0.0.1", port, "s", "svcB").get("svcB")).get("STS"));
        try {
            ServiceManageUtils.RestartServices("127.0.0.1", port, "s", "nosuch");
            fail("an unknown service is restarted");
        } catch (HiException e) {
            // The application message puts the reason and a pointer to the log on two lines. The
            // full detail, including the name, goes to log/SYS.log under the work folder.
            assertEquals("no service or group nosuch for -s\nsee SYS.log file for complete information", e.getAppMessage());
            assertTrue(read(new File(work(), "log/SYS.log")).contains("nosuch"));
        }
    }
}
