/*
 * Sends one merchant request (a cancel, a return or a query) to a remote server as a form-encoded
 * POST, and returns the server's reply only after its signature has been checked. transact picks a
 * body builder from the apiName entry of the input map. Each builder checks the required fields
 * and the version, then joins the fields into a name=value string. The reply is read as UTF-8 XML,
 * parsed without external entities, and its respData element is passed with its signMsg text to
 * Mobo360SignUtil for verification.
 */
package com.melriria.merchant.api;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.security.GeneralSecurityException;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

/**
 * Holds no fields, so the single shared instance can be used by any number of callers at once.
 */
public class Mobo360Merchant {
	private Mobo360Merchant(){
		
	}
	
	/**
	 * The holder idiom defers building the instance until getMobo360MerchantInstance first touches
	 * this class; JVM class initialisation makes that creation happen once.
	 */
	private static class Mobo360MerchantHolder {
		private static Mobo360Merchant instance = new Mobo360Merchant();
	}
	
	public static Mobo360Merchant getMobo360MerchantInstance(){
		return Mobo360MerchantHolder.instance;
	}
	
	/**
	 * 交易方法
	 * @param sourceData 交易的请求数据
	 * @param serverUrl  魔宝的服务器地址
	 * @return 服务器返回的响应数据
	 *  sourceData (apiName 接口名称 ， apiVersion 接口版本 ， platformID 平台号   ,
					merchNo 商家号，orderNo 订单号  ， tradeDate 订单日期 , amt 交易金额 , tradeSummary 交易摘要 , signMsg 报文SHA签名 )
	 * @throws Exception 
	 */
	public String transact(Map<String,String> sourceData,String serverUrl) throws Exception{
		// Declared outside the try so the finally block can close whichever streams were opened.
		PrintWriter out = null;
		InputStream pis =null;
		// These checks run before the try below, so their exceptions reach the caller unwrapped;
		// the same holds for the builders' field checks.
		if(StringUtils.isBlank(serverUrl)||sourceData.isEmpty()||StringUtils.isBlank(sourceData.get("apiName"))){
			throw new NullPointerException("请求地址或请求数据为空!");
		}
		
		String body = "";
		String apiName = sourceData.get("apiName");
		// Only these three apiName values are accepted, and each one selects its builder; any
		// other value fails before a connection is opened.
		if("MOBO_CANCEL_APPLY".equals(apiName)){
			body=getTranCancelBody(sourceData);
		}else if("MOBO_TRAN_RETURN".equals(apiName)){
			body=getTranReturn(sourceData);
		}else if("MOBO_TRAN_QUERY".equals(apiName)){
			body=getTranQuery(sourceData);
		}else{
			throw new Exception("apiName错误!");
		}
		
		// Both objects are installed below as JVM-wide defaults, not just for this one connection.
		myX509TrustManager xtm = new myX509TrustManager();
		myHostnameVerifier hnv = new myHostnameVerifier();

	    ByteArrayOutputStream respData=  new ByteArrayOutputStream();
	    byte[] buffer = new byte[8192];
	    String result="";
	    try{
		      // In form encoding a literal plus decodes as a space, so "a+b" is sent as "a%2Bb" to
		      // keep the plus; no other character is escaped here.
		      body = body.replaceAll("\\+", "%2B");
		      SSLContext sslContext = null;
			try {
				sslContext = SSLContext.getInstance("TLS");
				X509TrustManager[] xtmArray = new X509TrustManager[] { xtm };
				sslContext.init(null, xtmArray,
						new java.security.SecureRandom());
			} catch (GeneralSecurityException e) {
				// If TLS setup fails, the error is only printed, sslContext stays null, and the
				// request goes on with the existing default socket factory.
				e.printStackTrace();
			}
		    if (sslContext != null) {
		      // setDefaultSSLSocketFactory and setDefaultHostnameVerifier change static state, so
		      // HTTPS connections opened later anywhere in the process use them too.
		      HttpsURLConnection.setDefaultSSLSocketFactory(sslContext
		        .getSocketFactory());
		    }
		
		    HttpsURLConnection.setDefaultHostnameVerifier(hnv);
		    URLConnection conn = null;
		    if (serverUrl.toLowerCase().startsWith("https")) {
		      conn = (HttpsURLConnection)new URL(serverUrl).openConnection();
		    }
		    else {
		      conn = (HttpURLConnection)new URL(serverUrl).openConnection();
		    }
		
		    // Connecting may take at most 5 seconds, and each read may block for up to 30 seconds
		    // before SocketTimeoutException.
		    conn.setConnectTimeout(5000);
		    conn.setReadTimeout(30000);
		    conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows; U; Windows NT 5.1; en-US; rv:1.8.1.1) Gecko/20061204 Firefox/2.0.0.3");
		    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
		    conn.setRequestProperty("connection","close");
		    conn.setDoOutput(true);
		    conn.setDoInput(true);
		
		    // PrintWriter records write errors instead of throwing, so a failed send tends to show
		    // up at getInputStream below.
		    out = new PrintWriter(new OutputStreamWriter(conn.getOutputStream(), "utf-8"));
		    out.print(body);
		    out.flush();
	    

	    // HttpURLConnection throws IOException here for an error HTTP status, and the outer catch
	    // wraps it.
	    pis = conn.getInputStream();
	    int len  = 0;
	    try{
		    // read(buffer) blocks until it gets at least one byte or returns -1 at end of stream,
		    // so the loop copies the whole body in 8192-byte chunks.
		    while((len = pis.read(buffer)) > 0 ) {
		      respData.write(buffer, 0, len);
		    }
		    pis.close();
		   }catch (java.net.SocketTimeoutException ee){
		    throw new RuntimeException("读取响应数据出错！" + ee.getMessage());
		   }

	    	result = respData.toString("utf-8");
	    	// A reply that is empty or only whitespace is treated as an error before any parsing.
	    	if(StringUtils.isBlank(result)){
	    		throw new RuntimeException("返回参数错误！");
	    	}
	    	try{
	    		checkResult(result);
	    	}catch(Exception e){
	    		throw new RuntimeException("返回数据时效验失败！"+e.getMessage());
	    	}
	    }catch(Exception e){
	    	// The runtime exceptions thrown above are caught here too, so messages nest; a failed
	    	// check reads "发送POST请求出现异常！返回数据时效验失败！…".
	    	throw new RuntimeException("发送POST请求出现异常！"+e.getMessage());
	    }finally{
	    	try {
                if(out != null) out.close();
                if(pis != null) pis.close();
		    } catch (IOException e) {
                e.printStackTrace();
		    }
	    }
	    
