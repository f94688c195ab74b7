/*
 * Drives Mobo360Merchant.transact end to end against PlatformStub servers run as child processes.
 * Setup starts four of them: HTTPS and HTTP with the usual keys, then HTTP and HTTPS with a second
 * key set, so that checks of the answer's signature and TLS trust fail on purpose. Each test signs
 * an order with Mobo360SignUtil, posts it and checks the XML answer or the exception. The
 * processes are destroyed after the class.
 */
package com.melriria.merchant.api;

import static com.melriria.merchant.api.Fixtures.assertRefused;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class Mobo360MerchantTest {

    private static final List<Process> stubs = new ArrayList<Process>();
    private static String httpsUrl;
    private static String httpUrl;
    private static String otherPlatformUrl;
    private static String untrustedUrl;

    private final Mobo360Merchant merchant = Mobo360Merchant.getMobo360MerchantInstance();
    private final Mobo360SignUtil signUtil = Mobo360SignUtil.getSignUtilInstance();

    @BeforeClass
    public static void startStubs() throws Exception {
        Fixtures.init();
        // These properties are set before any HTTPS connection is made, since the default trust
        // store is read from them when it is first loaded.
        System.setProperty("javax.net.ssl.trustStore", Fixtures.file(Fixtures.DIR, "truststore.p12"));
        System.setProperty("javax.net.ssl.trustStorePassword", Fixtures.PASSWORD);
        httpsUrl = startStub(Fixtures.DIR, "https");
        httpUrl = startStub(Fixtures.DIR);
        File otherPlatform = new File("target/test-keys-other");
        // The second key set gives a platform whose answers cannot be verified with the
        // platform.cer that Fixtures.init loaded.
        Fixtures.make(otherPlatform);
        otherPlatformUrl = startStub(otherPlatform);
        untrustedUrl = startStub(otherPlatform, "https");
    }

    /**
     * https is a varargs parameter, so a call without it starts plain HTTP, and passing "https"
     * appends it as the stub's fourth argument. Port 0 lets the stub pick a free port.
     */
    private static String startStub(File keyDir, String... https) throws Exception {
        List<String> command = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
                "stubs/PlatformStub.java", "0", keyDir.getPath(), Fixtures.PASSWORD));
        command.addAll(Arrays.asList(https));
        Process stub = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        stubs.add(stub);
        String line = new BufferedReader(new InputStreamReader(stub.getInputStream(), "UTF-8")).readLine();
        assertNotNull("the stand-in server did not start", line);
        return line.substring(line.indexOf(" on ") + 4);
    }

    @AfterClass
    public static void stopStubs() {
        for (Process stub : stubs) {
            stub.destroy();
        }
    }

    /**
     * tradeSummary is covered by the refund and cancel signatures and ignored by the query
     * signature. signMsg is added last, so it is not among the signed fields.
     */
    private Map<String, String> signed(String apiName) throws Exception {
        Map<String, String> data = Mobo360SignUtilTest.order(apiName);
        data.put("tradeSummary", "客户退货");
        data.put("signMsg", signUtil.sign(data));
        return data;
    }

    @Test
    public void queriesOrderOverHttps() throws Exception {
        String answer = merchant.transact(signed("MOBO_TRAN_QUERY"), httpsUrl);
        assertTrue(answer, answer.contains("<respCode>00</respCode>"));
        // Only a successful query answer has orderStatus 0 directly after orderNo.
        assertTrue(answer, answer.contains("<orderNo>20261217001</orderNo><orderStatus>0</orderStatus>"));
    }

    @Test
    public void refundsOrder() throws Exception {
        String answer = merchant.transact(signed("MOBO_TRAN_RETURN"), httpsUrl);
        assertTrue(answer, answer.contains("<respCode>00</respCode>"));
    }

    @Test
    public void cancelsOrderOverHttp() throws Exception {
        String answer = merchant.transact(signed("MOBO_CANCEL_APPLY"), httpUrl);
        assertTrue(answer, answer.contains("<respCode>00</respCode>"));
    }

    @Test
    public void refusesBadRequestsAndAnswers() throws Exception {
        final Map<String, String> query = signed("MOBO_TRAN_QUERY");
        // A URL of only spaces counts as blank and is refused with the empty-address message.
        assertRefused("请求地址或请求数据为空!", () -> merchant.transact(query, " "));
        final Map<String, String> pay = signed("MOBO_TRAN_QUERY");
        // WEB_PAY_B2C is not accepted by transact, so the call fails with the apiName message.
        pay.put("apiName", "WEB_PAY_B2C");
        assertRefused("apiName错误!", () -> merchant.transact(pay, httpUrl));

        Map<String, String> wrongSign = signed("MOBO_TRAN_QUERY");
        // Changing amt after signing leaves signMsg mismatched. The server still sends a signed
        // answer with an error code, so transact returns it instead of throwing.
        wrongSign.put("amt", "99.00");
        String answer = merchant.transact(wrongSign, httpUrl);
        assertTrue(answer, answer.contains("<respCode>"));
        assertFalse(answer, answer.contains("<respCode>00</respCode>"));

        // This server signs its answer with the second platform key, so checking it against
        // platform.cer fails and transact throws with the check-failed text.
        RuntimeException e = assertThrows(RuntimeException.class, () -> merchant.transact(query, otherPlatformUrl));
        assertTrue(e.getMessage(), e.getMessage().contains("返回数据时效验失败！"));
        e = assertThrows(RuntimeException.class, () -> merchant.transact(query, untrustedUrl));
        // This HTTPS server's certificate is not in truststore.p12, so the TLS handshake fails
        // with a PKIX path error.
        assertTrue(e.getMessage(), e.getMessage().contains("PKIX"));
        // a host that the platform's certificate does not name
        e = assertThrows(RuntimeException.class, () -> merchant.transact(query, httpsUrl.replace("localhost", "127.0.0.1")));
        // The failure here surfaces only as the generic POST-exception prefix, not as a specific
        // host message.
        assertTrue(e.getMessage(), e.getMessage().startsWith("发送POST请求出现异常！"));
    }
}
