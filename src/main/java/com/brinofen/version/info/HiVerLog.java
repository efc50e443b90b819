/*
 * Works out the path of a per-month version log file and wraps it in an INFO-level Logger. The
 * constructor takes the _WORKSPACE value under the OMNGVERA node of the system configuration,
 * derives a verlog/ folder from it, and falls back to VersionUpdateLog in the user home when the
 * value is blank or reading fails. It then appends the two-digit month and .log and creates the
 * parent folders, so calls within one month resolve to the same file.
 */
package com.brinofen.version.info;

import com.brinofen.hilog4j.HiAbstractFileName;
import com.brinofen.hilog4j.HiLog;
import com.brinofen.hilog4j.IFileName;
import com.brinofen.hilog4j.Level;
import com.brinofen.hilog4j.Logger;
import com.brinofen.message.HiETF;
import com.brinofen.message.HiMessage;
import com.brinofen.version.utils.HiTransactionUtils;

import java.io.File;
import java.util.Calendar;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;

public class HiVerLog extends HiAbstractFileName implements IFileName {
    private String _logFileName = "";

    public HiVerLog(String name) {
        super(name);
        try {
            HiETF etf = 
                HiTransactionUtils.getSyscfgInfo();
            String file = etf.getChildNode("OMNGVERA")
                    .getChildValue("_WORKSPACE");
            if (StringUtils.isBlank(file))
                throw new Exception();
            // Example: "work/proj" keeps "work", gets the user home prefixed, and ends as
            // "<home>/work/verlog/"; a value without any slash gives "<home>/verlog/".
            if (file.contains("/")) {
                file = file.substring(0,file.indexOf("/"));
                if(!file.startsWith("/"))
                    file = SystemUtils.getUserHome().getAbsolutePath()+"/"+file;
                file+="/";
            }else
                file = SystemUtils.getUserHome().getAbsolutePath()+"/";
            file+="verlog/";
            _logFileName = file;
        } catch (Exception e) {
            _logFileName = SystemUtils.getUserHome().getAbsolutePath() + "/" +
                           "VersionUpdateLog" + "/";
        }

        Calendar cal = Calendar.getInstance();

        // one log file per month: MM.log
        int d = cal.get(Calendar.MONTH) + 1;
        // Pads the 1-based month to two digits, so March gives "03" and the path ends in "03.log".
        if (d >= 10) {
            _logFileName += new StringBuffer().append(d).toString();
        } else {
            _logFileName += new StringBuffer().append("0").append(d).toString();
        }

        _logFileName += ".log";
        File file = new File(_logFileName).getParentFile();
        if (null != file && !file.exists())
            file.mkdirs();

    }


    public String get() {
        return _logFileName;
    }


    public static Logger getLogger(HiMessage mess) {

        // The file name comes from the FID head item, or from the request ID when that is empty;
        // the chosen path is logged to the system log, and the returned Logger writes no header.
        String filename = mess.getHeadItem("FID");
        if (StringUtils.isEmpty(filename))
            filename = mess.getRequestId();

        HiVerLog verlog = new HiVerLog(filename);
        Logger syslog = HiLog.getLogger(mess);
        if (syslog.isInfoEnabled())
            syslog.info("open version log :" + verlog.get());
        Logger log =  new Logger(verlog, Level.INFO);
        log.setHasOfHead(false);
        return log;

    }

}