	    return result;
	}
	
	/**
	 * Expects a root element with respData and signMsg children. A missing child makes element
	 * return null, so the call on it throws NullPointerException, which transact wraps.
	 */
	private void checkResult(String result){
		if(StringUtils.isBlank(result)){
			throw new NullPointerException("返回数据为空!");
		}
		
		try {
			Document resultDOM = parseXml(result);
			Element root = resultDOM.getRootElement();
			//获取原数据
			String responseData = root.element("respData").asXML();
			//获取响应签名串
			String signMsg = root.element("signMsg").getStringValue();
			if(StringUtils.isBlank(responseData)||StringUtils.isBlank(signMsg)){
				throw new RuntimeException("解析返回验签或原数据错误！");
			}
			
			Mobo360SignUtil signUtil = Mobo360SignUtil.getSignUtilInstance();
			try { 
				// A false result throws inside this try, so it is rewrapped at once with the same
				// message followed by the inner exception's text.
				if(!signUtil.verifyData(signMsg, responseData)){
					throw new Exception("系统效验返回数据失败！");
				}
			} catch (Exception e) {
				throw new RuntimeException("系统效验返回数据失败！"+e);
			}
			
			
		} catch (DocumentException e) {
			throw new RuntimeException("系统解析返回数据错误！"+e);
		}
	}
	
	//解析返回报文，不加载外部实体
	private Document parseXml(String text) throws DocumentException{
		SAXReader reader = new SAXReader();
		try {
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (SAXException e) {
			// Converted so that checkResult handles setup and parse failures through the one
			// DocumentException catch.
			throw new DocumentException(e);
		}
		return reader.read(new StringReader(text));
	}
	
	//交易查询  订单报文加密串+查询条件
	private String getTranQuery(Map<String,String> sourceData){
		String data="";
		String apiName = sourceData.get("apiName");
		String apiVersion = sourceData.get("apiVersion");
		String platformID = sourceData.get("platformID");
		String merchNo = sourceData.get("merchNo");
		String orderNo = sourceData.get("orderNo");
		String tradeDate = sourceData.get("tradeDate");
		String amt = sourceData.get("amt");
		String signMsg = sourceData.get("signMsg");
		
		// Fields are checked in this order and the first blank one is reported; apiName was
		// already checked in transact.
		if(StringUtils.isBlank(apiVersion)){
			throw new NullPointerException("apiVersion,不能为空！");
		}
		if(StringUtils.isBlank(platformID)){
			throw new NullPointerException("platformID,不能为空！");
		}
		if(StringUtils.isBlank(merchNo)){
			throw new NullPointerException("merchNo,不能为空！");
		}
		if(StringUtils.isBlank(orderNo)){
			throw new NullPointerException("orderNo,不能为空！");
		}
		if(StringUtils.isBlank(tradeDate)){
			throw new NullPointerException("tradeDate,不能为空！");
		}
		if(StringUtils.isBlank(amt)){
			throw new NullPointerException("amt,不能为空！");
		}
		if(StringUtils.isBlank(signMsg)){
			throw new NullPointerException("signMsg,不能为空！");
		}
		
		if("1.0.0.0".equals(apiVersion)){
			data=getTranQueryMergeData(apiName, apiVersion, platformID, merchNo, orderNo, tradeDate, amt,signMsg);
		}else{
			throw new RuntimeException("apiVersion错误!");
		}
		
		return data;
	}
	
	//处理商户订单报文
	private String getTranQueryMergeData(String apiName,String apiVersion,String platformID,String merchNo,String orderNo,String tradeDate,String amt,String signMsg){
		StringBuffer body = new StringBuffer("apiName=" + apiName);
		body.append("&apiVersion=" + apiVersion);
		body.append("&platformID=" + platformID);
		body.append("&merchNo=" + merchNo);
		body.append("&orderNo=" + orderNo);
		body.append("&tradeDate=" + tradeDate);
		body.append("&amt=" + amt);
		body.append("&signMsg=" + signMsg);
		return body.toString();
	}

	//退货  订单报文加密串+查询条件
	private String getTranReturn(Map<String,String> sourceData){
		String data="";
		String apiName = sourceData.get("apiName");
		String apiVersion = sourceData.get("apiVersion");
		String platformID = sourceData.get("platformID");
		String merchNo = sourceData.get("merchNo");
		String orderNo = sourceData.get("orderNo");
		String tradeDate = sourceData.get("tradeDate");
		String amt = sourceData.get("amt");
		// tradeSummary is read but not checked, so a missing entry is appended as the text "null"
		// by string concatenation.
		String tradeSummary = sourceData.get("tradeSummary");
		String signMsg = sourceData.get("signMsg");
		
		if(StringUtils.isBlank(apiVersion)){
			throw new NullPointerException("apiVersion,不能为空！");
		}
		if(StringUtils.isBlank(platformID)){
			throw new NullPointerException("platformID,不能为空！");
		}
		if(StringUtils.isBlank(merchNo)){
			throw new NullPointerException("merchNo,不能为空！");
		}
		if(StringUtils.isBlank(orderNo)){
			throw new NullPointerException("orderNo,不能为空！");
		}
		if(StringUtils.isBlank(tradeDate)){
			throw new NullPointerException("tradeDate,不能为空！");
		}
		if(StringUtils.isBlank(amt)){
			throw new NullPointerException("amt,不能为空！");
		}
		if(StringUtils.isBlank(signMsg)){
			throw new NullPointerException("signMsg,不能为空！");
		}
		
		if("1.0.0.0".equals(apiVersion)){
			data=getTranReturnMergeData(apiName, apiVersion, platformID, merchNo, orderNo, tradeDate, amt,tradeSummary,signMsg);
		}else{
			throw new RuntimeException("apiVersion错误!");
		}
		
		return data;
	}
	
	//处理商户订单报文
	private String getTranReturnMergeData(String apiName,String apiVersion,String platformID,String merchNo,String orderNo,String tradeDate,String amt,String tradeSummary,String signMsg){
		// Same layout as the query body, with tradeSummary placed between amt and signMsg.
		StringBuffer body = new StringBuffer("apiName=" + apiName);
		body.append("&apiVersion=" + apiVersion);
		body.append("&platformID=" + platformID);
		body.append("&merchNo=" + merchNo);
		body.append("&orderNo=" + orderNo);
		body.append("&tradeDate=" + tradeDate);
		body.append("&amt=" + amt);
		body.append("&tradeSummary=" + tradeSummary);
		body.append("&signMsg=" + signMsg);
		return body.toString();
	}

	//撤消  订单报文加密串+查询条件
	private String getTranCancelBody(Map<String,String> sourceData){
		String data="";
		String apiName = sourceData.get("apiName");
		String apiVersion = sourceData.get("apiVersion");
		String platformID = sourceData.get("platformID");
		String merchNo = sourceData.get("merchNo");
		String orderNo = sourceData.get("orderNo");
		String tradeDate = sourceData.get("tradeDate");
		String amt = sourceData.get("amt");
		// As with returns, tradeSummary is optional here, while the seven other fields must be
		// non-blank.
		String tradeSummary = sourceData.get("tradeSummary");
		String signMsg = sourceData.get("signMsg");
		
		if(StringUtils.isBlank(apiVersion)){
			throw new NullPointerException("apiVersion,不能为空！");
		}
		if(StringUtils.isBlank(platformID)){
			throw new NullPointerException("platformID,不能为空！");
		}
		if(StringUtils.isBlank(merchNo)){
			throw new NullPointerException("merchNo,不能为空！");
		}
		if(StringUtils.isBlank(orderNo)){
			throw new NullPointerException("orderNo,不能为空！");
		}
		if(StringUtils.isBlank(tradeDate)){
			throw new NullPointerException("tradeDate,不能为空！");
		}
		if(StringUtils.isBlank(amt)){
			throw new NullPointerException("amt,不能为空！");
		}
		if(StringUtils.isBlank(signMsg)){
			throw new NullPointerException("signMsg,不能为空！");
		}
		
		if("1.0.0.0".equals(apiVersion)){
			data=getTranCancelMergeData(apiName, apiVersion, platformID, merchNo, orderNo, tradeDate, amt,tradeSummary,signMsg);
		}else{
			throw new RuntimeException("apiVersion错误!");
		}
		
		return data;
	}
	
	//处理商户订单报文
	private String getTranCancelMergeData(String apiName,String apiVersion,String platformID,String merchNo,String orderNo,String tradeDate,String amt,String tradeSummary,String signMsg){
		// The field order matches the return body exactly; only the apiName value tells the two
		// apart.
		StringBuffer body = new StringBuffer("apiName=" + apiName);
		body.append("&apiVersion=" + apiVersion);
		body.append("&platformID=" + platformID);
		body.append("&merchNo=" + merchNo);
		body.append("&orderNo=" + orderNo);
		body.append("&tradeDate=" + tradeDate);
		body.append("&amt=" + amt);
		body.append("&tradeSummary=" + tradeSummary);
		body.append("&signMsg=" + signMsg);
		return body.toString();
	}

}
