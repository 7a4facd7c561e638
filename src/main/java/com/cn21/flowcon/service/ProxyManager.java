/*
 * Keeps the links between flow orders, the apps bound to them and the proxy settings each order
 * carries, and rebuilds them from a JSON order array in refreshOrders. Each refresh flags every
 * OrderMonitor and AppMonitor it touches as up to date, then sweeps both maps. A full refresh
 * removes entries it did not flag, and the sweep clears the flags so the next refresh starts
 * fresh. bindAppOrders maps package names, or "" when all apps are bound, to orders, so
 * updateAppBinding can attach a package that appears later; allowVpnApps passes the bound packages
 * to a VpnService.Builder. Connection threads block in OrderMonitor.waitForUpdate after
 * markUpdating until setProxyInfo or finishUpdate ends the update.
 */
package com.cn21.flowcon.service;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.cn21.flowcon.utils.AppUtil;
import com.cn21.flowcon.utils.LogUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 代理的流量订购和应用绑定关系控制类
 */
public final class ProxyManager implements Serializable 
{
	private long usedFlowTotal = 0;														//当前已经使用的流量总和
	private long remainFlowTotal = 0;													//当前剩余的流量总和
	private HashMap<String, AppMonitor> appMonitors = new HashMap<String, AppMonitor>(0);				//需要流量板控的应用（应用uid和应用信息的对应表）
	private HashMap<String, OrderMonitor> orderMonitors = new HashMap<String, OrderMonitor>(0);			//所有的流量板控的订单（订单号和订单信息的对应表）
	/**
	 * Cleared at the start of every refresh that receives orders and refilled by loadBindApps, so
	 * it holds only the orders processed in that pass.
	 */
	private HashMap<String, OrderMonitor> bindAppOrders = new HashMap<String, OrderMonitor>(0);			//绑定应用包名和订单的对应表（绑定所有应用时键为空字符串）
	private HashMap<String, String> usedApps = new HashMap<String, String>(0);							//最近一个统计周期内发生过流量使用量变化的应用列表
	
	private boolean bindAllApps = false; 	//是否绑定所有应用
	
	/**
	 * Builds the first state by running a full refresh with a null order id.
	 */
	public ProxyManager(Context context, JSONArray jsonOrders)
	{
		if(context == null)
		{
			throw new IllegalArgumentException("ICGVpnProxyManager not init");
		}
		
		refreshOrders(context, jsonOrders, null);
	}
	
