/*
 * Stand-in for the host platform's service manager of a node: an HTTP server on 127.0.0.1 that
 * keeps a table of services and answers POST /sysmng/mng with the form fields arg_num,
 * arg_1 (list, start, stop or restart), arg_2 (-a, -s or -g) and arg_3 (a service or group).
 *
 *   java -cp "target/classes:target/lib/*" com.brinofen.sysmng.HiServiceManager PORT NAME:APP:GROUP ...
 */
package com.brinofen.sysmng;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class HiServiceManager {

    /** A service row: NAME, APP, GROUP, STATUS, START (time when started) and DESC. */
    private final Map<String, String[]> services = new LinkedHashMap<String, String[]>();

    private final HttpServer server;

    public HiServiceManager(int port, String... defs) throws IOException {
        for (String def : defs) {
            String[] f = def.split(":");
            services.put(f[0], new String[] { f[0], f[1], f[2], "stopped", "", "init" });
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/sysmng/mng", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        Map<String, String> form = readForm(ex.getRequestBody());
        int code = 200;
        String answer;
        try {
            String action = form.get("arg_1");
            List<String[]> chosen = choose(form.get("arg_2"), form.get("arg_3"));
            if ("list".equals(action)) {
                StringBuilder buf = new StringBuilder("NAME APP GROUP STATUS DESC\n=========\n");
                for (String[] s : chosen)
                    buf.append(s[0]).append(' ').append(s[1]).append(' ').append(s[2]).append(' ').append(s[3])
                            .append(s[4].length() > 0 ? " " + s[4] : "").append(' ').append(s[5]).append('\n');
                answer = buf.append("=========\n").toString();
            } else if ("start".equals(action) || "restart".equals(action) || "stop".equals(action)) {
                String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
                for (String[] s : chosen) {
                    s[3] = "stop".equals(action) ? "stopped" : "started";
                    s[4] = "stop".equals(action) ? "" : now;
                    s[5] = action;
                }
                answer = action + " done\n";
            } else
                throw new IllegalArgumentException("unknown action: " + action);
        } catch (IllegalArgumentException e) {
            code = 500;
            answer = "<html><body><pre>" + e.getMessage() + System.lineSeparator() + "at service manager"
                    + "</pre></body></html>";
        }
        byte[] bytes = answer.getBytes("UTF-8");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private List<String[]> choose(String type, String name) {
        List<String[]> chosen = new ArrayList<String[]>();
        for (String[] s : services.values())
            if ("-a".equals(type) || ("-s".equals(type) && s[0].equals(name)) || ("-g".equals(type) && s[2].equals(name)))
                chosen.add(s);
        if (chosen.isEmpty() && !"-a".equals(type))
            throw new IllegalArgumentException("no service or group " + name + " for " + type);
        return chosen;
    }

    private static Map<String, String> readForm(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        for (int n; (n = in.read(b)) > 0;)
            buf.write(b, 0, n);
        Map<String, String> form = new HashMap<String, String>();
        for (String pair : buf.toString("UTF-8").split("&"))
            if (pair.contains("="))
                form.put(URLDecoder.decode(pair.substring(0, pair.indexOf('=')), "UTF-8"),
                        URLDecoder.decode(pair.substring(pair.indexOf('=') + 1), "UTF-8"));
        return form;
    }

    public static void main(String[] argv) throws IOException {
        String[] defs = new String[argv.length - 1];
        System.arraycopy(argv, 1, defs, 0, defs.length);
        HiServiceManager manager = new HiServiceManager(Integer.parseInt(argv[0]), defs);
        System.out.println("service manager on 127.0.0.1:" + manager.getPort());
    }
}
