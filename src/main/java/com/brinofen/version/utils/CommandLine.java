/*
 * A getopt-style option parser kept in static state. The first getopt call parses every argument
 * into paramMap once; each call then removes one entry and returns its option character, leaving
 * its value in optarg, and returns -1 once the map is empty. Options come back in HashMap
 * iteration order, not command-line order, and a repeated option keeps only its last value.
 * Unknown options and non-option words share the '?' key, so only the last of them is kept and
 * reported through opterr.
 */
package com.brinofen.version.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class CommandLine {

    /**
     * has analy commond line parm or not?
     */
    private static boolean hasanaly = false;
    /* for getopt */
    protected static String optarg;
    protected static String opterr;
    protected static Map paramMap;

    public static String getOptArg() {
        return optarg;
    }

    public static String getOptErr() {
        return opterr;
    }

    /**
     * parm simlar to the libc getopt() interface.
     * 
     * @param args -- The args from main().
     * @param param
     *            -- specification of the options.
     * @return
     * 
     */
    public static int getopt(String[] args, String param) {

        if (null == args || null == param || "".equals(param))
            return -1;

        // Parsing happens only once per run, so later calls with other arguments still read the
        // first parse.
        if (!hasanaly) {
            init(args, param);
            hasanaly = true;
        }

        if (paramMap.isEmpty())
            return -1;

        Iterator iter = paramMap.keySet().iterator();
        if (!iter.hasNext())
            return -1;

        Object key = iter.next();
        String str = key.toString();

        optarg = (String) paramMap.get(key);
        paramMap.remove(key);

        char ch = str.charAt(0);
        if ('?' == ch) {
            opterr = optarg;
            optarg = null;

        } else
            opterr = null;

        return ch;
    }

    private static void init(String[] args, String param) {

        paramMap = new HashMap();

        List hasParamList = new ArrayList();
        List noParamList = new ArrayList();

        char ch;
        for (int i = 0; i < param.length(); i++) {
            ch = param.charAt(i);
            // A letter followed by a colon takes a value: "ab:c" makes b take one, while a and c
            // take none.
            if (i + 1 < param.length() && ':' == param.charAt(i + 1)) {
                hasParamList.add(ch);
                i++;
            } else {
                noParamList.add(ch);
            }
        }

        String str;
        for (int i = 0; i < args.length; i++) {
            str = args[i];
            if ('-' == str.charAt(0)) {
                ch = str.charAt(1);
                if (isContain(hasParamList, ch)) {
                    // For "-b x" this stores x under 'b' and skips x as an argument.
                    paramMap.put(ch, args[++i]);

                } else if (isContain(noParamList, ch)) {
                    paramMap.put(ch, null);

                } else {
                    paramMap.put('?', String.valueOf(ch));

                }
            } else {
                paramMap.put('?', str);
            }
        }

    }

    private static boolean isContain(List list, Object obj) {
        for (Object o : list) {
            if (o.equals(obj))
                return true;
        }
        return false;
    }

}
