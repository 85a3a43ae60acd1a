/*
 * Sends an activation GET that says whether this is the first activation request and identifies
 * the device in a header; the reply is ignored.
 */
package com.baidu.lifenote.task;

import com.baidu.lifenote.common.AppInfoUtil;
import com.baidu.lifenote.util.PreferenceStore;
import com.baidu.lifenote.util.ServerConfig;

public class ActivateHandler extends AbsLinkHandler {

	public ActivateHandler(ResultListener listener) {
		super(listener);
		url = ServerConfig.getInstance(appContext).getString("activate_url", "http://activate.example:8187/activate");
				// The stored flag is cleared on first use, so the query carries actype=0 once and
				// actype=1 afterwards, even if that first request fails.
				boolean first = PreferenceStore.getInstance(appContext).getBoolean("app_first_activate_request", true);
				if (first) {
					PreferenceStore.getInstance(appContext).putBoolean("app_first_activate_request", false);
				}
				StringBuilder builder = new StringBuilder();
				builder.append(ServerConfig.getInstance(appContext).getString("activate_url", "http://activate.example:8187/activate"));
				builder.append("?actype=");
				builder.append(first ? 0 : 1);
				url = builder.toString();
	}


	@Override
	protected String[][] getHeaders() {
		String device = AppInfoUtil.getDeviceInfo(appContext);
		// A single header row, because fetch reads each row as a key followed by a value.
		String[][] headers = new String[1][2];
		headers[0][0] = "x-lifenote-ua";
		headers[0][1] = device;
		return headers;
	}

	@Override
	protected void parseResponse(byte[] data) {
		// the activation response is not evaluated
	}

}
