/*
 * Writes the modification time and size of same-named files from a new and an old version folder
 * to a log. CompareFilePropertyOnList picks the log from the COMLOGFILE environment variable, or
 * comparefile.log beside the new folder, appends a separator line, and writes one record for each
 * relative path in the list. CompareFileProperty builds each record and throws
 * FileNotFoundException when the new file is missing, which ends the list walk.
 */
package com.brinofen.version.utils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class FileCompareUtils {


    /**
     * compare two list</br>
     * show the difference of new file list insteed of the old
     * @param newverfold
     * @param oldverfold
     * @param list
     * @throws IOException
     */
    public static void CompareFilePropertyOnList(File newverfold,File oldverfold,List<String> list)throws IOException{
        String logfilename = System.getenv("COMLOGFILE");
        if(StringUtils.isEmpty(logfilename))
            logfilename = newverfold.getParent()+"/comparefile.log";
        File logfile = new File(logfilename);
        // Opened in append mode, so each run adds to the records of earlier runs.
        BufferedWriter logwriter = new BufferedWriter(new FileWriter(logfile,true));
        String log;
        logwriter.write("==============================================================");
        logwriter.newLine();
        for(String file : list){
            log="";
            File newfile = new File(newverfold.getAbsolutePath()+"/"+file);
            File oldfile = new File(oldverfold.getAbsolutePath()+"/"+file);
            log = CompareFileProperty(newfile, oldfile);
            logwriter.write(log);
            logwriter.newLine();
            logwriter.flush();
        }
        logwriter.close();
    }

    /**
     * get a display string of the same path
     * @param fil1
     * @param fil2
     * @return
     */
    private static String getSameFilePath(File fil1,File fil2){
        if(StringUtils.equals(fil1.getAbsolutePath(), fil2.getAbsolutePath()))
            return fil1.getAbsolutePath();
        String str1,str2;
        String str="";
        // Walks up both paths while their trailing names match: "/v2/app/a.cfg" and
        // "/v1/app/a.cfg" give "app/a.cfg/" and stop at v2 against v1.
        do{
            str1 = fil1.getName();
            str2 = fil2.getName();
            if(!StringUtils.equals(str1, str2)){
                break;
            }
            str = str1+"/"+str;
            fil1 = fil1.getParentFile();
            fil2 = fil2.getParentFile();
        }while(fil1!=null && fil2!=null);
        return str;
    }

    /**
     * compare two files
     * @param newfile
     * @param oldfile
     * @return
     * @throws FileNotFoundException
     */
    public static String CompareFileProperty(File newfile,File oldfile)throws FileNotFoundException{//比较两个文件的修改时间和大小
        String log = "";
        String file = getSameFilePath(newfile, oldfile);
        // Both files present gives new and old time and size; only the new one gives new values
        // alone; any other case throws.
        if(newfile.exists() && oldfile.exists()) {
            // Times use the default locale's date-time format, and sizes are in bytes.
            log =  file +":\n\tnew:"+
            DateFormat.getDateTimeInstance().format(new Date(newfile.lastModified()))+
            "  "+newfile.length()+"B"+
                    "\told:"+DateFormat.getDateTimeInstance().format(new Date(oldfile.lastModified()))+
                    "  "+oldfile.length()+"B";
        }else if(!oldfile.exists() && newfile.exists()) { 
            log =  file +":\n\tnew: "+
            DateFormat.getDateTimeInstance().format(new Date(newfile.lastModified()))+
            "  "+newfile.length()+"B";
        }else 
            throw new FileNotFoundException(file);
        return log;
    }

}
