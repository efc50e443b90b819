package com.brinofen.version.info;

import java.util.HashMap;
import java.util.Map;

public class DataCont {
    
    /**
     * Names of the entries kept in map.
     */
    public static class KEY{
        /*公共属性*/
        public static final String WORKSPACE = "WORKSPACE";//更新工作目录
        public static final String VERSVNINFO = "SVNSERVER";//版本信息版本库connect string
        public static final String SFTPHOST= "SFTPHOST";//登陆sftp host 
        public static final String SFTPUSER= "SFTPUSER";//sftp user
        public static final String SFTPPASSWD= "SFTPPASSWD";//sftp passwd
        public static final String REMOTEDIR= "REMOTEDIR";//远程更新目录 根目录/WHFSDIR/项目节点名/......
        
        public static final String LISTFILNAM= "LISTFILNAM";//txt清单文件名
        public static final String VERSIONINFO= "VERSIONINFO";//versioninfo.txt
        
        public static final String FILELIST= "FILELIST";//文件清单
        
        public static final String APPDIR= "APPDIR";//应用软件部署配置目录，如rpt/rpt1/cfg
        public static final String APPSVNINFO= "APPSVN";//应用源码二级配置版本库地址url
        public static final String PRODUCTID= "PRODUCTID";//应用软件编号,如RPT  
    
        /*临时文件或目录*/
        public static final String WORKDIR= "WORKDIR";//更新目录临时工作目录project/yyyyMMddHHmmss
        
        /*自动生成文件*/
        public static final String NODE_NM= "NODE_NM";//节点编号，以product id为缺省编号
    }
  

    /**
     * Process-wide settings keyed by the KEY names. It is a plain HashMap with no locking, so
     * threads that write it concurrently need their own synchronization.
     */
    public static Map<String, String> map = new HashMap<String, String>();
    
}
