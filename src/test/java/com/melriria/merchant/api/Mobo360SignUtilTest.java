/*
 * Checks Mobo360SignUtil's signing and verification against the independent MD5withRSA helpers in
 * Fixtures. Each expected signed text is spelled out as name=value pairs joined by & in a fixed
 * field order for each apiName, so a test fails if the library adds, drops or reorders a field.
 * The tests also cover blank arguments to init, required-field and version errors, concurrent
 * signing, and verification of a platform payment notice.
 */
package com.melriria.merchant.api;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.melriria.merchant.api.Fixtures.assertRefused;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.BeforeClass;
import org.junit.Test;

public class Mobo360SignUtilTest {

    private final Mobo360SignUtil signUtil = Mobo360SignUtil.getSignUtilInstance();

    @BeforeClass
    public static void init() throws Exception {
        Fixtures.init();
    }

    /**
     * Builds the seven fields that every order request shares. Mobo360MerchantTest reuses this
     * method, so changing a value here also changes what that test's answers contain.
     */
    static Map<String, String> order(String apiName) {
        Map<String, String> data = new HashMap<String, String>();
        data.put("apiName", apiName);
        data.put("apiVersion", "1.0.0.0");
        data.put("platformID", "P001");
        data.put("merchNo", "M001");
        data.put("orderNo", "20261217001");
        data.put("tradeDate", "20261217");
        data.put("amt", "12.50");
        return data;
    }

    private static String merchantCer() {
        return Fixtures.file(Fixtures.DIR, "merchant.cer");
    }

    @Test
    public void initRefusesBlanksAndLoadsKeyFiles() throws Exception {
        String pfx = Fixtures.file(Fixtures.DIR, "merchant.pfx");
        String cer = Fixtures.file(Fixtures.DIR, "platform.cer");
        // Blank covers spaces only, empty and null: each of " ", "" and null is refused with a
        // message naming its argument.
        assertRefused("私钥文件路径不能为空！", () -> Mobo360SignUtil.init(" ", cer, "p"));
        assertRefused("公钥文件路径不能为空！", () -> Mobo360SignUtil.init(pfx, "", "p"));
        assertRefused("私钥密码不能为空！", () -> Mobo360SignUtil.init(pfx, cer, null));
        // The data is signed with the platform's private key, so verifyData passing shows that
        // setup loaded platform.cer as the verifying certificate.
        String platformSigned = Fixtures.signWith(Fixtures.file(Fixtures.DIR, "platform.pfx"), "data");
        assertTrue(signUtil.verifyData(platformSigned, "data"));
    }

    @Test
    public void signsPaymentRequest() throws Exception {
        final Map<String, String> pay = order("WEB_PAY_B2C");
        pay.put("merchUrl", "https://merchant.example/notify");
        pay.put("merchParam", "a=1");
        pay.put("tradeSummary", "话费充值");
        // The payment text covers all ten fields, raw and unencoded: merchUrl keeps its :// and
        // merchParam keeps its own = sign.
        String expected = "apiName=WEB_PAY_B2C&apiVersion=1.0.0.0&platformID=P001&merchNo=M001&orderNo=20261217001"
                + "&tradeDate=20261217&amt=12.50&merchUrl=https://merchant.example/notify&merchParam=a=1&tradeSummary=话费充值";
        assertTrue(Fixtures.verifyWith(merchantCer(), expected, signUtil.sign(pay)));

        pay.put("apiVersion", "1.0.0.1");
        assertRefused("apiVersion错误！", () -> signUtil.sign(pay));
        pay.put("apiVersion", "1.0.0.0");
        // With merchUrl removed, signing a payment is refused, so merchUrl is required for
        // WEB_PAY_B2C.
        pay.remove("merchUrl");
        assertRefused("merchUrl,不能为空！", () -> signUtil.sign(pay));
    }

    @Test
    public void signsQueryAndRefundOverTheirOwnFields() throws Exception {
        // A query signs only these seven fields. The refund adds tradeSummary but not merchUrl,
        // which is set below only to show that it is left out.
        String fields = "&apiVersion=1.0.0.0&platformID=P001&merchNo=M001&orderNo=20261217001&tradeDate=20261217&amt=12.50";
        assertTrue(Fixtures.verifyWith(merchantCer(), "apiName=MOBO_TRAN_QUERY" + fields,
                signUtil.sign(order("MOBO_TRAN_QUERY"))));

        Map<String, String> refund = order("MOBO_TRAN_RETURN");
        refund.put("tradeSummary", "退货");
        refund.put("merchUrl", "not signed");
        assertTrue(Fixtures.verifyWith(merchantCer(), "apiName=MOBO_TRAN_RETURN" + fields + "&tradeSummary=退货",
                signUtil.sign(refund)));
    }

    @Test
    public void signsEachThreadsOrderOverItsOwnFields() throws Exception {
        // 400 orders are signed on 4 threads through one shared instance. Each signature must
        // verify over its own orderNo, for example order7 over orderNo=order7, so a mismatch means
        // state leaked between threads.
        ExecutorService pool = Executors.newFixedThreadPool(4);
        List<Future<String>> signatures = new ArrayList<Future<String>>();
        for (int i = 0; i < 400; i++) {
            final Map<String, String> query = order("MOBO_TRAN_QUERY");
            query.put("orderNo", "order" + i);
            signatures.add(pool.submit(() -> signUtil.sign(query)));
        }
        // shutdown still lets the queued tasks finish, and each get() below waits for its result.
        pool.shutdown();
        for (int i = 0; i < 400; i++) {
            assertTrue("order" + i, Fixtures.verifyWith(merchantCer(), "apiName=MOBO_TRAN_QUERY&apiVersion=1.0.0.0&platformID=P001"
                    + "&merchNo=M001&orderNo=order" + i + "&tradeDate=20261217&amt=12.50", signatures.get(i).get()));
        }
    }

    @Test
    public void verifiesPaymentNotification() throws Exception {
        Map<String, String> notice = new HashMap<String, String>();
        notice.put("apiName", "PAY_RESULT_NOTIFY");
        notice.put("notifyTime", "20261217103000");
        notice.put("tradeAmt", "12.50");
        notice.put("merchNo", "M001");
        notice.put("orderNo", "20261217001");
        notice.put("tradeDate", "20261217");
        notice.put("accNo", "A9001");
        notice.put("accDate", "20261217");
        notice.put("orderStatus", "1");
        // merchParam= appears with an empty value although the map has none, so a missing
        // merchParam is signed as empty.
        String signed = "apiName=PAY_RESULT_NOTIFY&notifyTime=20261217103000&tradeAmt=12.50&merchNo=M001&merchParam="
                + "&orderNo=20261217001&tradeDate=20261217&accNo=A9001&accDate=20261217&orderStatus=1";
        String signData = Fixtures.signWith(Fixtures.file(Fixtures.DIR, "platform.pfx"), signed);
        // verify takes the platform's Base64 signature and the field map, and it passes only if
        // the library builds exactly this text.
        assertTrue(signUtil.verify(signData, notice));

        notice.put("tradeAmt", "1250.00");
        // A changed amount gives different text, so verify returns false rather than throwing.
        assertFalse(signUtil.verify(signData, notice));

        notice.remove("accNo");
        // accNo is required: removing it makes verify throw rather than return false.
        assertRefused("accNo,不能为空！", () -> signUtil.verify(signData, notice));
    }
}
