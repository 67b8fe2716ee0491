/*
 * Wraps the app's HTTP calls to its web service, all funnelled through the DownloadHtml overloads,
 * which POST a body and return the response text or null when an exception occurs. Before any
 * HTTPS request, trustAllHosts installs a process-wide default socket factory whose trust manager
 * first runs the platform check and then also demands a certificate naming the service. The
 * request methods build form parameters, post them to fixed paths, and turn JSON or XML replies
 * into domain objects, booleans or result codes. A single shared instance is handed out by
 * getInstance, and the class keeps no per-request state.
 */
package velvato.jiran.com.flyingfile.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.security.Principal;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import velvato.jiran.com.flyingfile.FlyingFileConst;
import velvato.jiran.com.flyingfile.model.PCAgentNetworkInfoDomain;
import velvato.jiran.com.flyingfile.model.ProductionDomain;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

@SuppressLint("TrulyRandom")
public class ServerConnectUtil  {
	
	@SuppressWarnings("null")
	public  String getSDKCodeName(){
		
		String sdkName = "";
		
		// 어떤 버전(API Level) 으로 구동중인지 읽어오기 위해 Build 클래스를 열어서
		// VERSION_CODES 클래스가 제공하는 필드들을 조사.
		Field[] versionCodes = Build.VERSION_CODES.class.getFields();

		// 필드(내부상수)들을 돌면서
		for(Field versionCode : versionCodes){

			String codeName = versionCode.getName();                // 내부 상수의 이름
			int sdkVersion = -1;                                    
			try {
				// The fields are static, so the object argument is ignored. If reading fails,
				// sdkVersion stays -1, which can never equal the positive SDK_INT.
				sdkVersion = versionCode.getInt(new Object());      // 내부 상수의 값 (API Levevl)
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (NullPointerException e) {
				e.printStackTrace();
			}  	                       
			
			// 버전 값을 Build.VERSION.SDK_INT 값과 비교하여 일치하는 것을 찾는다.
			if(sdkVersion == Build.VERSION.SDK_INT){ 
				// OK ! 찾았다.
				// 이 때의 codeName 이 우리가 찾던 안드로이드 OS 버전 코드네임이다.
				sdkName = codeName;
			}

		}
		return sdkName;
	}	
	
    private static ServerConnectUtil instance = null;
    
    /**
     * Lazily creates the shared instance on first call and returns the same object afterwards.
     */
    public static ServerConnectUtil getInstance() {
        if (instance == null) {
            instance = new ServerConnectUtil();
        }
        return instance;
    }
	
    // 플랫폼 기본 호스트 이름 검증을 사용한다.
    final HostnameVerifier DO_NOT_VERIFY = new HostnameVerifier() {
    	@Override
		public boolean verify(String hostname, SSLSession session) {
			return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
		}
	};
    
	@SuppressLint("DefaultLocale")
	public String DownloadHtml(String addr , String XML) {
	    StringBuilder html = new StringBuilder();
	    
	    try {
	        URL url = new URL(addr);
	        HttpURLConnection con;
	        
	        if( url.getProtocol().toLowerCase().equals("https") ) {
	        	// Must run before openConnection, because an HttpsURLConnection takes the default
	        	// socket factory when it is created.
	        	trustAllHosts();
	        	HttpsURLConnection https = (HttpsURLConnection) url.openConnection();
	        	https.setHostnameVerifier(DO_NOT_VERIFY);
	        	con = https;
	        } else {
	            con = (HttpURLConnection) url.openConnection();
	        }
	        
	        if( con != null ) {
	        	// The connect timeout is 3.5 s, but writing has no timeout of its own. The timer
	        	// below covers that by disconnecting after 10 s if the write hasn't finished.
	        	con.setConnectTimeout(3500);
	        	con.setUseCaches(false);
	        	con.setDoOutput(true);

            	final HttpURLConnection fCon = con;
            	TimerTask timerTask = new TimerTask() {
					
					@Override
					public void run() {
						try{ fCon.disconnect(); } catch(Exception e) {}
					}
				};

				new Timer().schedule(timerTask, 10000);

		        OutputStreamWriter osw = new OutputStreamWriter(con.getOutputStream());
				osw.write(XML);
				osw.flush();
				// Cancelling the task right after the flush means reading the response isn't
				// bounded by the 10-second watchdog.
				timerTask.cancel();
		        
	            if( con.getResponseCode() == HttpURLConnection.HTTP_OK ) {
		            // InputStreamReader without a charset decodes with the platform default. Lines
		            // are re-joined with '\n', so "a\r\nb" comes back as "a\nb\n".
		            BufferedReader br = new BufferedReader(new InputStreamReader(con.getInputStream()));
		            while( true ) {
		                String line = br.readLine();
		                if( line == null ) {
		                    break;
		                }
		                html.append(line + '\n');
		            }
		            br.close();
		        }
	           
	            con.disconnect();           
	        }
	    } catch(Exception e) {
	    	Log.e("ExceptionException", e.toString());
	        return null;
	    }
	    
	    return html.toString();
	}
	
	/**
	 * 서버와 Post 방식으로 통신을 한다.
	 * @param addr : 서버 주소
	 * @param parameters : 전송할 파라미터
	 * @return : 응답받은 Data
	 */
	@SuppressLint("DefaultLocale")
	public String DownloadHtml(String addr , List<NameValuePair> parameters) {
	    // Same steps as the XML overload, but here the body is the form-encoded parameter list and
	    // a User-Agent header is set. The 10-second watchdog stays armed through the write, the
	    // response code and the read.
	    StringBuilder html = new StringBuilder();
	    try {
	        URL url = new URL(addr);
	        HttpURLConnection con;
	        
	        if( url.getProtocol().toLowerCase().equals("https") ) {
	        	trustAllHosts();
	        	HttpsURLConnection https = (HttpsURLConnection) url.openConnection();
	        	https.setHostnameVerifier(DO_NOT_VERIFY);
	        	con = https;
	        } else {
	            con = (HttpURLConnection) url.openConnection();
	        }
	        
	        if( con != null ) {
	        	con.setConnectTimeout(10000);
	        	try{
		        	String strVersionInfoFormat = "Android %s(%s), %s";
		        	// Produces text like "Android 13(TIRAMISU), <model>". A failure here is
		        	// swallowed, so the request still goes out without the header.
		        	strVersionInfoFormat = String.format(strVersionInfoFormat, Build.VERSION.RELEASE, getSDKCodeName(), Build.MODEL); 
		        	con.setRequestProperty("User-Agent", strVersionInfoFormat);
	        	}catch(Exception e) {}
	        	
	        	con.setUseCaches(false);
	        	con.setDoInput(true);
	        	con.setDoOutput(true);
	        	
	        	final HttpURLConnection fCon = con;
            	TimerTask timerTask = new TimerTask() {
					
					@Override
					public void run() {
						try{fCon.disconnect();}catch(Exception e){}
					}
				};
				Timer timer = new Timer();
				// A dedicated Timer is kept here so it can be cancelled after the read. Otherwise
				// its thread would remain waiting for the 10-second task.
				timer.schedule(timerTask, 10000);
				
		        OutputStreamWriter osw = new OutputStreamWriter(con.getOutputStream());
				osw.write(getQuery(parameters));
				osw.flush();
				
				if( con.getResponseCode() == HttpURLConnection.HTTP_OK ) {
		            BufferedReader br = new BufferedReader(new InputStreamReader(con.getInputStream()));
		            while( true ) {
		                String line = br.readLine();
		                if( line == null ) {
		                    break;
		                }
		                html.append(line + '\n');
		            }
		            br.close();
		        }else {
		        	// A non-200 reply is only printed. The method still returns the empty builder
		        	// as "".
		        	System.out.println(con.getResponseCode() + "conn.getResponseCode()" + con.getResponseMessage());
		        }
	           
	            con.disconnect();           
	            // Cancellation comes after disconnect, so a slow read is still cut off by the
	            // watchdog if it passes 10 s.
	            timerTask.cancel();
	            timer.cancel();
	        }
	    } catch(Exception e) {
	    	// Any failure (bad URL, timeout, a disconnect by the watchdog) yields null, which
	    	// callers test for.
	    	Log.i("DownloadHtml Exception", e.toString());
	        return null;
	    }
	    
	    Log.i("DownloadHtml ", addr + ", result" + html.toString());
	    
	    return html.toString();
	}
	
	/**
     * HTTPS 연결에 사용할 기본 SSLSocketFactory를 설정한다.
     * 시스템이 신뢰하는 인증서 중 주체 이름에 서비스 도메인이 포함된 것만 허용한다.
     */

	@SuppressLint("TrulyRandom")
	private void trustAllHosts() {
		// Fetched once per call and captured by the trust manager below. If it is null, every
		// server certificate is rejected.
		final X509TrustManager defaultTrustManager = getDefaultTrustManager();
		TrustManager[] trustAllCerts = new TrustManager[] { new X509TrustManager() {
				@Override
				public java.security.cert.X509Certificate[] getAcceptedIssuers() {
					// Returns an empty issuer list, so no specific CAs are advertised.
					return new java.security.cert.X509Certificate[] {};
				}

				@Override
				public void checkClientTrusted(X509Certificate[] chain,
							String authType) throws java.security.cert.CertificateException {
				}

				@Override
				public void checkServerTrusted(X509Certificate[] chain,
						String authType) throws java.security.cert.CertificateException {
					
					// 인증서 체인은 먼저 플랫폼 기본 TrustManager로 검증한다.
					if (defaultTrustManager == null) {
						throw new CertificateException();
					}
					// Throws unless the chain passes the system's normal validation. Only then is
					// the extra subject check applied.
					defaultTrustManager.checkServerTrusted(chain, authType);
					
					boolean isChecked = false;
					
					try {
						// Accepts the chain if any certificate's subject DN contains the fixed
						// service name. An exception while reading subjects leaves isChecked
						// false, which then rejects the chain.
						for (X509Certificate certificate : chain) {
							
							Principal principal = certificate.getSubjectDN();
							
							if (principal != null && principal.getName().contains("transfer-service.example")){
								isChecked = true;
								break;
							}
						}
					} catch (Exception e) {
					}
					
					if (!isChecked) {
						throw new CertificateException();
					}
				}
		} };

		// Install the trust manager
		try {
			SSLContext sc = SSLContext.getInstance("TLS");
			// A null key manager means no client certificate is offered.
			sc.init(null, trustAllCerts, new SecureRandom());
			HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
		} catch (Exception e) {
			// If the context can't be built, the previous default factory stays in place.
			e.printStackTrace();
		}
	}
	
	/**
	 * Initialising the factory with a null KeyStore loads the platform's default trust store. The
	 * method returns the first X509TrustManager found, or null if there is none or an error
	 * occurs.
	 */
	private X509TrustManager getDefaultTrustManager() {
		try {
			TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			factory.init((KeyStore) null);
			for (TrustManager trustManager : factory.getTrustManagers()) {
				if (trustManager instanceof X509TrustManager) {
					return (X509TrustManager) trustManager;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Joins pairs as name=value with '&', URL-encoding both parts as UTF-8. For example, [("a","x
	 * y"),("b","1&2")] becomes "a=x+y&b=1%262", and an empty list gives "".
	 */
	private String getQuery(List<NameValuePair> params) throws UnsupportedEncodingException
	{
	    StringBuilder result = new StringBuilder();
	    boolean first = true;
	    
	    for (NameValuePair pair : params)
	    {
	        if (first)
	            first = false;
	        else
	            result.append("&");
	        
	        result.append(URLEncoder.encode(pair.getName(), "UTF-8"));
	        result.append("=");
	        result.append(URLEncoder.encode(pair.getValue(), "UTF-8"));
	    }
	    
	    return result.toString();
	}
	
	/**
	 * Posts the credentials and reads the XML reply. It returns null when there is no response or
	 * when Result isn't "Success"; otherwise it returns a filled ProductionDomain.
	 */
	public ProductionDomain getUserInfo(String url, String service_id, String service_pw) throws ParserConfigurationException, TransformerException, SAXException, IOException {
		ProductionDomain info = new ProductionDomain();
		
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("service_id", service_id));
		params.add(new BasicNameValuePair("service_pw", service_pw));
		
		String resultXML = DownloadHtml(url, params);
		
		if (resultXML == null) {
			info = null;
		} else {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// 외부 엔티티를 처리하지 않는다. (지원하지 않는 파서는 무시)
			try {
				// Failure to set these features is ignored, and parsing proceeds with the
				// factory's defaults.
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (ParserConfigurationException e) {
			}
			DocumentBuilder parser = factory.newDocumentBuilder();
			Document resultRoot = parser.parse(new InputSource(new StringReader(resultXML)));
			
			// Only the first Result element's first text node is compared. A reply with "Success"
			// leads to field-by-field extraction below.
			if (resultRoot.getElementsByTagName("Result").item(0).getChildNodes().item(0).getNodeValue().equals("Success")) {
				try {
					// Each field has its own try. A missing or non-numeric element gives 0 (or
					// null for the date strings) without affecting the other fields.
					info.setnProduct(Integer.parseInt(resultRoot.getElementsByTagName("user_info_product").item(0).getChildNodes().item(0).getNodeValue())); 
				} catch (Exception e) {
					info.setnProduct(0);
				}
				try {
					info.setdCurrentData(Long.parseLong(resultRoot.getElementsByTagName("user_info_currentdata").item(0).getChildNodes().item(0).getNodeValue()));
				} catch (Exception e) {
					info.setdCurrentData(0L);
				}
				try {
					info.setdCapacity(Long.parseLong(resultRoot.getElementsByTagName("user_info_capacity").item(0).getChildNodes().item(0).getNodeValue()));
				} catch (Exception e) {
					info.setdCapacity(0L);
				}
				try {
					info.setStrTermStart(resultRoot.getElementsByTagName("user_info_term_start").item(0).getChildNodes().item(0).getNodeValue());
				} catch (Exception e) {
					info.setStrTermStart(null);
				}
				try {
					info.setStrTermEnd(resultRoot.getElementsByTagName("user_info_term_end").item(0).getChildNodes().item(0).getNodeValue());
				} catch (Exception e) {
					info.setStrTermEnd(null);
				}
				try {
					info.setStrJoinDate(resultRoot.getElementsByTagName("user_info_join_date").item(0).getChildNodes().item(0).getNodeValue());
				} catch (Exception e) {
					info.setStrJoinDate(null);
				}
			} else {
				info = null;
			}
		}
		
		return info;
	}
	
	/**
	 * Logs in with id, password, language id and the device's country code. On "Success" it
	 * returns one PCAgentNetworkInfoDomain per entry in "list"; it returns null for any other
	 * Result or for a lookup or cast failure.
	 */
	public List<PCAgentNetworkInfoDomain> mobileLogin(Context context, String id, String password, int nLangid)throws Exception {
		List<PCAgentNetworkInfoDomain> resultArr = new ArrayList<PCAgentNetworkInfoDomain>();
		
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("service_id", id));
		params.add(new BasicNameValuePair("service_pw", password));
		params.add(new BasicNameValuePair("lang", "" + nLangid));
		
		 // Get default Locale object.
        Locale locale = context.getResources().getConfiguration().locale;
        String strCtr = locale.getCountry() ;
        if(strCtr != null){
        	// The country code comes from the app's resource configuration, not the system default
        	// locale.
        	params.add(new BasicNameValuePair("locale", strCtr));
        }
		
		String resultJSON = DownloadHtml(FlyingFileConst.STRING_WEBSERVER_ADDRESS + FlyingFileConst.STRING_WEBSERVER_ADDRESS_LOGIN, params);
		
		JSONParser parser = new JSONParser();
		// A parse failure here happens outside the try below, so it is thrown to the caller rather
		// than turned into null.
		JSONObject resultObj = (JSONObject)parser.parse(resultJSON);
		try {
			//Result
			String strResult = (String)resultObj.get("Result");
			
			if (strResult.equals("Success")) {
				JSONArray arr = (JSONArray)resultObj.get("list");
				
				// 목록 처리 중 오류가 나면 그때까지 모은 결과를 돌려준다.
				try {
					// An exception partway through the loop returns the entries built so far
					// instead of failing the whole login.
					for (int i = 0; i < arr.size(); i++) {
						JSONObject item = (JSONObject)arr.get(i);
						
						// String
						String strKey = (String) item.get("mac");
						String strName = (String) item.get("name");
						String strGateway = (String) item.get("gateway");
						String strSubnet = (String)item.get("subnet");
						String strIP = (String)item.get("ip");
						String strPort = (String)item.get("port");
						String strRealIP = (String)item.get("real_ip");
						String strRelayHost = (String)item.get("host");
						
						PCAgentNetworkInfoDomain info = new PCAgentNetworkInfoDomain(); 
						
						// A missing or non-numeric "port" leaves the port at 0. The other fields
						// are copied as given, and absent keys become null.
						int nPort = 0;
						try {
							// port - Integer
							nPort  = Integer.parseInt(strPort);
						} catch (Exception e) {
						}
						
						info.setnPort(nPort);
						info.setStrGateway(strGateway);
						info.setStrIP(strIP);
						info.setStrMac(strKey);
						info.setStrPCName(strName);
						info.setStrRealIP(strRealIP);
						info.setStrSubnet(strSubnet);
						info.setStrRelayHost(strRelayHost);
						
						resultArr.add(info);
					}
				} catch (Exception e) {
					return resultArr;
				}
			}
			else {
				return null;
			}
			
			
		} catch (Exception e) {
			return null;
		}
		
		return resultArr;
	}
	
	/**
	 * 일본버전
	 */
	public JSONObject mobileLogin_license(Context context, String id, String password, int nLangid)throws Exception {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("service_id", id));
		params.add(new BasicNameValuePair("service_pw", password));
		params.add(new BasicNameValuePair("lang", "" + nLangid));
		
		 // Get default Locale object.
      Locale locale = context.getResources().getConfiguration().locale;
      String strCtr = locale.getCountry() ;
      if(strCtr != null){
      	params.add(new BasicNameValuePair("locale", strCtr));
      }
		
		String resultJSON = DownloadHtml(FlyingFileConst.STRING_CHECKOUT_ADDRESS + FlyingFileConst.STRING_WEBSERVER_ADDRESS_LOGIN, params);
		JSONParser parser = new JSONParser();
		JSONObject resultObj = (JSONObject)parser.parse(resultJSON);
		
		return resultObj;
	}

	/**
	 * 일본버전 gcm 서버에 저장
	 */
	public boolean sendGcmKey(String strGcmKey, int company_idx, String user_mac, String locale) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("user_mac", user_mac));
		params.add(new BasicNameValuePair("locale", locale));
		params.add(new BasicNameValuePair("gcm_key_japan", strGcmKey));
		params.add(new BasicNameValuePair("company_idx", "" + company_idx));
		
		String resultJSON = DownloadHtml(FlyingFileConst.STRING_CHECKOUT_ADDRESS+ "request_pushkey_store.php", params);

		JSONParser parser = new JSONParser();
		boolean isSuccess = false;
		try {
			JSONObject resultObj = (JSONObject) parser.parse(resultJSON);
			isSuccess = ((String) resultObj.get("Result")).equals("Success");
		} catch (Exception e) {
		}
		
		return isSuccess;
	}
	
	/**
	 * Registers a push key with the main web server. The outcome rule is the same as the other
	 * overload: true only for Result "Success".
	 */
	public boolean sendGcmKey(String user_mac, String strGcmKey, String locale)
	{
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("user_mac", user_mac));
		params.add(new BasicNameValuePair("gcm_key", strGcmKey));
		params.add(new BasicNameValuePair("locale", locale));
		
		String resultJSON = DownloadHtml(FlyingFileConst.STRING_WEBSERVER_ADDRESS + "android_pushkey_input.php", params);
		
		JSONParser parser = new JSONParser();
		boolean isSuccess = false;
		try {
			JSONObject resultObj = (JSONObject)parser.parse(resultJSON);			
			isSuccess = ((String) resultObj.get("Result")).equals("Success");
		} catch (Exception e) {
		}

		return isSuccess;		
	}
	
	/**
	 * Sends id and key under the parameter names "a" and "b". The reply is expected to be a JSON
	 * array whose first element is 1.
	 */
	public boolean inputRegID_JSON(String id, String gcmKey)
	{			
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("a", id));
		params.add(new BasicNameValuePair("b", gcmKey));
		
		System.out.println("!!!!!!!!!!!!!!!!!!!!" + gcmKey);
		
		String resultJSON = DownloadHtml(FlyingFileConst.STRING_WEBSERVER_ADDRESS + "gcm_input.php", params);
		if (resultJSON == null) return false;
		
		JSONParser parser = new JSONParser();
		boolean isSuccess = false;
		try {
			JSONArray arr = (JSONArray)parser.parse(resultJSON);			
			// The parser yields integral numbers as Long, so the element is unboxed and compared
			// with 1.
			isSuccess = (Long)arr.get(0) == 1;
		} catch (ParseException e) {
		}

		return isSuccess;		
	}
	
	/**
	 * Fetches the agent network list for service_id, retrying until a response arrives. It returns
	 * the parsed list on "Success" and null on any other Result.
	 */
	public List<PCAgentNetworkInfoDomain> getAgentTcpInfo(String service_id) throws Exception
	{
		
		List<PCAgentNetworkInfoDomain> list = new ArrayList<PCAgentNetworkInfoDomain>();
		
		List<NameValuePair> params = null;
		String resultJSON = null;
		int cnt = 0;
		
		// Up to 7 attempts, with a 500 ms sleep after each one that gets no response, so
		// worst-case waiting is 3.5 s on top of the request time.
		do {
			params = new ArrayList<NameValuePair>();
			
			params.add(new BasicNameValuePair("service_id", service_id));	
			resultJSON = DownloadHtml(FlyingFileConst.STRING_WEBSERVER_ADDRESS + "serverinfo_android.php", params);
			
			if( resultJSON != null )
				break;
			
			Thread.sleep(500);
			cnt++;
			
		}while( cnt != 7 );
		
		JSONParser parser = new JSONParser();
		// If all attempts failed, resultJSON is still null when it reaches the parser.
		JSONObject resultObj = (JSONObject)parser.parse(resultJSON);
	
			//Result
		String strResult = (String)resultObj.get("Result");
		
		if (strResult.equals("Success")) {
			JSONArray resultArr = (JSONArray)resultObj.get("list");
			
			for (int i = 0; i < resultArr.size(); i++) {
				JSONObject item = (JSONObject)resultArr.get(i);
				
				// String
				String strKey = (String) item.get("mac");
				String strName = (String) item.get("name");
				String strGateway = (String) item.get("gateway");
				String strSubnet = (String)item.get("subnet");
				String strIP = (String)item.get("ip");
				String strPort = (String)item.get("port");
				String strRealIP = (String)item.get("real_ip");
				String strRelayHost = (String)item.get("host");
				
				// Domain Model Set
				PCAgentNetworkInfoDomain info = new PCAgentNetworkInfoDomain(); 
				int nPort = 0;
				try {
					// port - Integer
					nPort  = Integer.parseInt(strPort);
				} catch (Exception e) {
				}
				
				info.setnPort(nPort);
				info.setStrGateway(strGateway);
				info.setStrIP(strIP);
				info.setStrMac(strKey);
				info.setStrPCName(strName);
				info.setStrRealIP(strRealIP);
				info.setStrSubnet(strSubnet);
				info.setStrRelayHost(strRelayHost);
				
				// Array Add
				list.add(info);
			}			
		}else {
			list = null;
		}

		return list;
	}	
	
	/**
	 * Posts an empty body and returns the first element of the JSON array reply as a string. It
	 * returns null when there is no response or the reply won't parse.
	 */
	public String getConnectIP_JSON() {
		
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		String resultJSON = DownloadHtml(FlyingFileConst.STRING_WEBSERVER_ADDRESS + "network_check.php", params);
		if (resultJSON == null) return null;
		
		JSONParser parser = new JSONParser();
		try {
			JSONArray arr = (JSONArray)parser.parse(resultJSON);			
			return (String)arr.get(0);
		} catch (ParseException e) {
		}

		return null;
	}
	
	/**
	 * Sends the push key and returns true when the first array element of the reply is any
	 * non-zero number. An empty or unparsable reply gives false.
	 */
	public boolean requestLogout(String strGCM) {
		
		boolean bResult = false;

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("gcm", strGCM));
		
		String resultJSON = DownloadHtml(FlyingFileConst.STRING_WEBSERVER_ADDRESS + "logout_mobile.php", params);
		
		JSONParser parser = new JSONParser();
		
		// Parsing is attempted only when Common.isNullorEmpty reports false for the reply.
		if(!Common.isNullorEmpty(resultJSON)){
			try {
				JSONArray arr = (JSONArray)parser.parse(resultJSON);
				
				if (arr == null || arr.size() == 0) {
					return bResult;
				}
				
				int nRes = Integer.parseInt(arr.get(0).toString());
				
				if (nRes ==  0) {
					bResult = false;
				} else {
					bResult = true;
				}
				
				
			} catch (ParseException e) {

			}
		}

		return bResult;
	}
	
