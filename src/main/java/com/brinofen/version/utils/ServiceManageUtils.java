package com.brinofen.version.utils;

import com.brinofen.exception.HiException;
import com.brinofen.hilog4j.HiLog;
import com.brinofen.hilog4j.Logger;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;

/**
 * Static helpers that drive the service manager by HTTP POST to /sysmng/mng. Every failure reaches
 * callers as HiException.
 */
public class ServiceManageUtils {
	/**
	 * 获取服务信息
	 * 
	 * @param ip
	 *            服务IP
	 * @param port
	 *            服务端口
	 * @param type
	 *            服务类型，不带-, 如: a/s/g. 不为null/空
	 * @param name
	 *            服务名称，type非a时使用
	 * @return Map<key,value> key:服务名 value:Map，包含键 APP(应用名) GROUP(组名)
	 *         STS(状态) START_TM(启动日期和时间, 仅"started"时有值) DESC(具体描述)
	 * @throws HiException
	 *             服务返回的错误信息
	 */
	public static Map GetServicesStatus(String ip, String port, String type,
			String name) throws HiException {
		String active = "list";
		return manageServices(ip, port, active, type, name);
	}

	/**
	 * 获取所有服务信息
	 * 
	 * @param ip
	 *            服务IP
	 * @param port
	 *            服务端口
	 * @return 服务状态信息
	 * @throws HiException
	 *             服务返回的错误信息
	 */
	public static Map GetAllServiceStatus(String ip, String port)
			throws HiException {
		// Type "a" selects all services. manageServices drops the name for it.
		return GetServicesStatus(ip, port, "a", "");
	}

	/**
	 * 启动指定的服务
	 * 
	 * @param ip
	 *            服务IP
	 * @param port
	 *            服务端口
	 * @param type
	 *            服务类型，不带-, 如: a/s/g. 不为null/空
	 * @param name
	 *            服务名称，type非a时使用
	 * @throws HiException
	 *             服务返回的错误信息
	 */
	public static void StartServices(String ip, String port, String type,
			String name) throws HiException {
		String active = "start";
		manageServices(ip, port, active, type, name);
	}

	/**
	 * 启动所有服务
	 * 
	 * @param ip
	 *            服务IP
	 * @param port
	 *            服务端口
	 * @throws HiException
	 *             服务返回的错误信息
	 */
	public static void StartAllService(String ip, String port)
			throws HiException {
		StartServices(ip, port, "a", "");
	}

	/**
	 * 停止指定的服务
	 * 
	 * @param ip
	 *            服务IP
	 * @param port
	 *            服务端口
	 * @param type
	 *            服务类型，不带-, 如: a/s/g. 不为null/空
	 * @param name
	 *            服务名称，type非a时使用
	 * @throws HiException
	 *             服务返回的错误信息
	 */
	public static void StopServices(String ip, String port, String type,
			String name) throws HiException {
		String active = "stop";
		manageServices(ip, port, active, type, name);
	}

	/**
	 * 停止所有服务
	 * 
	 * @param ip
	 *            服务IP
	 * @param port
	 *            服务端口
	 * @throws HiException
	 *             服务返回的错误信息
	 */
	public static void StopAllService(String ip, String port)
			throws HiException {
		StopServices(ip, port, "a", "");
	}

	/**
	 * 重新启动指定的服务
	 * 
	 * @param ip
	 *            服务IP
	 * @param port
	 *            服务端口
	 * @param type
	 *            服务类型，不带-, 如: a/s/g. 不为null/空
	 * @param name
	 *            服务名称，type非a时使用
	 * @throws HiException
	 *             服务返回的错误信息
	 */
	public static void RestartServices(String ip, String port, String type,
			String name) throws HiException {
		String active = "restart";
		manageServices(ip, port, active, type, name);
	}

	/**
	 * 重新启动所有服务
	 * 
	 * @param ip
	 *            服务IP
	 * @param port
	 *            服务端口
	 * @throws HiException
	 *             服务返回的错误信息
	 */
	public static void RestartAllService(String ip, String port)
			throws HiException {
		RestartServices(ip, port, "a", "");
	}

	private static Map manageServices(String ip, String port, String active,
			String type, String name) throws HiException {
		String url = "http://" + ip + ":" + port + "/sysmng/mng";
		// A two-character type already starting with "-" is kept; otherwise "-" is prefixed. The
		// result is lower-cased, so "S" becomes "-s", "-g" stays, and "A" becomes "-a".
		String param = type.length() == 2 && type.startsWith("-") ? type
				: "-" + type;
		param = StringUtils.lowerCase(param);
		try {
			// Only "-a" posts three arguments. Every other type also posts name as arg_3, even
			// when it is empty.
			if (StringUtils.equalsIgnoreCase("-a", param)) {
				return ServiceMangage(url, active, "-a");
			} else {
				return ServiceMangage(url, active, param, name);
			}
		} catch (Exception e) {
			// HTTP I/O errors and service-reported errors are both wrapped here.
			throw new HiException(e);
		}
	}

