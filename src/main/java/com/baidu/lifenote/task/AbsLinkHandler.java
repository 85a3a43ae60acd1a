/*
 * Runs one HTTP or UDP exchange on its own thread and reports results to a ResultListener, tagged
 * by message type. For HTTP, fetch builds a GET with the subclass headers, or a POST with the
 * subclass body. It then does one of three things: reports only the content length; skips a body
 * that looks like HTML; or streams the body into a file or memory, with optional progress
 * messages, and hands the bytes to parseResponse. If fetch or sendUdp returns true, or fetch
 * throws, run sends toUI with a null result so the listener sees the failure. initContext must
 * have set the shared application context first, or fetch returns at once.
 */
package com.baidu.lifenote.task;

import android.content.Context;

import com.baidu.android.common.net.ProxyHttpClient;
import com.baidu.lifenote.common.Config;
import com.baidu.lifenote.common.FileUtil;
import com.baidu.lifenote.common.NoteLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketTimeoutException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONObject;

public abstract class AbsLinkHandler implements Runnable {
	protected String url;
	protected ResultListener listener;
	protected boolean multipart;
	protected boolean useUdp;
	protected String filePath;
	public byte messageType;
	protected static Context appContext;
	private ProxyHttpClient httpClient;
	/**
	 * Set from outside the worker thread and polled by the read loop and the HTML scan.
	 */
	private volatile boolean aborted;
	private boolean reportProgress;
	private boolean checkHtml = true;
	private boolean sizeOnly = false;
	/**
	 * Slow mode adds a 511 ms delay before fetching and raises the connect timeout from 5 to 10
	 * seconds.
	 */
	protected boolean slowMode = true;
	/**
	 * These two times are compared only for ranged requests of message type 6, to detect a remote
	 * file that changed after the local part was written.
	 */
	private long localModified = 0;
	private long lastModified = 0;

	public AbsLinkHandler(ResultListener listener) {
		this.listener = listener;
		multipart = false;
		useUdp = false;
		localModified = 0;
	}

	public final void start() {
		new Thread(this).start();
	}

	@Override
	public final void run() {
		boolean okay = true;
		// Each run clears aborted, so a setAborted(true) made before the thread starts is
		// overwritten.
		aborted = false;
		if (!useUdp) {
			try {
				if (slowMode) {
					Thread.sleep(511L);
				}
				okay = fetch(url);
			} catch (SocketTimeoutException e) {
				closeConnection();
				try {
					okay = fetch(url);
				} catch (Exception ee) {
					closeConnection();
					ee.printStackTrace();
				}
			} catch (IOException e) {
				closeConnection();
				e.printStackTrace();
			} catch (Exception e) {
				closeConnection();
				e.printStackTrace();
			} catch (OutOfMemoryError e) {
				closeConnection();
				e.printStackTrace();
			}
		} else {
			okay = sendUdp();
		}

		if (okay && listener != null) {
			listener.toUI(messageType, null);
		}
	}

	/**
	 * Expects a JSON object whose "status" parses to a non-negative integer, which yields ["T",
	 * msg]. A negative or unparsable status yields ["F"]. A missing key makes getString throw into
	 * run's handlers.
	 */
	protected void parseResponse(byte[] data) throws Exception {
		String[] result = null;
		String json = new String(data);
		JSONObject root = new JSONObject(json);
		if (root != null) {
			int code = -1;
			String status = root.getString("status");
			if (status != null) {
				try {
					code = Integer.parseInt(status);
				} catch (Exception e) {
				}
			}
			if (code >= 0) {
				String message = root.getString("msg");
				result = new String[] {
						"T", message
				};
			} else {
				result = new String[] {
						"F"
				};
			}
		}

		if (listener != null) {
			listener.toUI(messageType, result);
		}
	}

	/**
	 * Subclass hooks: a non-null body switches fetch to POST, and headers are applied only to GET.
	 */
	protected byte[] getBody() {
		return null;
	}

	protected String[][] getHeaders() {
		return null;
	}

