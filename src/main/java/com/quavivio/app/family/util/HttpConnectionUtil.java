/*
 * Sends HTTP requests for the app through one shared Apache HttpClient with a thread-safe
 * connection pool. The public verb methods all go through create, which builds the request and
 * adds the user headers when FamilyApp.me is set. It then fails on any non-200 status and returns
 * the body as a UTF-8 string, decompressing it first when the server marks it gzip. getInputStream
 * instead returns the raw body stream. close shuts down the pool and should be the last call on
 * the instance.
 */
package com.quavivio.app.family.util;

import android.util.Log;

import com.quavivio.app.family.FamilyApp;

import java.io.InputStream;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;

public class HttpConnectionUtil {
    private static final String TAG = HttpConnectionUtil.class.getSimpleName();
    public static final int DID_START = 0;
    public static final int DID_ERROR = 1;
    public static final int DID_SUCCEED = 2;
    private static final int GET = 0;
    private static final int POST = 1;
    private static final int PUT = 2;
    private static final int DELETE = 3;
    private static final int POST_MULTIPART = 4;
	/**
	 * Created once in the constructor and reused by every request, so pooled connections are kept
	 * between calls.
	 */
	private HttpClient httpClient;
	public HttpConnectionUtil() {
		httpClient = createHttpClient();
	}
	
	/**
	 * Both the connect timeout and the read timeout are 30 000 ms. Plain http uses port 80 and
	 * https uses port 443 by default. ThreadSafeClientConnManager lets several threads run
	 * requests on this one client at the same time.
	 */
	private HttpClient createHttpClient() {
        Log.d(TAG, "<<<<<<<<<< start createHttpClient >>>>>>>>>>");
		HttpParams params = new BasicHttpParams();
		// 设置连接超时和 Socket 超时
		HttpConnectionParams.setConnectionTimeout(params, 30 * 1000);
		HttpConnectionParams.setSoTimeout(params, 30 * 1000);
		HttpProtocolParams.setContentCharset(params, "UTF-8");
		//设置 HttpClient 支持 HTTP 和 HTTPS 两种模式
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		// With expect-continue on, requests that have a body send "Expect: 100-continue" and wait
		// for the server before sending the body.
		HttpProtocolParams.setUseExpectContinue(params, true);
		SchemeRegistry schReg = new SchemeRegistry();
		schReg.register(new Scheme("http", PlainSocketFactory
				.getSocketFactory(), 80));
		schReg.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
		//使用线程安全的连接管理来创建 HttpClient
		ClientConnectionManager conMgr = new ThreadSafeClientConnManager(params,
				schReg);
		return new DefaultHttpClient(conMgr, params);
	}

	
	/**
	 * get方法请求
	 * @param url 请求地址
	 * @return String内容
	 */
	public String get(final String url) throws Exception{
		return create(GET, url, null);
	}
	
	/**
	 * post方法请求
	 * @param url 请求地址
	 * @param data post数据
	 * @return String内容
	 */
	public String post(final String url, final List<NameValuePair> data) throws Exception{
		return create(POST, url, data);
	}
	
	/**
	 * put方法请求
	 * @param url 请求地址
	 * @param data post数据
	 * @return String内容
	 */
	public String put(final String url, final List<NameValuePair> data) throws Exception{
		return create(PUT, url, data);
	}
	
	/**
	 * delete方法请求
	 * @param url url 请求地址
	 * @return String内容
	 */
	public String delete(final String url) throws Exception{
		return create(DELETE, url, null);
	}
	
