/*
 * Helpers for transactions on the message platform: inlining quoted parameters into SQL text,
 * calling another transaction through HiAtcLib.hstThdTxn, flattening an ETF tree into a dotted-key
 * map, and finding SYSCFG.XML under the HWORKDIR directory. httpResponse2ETF is a small
 * hand-written parser that turns brace-nested key/value text into an ETF tree, one level per
 * brace.
 */
package com.brinofen.version.utils;

import com.brinofen.atc.common.HiAtcLib;
import com.brinofen.exception.HiAppException;
import com.brinofen.exception.HiException;
import com.brinofen.hilib.HiATLParam;
import com.brinofen.hilog4j.HiLog;
import com.brinofen.hilog4j.Logger;
import com.brinofen.message.HiETF;
import com.brinofen.message.HiETFFactory;
import com.brinofen.message.HiMessage;
import com.brinofen.message.HiMessageContext;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class HiTransactionUtils {
	
	/**
	 * 将sql语句和参数转换为可直接使用的sql语句
	 * @param sql
	 * @param args
	 * @return 
	 */
	public static String analystSQL(String sql,String... args){
		List<String> list = new ArrayList<String>();
		for(String arg:args){
			list.add(arg);
		}
		return analystSQL(sql,list);
	}
	/**
	 * Wraps each parameter in single quotes with embedded quotes doubled, then fills each ? in
	 * order with a space on either side. For example, "name=?" with O'k gives "name= 'O''k'" after
	 * the final trim. Surplus parameters are left unused.
	 */
	public static String analystSQL(String sql,List<String> list){
		if(!StringUtils.contains(sql, "?"))
			return sql;
		List<String> lis = new ArrayList<String>();
		for(String args:list){
			// 参数中的单引号需转义
			args = "'" + StringUtils.replace(args, "'", "''") + "'";
			lis.add(args);
		}
		String[] strs = StringUtils.splitByWholeSeparator(sql, "?");
		sql = "";
		for(String part:strs){
			sql += part;
			if(!lis.isEmpty()){
				String args = lis.get(0);
				if(!sql.endsWith(" "))
					sql += " "; 
				sql += args;
				if(!sql.endsWith(" "))
					sql += " "; 
				lis.remove(0);
			}
		}
		sql = StringUtils.trim(sql);
		return sql;
	}
	/**
	 * Calls the transaction locally, with empty ip and port.
	 */
	public static int CallThirdTrancation(String TxnCod,
			String SvrObj,
			HiMessageContext ctx)
			throws HiException{
		return CallThirdTrancation(TxnCod, SvrObj, ctx, "", "");
	}
	/**
	 * 调用平台上需要调用的第三方交易,ip,port不送时为调用自身
	 * @param TxnCod
	 * @param SvrObj
	 * @param ip
	 * @param port
	 * @throws HiException
	 */
	public static int CallThirdTrancation(String TxnCod,
			String SvrObj,
			HiMessageContext ctx,
			String ip,
			String port)
			throws HiException
	{
		HiMessage mess = ctx.getCurrentMsg();
		Logger log = HiLog.getLogger(mess);
		HiETF root = mess.getETFBody();
		int iRet = -1;
		
		// The routing head items are set only when both ip and port are non-blank. They are
		// written onto the current message itself, so they stay on it after the call.
		if(StringUtils.isNotBlank(ip) && StringUtils.isNotBlank(port)){
			mess.setHeadItem("SRN", "VERSIONUPDATE");
			mess.setHeadItem("OIP", ip);
			mess.setHeadItem("OPT", port);
			if (log.isInfoEnabled())
				log.info("Call Third Transaction:" + ip + ":" + port + "/" + SvrObj + "/" + TxnCod);
		}
		
		HiATLParam args = new HiATLParam();
		// The target transaction code is also written into the body as RTxnCd before the call.
		root.setChildValue("RTxnCd", TxnCod);
		try{
			iRet = HiAtcLib.hstThdTxn(args, ctx, TxnCod, SvrObj, 0, 0, 0);
		}
		catch(HiException e){
			if (log.isInfoEnabled())
			{
				log.info("CallThireOther return : [" + iRet + "]");
				log.info(e.getMessage());
			}
			throw e;
		}
		// The HiAppException is created only to log its message, and the method still returns
		// iRet, so callers must test for a negative value themselves.
		if(iRet < 0){
			HiAppException e =  new HiAppException(iRet, "220064");
			if (log.isInfoEnabled()) {
				log.info("CallThireOther return : [" + iRet + "]");
				log.info(e.getMessage());
			}
		}
		return iRet;
	}
	/**
	 * Works on the text between the first { and the last }, splitting it on every comma, so values
	 * must not contain commas. An item with { opens a child node named by the text before its
	 * colon, skipping the colon and brace. An item with } steps back up one level. For example,
	 * {"a":"1","b":{"c":"2"}} yields a=1 and a node b holding c=2.
	 */
	private static HiETF httpResponse2ETF(String json){
		HiETF root = HiETFFactory.createETF();
		HiETF etf = root;
		json = json.substring(json.indexOf("{") + 1,json.lastIndexOf("}"));
		json = json.trim();
		while(json.length() != 0){
			String item = "";
			if(json.contains(",")){
				int index = json.indexOf(",");
				item = json.substring(0, index);
				json = json.substring(index + 1);	
			}
			else{
				item = json;
				json = "";
			}
			if(item.contains("{")){
				String it = item.substring(0, item.indexOf(":"));
				item = item.substring(item.indexOf(":") + 2);
				
				it = StringUtils.removeStart(it, "\"");
				it = StringUtils.removeEnd(it, "\"");
				it = it.trim();
				
				etf = etf.appendNode(it);
			}
			if(StringUtils.isNotEmpty(item)){
				String name = item.substring(0,item.indexOf(":"));
				String value = item.substring(item.indexOf(":") + 1);
				
				name = StringUtils.removeStart(name, "\"");
				name = StringUtils.removeEnd(name, "\"");
				name = name.trim();
				
				if(value.endsWith("}"))
					value = value.substring(0,value.indexOf("}"));
				value = StringUtils.removeStart(value, "\"");
				value = StringUtils.removeEnd(value, "\"");
				
				etf.setChildValue(name, value);
			}
			if(item.contains("}")){
				HiETF e = etf.getParent();
				if(e != null)
					etf= e;
			}
		}
		return root;
	}
	
	/**
	 * Leaves become name to value entries. A node with children is flattened recursively with its
	 * name as a dotted prefix, so b containing c becomes b.c. Sibling leaves with the same name
	 * overwrite each other, and the last one wins.
	 */
	public static Map<String,String> etf2Map(HiETF root){
		Map<String,String> map = new HashMap<String, String>();
		HiETF etf = root.getFirstChild();
		while(etf != null){
			String name = etf.getName();
			if(etf.getFirstChild() != null){
				Map<String,String> m = etf2Map(etf);
				Iterator<String> iter = m.keySet().iterator();
				while(iter.hasNext()){
					String key = iter.next();
					String value = m.get(key);
					key = name + "." + key;
					map.put(key, value);
				}
			}
			else{
				map.put(name, etf.getValue());
			}
			etf = etf.getNext();
		}
		return map;
	}
	/**
	 * If getHIWORKDIR returns empty, the path becomes /etc/SYSCFG.XML at the filesystem root. Read
	 * failures are wrapped in HiException.
	 */
	public static HiETF getSyscfgInfo() throws HiException{
		File sysconf = new File(HiTransactionUtils.getHIWORKDIR() + "/etc/SYSCFG.XML");
		HiETF sysconfetf;
		try {
			sysconfetf = HiXMLUtils.XMLFile2ETF(sysconf);
			return sysconfetf;
		} catch (IOException e) {
			throw new HiException(e);
		}
	}
	/**
	 * Returns an empty string, not null, when HWORKDIR is unset or does not name an existing
	 * directory.
	 */
	public static String getHIWORKDIR(){
		String workDir = System.getenv("HWORKDIR");
		if(workDir == null)
			return "";
		File file = new File(workDir);
		if(file.exists() && file.isDirectory())
			return file.getAbsolutePath();
		return "";
	}
}
