// Stand-in for the old Weibo SDK's com.weibo.net.WeiboParameters (served by no registry):
// the request parameters AsyncUserInfo builds.
package com.weibo.net;

import java.util.LinkedHashMap;
import java.util.Map;

public class WeiboParameters {
	private final Map<String, String> values = new LinkedHashMap<String, String>();

	public void add(String key, String value) {
		values.put(key, value);
	}

	public String getValue(String key) {
		return values.get(key);
	}
}
