/*
 * Builds Apache HttpClient clients and GET/POST requests, then executes them and returns either
 * the body text or the raw response. Callers take a client from getHttpClient or getSSLClient,
 * queue form fields with putPostParameter before calling getPostRequest, then pass the client and
 * the request to getResponseString or getResponse. The queued fields live in one list that every
 * POST built by the same helper shares, and nothing here clears it, so later posts also carry
 * earlier fields. Failures are swallowed: the client builders fall back to simpler setups, and the
 * executors return null.
 */
package velvato.jiran.com.flyingfile.fileid.http;

import java.io.UnsupportedEncodingException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import velvato.jiran.com.flyingfile.util.LanguageUtil;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;

public class HttpClientHelper {
	
	/**
	 * Keeps form fields in insertion order; a repeated key is kept as a separate pair.
	 */
	private List<NameValuePair> list_PostParameter = null;	
	
	public HttpClientHelper() {
		list_PostParameter = new ArrayList<NameValuePair>();
	}
	
	/**
	 * Registers http on port 80 and https on port 443 (using the library's default SSL factory)
	 * behind a thread-safe pooled manager, so one client can serve several threads. A nBufSize of
	 * zero or less leaves the socket buffer at the library default. Any exception yields a bare
	 * DefaultHttpClient instead.
	 */
	public DefaultHttpClient getHttpClient(int nBufSize) {
		DefaultHttpClient client = null;
		
		try
	    {
	        KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
	        trustStore.load(null, null);

	        HttpParams params = new BasicHttpParams();
	        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
	        HttpProtocolParams.setContentCharset(params, "UTF-8");

	        SchemeRegistry registry = new SchemeRegistry();
	        registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
	        registry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

	        if(nBufSize > 0) {
	        	HttpConnectionParams.setSocketBufferSize(params, nBufSize);
	        }
	        

	        ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, registry);

	        client = new DefaultHttpClient(ccm, params);
	    }
	    catch (Exception e)
	    {
	    	client = new DefaultHttpClient();
	    }
		
		return client;
	}
	
	public void putPostParameter(String key, String value) {
		list_PostParameter.add(new BasicNameValuePair(key, value));
	}
	
	/**
	 * Registers only https on port 443, through SFSSLSocketFactory built over an empty
	 * default-type keystore, with browser-compatible hostname checking. Connect and read timeouts
	 * are 1000*120 = 120000 ms, or two minutes. SingleClientConnManager holds a single connection,
	 * so a client from here should not be shared across threads.
	 */
	public DefaultHttpClient getSSLClient(int nBufSize) {
		DefaultHttpClient client = null;
		
		try
		{
		    KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
		    trustStore.load(null, null);

		    SSLSocketFactory sf = new SFSSLSocketFactory(trustStore);
		    sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

		    SchemeRegistry schemeRegistry = new SchemeRegistry();
		    schemeRegistry.register(new Scheme("https", sf, 443));
		
		    HttpParams httpParams = new BasicHttpParams();
		    
		    HttpConnectionParams.setConnectionTimeout(httpParams, 1000*120);
		    HttpConnectionParams.setSoTimeout(httpParams, 1000*120);
		    HttpConnectionParams.setSocketBufferSize(httpParams, nBufSize);
		
		    SingleClientConnManager mgr = new SingleClientConnManager(httpParams, schemeRegistry);
		
		    client = new DefaultHttpClient(mgr, httpParams);
		}
		catch (Exception e)
		{
			// The fallback keeps the same https-only scheme and the same timeouts, but uses the
			// default SSL factory and does not apply nBufSize.
			SchemeRegistry schemeRegistry = new SchemeRegistry();
            schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
        
            HttpParams httpParams = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(httpParams, 1000*120);
            HttpConnectionParams.setSoTimeout(httpParams, 1000*120);
        
            SingleClientConnManager mgr = new SingleClientConnManager(httpParams, schemeRegistry);
        
            client = new DefaultHttpClient(mgr, httpParams);
		}
		
		return client;
	}
	
	/**
	 * Accept-Language is added only for KOREAN (ko-KR) and JAPANESE (ja-JP); any other value, null
	 * included, sends no such header.
	 */
	public HttpPost getPostRequest(String strUrl, LanguageUtil.Language lang) {
		HttpPost post = new HttpPost(strUrl);
		
		if(lang == LanguageUtil.Language.KOREAN)
			post.addHeader("Accept-Language", "ko-KR");
		else if(lang == LanguageUtil.Language.JAPANESE)
			post.addHeader("Accept-Language", "ja-JP");
		
		post.addHeader("access-key", "YOUR_ACCESS_KEY");
		
		// With no queued fields, the post gets no entity at all.
		if(list_PostParameter != null && list_PostParameter.size() > 0) {
			UrlEncodedFormEntity entity = null;
			try {
				entity = new UrlEncodedFormEntity(list_PostParameter , "utf-8");
			} catch (UnsupportedEncodingException e) {
			}
			post.setEntity(entity);
		}
		
		return post;
	}
	/**
	 * Only KOREAN adds Accept-Language here, and queued form fields are not used.
	 */
	public HttpGet getGetRequest(String strUrl,  LanguageUtil.Language lang) {
		HttpGet get = new HttpGet(strUrl);
		if(lang == LanguageUtil.Language.KOREAN)
			get.addHeader("Accept-Language", "ko-KR");		
		get.addHeader("access-key", "YOUR_ACCESS_KEY");
		return get;
	}
	/**
	 * Reads the whole entity as text, using the charset from the response's Content-Type header
	 * when present. The status code is not checked, so error bodies come back as text too. Any
	 * exception, including a response with no entity, returns null.
	 */
	public String getResponseString(DefaultHttpClient client, HttpUriRequest request) {
		String s = null;		

		try {
			HttpResponse response = client.execute(request);
			HttpEntity resEntity = response.getEntity();
			s = EntityUtils.toString(resEntity);
		}
		catch (Exception e) {}
		
		return s;
	}
	/**
	 * Returns the response unread, so the caller must consume its entity to free the connection.
	 * Returns null if execution throws.
	 */
	public HttpResponse getResponse(DefaultHttpClient client, HttpUriRequest request) {
		HttpResponse response = null;
		try {
			response = client.execute(request);
		} catch (Exception e) {}
		
		return response;
	}
}