	protected byte[] getUdpPayload() {
		return null;
	}

	/**
	 * UDP hooks: a null payload makes sendUdp end quietly, while a null packet counts as a
	 * failure.
	 */
	protected DatagramPacket createPacket(byte[] buffer) {
		return null;
	}

	protected void onUdpReply(byte[] buffer) {
	}

	@SuppressWarnings("deprecation")
	private final boolean fetch(String urlstr) throws Exception {
		InputStream input = null;
		OutputStream output = null;
		byte[] result = null;

		if (appContext == null) {
			if (Config.enabled) NoteLog.error("AbsLinkHandler", "context == null");
			return true;
		}

		httpClient = new ProxyHttpClient(appContext);

		if (Config.enabled) NoteLog.debug("AbsLinkHandler", "link URL = " + urlstr);

		HttpUriRequest request = null;
		// range is set when a header named exactly "RANGE" is sent. It lets a 206 reply through
		// and makes the file stream append instead of truncate.
		boolean range = false;
		StringBuilder builder = new StringBuilder();
		builder.append(urlstr);
		int timeout = slowMode ? 10000 : 5000;

		byte[] body = getBody();
		if (body == null) {
			request = new HttpGet(builder.toString());
			String[][] headers = getHeaders();
			if (headers != null) { //--add header(s)
				for (int i = 0; i < headers.length; ++i) {
					String key = headers[i][0];
					request.addHeader(key, headers[i][1]);
					if ("RANGE".equals(key)) {
						range = true;
					}
				}
			}
		} else {
			request = new HttpPost(builder.toString());
			ByteArrayEntity requestEntity = new ByteArrayEntity(body);
			if (multipart) {
				requestEntity.setContentType("multipart/form-data; boundary=6261696475696D65");
			} else {
				requestEntity.setContentType("application/x-www-form-urlencoded");
			}
			((HttpPost)request).setEntity(requestEntity);
		}

		HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), timeout);
		HttpResponse response = httpClient.execute(request);
		// An abort during execute drops the response and returns false, so no failure is reported.
		if (!aborted) {
			int code = response.getStatusLine().getStatusCode();
			if (Config.enabled) NoteLog.info("AbsLinkHandler", "code = " + code);
			if (code == HttpStatus.SC_OK || (range && code == HttpStatus.SC_PARTIAL_CONTENT)) {
				HttpEntity entity = response.getEntity();
				input = entity.getContent();
				int contentLen = (int)entity.getContentLength();
				if (Config.enabled) NoteLog.info("AbsLinkHandler", "contentLen = " + contentLen);

				// Size-only mode reports message 39 with the content length and file path, then
				// stops without reading the body.
				if (sizeOnly) {
					if (listener != null) {
						listener.toUI(39, new String[] {
						        Integer.toString(contentLen), filePath
						});
					}
					httpClient.close();
					return false;
				}

				// For a ranged download of message type 6, the listener gets message 40 with "-1"
				// instead of data that would be appended to the stale part.
				if (range && messageType == 6) {
					parseLastModified(response);
					// A local part older than the remote resource was cut from an earlier version.
					localModified = new File(filePath).lastModified();
					if (localModified > 0 && localModified < lastModified) {
						if (listener != null) {
							listener.toUI(40, new String[] {
								"-1" // -1 means the resource had modified
							});
						}
						localModified = 0;
						httpClient.close();
						return false;
					}
				}

				if (filePath != null) {
					if (FileUtil.isInExternalStorage(appContext, filePath)) {
						output = new FileOutputStream(filePath, range);
					} else {
						File file = new File(filePath);
						output = new FileOutputStream(file, range);
					}
				} else {
					output = new ByteArrayOutputStream();
				}

				// Progress is measured in hundredths of contentLen. With 102400 bytes, kb is 1024,
				// and once 2048 bytes have arrived "2" is sent; the next report then waits for
				// more than 3072 bytes. A contentLen below one buffer, including an unknown length
				// of -1, sends no progress.
				int count = 0;
				byte[] buffer = new byte[1024];
				int bufsize = buffer.length;
				int recved = 0;
				int kb = contentLen / 100;
				int progress = 1;
				try {
					while ((count = input.read(buffer)) != -1) {
						if (aborted) {
							output.close();
							input.close();
							httpClient.close();
							return false;
						}

						output.write(buffer, 0, count);

						if (reportProgress) {
							recved += count;
							if (recved > kb * progress && contentLen >= bufsize) {
								progress = recved / kb;
								if (listener != null) {
									listener.toUI(40, new String[] {
										Integer.toString(progress++)
									});
								} else {
									++progress;
								}
							}
						}
					}
					if (filePath == null) {
						result = ((ByteArrayOutputStream)output).toByteArray();
					} else {
						// downloads to a file pass on the last read buffer
						result = buffer;
					}
				} finally {
					output.close();
					input.close();
				}
			} else {
				httpClient.close(); //--free
				return true;
			}
		} else {
			httpClient.close();
			return false;
		}

		httpClient.close();

		boolean isHtml = false;
		// Bodies longer than 150 bytes are searched for "<htm" or "<HTM" in their first half,
		// which keeps the i+3 lookahead in bounds. For a file download the bytes searched are the
		// final 1024-byte read buffer.
		if (checkHtml) {
			int len = result == null ? 0 : result.length;
			if (len > 150) { //--check "<htm" or "<HTM"
				len >>= 1;
				for (int i = 0; i < len; ++i) {
					if (aborted) {
						httpClient.close();
						return false;
					}
					char ch = (char)result[i];
					if (ch == '<') {
						if ((result[i + 1] == 'h' && result[i + 2] == 't' && result[i + 3] == 'm')
						        || (result[i + 1] == 'H' && result[i + 2] == 'T' && result[i + 3] == 'M')) {
							isHtml = true;
						}
					}

					if (isHtml) {
						break;
					}
				}
			}
		}

		// An HTML body is handled like a rejected status and never reaches parseResponse.
		if (isHtml) {
			httpClient.close(); //--free
			return true;
		}

		parseResponse(result);

		return false;
	}

	/**
	 * Parses the HTTP date in Last-Modified with a US locale. A missing or unparsable header
	 * leaves lastModified unchanged.
	 */
	private void parseLastModified(HttpResponse response) {
		try {
			Header h = response.getFirstHeader("Last-Modified");
			if (h != null) {
				String val = h.getValue();
				if (val != null) {
					SimpleDateFormat dateFormat =
					        new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
					Date dt = dateFormat.parse(val);
					lastModified = dt.getTime();
				}
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sends one datagram and waits up to 5 seconds for one reply of at most 1024 bytes. onUdpReply
	 * gets the whole buffer, not only the received length.
	 */
	private final boolean sendUdp() {
		byte[] request = getUdpPayload();
		if (request != null) {
			try {
				DatagramPacket datagram = createPacket(request);
				if (datagram == null) {
					return true;
				}
				DatagramSocket socket = new DatagramSocket();
				try {
					socket.setSoTimeout(5000);
					socket.send(datagram);
					byte[] result = new byte[1024];
					DatagramPacket response = new DatagramPacket(result, result.length);
					socket.receive(response);
					onUdpReply(result);
				} finally {
					socket.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
				return true;
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
				return true;
			}
		}

		return false;
	}

	public final void setAborted(boolean aborted) {
		this.aborted = aborted;
	}

	public final void setReportProgress(boolean reportProgress) {
		this.reportProgress = reportProgress;
	}

	public final void setSizeOnly(boolean sizeOnly) {
		this.sizeOnly = sizeOnly;
	}

	public void closeConnection() {
		if (httpClient != null) {
			httpClient.close();
		}
	}

	/**
	 * Only the first non-null context is kept, as its application context, so later calls change
	 * nothing.
	 */
	public static final void initContext(Context context) {
		if (context != null && appContext == null) {
			appContext = context.getApplicationContext();
		}
	}
}