	/**
	 * 将返回的加速代理包信息设置到本地
	 * 
	 * @param context 运行上下文
	 * @param jsonOrders 代理绑定信息
	 * @param toRefreshOrderId 需要刷新代理信息的订单号（无此参数表示刷新全部订单）
	 * @return 刷新全部订单时是否新增或移除了绑定应用
	 */
	synchronized boolean refreshOrders(Context context, JSONArray jsonOrders, String toRefreshOrderId)
	{
		if(context == null)
		{
			throw new IllegalArgumentException("ICGVpnProxyManager not init");
		}
		
		boolean bindingsChanged = false;	//是否新增或移除了绑定应用
		// An empty or null order id means a full refresh; only then are stale entries removed and
		// bindAllApps recomputed.
		boolean isRefreshAll = TextUtils.isEmpty(toRefreshOrderId);
		OrderMonitor orderMonitor;
		
		//获取订单信息成功的情况下，更新订单信息到本地
		if(jsonOrders != null && jsonOrders.length() > 0)
		{
			JSONObject jsonOrder;
			String orderId;
			String flowPackageId;
			int orderStatus;
			long orderFlowBalance;
			long orderFlowDayUsed;
			
			bindAppOrders.clear();

			//更新订单信息到本地
			for(int i = 0, len = jsonOrders.length(); i < len; ++i)
			{
				jsonOrder = jsonOrders.optJSONObject(i);
				if(jsonOrder != null)
				{
					orderId = jsonOrder.optString("orderId");
					flowPackageId = jsonOrder.optString("flowPackageId");
					orderStatus = jsonOrder.optInt("orderStatus");
					// optLong yields 0 when the field is missing or not numeric, so a missing
					// balance reads as no remaining flow.
					orderFlowBalance = jsonOrder.optLong("flowBalance");
					orderFlowDayUsed = jsonOrder.optLong("dayUsedFlow");
					
					//更新流量包绑定的应用数据
					orderMonitor = getOrderMonitor(orderId);
					if(orderMonitor == null)
					{
						orderMonitor = new OrderMonitor(orderId, flowPackageId);
						orderMonitor.setUsedFlow(orderFlowDayUsed);
						orderMonitor.setRemainFlow(orderFlowBalance);
						putOrderMonitor(orderId, orderMonitor);
					}
					else
					{
						orderMonitor.setUsedFlow(orderFlowDayUsed);
						orderMonitor.setRemainFlow(orderFlowBalance);
					}
					// This flag is what the sweep below checks, so an order missing from the array
					// stays unflagged and is dropped on a full refresh.
					orderMonitor.setUpToDate(true);
	
					//订单正常
					if(orderStatus == 3)
					{
						String bindApps = jsonOrder.optString("bindApps");
						String domain = jsonOrder.optString("domain");
						String port = jsonOrder.optString("port");
						String orderKey = jsonOrder.optString("orderKey");
						
						if(isRefreshAll)
						{
							// A maxBindNum of -1 sets bindAllApps. It is recomputed only on a full
							// refresh, so a single-order refresh keeps the last value.
							bindAllApps = (jsonOrder.optInt("maxBindNum") == -1);
						}
						
						List<ApplicationInfo> appInfoList = loadBindApps(context, bindApps, orderMonitor);

						PackageManager pm = context.getPackageManager();
						AppMonitor appMonitor;
						String appUid;
						if(appInfoList != null)
						{
							for(ApplicationInfo appInfo : appInfoList)
							{
								// Uid 0 is skipped. appMonitors is keyed by the uid as a decimal
								// string, so packages sharing a uid share one entry and the later
								// order's id wins.
								if(appInfo != null && appInfo.uid != 0)
								{
									appUid = Integer.toString(appInfo.uid);
									appMonitor = getAppMonitor(appUid);
									if(appMonitor == null)
									{
										appMonitor = new AppMonitor(appInfo.uid, appInfo.packageName, appInfo.loadLabel(pm).toString());
										appMonitor.setOrderId(orderId);
										putAppMonitor(appUid, appMonitor);
										// Only apps newly added during a full refresh count as a
										// binding change; a single-order refresh adds them without
										// reporting it.
										if(isRefreshAll)
										{
											bindingsChanged = true;
										}
									}
									else
									{
										appMonitor.setOrderId(orderId);
										appMonitor.setNotified(false);			//重置应用的提示状态
									}
									appMonitor.setUpToDate(true);
								}
							}
						}
						
						// Besides the proxy fields, this clears the updating flag and wakes
						// threads blocked in waitForUpdate.
						orderMonitor.setProxyInfo(orderStatus, domain, port, orderKey);
					}
					else
					{
						if(isRefreshAll)
						{
							bindAllApps = false;
						}
						
						orderMonitor.setProxyInfo(orderStatus, null, null, null);
					}
					
					//如果订单提示绑定所有应用，则不再关注其它订单
					if(bindAllApps)
					{
						// Once all apps are bound, later orders in the array are skipped, so they
						// stay unflagged and a full refresh removes them.
						break;
					}
				}
			}
		}
		//获取订单信息失败的情况下，结束指定订单的更新等待
		else if(!isRefreshAll)
		{
			//不管刷新成功还是失败，都要通知处于等待状态的连接
			orderMonitor = getOrderMonitor(toRefreshOrderId);
			if(orderMonitor != null)
			{
				// finishUpdate leaves status, domain, port and key as they were, so waiters judge
				// the previous proxy info.
				orderMonitor.finishUpdate();
			}

		}
		
		//检查各流量包的更新状态，刷新全部订单时移除未更新的订单
		Iterator<Map.Entry<String, OrderMonitor>> orderMonitorIt = orderMonitors.entrySet().iterator();
		boolean isValid;
		// Each order's flag decides whether it survives, and it is reset here so the next refresh
		// must set it again.
		while(orderMonitorIt.hasNext())
		{
			orderMonitor = orderMonitorIt.next().getValue();
			
			//检查单个订单包信息的有效性
			isValid = false;
			if(orderMonitor != null)
			{
				if(orderMonitor.isUpToDate())
				{
					isValid = true;
					//刷新成功，复位等待计数并清除更新标记
					orderMonitor.resetWaitCount();
					orderMonitor.setUpToDate(false);
				}
			}

			//未更新的情况下，说明已经无效了，从缓存MAP中删除
			if(!isValid)
			{
				// A single-order refresh never removes orders, even ones absent from the array.
				if(isRefreshAll)
				{
					orderMonitorIt.remove();
				}
			}
		}
		
		//检查各应用的状态，不再追踪已经下架的应用或者停用的流量包对应的应用
		Iterator<Map.Entry<String, AppMonitor>> appMonitorIt = appMonitors.entrySet().iterator();
		AppMonitor appMonitor;
		// Apps not flagged in this pass are removed on a full refresh, for example a package
		// dropped from an order's bindApps or one whose order is no longer status 3; each removal
		// counts as a binding change.
		while(appMonitorIt.hasNext())
		{
			appMonitor = appMonitorIt.next().getValue();
			
			//获取对应应用信息的追踪信息
			isValid = false;
			if(appMonitor != null)
			{
				if(appMonitor.isUpToDate())
				{
					isValid = true;
					appMonitor.setUpToDate(false);
				}
			}

			//不在订单应用列表中的情况下，应用已经无效，清除应用信息
			if(!isValid)
			{
				if(isRefreshAll)
				{
					appMonitorIt.remove();
					bindingsChanged = true;
				}
			}
		}
		
		return bindingsChanged;
	}
	
	
	/**
	 * 按需加载指定的已绑定应用.
	 * 
	 * @param context 上下文
	 * @param bindApps 返回的用竖线分隔的绑定应用列表
	 * @param orderMonitor 绑定订单的配置信息
	 * @return 绑定应用的信息列表
	 */
	private List<ApplicationInfo> loadBindApps(Context context, String bindApps, OrderMonitor orderMonitor)
	{
		List<ApplicationInfo> appInfoList = null; 
		ApplicationInfo appInfo;
		
		try
		{
			PackageManager pm = context.getPackageManager();
	
			//绑定所有应用的情况下，对所有已安装应用进行绑定
			if(bindAllApps)
			{
				bindAppOrders.put("", orderMonitor);
				appInfoList = pm.getInstalledApplications(0);
			}
			//否则仅仅对配置的应用进行绑定
			else if(!TextUtils.isEmpty(bindApps))
			{
				// The pipe is escaped because split takes a regex; "a.b|c.d" gives two names.
				String[] bindAppNames = bindApps.split("\\|");
				appInfoList = new ArrayList<ApplicationInfo>(bindAppNames.length);
				for(String appName : bindAppNames)
				{
					//记录绑定应用对应的订单
					bindAppOrders.put(appName, orderMonitor);
					
					// Names whose lookup returns null stay in bindAppOrders, so updateAppBinding
					// can attach them once the package is installed.
					appInfo = AppUtil.getApplicationInfo(context, appName);
					if(appInfo != null)
					{
						appInfoList.add(appInfo);
					}
				}
			}
		}
		catch(Exception ex)
		{
			LogUtil.e("获取可代理应用列表失败", ex);
		}
		
		return appInfoList;
	}
	