	/**
	 * Returns null for no reply, an empty array, code 0, any code other than 1, or any exception.
	 * For code 1 it returns the array's second element, or "" if that element is missing.
	 */
	public String requestGCMKey(String strID, String strPassword) {
		String strGCMKey = null;
		
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("a", strID));
		params.add(new BasicNameValuePair("b", strPassword));
		
		String resultJSON = DownloadHtml(FlyingFileConst.STRING_WEBSERVER_ADDRESS + "request_gcmkey.php", params);
		
		JSONParser parser = new JSONParser();
		
		try {
			JSONArray arr = (JSONArray)parser.parse(resultJSON);
			
			if (arr == null || arr.size() == 0) {
				return strGCMKey;
			}
			
			int nRes = Integer.parseInt(arr.get(0).toString());
			
			if (nRes ==  0) {
				return strGCMKey;
			}else if (nRes == 1) {
				
				try {
					strGCMKey = arr.get(1).toString();
				} catch (Exception e) {
					strGCMKey = "";
				}
				return strGCMKey;
			}
			
		} catch (Exception e) {

		}

		return strGCMKey;		
	}
	
	/**
	 * Same result rule as requestLogout: true only when the first element of the reply array is
	 * non-zero. A null reply returns false before parsing.
	 */
	public boolean requestRemoveGCMKey(String strID) {
		
		boolean bResult = false;

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("a", strID));
		
		String resultJSON = DownloadHtml(FlyingFileConst.STRING_WEBSERVER_ADDRESS + "request_gcmkey_delete.php", params);
		if (resultJSON == null) return bResult;
		
		JSONParser parser = new JSONParser();
		
		try {
			JSONArray arr = (JSONArray)parser.parse(resultJSON);
			
			if (arr == null || arr.size() == 0) {
				return bResult;
			}
			
			int nRes = Integer.parseInt(arr.get(0).toString());
			
			if (nRes ==  0) {
				bResult = false;
			} else {
				bResult = true;
			}
			
			
		} catch (ParseException e) {

		}

		return bResult;
	} 
	
	/**
	 * Submits a sign-up and returns an int code. The code is 3 when no response arrives, 0 when
	 * the reply is empty or fails to parse, and otherwise the first array element sent by the
	 * server.
	 */
	public int join(Context context, String strEmail, String strPW, boolean ismail, int nLangid) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		String resultJSON = null;
		int nResult = 0;
		
		params.add(new BasicNameValuePair("a", strEmail));
		params.add(new BasicNameValuePair("b", strPW));
		params.add(new BasicNameValuePair("d", "" + nLangid));
		// The device type is always sent as "M", and ismail is sent as "1" or "0" from the flag
		// below.
		params.add(new BasicNameValuePair("user_device", "M"));
		
		if (ismail) {
			params.add(new BasicNameValuePair("ismail", "1"));
		} else {
			params.add(new BasicNameValuePair("ismail", "0"));
		}
		
		 // Get default Locale object.
        Locale locale = context.getResources().getConfiguration().locale;
        String strCtr = locale.getCountry() ;
        if(strCtr != null){
        	params.add(new BasicNameValuePair("locale", strCtr));
        }
		
		resultJSON = DownloadHtml(FlyingFileConst.STRING_WEBSERVER_ADDRESS + FlyingFileConst.STRING_WEBSERVER_ADDRESS_JOIN, params);

		if (resultJSON == null) {
			nResult = 3;
		} else {
			
			JSONParser parser = new JSONParser();
			
			try {
				JSONArray arr = (JSONArray)parser.parse(resultJSON);
				
				if (arr == null) {
					return nResult;
				}
				
				if (arr.size() == 0) {
					return nResult;
				}
				
				// The element is converted through toString, so a server value such as 2 (parsed
				// as a Long) becomes the int 2.
				nResult = Integer.parseInt(arr.get(0).toString());
				
			} catch (ParseException e) {

			}
		}
		
		return nResult;
	}
}