	/**
	 * 服务管理接口 接口形式 (POST参数):
	 * http://ip:port/sysmng/mng arg_num=参数个数 &arg_1
	 * ={start|restart|stop|list}&arg_2={-s|-a|-g}&arg_3=[parameter]
	 * 
	 * @param args
	 *            String[] args= {url_servicemanager, active, type, name}
	 *            active:服务激活标识，提供动作包括{start|restart|stop|list} type:服务类型包括{-s:单个服务时使用|-a:
	 *            所有服务列表 |-g:服务组时使用}
	 * @return list时为服务状态Map，其他操作为空Map
	 * @throws Exception
	 *             服务管理异常
	 */
	public static Map ServiceMangage(String... args) throws Exception {
		// The url, an action and a type are required. The name is optional.
		if (args.length < 3) {
			throw new Exception(
					"url {start|restart|stop|list} {-s|-a|-g} [name]");
		}
		HttpClient httpclient = new HttpClient();

		PostMethod method = new PostMethod(args[0]);

		// arg_num counts the arguments after the url. {url, "list", "-s", "svc"} posts arg_num=3,
		// arg_1=list, arg_2=-s, arg_3=svc.
		method.addParameter("arg_num", String.valueOf(args.length - 1));
		for (int i = 1; i < args.length; i++) {
			method.addParameter("arg_" + i, args[i]);
		}
		httpclient.executeMethod(method);

		if (method.getStatusCode() == HttpStatus.SC_OK) {
			byte[] bs = method.getResponseBody();
			// The body is decoded with the platform default charset.
			String info = new String(bs);
			method.releaseConnection();
			// 返回内容中包含错误提示时视为失败
			if (StringUtils.containsIgnoreCase(info,
					"see SYS.log file for complete information")) {
				throw new Exception(info);
			}

			// Only list returns parsed rows. Other actions return an empty map.
			if (StringUtils.equalsIgnoreCase("list", args[1])) {
				return parseHttpResponse(info);
			} else {
				return new HashMap<String, Map>(); // 非list操作返回空Map
			}
		}

		// On a non-200 status, the first line of the <pre> block, or of the whole body, becomes
		// the message. The full body goes to the SYS.log error logger and to stdout.
		String response = method.getResponseBodyAsString();
		Logger log = HiLog.getErrorLogger("SYS.log");
		int i = response.indexOf("<pre>");
		int j = response.indexOf("</pre>");
		String tmp;
		// 5 is the length of "<pre>". i + 5 < j requires some text between the tags.
		if (i != -1 && j != -1 && i + 5 < j) {
			tmp = response.substring(i + 5, j);
		} else {
			tmp = response;
		}
		// Splits on the platform line separator. A body with a different separator is kept whole.
		int k = tmp.indexOf(SystemUtils.LINE_SEPARATOR);
		String exp_info = "";
		if (k != -1)
			exp_info += tmp.substring(0, k) + "\n";
		else
			exp_info += tmp + "\n";
		log.error(response);
		System.out.println(response);

		exp_info += "see SYS.log file for complete information";
		method.releaseConnection();
		throw new Exception(exp_info);
	}

	/**
	 * 解析http返回数据包为Map形式, 服务行位于"========="分隔行之间
	 * 
	 * @param str
	 *            http返回内容
	 * @return Map<key,value> key:服务名 value:Map，包含键 APP(应用名) GROUP(组名)
	 *         STS(状态) START_TM(启动日期和时间, 仅"started"时有值) DESC(具体描述)
	 */
	protected static Map parseHttpResponse(String str) {
		Map<String, Map> map = new HashMap<String, Map>();

		// Lines between one "=========" line and the next are service rows. The flag toggles, so a
		// third separator opens a new block.
		String[] array = StringUtils.splitByWholeSeparator(str, "\n");
		boolean isElem = false;
		for (String elem : array) {
			if (StringUtils.contains(elem, "=========")) {
				isElem = isElem ? false : true;
			} else if (isElem) {
				elem = StringUtils.trim(elem);
				// Adjacent spaces count as one separator. A row needs at least 4 fields, and a
				// "started" row needs 6.
				String[] arr = StringUtils.splitByWholeSeparator(elem, " ");
				String service = StringUtils.trim(arr[0]);
				String appNam = StringUtils.trim(arr[1]);
				String groupNam = StringUtils.trim(arr[2]);
				String serSts = StringUtils.trim(arr[3]);
				String datetime = "";
				String desc = "";
				if (StringUtils.equalsIgnoreCase(serSts, "started")) {
					String date = StringUtils.trim(arr[4]);
					String time = StringUtils.trim(arr[5]);
					datetime = date + " " + time;
					for (int j = 6; j < arr.length; j++) {
						desc += " " + arr[j];
					}
				} else {
					datetime = "";
					// A row such as "svcA appA grpA stopped idle now" gives STS "stopped",
					// START_TM "" and DESC "idle now".
					for (int j = 4; j < arr.length; j++) {
						desc += " " + arr[j];
					}
				}
				desc = StringUtils.trim(desc);
				Map<String, String> prop = new HashMap<String, String>();
				prop.put("APP", appNam);
				prop.put("GROUP", groupNam);
				prop.put("STS", serSts);
				prop.put("START_TM", datetime);
				prop.put("DESC", desc);
				// A repeated service name overwrites the earlier row.
				map.put(service, prop);
			}
		}
		return map;
	}
}
