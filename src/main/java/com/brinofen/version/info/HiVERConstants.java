/*
 * String keys, each equal to its own name, for version-update fields: version and journal numbers,
 * update date and time, operator, IP and port, node workspace, update list, update package and its
 * MD5 value, product ID, version status, and user name and password; they sit alongside the
 * constants inherited from HiATCConstants.
 */
package com.brinofen.version.info;

import com.brinofen.atc.HiATCConstants;

public class HiVERConstants extends HiATCConstants { 

	/* 内部常量*/
	public static final String VER_NO = "VER_NO";   // 版本号码
	public static final String JRN_NO = "JRN_NO";   // 流水号
	public static final String UPD_DT = "UPD_DT";   // 更新日期
	public static final String UPD_TM = "UPD_TM";   // 更新时间
	public static final String OPR_ID = "OPR_ID";   // 操作员号
	public static final String IP     = "IP";       // IP地址
	public static final String PORT   = "PORT";     // 端口
	public static final String NOD_WSP = "NOD_WSP"; // 节点工作区
	public static final String UPD_LST = "UPD_LST"; // 更新清单
	public static final String UPD_PAK = "UPD_PAK"; // 更新文件
	public static final String UPD_PAK_MD5 = "UPD_PAK_MD5"; // 更新文件MD5值
	public static final String PRO_ID = "PRO_ID";   // 产品ID
	public static final String VER_STS = "VER_STS"; // 版本状态
	
	public static final String USR    = "USR";      // 用户名
	public static final String PASSWD = "PASSWD";   // 密码
	
}
