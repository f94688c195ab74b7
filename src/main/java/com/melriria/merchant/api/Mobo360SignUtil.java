/*
 * Builds fixed-order key=value strings for the payment API and signs them with the merchant's RSA
 * private key using MD5withRSA and Base64. It also checks the platform's Base64 signatures on
 * notification maps against its X.509 certificate. init must run first: it loads both keys into
 * static fields shared by every caller, and sign and verify throw until those fields are set. sign
 * picks a builder by apiName. Each builder copies map values into inherited fields of the single
 * shared instance, then validates them and joins them.
 */
package com.melriria.merchant.api;

import entity.AbstractEntity;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Enumeration;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Mobo360商户签名类
 * 用于生成签名、验签
 */
	public class Mobo360SignUtil extends AbstractEntity{

	/**
	 * Merchant private key read from the PKCS12 file by init; it stays null until init succeeds,
	 * and sign refuses to run while it is null.
	 */
	private static PrivateKey privateKey = null;
	/**
	 * Platform certificate whose public key checks incoming signatures; init sets it after
	 * privateKey.
	 */
	private static X509Certificate cert = null;
	
	    /**
	     * 签名单例设计
	     *
	     */
	    private static class SignUtilHolder {
	        /**
	         * The JVM creates this when the holder class is first used, so getSignUtilInstance
	         * returns one shared instance without explicit locking.
	         */
	        private static Mobo360SignUtil instance = new Mobo360SignUtil();
	    }
	    
	    /**
	     * Private, so the holder's instance is the only one and callers must go through
	     * getSignUtilInstance.
	     */
	    private Mobo360SignUtil() {
	    }
	    
	    public static Mobo360SignUtil getSignUtilInstance() {
	        return SignUtilHolder.instance;
	    }
	    
	    
	
    /**
     * 签名初始化
     * 
     * @param pfxFilePath : 商户密钥文件路径
     * @param certFilePath : 平台公钥文件路径
     * @param pfxPwd  : 密码
     * @throws Exception
     */
    public static void init(String pfxFilePath, String certFilePath,
            String pfxPwd) throws Exception {
        
        // All three arguments are checked before any file is opened, even when the keys are
        // already loaded.
        if(StringUtils.isBlank(pfxFilePath)){
            throw new Exception("私钥文件路径不能为空！");
        }
        if(StringUtils.isBlank(certFilePath)){
            throw new Exception("公钥文件路径不能为空！"); 
        }
        if(StringUtils.isBlank(pfxPwd)){
            throw new Exception("私钥密码不能为空！");
        }
        // Loading happens only while either key is missing; once both are set, later calls with
        // other paths or passwords change nothing.
        if (privateKey == null || cert == null) {
            InputStream is = null;
            try {
                KeyStore ks = KeyStore.getInstance("PKCS12");
                is = new FileInputStream(pfxFilePath);
                if (is == null) {
                    throw new Exception("证书文件路径不正确！");
                }
                ks.load(is, pfxPwd.toCharArray());
                
                String alias = "";
                // After the loop, alias holds the last alias the keystore enumerates, so a file
                // with several entries yields that last entry's key; an empty keystore leaves the
                // empty string.
                for (Enumeration<String> e = ks.aliases(); e.hasMoreElements();) {
                    alias = e.nextElement();
                }
                
                // 获取商户私钥(签名时使用)
                privateKey = (PrivateKey) ks.getKey(alias, pfxPwd.toCharArray());
                
                CertificateFactory cf = CertificateFactory.getInstance("X.509");
                // The keystore stream is closed before the same variable is reused for the
                // certificate file.
                is.close();
                is = new FileInputStream(certFilePath);
                if (is == null) {
                    throw new Exception("证书文件路径不正确！");
                }
                // 获取Mobo360平台公钥（验签时使用）
                cert = (X509Certificate)cf.generateCertificate(is);
                
                is.close();
            } catch (Exception e) {
                // Any loading failure, such as a wrong password or an unreadable file, is rethrown
                // unchecked with the cause text appended. A privateKey assigned before the failure
                // stays set, and since cert is still null the next init tries again.
                throw new RuntimeException("签名初始化失败！" + e);
                
            } finally {
                // Closes whichever stream is still held when an exception escaped before its
                // explicit close.
                if (is != null) {
                    is.close();
                }
            }
        }
    }
    
    /**
     * 商户签名
     * 
     * @param sourceData
     * @return signature
     * @throws Exception
     */
    public synchronized String sign(Map<String, String> sourceData) throws Exception {
    
        // sign is synchronized because the builders write the shared instance's fields; without
        // it, two concurrent calls could mix one map's values into another's signed string.
        if (privateKey == null) {
            throw new Exception("签名尚未初始化！");
        }
        // An empty map is rejected here, while a null map throws NullPointerException from isEmpty
        // itself.
        if(sourceData.isEmpty()){
            throw new Exception("签名数据为空！");
        }
        String data = getSignMsg(sourceData);
        Signature sign = Signature.getInstance("MD5withRSA");
        sign.initSign(privateKey);
        sign.update(data.getBytes("UTF-8"));
        byte[] signByte = sign.sign();
        Base64.Encoder encoder = Base64.getEncoder();
        // Carriage returns and then line feeds are removed, so the returned signature is one
        // unbroken string.
        data = encoder.encodeToString(signByte).replaceAll("\r", "");// 去除base64编码中的回车符
        data = data.replaceAll("\n", "");// 去除base64编码中的换行符
        return data;
    }
    
    /**
     * Chooses the builder by apiName: a query, a return or cancel, or one of four pay names. Any
     * other name, or a missing or empty one, throws before anything is signed.
     */
    private String getSignMsg(Map<String, String> sourceData) {
        
        String signMsg = "";
        String apiName = sourceData.get("apiName");
        if (StringUtils.isEmpty(apiName)) {
            throw new NullPointerException("apiName is null");
        }
        if ("MOBO_TRAN_QUERY".equals(apiName)) {
            signMsg = getQueryData(sourceData);
        } else if ("MOBO_TRAN_RETURN".equals(apiName) || "MOBO_CANCEL_APPLY".equals(apiName)) {
            signMsg = getReturnData(sourceData);
        } else if ("WAP_PAY_B2C".equals(apiName) || "WEB_PAY_B2C".equals(apiName) ||"WEB_SECPAY_B2C".equals(apiName) || "WAP_SECPAY_B2C".equals(apiName)) {
            signMsg = getPayData(sourceData);
        } else {
            throw new RuntimeException("apiName错误！");
        }
        return signMsg;
    }

    /**
     * A pay request needs apiVersion through merchUrl to be non-empty, and apiVersion must be
     * exactly 1.0.0.0. merchParam and tradeSummary are not checked, and a null one is appended as
     * the text null by string concatenation.
     */
    private String getPayData(Map<String, String> sourceData) {

        // 填充属性值
        this.setApiName(sourceData.get("apiName"));
        // The setters fill inherited fields that the checks and the string below read directly, so
        // they must run first.
        this.setApiVersion(sourceData.get("apiVersion"));
        this.setPlatformID(sourceData.get("platformID"));
        this.setMerchNo(sourceData.get("merchNo"));
        this.setOrderNo(sourceData.get("orderNo"));
        this.setTradeDate(sourceData.get("tradeDate"));
        this.setAmt(sourceData.get("amt"));
        this.setMerchUrl(sourceData.get("merchUrl"));
        this.setMerchParam(sourceData.get("merchParam"));
        this.setTradeSummary(sourceData.get("tradeSummary"));
        
        // 验证参数
        if (StringUtils.isEmpty(apiVersion)) {
            throw new NullPointerException("apiVersion,不能为空！");
        }
        if (StringUtils.isEmpty(platformID)) {
            throw new NullPointerException("platformID,不能为空！");
        }
        if (StringUtils.isEmpty(merchNo)) {
            throw new NullPointerException("merchNo,不能为空！");
        }
        if (StringUtils.isEmpty(orderNo)) {
            throw new NullPointerException("orderNo,不能为空！");
        }
        if (StringUtils.isEmpty(tradeDate)) {
            throw new NullPointerException("tradeDate,不能为空！");
        }
        if (StringUtils.isEmpty(amt)) {
            throw new NullPointerException("amt,不能为空！");
        }
        if (StringUtils.isEmpty(merchUrl)) {
            throw new NullPointerException("merchUrl,不能为空！");
        }
        if (!"1.0.0.0".equals(apiVersion)) {
            throw new RuntimeException("apiVersion错误！");
        }

        // Field order is fixed here; reordering the appends changes the signed bytes and therefore
        // the signature.
        StringBuffer resultSB = new StringBuffer("apiName=" + apiName)
                .append("&apiVersion=" + apiVersion)
                .append("&platformID=" + platformID)
                .append("&merchNo=" + merchNo)
                .append("&orderNo=" + orderNo)
                .append("&tradeDate=" + tradeDate)
                .append("&amt=" + amt)
                .append("&merchUrl=" + merchUrl)
                .append("&merchParam=" + merchParam)
                .append("&tradeSummary=" + tradeSummary);
        
        return resultSB.toString();
    }
    
    /**
     * Works like the pay builder but leaves out merchUrl and merchParam; tradeSummary is unchecked
     * and ends the string.
     */
    private String getReturnData(Map<String, String> sourceData) {

        // 填充属性值
        this.setApiName(sourceData.get("apiName"));
        this.setApiVersion(sourceData.get("apiVersion"));
        this.setPlatformID(sourceData.get("platformID"));
        this.setMerchNo(sourceData.get("merchNo"));
        this.setOrderNo(sourceData.get("orderNo"));
        this.setTradeDate(sourceData.get("tradeDate"));
        this.setAmt(sourceData.get("amt"));
        this.setTradeSummary(sourceData.get("tradeSummary"));

        // 验证参数
        if (StringUtils.isEmpty(apiVersion)) {
            throw new NullPointerException("apiVersion,不能为空！");
        }
        if (StringUtils.isEmpty(platformID)) {
            throw new NullPointerException("platformID,不能为空！");
        }
        if (StringUtils.isEmpty(merchNo)) {
            throw new NullPointerException("merchNo,不能为空！");
        }
        if (StringUtils.isEmpty(orderNo)) {
            throw new NullPointerException("orderNo,不能为空！");
        }
        if (StringUtils.isEmpty(tradeDate)) {
            throw new NullPointerException("tradeDate,不能为空！");
        }
        if (StringUtils.isEmpty(amt)) {
            throw new NullPointerException("amt,不能为空！");
        }
        if (!"1.0.0.0".equals(apiVersion)) {
            throw new RuntimeException("apiVersion错误！");
        }

        StringBuffer resultSB = new StringBuffer("apiName=" + apiName)
                .append("&apiVersion=" + apiVersion)
                .append("&platformID=" + platformID)
                .append("&merchNo=" + merchNo)
                .append("&orderNo=" + orderNo)
                .append("&tradeDate=" + tradeDate)
                .append("&amt=" + amt)
                .append("&tradeSummary=" + tradeSummary);

        return resultSB.toString();
    }

    /**
     * Uses the same six required fields and the version check, ending at amt with no optional
     * fields.
     */
    private String getQueryData(Map<String, String> sourceData) {
        
        // 填充属性值
        this.setApiName(sourceData.get("apiName"));
        this.setApiVersion(sourceData.get("apiVersion"));
        this.setPlatformID(sourceData.get("platformID"));
        this.setMerchNo(sourceData.get("merchNo"));
        this.setOrderNo(sourceData.get("orderNo"));
        this.setTradeDate(sourceData.get("tradeDate"));
        this.setAmt(sourceData.get("amt"));
        
        // 验证参数
        if (StringUtils.isEmpty(apiVersion)) {
            throw new NullPointerException("apiVersion,不能为空！");
        }
        if (StringUtils.isEmpty(platformID)) {
            throw new NullPointerException("platformID,不能为空！");
        }
        if (StringUtils.isEmpty(merchNo)) {
            throw new NullPointerException("merchNo,不能为空！");
        }
        if (StringUtils.isEmpty(orderNo)) {
            throw new NullPointerException("orderNo,不能为空！");
        }
        if (StringUtils.isEmpty(tradeDate)) {
            throw new NullPointerException("tradeDate,不能为空！");
        }
        if (StringUtils.isEmpty(amt)) {
            throw new NullPointerException("amt,不能为空！");
        }
        if (!"1.0.0.0".equals(apiVersion)) {
            throw new RuntimeException("apiVersion错误！");
        }
        
        StringBuffer resultSB = new StringBuffer("apiName=" + apiName)
                .append("&apiVersion=" + apiVersion)
                .append("&platformID=" + platformID)
                .append("&merchNo=" + merchNo)
                .append("&orderNo=" + orderNo)
                .append("&tradeDate=" + tradeDate)
                .append("&amt=" + amt);

        return resultSB.toString();
    }

    /**
     * 验签
     * 
     * @param signData
     * @param sourceData 从平台接收到的map数据
     * @return boolean
     * @throws Exception
     */
    public boolean verify( String signData, Map<String, String> sourceData) throws Exception {
        
        // Verification needs only cert; the private key is not used.
        if (cert == null) {
            throw new Exception("api尚未初始化！");
        }
        if (sourceData.isEmpty()) {
            throw new NullPointerException("原数据Map为空！");
        }
        // A blank signature is reported as a NullPointerException carrying a message, the same
        // type used for an empty map.
        if (StringUtils.isBlank(signData)) {
            throw new NullPointerException("签名数据为空！");
        }
        String srcData = getResponseSourceData(sourceData);
        
        return this.verifyData(signData, srcData);
    }
    
    /**
     * Rebuilds the platform-signed string from a notification map. Unlike the sign builders, it
     * uses isBlank, so whitespace-only values are rejected too. It reads only the map, never the
     * shared fields.
     */
    private String getResponseSourceData(Map<String, String> sourceData) {
        
        if (StringUtils.isBlank(sourceData.get("apiName"))) {
            throw new NullPointerException("apiName,不能为空！");
        }
        if (StringUtils.isBlank(sourceData.get("notifyTime"))) {
            throw new NullPointerException("notifyTIme,不能为空！");
        }
        if (StringUtils.isBlank(sourceData.get("tradeAmt"))) {
            throw new NullPointerException("tradeAmt,不能为空！");
        }
        if (StringUtils.isBlank(sourceData.get("merchNo"))) {
            throw new NullPointerException("merchNo,不能为空！");
        }
        if (StringUtils.isBlank(sourceData.get("orderNo"))) {
            throw new NullPointerException("orderNo,不能为空！");
        }
        if (StringUtils.isBlank(sourceData.get("tradeDate"))) {
            throw new NullPointerException("tradeDate,不能为空！");
        }
        if (StringUtils.isBlank(sourceData.get("accNo"))) {
            throw new NullPointerException("accNo,不能为空！");
        }
        if (StringUtils.isBlank(sourceData.get("accDate"))) {
            throw new NullPointerException("accDate,不能为空！");
        }
        if (StringUtils.isBlank(sourceData.get("orderStatus"))) {
            throw new NullPointerException("orderStatus,不能为空！");
        }
        
        // Order is fixed, with merchParam between merchNo and orderNo. A missing merchParam gives
        // an empty value, for example &merchNo=M1&merchParam=&orderNo=O1. Map entries other than
        // these ten keys are ignored.
        StringBuffer sourceStr = new StringBuffer();
        sourceStr.append("apiName=");
        sourceStr.append(sourceData.get("apiName"));
        sourceStr.append("&notifyTime=");
        sourceStr.append(sourceData.get("notifyTime"));
        sourceStr.append("&tradeAmt=");
        sourceStr.append(sourceData.get("tradeAmt"));
        sourceStr.append("&merchNo=");
        sourceStr.append(sourceData.get("merchNo"));
        sourceStr.append("&merchParam=");
        sourceStr.append((sourceData.get("merchParam") == null) ? "" : sourceData.get("merchParam"));
        sourceStr.append("&orderNo=");
        sourceStr.append(sourceData.get("orderNo"));
        sourceStr.append("&tradeDate=");
        sourceStr.append(sourceData.get("tradeDate"));
        sourceStr.append("&accNo=");
        sourceStr.append(sourceData.get("accNo"));
        sourceStr.append("&accDate=");
        sourceStr.append(sourceData.get("accDate"));
        sourceStr.append("&orderStatus=");
        sourceStr.append(sourceData.get("orderStatus"));

        return sourceStr.toString();
    }

    /**
     * Public, so a caller can check a signature against a string it built itself; verify ends here
     * after rebuilding the string.
     */
    public boolean verifyData(String signData, String srcData) throws Exception{
        
        if (cert == null) {
            throw new Exception("签名尚未初始化！");
        }
        if (signData == null || srcData == null) {
            throw new Exception("系统效验时，签名数据或原数据为空！");
        }
        
        Signature sign = Signature.getInstance("MD5withRSA");
        sign.initVerify(cert);
        // The MIME decoder ignores line breaks and other characters outside the Base64 alphabet,
        // so a wrapped signature still decodes.
        Base64.Decoder decoder = Base64.getMimeDecoder();
        byte[] b = decoder.decode(signData);
        sign.update(srcData.getBytes("UTF-8"));
        // Returns false when the signature does not match; signature bytes that cannot be read as
        // an RSA signature may throw SignatureException instead.
        return sign.verify(b);
    }
}
