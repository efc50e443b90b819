/*
 * Parses dotted numeric version strings into a list of integers and orders them part by part.
 * isVerNO gates parsing: only digits and dots, at least one dot, and no dot at either end.
 * compareTo treats missing trailing parts as zero, so 1.2 and 1.2.0 compare equal. nextVerNo
 * copies the version and raises its last part, and the no-argument constructor gives 1.0.0.
 */
package com.brinofen.version.info;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class VersionNo {

    public static class VersionException extends Exception {

        private static final long serialVersionUID = 3121305489099292777L;

        public VersionException(String str) {
            super(str);
        }
    }

    /**
     * One entry per dot-separated part, kept in the order written.
     */
    private List<Integer> list;

    /**
     * new VersionNo, which can not hold an illegal version info
     * @param v
     * @throws VersionException
     */
    public VersionNo(String v) throws VersionException {
        setVersionNo(v);
    }

    public VersionNo() {
        list = new ArrayList<Integer>();
        list.add(1);
        list.add(0);
        list.add(0);
    }

    /**
     * set a new version no
     * @param v
     */
    public void setVersionNo(String v) throws VersionException {
        // The list is reset before validation, so after a thrown VersionException this object
        // holds no parts and toString returns null.
        list = new ArrayList<Integer>();

        int val;
        if (!isVerNO(v)) {
            throw new VersionException("illegal version No :" + v);
        }

        // Example "2.10.3": adds 2, leaves "10.3", adds 10, leaves "3", and the line after the
        // loop adds 3.
        while(v.contains(".")) {
            val = Integer.parseInt(v.substring(0, v.indexOf('.')));
            if (val < 0) {
                throw new VersionException("illegal version No :" + v);
            }

            list.add(new Integer(val));
            v = v.substring(v.indexOf('.') + 1);
        }


        val = Integer.parseInt(v);

        list.add(new Integer(val));
    }


    public String getVersionNo() {
        return this.toString();
    }


    @Override
    public String toString() {
        String str = null;
        for (Integer i : list) {
            if (null == str) {
                str = i.toString();
                continue;

            }
            str += ("." + i.toString());
        }
        return str;
    }

    public static boolean isVerNO(String verNO) {
        if (StringUtils.isEmpty(verNO)) {
            return false;
        }
        for (int i = 0; i < verNO.length(); i++) {
            if ((verNO.charAt(i) >= '0' && verNO.charAt(i) <= '9') ||
                verNO.charAt(i) == '.') {
                continue;
            } else {
                return false;
            }
        }

        if (!verNO.contains(".")) {
            return false;
        }
        if ('.' == verNO.charAt(0) || verNO.endsWith(".")) {
            return false;
        }
        return true;
    }


    /**
     * check a VersionNo is after to this or not
     * @param ver
     * @return
     */
    public boolean after(VersionNo ver) {

        if (this.compareTo(ver) > 0)
            return true;
        else
            return false;
    }

    /**
     * check a VersionNo is before to this or not
     * @param ver
     * @return
     */
    public boolean before(VersionNo ver) {

        if (this.compareTo(ver) < 0)
            return true;
        else
            return false;

    }

    /**
     * This overloads rather than overrides Object.equals, so it is chosen only when the argument's
     * static type is VersionNo.
     */
    public boolean equals(VersionNo ver) {
        if (this.compareTo(ver) == 0)
            return true;
        else
            return false;
    }

    /**
     * get next version no</br>
     * like 1.0 while be 1.1
     * @return
     */
    public VersionNo nextVerNo() {
        VersionNo ver;
        try {
            // Copies through a toString round trip so this object is not changed; 1.0 gives 1.1
            // and 1.9 gives 1.10.
            ver = new VersionNo(this.toString());
            int index = ver.list.size() - 1;
            int val = ver.list.get(index);
            val++;
            ver.list.set(index, new Integer(val));
        } catch (VersionException e) {
            //this won't happen
            return null;
        }
        return ver;
    }

    public int compareTo(VersionNo ver) {
        int i = 0;
        // Example: 1.2.1 against 1.2 matches two parts, then the extra non-zero 1 returns 1;
        // against 1.2.0 the extra 0 returns 0.
        for (i = 0; i < Math.min(list.size(), ver.list.size()); i++) {
            if (list.get(i).intValue() == ver.list.get(i).intValue()) {
                continue;
            } else if (list.get(i).intValue() > ver.list.get(i).intValue()) {
                return 1;
            }
            return -1;
        }


        if (list.size() == ver.list.size()) {
            return 0;
        }

        if (list.size() > ver.list.size()) {
            for (; i < list.size(); i++) {
                if (list.get(i).intValue() != 0)
                    return 1;
            }
            return 0;
        }
        for (; i < ver.list.size(); i++) {
            if (ver.list.get(i).intValue() != 0)
                return -1;
        }
        return 0;
    }
}
