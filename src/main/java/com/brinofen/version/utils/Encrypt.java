/*
 * Computes the MD5 digest of a file's contents by reading it in 1 KB chunks, and returns it as 32
 * lowercase hex digits.
 */
package com.brinofen.version.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Encrypt {
    
    public static String getFileMd5(File file)throws NoSuchAlgorithmException,IOException{
        FileInputStream fil = new FileInputStream(file);
        byte[] buffer = new byte[1024];
        MessageDigest md5 = MessageDigest.getInstance("md5");
   
        int numRead = 0;
        while ((numRead = fil.read(buffer)) > 0) {
            md5.update(buffer, 0, numRead);
        }
        
        fil.close();
        return toHexString(md5.digest());
    }
    
    private static String toHexString(byte[] buf) {
        StringBuffer str = new StringBuffer();
        for (int i = 0; i < buf.length; i++) {
            // Each byte is split into its high and low four bits, so leading zeros survive: 0x0A
            // gives "0a", not "a".
            str.append(Integer.toHexString((buf[i] & 0xF0) >>> 4));
            str.append(Integer.toHexString(buf[i] & 0x0F));
        }

        return str.toString();
    }
    
}