	/**
	 * 更新单个应用的绑定关系
	 * 
	 * @param context 上下文环境
	 * @param packageName 应用包名
	 * @return 返回是否新增了绑定应用且未绑定所有应用（供更新VPN进程的应用列表使用）
	 */
	synchronized boolean updateAppBinding(Context context, String packageName)
	{
		HashMap<String, OrderMonitor> orderMonitorMap = this.bindAppOrders;
		boolean bindingsChanged = false;
		OrderMonitor orderMonitor;
		
		if(!bindAllApps)
		{
			orderMonitor = orderMonitorMap.get(packageName);
		}
		else
		{
			orderMonitor = orderMonitorMap.get("");
		}
		
		//对更新的应用进行更新
		if(orderMonitor != null)
		{
			ApplicationInfo appInfo = AppUtil.getApplicationInfo(context, packageName);
			if(appInfo != null && appInfo.uid != 0)
			{
				String appUid = Integer.toString(appInfo.uid);
				AppMonitor appMonitor = getAppMonitor(appUid);
				if(appMonitor == null)
				{
					appMonitor = new AppMonitor(appInfo.uid, packageName, appInfo.loadLabel(context.getPackageManager()).toString());
					appMonitor.setOrderId(orderMonitor.getOrderId());
					putAppMonitor(appUid, appMonitor);
					bindingsChanged = true;
				}
				else
				{
					appMonitor.setOrderId(orderMonitor.getOrderId());
					appMonitor.setNotified(false);			//重置应用的提示状态
				}
			}			
		}
		
		return bindingsChanged && !bindAllApps;
	}
	
	/**
	 * 获取指定的应用监控状态.
	 * 
	 * @param appUid
	 * @return
	 */
	public synchronized  AppMonitor getAppMonitor(String appUid) 
	{
		return appMonitors.get(appUid);
	}
	
	/**
	 * 获取指定的订单流量监控状态.
	 * 
	 * @param orderId
	 * @return
	 */
	public synchronized OrderMonitor getOrderMonitor(String orderId)
	{
		return orderMonitors.get(orderId);
	}
	
