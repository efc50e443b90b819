/*
 * Stand-in for the host platform that loads the classes of com.brinofen.version.atc: it builds
 * one message, opens the database and calls the named methods in order, as the host does.
 *
 *   java -cp "target/classes:target/lib/*" com.brinofen.atc.HiAtcRunner
 *        [FIELD=VALUE ...] Class.Method [ARG=VALUE ...] [Class.Method [ARG=VALUE ...] ...]
 *
 * FIELD=VALUE sets a body field (INFO.UPD_PAK=x sets UPD_PAK in the child INFO). The JDBC URL is
 * the system property hiversion.db.url, by default an H2 file database under $HWORKDIR/db.
 */
package com.brinofen.atc;

import com.brinofen.database.HiDataBaseUtil;
import com.brinofen.hilib.HiATLParam;
import com.brinofen.message.HiETF;
import com.brinofen.message.HiMessage;
import com.brinofen.message.HiMessageContext;

import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

public class HiAtcRunner {

    /** Opens the database and applies the shipped schema when its tables are missing. */
    public static HiDataBaseUtil openDataBase(String url) throws Exception {
        Connection conn = DriverManager.getConnection(url);
        try (ResultSet rs = conn.getMetaData().getTables(null, null, "MNGTVERINF", null)) {
            if (!rs.next()) {
                try (InputStream in = HiAtcRunner.class.getResourceAsStream("/hiversion-schema.sql");
                        Statement st = conn.createStatement()) {
                    String schema = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
                    for (String sql : schema.replaceAll("(?m)^--.*$", "").split(";"))
                        if (sql.trim().length() > 0)
                            st.execute(sql);
                }
            }
        }
        return new HiDataBaseUtil(conn);
    }

    public static void main(String[] argv) throws Exception {
        String url = System.getProperty("hiversion.db.url",
                "jdbc:h2:file:" + System.getenv("HWORKDIR") + "/db/hiversion;MODE=Oracle");
        HiMessage mess = new HiMessage(Long.toString(System.currentTimeMillis()));
        HiMessageContext ctx = new HiMessageContext(mess, openDataBase(url));
        int i = 0;
        for (; i < argv.length && argv[i].contains("="); i++)
            setField(mess.getETFBody(), argv[i].substring(0, argv[i].indexOf('=')),
                    argv[i].substring(argv[i].indexOf('=') + 1));

        Map<Class<?>, Object> instances = new HashMap<Class<?>, Object>();
        while (i < argv.length) {
            String step = argv[i++];
            HiATLParam args = new HiATLParam();
            for (; i < argv.length && argv[i].contains("="); i++)
                args.put(argv[i].substring(0, argv[i].indexOf('=')), argv[i].substring(argv[i].indexOf('=') + 1));
            Class<?> cls = Class.forName("com.brinofen.version.atc." + step.substring(0, step.lastIndexOf('.')));
            Method method = cls.getMethod(step.substring(step.lastIndexOf('.') + 1), HiATLParam.class,
                    HiMessageContext.class);
            Object target = null;
            if (!Modifier.isStatic(method.getModifiers())) {
                if (!instances.containsKey(cls))
                    instances.put(cls, cls.newInstance());
                target = instances.get(cls);
            }
            try {
                System.out.println(step + " -> " + method.invoke(target, args, ctx));
            } catch (InvocationTargetException e) {
                System.out.println(step + " -> " + e.getCause().getMessage());
                System.exit(1);
            }
        }
        print(mess.getETFBody(), "");
    }

    private static void setField(HiETF etf, String name, String value) {
        int dot = name.indexOf('.');
        if (dot < 0) {
            etf.setChildValue(name, value);
            return;
        }
        String child = name.substring(0, dot);
        if (!etf.isExist(child))
            etf.appendNode(child);
        setField(etf.getChildNode(child), name.substring(dot + 1), value);
    }

    private static void print(HiETF etf, String indent) {
        for (HiETF node = etf.getFirstChild(); node != null; node = node.getNext()) {
            System.out.println(indent + node.getName() + (node.getValue() == null ? "" : "=" + node.getValue()));
            print(node, indent + "  ");
        }
    }
}
