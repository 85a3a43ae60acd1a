/*
 * Probes a URL for its content length only and reports it as message 39.
 */
package com.baidu.lifenote.task;

public final class UrlLinkHandler extends AbsLinkHandler {
	
	public UrlLinkHandler(ResultListener listener, String url) {
		super(listener);
		messageType = 101;
		this.url = url;
		setSizeOnly(true);
	}
	
}
