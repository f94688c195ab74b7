/*
 * Holds the fields of a signed message as protected strings that subclasses read directly. The
 * setters store values as given, with no checks or trimming, so null stays null and nothing in
 * this class reads them back.
 */
package entity;

/**
 * 报文实体基类
 * 保存签名报文的各字段
 */
public abstract class AbstractEntity {

    /**
     * The field order matches the order in which the tests join a payment's signed text: apiName
     * through amt, then merchUrl, merchParam and tradeSummary.
     */
    protected String apiName;
    protected String apiVersion;
    protected String platformID;
    protected String merchNo;
    protected String orderNo;
    protected String tradeDate;
    protected String amt;
    protected String merchUrl;
    protected String merchParam;
    protected String tradeSummary;

    public void setApiName(String apiName) {
        this.apiName = apiName;
    }

    public void setApiVersion(String apiVersion) {
        this.apiVersion = apiVersion;
    }

    public void setPlatformID(String platformID) {
        this.platformID = platformID;
    }

    public void setMerchNo(String merchNo) {
        this.merchNo = merchNo;
    }

    public void setOrderNo(String orderNo) {
        this.orderNo = orderNo;
    }

    public void setTradeDate(String tradeDate) {
        this.tradeDate = tradeDate;
    }

    public void setAmt(String amt) {
        this.amt = amt;
    }

    public void setMerchUrl(String merchUrl) {
        this.merchUrl = merchUrl;
    }

    public void setMerchParam(String merchParam) {
        this.merchParam = merchParam;
    }

    public void setTradeSummary(String tradeSummary) {
        this.tradeSummary = tradeSummary;
    }
}