	/**
	 * post方法请求
	 * @param url 请求地址
	 * @param data post数据
	 * @return String内容
	 */
	public String postMultipart(final String url, final List<NameValuePair> data) throws Exception{
		return create(POST_MULTIPART, url, data);
	}
	/**
	 * get方法请求，返回InputStream
	 * @param url url 请求地址
	 * @return InputStream内容
	 */
	public InputStream getInputStream(final String url){
		// Only the user headers are set here, not Accept-Encoding, so the stream is never
		// decompressed. On 200 the caller gets the live content stream and must read or close it
		// to free the pooled connection. On any other status or any exception it returns null.
		HttpGet httpGet = new HttpGet(url);
		if(FamilyApp.me != null){
			httpGet.setHeader("User-Id", FamilyApp.me.id);
			httpGet.setHeader("User-Agent", CommonUtil.getUserAgent());
		}
		try {
			HttpResponse httpResponse = httpClient.execute(httpGet);
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				return httpResponse.getEntity().getContent();
			}
			EntityUtils.consume(httpResponse.getEntity());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	/**
	 * method is one of the private codes 0–4. Every branch sets Accept-Encoding to gzip. A code
	 * outside 0–4 matches no case, so no request is sent and null is returned.
	 */
	private String create(int method, final String url, final List<NameValuePair> data) throws Exception{
        Log.d(TAG, "method：" + method + " ,url：" + url + " ,data" + data);
		HttpResponse httpResponse = null;
		String contentStr = null;
		HttpUriRequest httpRequest = null;
		switch (method) {
			case GET:
				httpRequest = new HttpGet(url);
				if(FamilyApp.me != null){
					httpRequest.setHeader("User-Id", FamilyApp.me.id);
					httpRequest.setHeader("User-Agent", CommonUtil.getUserAgent());
				}
				httpRequest.setHeader("Accept-Encoding", "gzip");
				httpResponse = httpClient.execute(httpRequest);
				break;
			case POST:
				httpRequest = new HttpPost(url);
				if(FamilyApp.me != null){
					httpRequest.setHeader("User-Id", FamilyApp.me.id);
					httpRequest.setHeader("User-Agent", CommonUtil.getUserAgent());
				}
				httpRequest.setHeader("Accept-Encoding", "gzip");
				((HttpPost)httpRequest).setEntity(new UrlEncodedFormEntity(data, "UTF-8"));
				httpResponse = httpClient.execute(httpRequest);
				break;
			case PUT:
				httpRequest = new HttpPut(url);
				if(FamilyApp.me != null){
					httpRequest.setHeader("User-Id", FamilyApp.me.id);
					httpRequest.setHeader("User-Agent", CommonUtil.getUserAgent());
				}
				httpRequest.setHeader("Accept-Encoding", "gzip");
				((HttpPut)httpRequest).setEntity(new UrlEncodedFormEntity(data, "UTF-8"));
				httpResponse = httpClient.execute(httpRequest);
				break;
			case DELETE:
				httpRequest = new HttpDelete(url);
				if(FamilyApp.me != null){
					httpRequest.setHeader("User-Id", FamilyApp.me.id);
					httpRequest.setHeader("User-Agent", CommonUtil.getUserAgent());
				}
				httpRequest.setHeader("Accept-Encoding", "gzip");
				httpResponse = httpClient.execute(httpRequest);
				break;
			case POST_MULTIPART:
				httpRequest = new HttpPost(url);
				if(FamilyApp.me != null){
					httpRequest.setHeader("User-Id", FamilyApp.me.id);
					httpRequest.setHeader("User-Agent", CommonUtil.getUserAgent());
				}
				httpRequest.setHeader("Accept-Encoding", "gzip");
				// Each pair is one form-data part of a multipart/form-data body.
				final String BOUNDARY = "==================================";
				// For one pair a=1 the body is "--" + BOUNDARY, CRLF, the Content-Disposition line
				// for name "a", a blank line, "1", CRLF, then the closing "--" + BOUNDARY + "--"
				// line. Values are appended as they are, without escaping.
				StringBuilder body = new StringBuilder();
				for (NameValuePair pair : data) {
					body.append("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + pair.getName() + "\"\r\n\r\n")
							.append(pair.getValue()).append("\r\n");
				}
				body.append("--" + BOUNDARY + "--\r\n");
				StringEntity entity = new StringEntity(body.toString(), "UTF-8");
				entity.setContentType("multipart/form-data; boundary=" + BOUNDARY);
				((HttpPost)httpRequest).setEntity(entity);
				httpResponse = httpClient.execute(httpRequest);
				break;
		}
		// A non-200 status, such as 404, is turned into an HttpResponseException that carries the
		// status and the request details.
		if (httpResponse != null) {
			int status = httpResponse.getStatusLine().getStatusCode();
			if(status != HttpStatus.SC_OK){
				// The body is read to its end so the connection goes back to the pool.
				EntityUtils.consume(httpResponse.getEntity());
				throw new HttpResponseException(status, "method：" + method + " ,url：" + url + " ,data" + data);
			}
			

			//content Encoding
        	byte[] bytes = EntityUtils.toByteArray(httpResponse.getEntity());
        	
        	// Only a Content-Encoding header equal to "gzip", in any letter case, sends the bytes
        	// through CommonUtil.byteDecompress. Any other body is decoded directly as UTF-8.
        	Header enc = httpResponse.getFirstHeader("Content-Encoding");
        	if (enc != null && enc.getValue().equalsIgnoreCase("gzip")) {
                //unzip
        		contentStr = new String(CommonUtil.byteDecompress(bytes), "UTF-8");
        	} else {
        		contentStr = new String(bytes,"UTF-8");
        	}
			
	        Log.d(TAG, "http response:" + contentStr);
		}
		return contentStr;
	}
	
	/**
	 * Shutting down the connection manager closes every pooled connection, so this instance cannot
	 * send requests afterwards.
	 */
	public void close() {
		if(httpClient != null && httpClient.getConnectionManager() != null) {
			httpClient.getConnectionManager().shutdown();
		}
	}
}