	/**
	 * 写入指定应用的监控状态.
	 * 
	 * @param appUid
	 * @param appMonitor
	 */
	public synchronized  void putAppMonitor(String appUid, AppMonitor appMonitor) 
	{
		appMonitors.put(appUid, appMonitor);
	}
	
	/**
	 * 写入指定的订购流量监控状态.
	 * 
	 * @param orderId
	 * @param orderMonitor
	 */
	public synchronized void putOrderMonitor(String orderId, OrderMonitor orderMonitor)
	{
		orderMonitors.put(orderId, orderMonitor);
	}
	
	/**
	 * 获取最近一段时间内流量变化过的应用列表中的应用信息（在导出后清除它们的更新历史信息）
	 * 
	 * @param bundle
	 * @param bundleKey
	 */
	public synchronized boolean exportUsedApps(Bundle bundle, String bundleKey)
	{
		//参数为空或者没有配置列表名的情况下，直接跳出
		if(bundle == null || TextUtils.isEmpty(bundleKey))
		{
			return false;
		}

		boolean success = false;
		
		//获取本地保存的变化应用列表
		Set<Map.Entry<String, String>> usedAppSet = usedApps.entrySet();
		if(!usedAppSet.isEmpty())
		{
			//生成缓存字符串列表
			ArrayList<String> appList = new ArrayList<String>(usedAppSet.size());
			for(Map.Entry<String, String> usedApp : usedAppSet)
			{
				appList.add(usedApp.getValue());
			}

			//清除本地应用列表
			usedApps.clear();
			
			//将统计后的应用列表写入到Bundle中
			bundle.putStringArrayList(bundleKey, appList);
			
			success = true;
		}
		
		return success;
	}
	
	/**
	 * 在流量使用量发生变化的情况下，记录相关变化的应用程序的数据
	 * 
	 * @param orderMonitor
	 * @param appMonitor
	 * @param appUid
	 */
	public synchronized void recordUsedApp(OrderMonitor orderMonitor, AppMonitor appMonitor, String appUid)
	{
		if(orderMonitor != null && appMonitor != null)
		{		
			StringBuilder appInfo = new StringBuilder()
				.append(orderMonitor.getOrderId()).append('|')
				.append(appMonitor.getPackageName()).append('|')
				.append(appMonitor.getAppName()).append('|')
				.append(orderMonitor.getUsedFlow()).append('|')
				.append(orderMonitor.getRemainFlow());
			
			usedApps.put(appUid, appInfo.toString());
		}
	}
	
	/**
	 * 检查是否缓存了订单.
	 * 
	 * @return
	 */
	public synchronized boolean hasOrders()
	{
		return (orderMonitors != null && orderMonitors.size() > 0);
	}
	
	/**
	 * 将绑定订单的应用加入VPN允许列表（仅这些应用的流量走VPN）
	 * 
	 * @param tunBuilder
	 */
	public synchronized void allowVpnApps(VpnService.Builder tunBuilder)
	{
		if(!bindAllApps)
		{
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			{
				AppMonitor appMonitor;
				Set<Map.Entry<String, AppMonitor>> appSet = appMonitors.entrySet();
				for(Map.Entry<String, AppMonitor> app : appSet)
				{
					appMonitor = app.getValue();
					if(appMonitor != null)
					{
						LogUtil.d("配置可走vpn的应用包名：" + appMonitor.getPackageName());	
						try
						{
							tunBuilder.addAllowedApplication(appMonitor.getPackageName());
						}
						catch(PackageManager.NameNotFoundException ex)
						{
							LogUtil.e("配置vpn服务过程异常", ex);
						}
					}
				}
			}			
		}
	}
	
	/**
	 * 对订单的状态进行更新.
	 * 
	 * @param orderId 订单编号
	 * @param status 订单状态
	 */
	public synchronized void updateOrderStatus(String orderId, int status)
	{
		OrderMonitor orderMonitor = orderMonitors.get(orderId);
		if(orderMonitor != null)
		{
			orderMonitor.setStatus(status);
			if(status != 3)
			{
				orderMonitors.remove(orderId);
				orderMonitor.finishUpdate();
			}
		}
	}
	
	/**
	 * 应用状态追踪类
	 */
	public final static class AppMonitor implements Serializable
	{
		private int uid;							//应用程序对应的Linux级别的用户ID
		private String appName;						//应用程序名
		private String packageName;					//应用程序包名
		private boolean notified = false; 			//应用程序是是否已经提示
		private boolean upToDate = false;
		
		private String orderId;						//对应订单编号
		
