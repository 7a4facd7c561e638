package com.quamerex.cwacer.utils;

import com.quamerex.cwlib.TCWGlobalConstants;
import com.quamerex.cwlib.data.model.AppInfo;

/**
 * 已安装应用的包名
 */
public class PackageUtil {

	/**
	 * The package names of TCWGlobalConstants.packageList joined with "|", the form the "init"
	 * request sends them in, e.g. "com.a|com.b". Callers check that the list is loaded first.
	 */
	public static String getPackagesId() {
		StringBuilder packages = new StringBuilder();
		for (AppInfo appInfo : TCWGlobalConstants.packageList) {
			if (packages.length() > 0) {
				packages.append("|");
			}
			packages.append(appInfo.pname);
		}
		return packages.toString();
	}
}
