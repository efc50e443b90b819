/*
 * Restarts application services or reads their status on remote nodes, and writes the results into
 * the current message's ETF body. RestartAPPService and GetAPPServiceStatus share execute. It
 * reads node-to-service names from an update pack, pairs every node with every region in
 * MNGTRGNINF, looks up each node's address in mngtnodinf and calls ServiceManageUtils.
 * QueryService and QueryServiceGroup instead query one address taken from the arguments, and
 * ManageRegionRun copies one file inside a work directory.
 */
package com.brinofen.version.atc;

import com.brinofen.atc.common.HiArgUtils;
import com.brinofen.database.HiDataBaseUtil;
import com.brinofen.exception.HiException;
import com.brinofen.hilib.HiATLParam;
import com.brinofen.hilog4j.HiLog;
import com.brinofen.hilog4j.Logger;
import com.brinofen.message.HiETF;
import com.brinofen.message.HiMessage;
import com.brinofen.message.HiMessageContext;
import com.brinofen.version.utils.FileUtils;
import com.brinofen.version.utils.HiTransactionUtils;
import com.brinofen.version.utils.ServiceManageUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class HiAppServiceManage {

	public int RestartAPPService(HiATLParam args, HiMessageContext ctx) throws HiException
	{
		return execute(args, ctx, true);
	}

	public int GetAPPServiceStatus(HiATLParam args, HiMessageContext ctx) throws HiException
	{
		return execute(args, ctx, false);
	}

	/**
	 * Returns 2 when the region query yields no rows and 0 on success. Errors from one region and
	 * node pair are collected so every pair is still tried. If any pair failed, the SERVICES
	 * entries already written are removed, ERR_INF gets the first error's message, and that error
	 * is thrown.
	 */
	private int execute(HiATLParam args, HiMessageContext ctx, boolean isrestart) throws HiException 
	{
		HiMessage mess = ctx.getCurrentMsg();
		Logger log = HiLog.getLogger(mess);
		HiDataBaseUtil db = ctx.getDataBaseUtil();
		HiETF root = mess.getETFBody();
		String upd_pak = HiArgUtils.getStringNotNull(args, "UPD_PAK");
		File workspace = HiVersionRecord.getWorkspace();
		File pack = new File(workspace.getAbsolutePath() + "/" + upd_pak);
		Map<String,List> map = HiVersionRecord.readServiceNameInPack(pack);
		String query_region = "select RG_NM from MNGTRGNINF";
		if(log.isInfoEnabled())
			log.info("Execute SQL:[" + query_region + "]");
		List<Map> lis = db.execQuery(query_region);
		if(null == lis || lis.isEmpty())
			return 2;
		Map<String,Map> service = new HashMap<String,Map>();
		List<String> list = new ArrayList<String>();
		for (Map<String,String> rg : lis) {
			String rg_nm = rg.get("RG_NM");
			list.add(rg_nm);
        }
		int i = 0;
		List<HiException> e_list = new ArrayList<HiException>();
		for(String rg_nm : list) {
			Iterator<String> iter = map.keySet().iterator();
			while(iter.hasNext()) {
				String node_nm = iter.next();
				List<String> services = map.get(node_nm);
				service = null;
				try {
					if(isrestart) {
						service = restartAppService(rg_nm, node_nm, services, ctx);
					} else {
						service = getAppServiceStatus(rg_nm, node_nm, services, ctx);
					}
					// i carries the last array index across calls, so entries from all pairs share
					// one numbered SERVICES array.
					i = writeServiceToETF(rg_nm, node_nm, service, root, "SERVICES", i);
				} catch (HiException e) {
					e_list.add(e);
				}
			}
		}
		if(!e_list.isEmpty()) {
			removeArrayNode(root, "SERVICES");
			HiException e = e_list.get(0);
			root.setChildValue("ERR_INF", e.getAppMessage());
			throw e;
		}
		return 0;
	}

	/**
	 * Every listed service is restarted even after a failure, and statuses are read only when all
	 * restarts succeeded. The first collected error is thrown in either phase. A node with no row
	 * for this region yields an empty map, so nothing is written for it.
	 */
	protected Map restartAppService(String rg_nm, String node_nm, List<String> services, HiMessageContext ctx) throws HiException
	{
		// a single "a" entry stands for all services of the node
		if(services.size() == 1 && "a".equalsIgnoreCase(services.get(0))) {
			return restartAllAppService(rg_nm, node_nm, ctx);
		} else {
			Map<String,Map> map = new HashMap<String,Map>();
			Map<String,String> nod_map = getNodeConnectInfo(rg_nm, node_nm, ctx);
			if(null == nod_map || nod_map.isEmpty())
				return map;
			String ip = nod_map.get("NODE_IP");
			String port = nod_map.get("APP_PORT");
			List<Exception> e_list = new ArrayList<Exception>();
			for(String service : services) {
				try {
					ServiceManageUtils.RestartServices(ip, port, "-s", service);
				} catch (Exception e) {
					e_list.add(e);
				}
			}
			if(!e_list.isEmpty()) {
				throw new HiException(e_list.get(0));
			} else {
				for(String service : services) {
					try {
						map.putAll(ServiceManageUtils.GetServicesStatus(ip, port, "-s", service));
					} catch (Exception e) {
						e_list.add(e);
					}
				}
			}
			if(!e_list.isEmpty()) {
				throw new HiException(e_list.get(0));
			} else {
				return map;
			}
		}
	}

	/**
	 * Returns an empty map when the node has no connection row; otherwise it restarts everything
	 * on the node and returns the full status map.
	 */
	protected Map restartAllAppService(String rg_nm, String node_nm, HiMessageContext ctx) throws HiException
	{
		Map<String,String> nod_map = getNodeConnectInfo(rg_nm, node_nm, ctx);
		if(null == nod_map || nod_map.isEmpty()) {
			return new HashMap();
		} else {
			String ip = nod_map.get("NODE_IP");
			String port = nod_map.get("APP_PORT");
			ServiceManageUtils.RestartAllService(ip, port);
			return ServiceManageUtils.GetAllServiceStatus(ip, port);
		}
	}

	/**
	 * Uses the same selection as restartAppService without the restart: a single "a" entry reads
	 * all services, and otherwise each name is queried with "-s". The first failure is thrown
	 * after all names have been tried.
	 */
	protected Map getAppServiceStatus(String rg_nm, String node_nm, List<String> services, HiMessageContext ctx) throws HiException
	{
		if(services.size() == 1 && "a".equalsIgnoreCase(services.get(0))) {
			return getAllAppServiceStatus(rg_nm, node_nm, ctx);
		} else {
			Map<String,Map> map = new HashMap<String,Map>();
			Map<String,String> nod_map = getNodeConnectInfo(rg_nm, node_nm, ctx);
			if(null == nod_map || nod_map.isEmpty())
				return map;
			String ip = nod_map.get("NODE_IP");
			String port = nod_map.get("APP_PORT");
			List<Exception> e_list = new ArrayList<Exception>();
			for(String service : services) {
				try {
					map.putAll(ServiceManageUtils.GetServicesStatus(ip, port, "-s", service));
				} catch (Exception e) {
					e_list.add(e);
				}
			}
			if(!e_list.isEmpty()) {
				throw new HiException(e_list.get(0));
			} else {
				return map;
			}
		}
	}

	protected Map getAllAppServiceStatus(String rg_nm, String node_nm, HiMessageContext ctx) throws HiException
	{
		Map<String,String> nod_map = getNodeConnectInfo(rg_nm, node_nm, ctx);
		if(null == nod_map || nod_map.isEmpty()) {
			return new HashMap();
		} else {
			String ip = nod_map.get("NODE_IP");
			String port = nod_map.get("APP_PORT");
			return ServiceManageUtils.GetAllServiceStatus(ip, port);
		}
	}

	/**
	 * The index is incremented before each write, so entries start at etf_node_index + 1. Example:
	 * called with 2 and three services, one of them with empty properties, it writes entries 3 and
	 * 4, sets the count to 4 and returns 4. Services with null or empty properties take no index.
	 */
	protected int writeServiceToETF(String rg_nm, String node_nm, Map<String,Map> services, HiETF root, String etf_node_nm, int etf_node_index)
	{
		Iterator<String> iter = services.keySet().iterator();
		do
		{
			if(!iter.hasNext())
				break;
			String ser_nm = iter.next();
			Map<String,String> prop = (Map<String,String>)services.get(ser_nm);
			if(null == prop || prop.isEmpty())
				continue;
			HiETF serviceETF = root.addArrayNode(etf_node_nm, ++etf_node_index);
			serviceETF.setChildValue("RG_NM", rg_nm);
			serviceETF.setChildValue("NODE_NM", node_nm);
			serviceETF.setChildValue("SERVICE", ser_nm);
			serviceETF.setChildValue("APP", prop.get("APP"));
			serviceETF.setChildValue("GROUP", prop.get("GROUP"));
			serviceETF.setChildValue("STS", prop.get("STS"));
			serviceETF.setChildValue("START_TM", prop.get("START_TM"));
			serviceETF.setChildValue("DESC", prop.get("DESC"));
			root.setChildValue(etf_node_nm + "_NUM", Integer.toString(etf_node_index));
		} while(true);
		return etf_node_index;
	}

	/**
	 * Removes entries 1 up to the count stored under array_name + "_NUM"; when no count is stored,
	 * nothing is removed.
	 */
	protected void removeArrayNode(HiETF root, String array_name)
	{
		if(!root.isExist(array_name + "_NUM"))
			return;
		int len = Integer.parseInt(root.getChildValue(array_name + "_NUM"));
		int i = 0;
		do
		{
			if(i >= len)
				break;
			i++;
			HiETF etf = root.getArrayChildNode(array_name, i);
			root.removeChildNode(etf);
		} while(true);
	}

	protected Map getNodeConnectInfo(String rg_nm, String node_nm, HiMessageContext ctx) throws HiException
	{
		HiMessage mess = ctx.getCurrentMsg();
		Logger log = HiLog.getLogger(mess);
		HiDataBaseUtil db = ctx.getDataBaseUtil();
		// Both names are upper-cased before binding, so the bound values are upper case whatever
		// case the pack or region table uses.
		rg_nm = rg_nm.toUpperCase();
		node_nm = node_nm.toUpperCase();
		String query_node = "select NODE_IP,APP_PORT from mngtnodinf where NODE_NM = ? and RG_NM = ?";
		if(log.isInfoEnabled())
			log.info("Execute SQL:[" + HiTransactionUtils.analystSQL(query_node, node_nm, rg_nm) + "]");
		// Callers treat a null or empty result as a node with no row for that region.
		return db.readRecordBind(query_node, new String[] { node_nm, rg_nm });
	}

	/**
	 * Mode "a" reads all services, while "s" and "g" query each NAME_n argument with the mode
	 * passed through. Results go under a fresh ROOT child when ROOT is given, otherwise straight
	 * into the body. They form a SERVICES array numbered from 1, with SERVICES_NUM set even when
	 * it is zero.
	 */
	public int QueryService(HiATLParam args, HiMessageContext ctx) throws HiException
	{
		HiMessage mess = ctx.getCurrentMsg();
		HiLog.getLogger(mess);
		ctx.getDataBaseUtil();
		HiETF root = mess.getETFBody();
		String ip = HiArgUtils.getStringNotNull(args, "IP");
		String port = HiArgUtils.getStringNotNull(args, "PORT");
		String mode = HiArgUtils.getStringNotNull(args, "MODE");
		if(!"a".equalsIgnoreCase(mode) && !"s".equalsIgnoreCase(mode) && !"g".equalsIgnoreCase(mode))
			throw new HiException(new Exception("Illegal mode:" + mode));
		List<String> names = new ArrayList<String>();
		String rootName = args.get("ROOT");
		if(!"a".equalsIgnoreCase(mode))
		{
			// the remaining arguments besides IP, PORT, MODE and ROOT are NAME_1..NAME_n
			int len = args.size() - 3;
			// Example: the arguments IP, PORT, MODE, ROOT, NAME_1 and NAME_2 give a size of 6, so
			// len is 6 - 3 - 1 = 2.
			if(StringUtils.isNotBlank(rootName))
				len--;
			for(int i = 1; i <= len; i++)
			{
				String name = args.get("NAME_" + i);
				// Only a blank first name is rejected; a blank later name is still added and
				// queried.
				if(StringUtils.isBlank(name) && names.isEmpty())
					throw new HiException("220026", name);
				names.add(name);
			}

		}
		if(StringUtils.isNotBlank(rootName))
		{
			// Removing any existing ROOT child first keeps results from an earlier call apart from
			// this one.
			if(root.isExist(rootName))
				root.removeChildNode(rootName);
			root = root.appendNode(rootName);
		}
		Map<String,Map> services = null;
		if("a".equalsIgnoreCase(mode))
		{
			services = ServiceManageUtils.GetAllServiceStatus(ip, port);
		} else
		{
			services = new HashMap();
			// Results are merged with putAll, so a service returned for two names keeps the later
			// name's properties.
			for(String name : names)
				services.putAll(ServiceManageUtils.GetServicesStatus(ip, port, mode, name));

		}
		Iterator<String> iter = services.keySet().iterator();
		int i = 0;
		do
		{
			if(!iter.hasNext())
				break;
			String ser_nm = iter.next();
			Map<String,String> prop = (Map<String,String>)services.get(ser_nm);
			if(null == prop || prop.isEmpty())
				continue;
			i++;
			HiETF serviceETF = root.addArrayNode("SERVICES", i);
			serviceETF.setChildValue("SERVICE", ser_nm);
			serviceETF.setChildValue("APP", prop.get("APP"));
			serviceETF.setChildValue("GROUP", prop.get("GROUP"));
			serviceETF.setChildValue("STS", prop.get("STS"));
			serviceETF.setChildValue("START_TM", prop.get("START_TM"));
			serviceETF.setChildValue("DESC", prop.get("DESC"));
		} while(true);
		root.setChildValue("SERVICES_NUM", Integer.toString(i));
		return 0;
	}

	/**
	 * Lists each distinct non-blank GROUP value, trimmed, in the order the status map iterates.
	 * The values form a GROUP array numbered from 1, with GROUP_NUM set to the count.
	 */
	public int QueryServiceGroup(HiATLParam args, HiMessageContext ctx) throws HiException
	{
		HiMessage mess = ctx.getCurrentMsg();
		HiLog.getLogger(mess);
		ctx.getDataBaseUtil();
		HiETF root = mess.getETFBody();
		String ip = HiArgUtils.getStringNotNull(args, "IP");
		String port = HiArgUtils.getStringNotNull(args, "PORT");
		String rootName = args.get("ROOT");
		if(StringUtils.isNotBlank(rootName))
		{
			if(root.isExist(rootName))
				root.removeChildNode(rootName);
			root = root.appendNode(rootName);
		}
		Map<String,Map> services = ServiceManageUtils.GetAllServiceStatus(ip, port);
		List<String> groups = new ArrayList<String>();
		Iterator<String> iter = services.keySet().iterator();
		do
		{
			if(!iter.hasNext())
				break;
			String service = iter.next();
			Map<String,String> prop = (Map<String,String>)services.get(service);
			String group = prop.get("GROUP");
			if(StringUtils.isNotBlank(group))
			{
				group = group.trim();
				boolean isContain = false;
				for(String g : groups)
				{
					if(group.equals(g))
						isContain = true;
				}

				if(!isContain)
					groups.add(group);
			}
		} while(true);
		int i = 0;
		for(String group : groups)
		{
			i++;
			HiETF g = root.addArrayNode("GROUP", i);
			g.setChildValue("GROUP", group);
		}

		root.setChildValue("GROUP_NUM", Integer.toString(i));
		return 0;
	}

	/**
	 * Copies WORK_DIR/PATH/SRCFIL to WORK_DIR/PATH/DSTFIL. An IOException is logged at info level
	 * and rethrown wrapped in HiException.
	 */
	public static int ManageRegionRun(HiATLParam args, HiMessageContext ctx) throws HiException
	{
		HiMessage msg = ctx.getCurrentMsg();
		Logger log = HiLog.getLogger(msg);
		String workdir = HiArgUtils.getStringNotNull(args, "WORK_DIR");
		String path = HiArgUtils.getStringNotNull(args, "PATH");
		String src = HiArgUtils.getStringNotNull(args, "SRCFIL");
		String dst = HiArgUtils.getStringNotNull(args, "DSTFIL");
		File srcfil = new File(workdir + "/" + path + "/" + src);
		File dstfil = new File(workdir + "/" + path + "/" + dst);
		try
		{
			FileUtils.duplicateFile(dstfil, srcfil, false);
		}
		catch(IOException e)
		{
			if(log.isInfoEnabled())
				log.info(e.getMessage());
			throw new HiException(e);
		}
		return 0;
	}
}