		public AppMonitor(int appUid, String appPackage, String appName)
		{
			this.uid = appUid;
			this.appName = appName;
			this.packageName = appPackage;
		}
	
		public boolean isUpToDate() 
		{
			return upToDate;
		}

		public void setUpToDate(boolean upToDate) 
		{
			this.upToDate = upToDate;
		}
		
		public synchronized void setOrderId(String orderId)
		{
			this.orderId = orderId;
		}
		
		public synchronized String getOrderId()
		{
			return orderId;
		}

		public String getAppName() 
		{
			return appName;
		}
	
		public String getPackageName() 
		{
			return packageName;
		}
	
		public boolean isNotified() 
		{
			return notified;
		}
	
		public void setNotified(boolean notificationShowed) 
		{
			this.notified = notificationShowed;
		}
		
	}
	
	/**
	 * 订单流量状态监测类
	 */
	public final static class OrderMonitor implements Serializable
	{
		/**
		 * Set by markUpdating and cleared by setProxyInfo, finishUpdate or a failed wait;
		 * waitForUpdate blocks while it is true.
		 */
		private AtomicBoolean updating = new AtomicBoolean(false);
		
		private long usedFlow = 0;					//当前已经使用的流量
		private long remainFlow = 0;				//当前剩余可用的流量总和（不小于0）
		
		private int status;							//订单状态（目前在代码中，仅仅检查是否为3，正常使用状态）
		private String domain;						//代理域名
		private String port;						//代理端口
		private String key;							//代理API通讯校验密钥
		
		private String orderId;						//订单编号
		private String flowPackageId;					//订单对应的流量包编号
		
		private boolean upToDate = false;
		/**
		 * Reset to 0 each time refreshOrders finds the order flagged.
		 */
		private AtomicInteger waitCount = new AtomicInteger(0);
		
		public OrderMonitor(String orderId, String flowPackageId)
		{
			this.orderId = orderId;
			this.flowPackageId = flowPackageId;
		}
		
		public boolean isUpToDate() 
		{
			return upToDate;
		}
		
		public void setUpToDate(boolean upToDate) 
		{
			this.upToDate = upToDate;
		}
		
		public  synchronized long getUsedFlow()
		{
			return usedFlow;
		}
	
		public synchronized long getRemainFlow()
		{
			return remainFlow;
		}
	
		public synchronized String getDomain()
		{
			return domain;
		}
	
		public synchronized String getPort() 
		{
			return port;
		}
	
		public synchronized String getKey() 
		{
			return key;
		}
	
		public synchronized int getStatus()
		{
			return status;
		}
	
		public synchronized void setStatus(int orderStatus)
		{
			this.status = orderStatus;
		}
		
		public String getOrderId() 
		{
			return orderId;
		}
	
		public synchronized void setRemainFlow(long remain) 
		{
			// Zero or negative balances are stored as 0; -20 becomes 0.
			if(remain <= 0)
			{
				this.remainFlow = 0;
			}
			else
			{
				this.remainFlow = remain;
			}
		}

		public synchronized void setUsedFlow(long used) 
		{
			this.usedFlow = used;
		}

		/**
		 * 重置错误等待计数
		 */
		public void resetWaitCount()
		{
			this.waitCount.set(0);
		}

		public boolean isUpdating()
		{
			return this.updating.get();
		}
		
		public void markUpdating()
		{
			this.updating.set(true);
		}
		
		/**
		 * 等待代理信息更新结束，返回代理信息是否可用
		 */
		public synchronized boolean waitForUpdate() 
		{
			boolean valid = false;
			
			while(this.updating.get())
			{
				try
				{
					LogUtil.d("等待 " + flowPackageId + " 订单的代理更新");
					this.wait();
					LogUtil.d("结束 " + flowPackageId + " 订单的代理更新");
				}
				catch(Exception ex)
				{
					LogUtil.log(ex);
					this.updating.set(false);
				}				
			}

			if(status == 3 && !TextUtils.isEmpty(domain) && !TextUtils.isEmpty(port) && !TextUtils.isEmpty(key))
			{
				valid = true;
			}
			
			return valid;
		}
		
		/**
		 * The fields are stored and the flag cleared under the same lock as waitForUpdate, so a
		 * woken waiter always reads the new values.
		 */
		public synchronized void setProxyInfo(int status, String domain, String port, String key)
		{
			this.status = status;
			this.domain = domain;
			this.port = port;
			this.key = key;
			
			this.updating.set(false);
			this.notifyAll();
		}
		
		public synchronized void finishUpdate()
		{
			this.updating.set(false);
			this.notifyAll();
		}
	}
}
