// Stand-in for the payment platform's server, for tests and tries only: the real one can't be reached from here.
// It checks the merchant's signMsg on an order query, refund or cancel and answers XML signed with platform.pfx,
// as Mobo360Merchant.transact expects. It takes no payments: every order it is asked about is unpaid.
// JDK classes only. Run: java stubs/PlatformStub.java PORT KEYDIR PASSWORD [https]
// with the key files of stubs/make-keys.sh in KEYDIR; PORT 0 takes a free one. Once it listens it prints its URL.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class PlatformStub {

    private static final String[] QUERY_FIELDS = { "apiName", "apiVersion", "platformID", "merchNo", "orderNo", "tradeDate", "amt" };
    private static final String[] RETURN_FIELDS = { "apiName", "apiVersion", "platformID", "merchNo", "orderNo", "tradeDate", "amt", "tradeSummary" };

    private static PrivateKey platformKey;
    private static Certificate merchantCert;

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        File dir = new File(args[1]);
        char[] password = args[2].toCharArray();
        boolean https = args.length > 3 && "https".equals(args[3]);

        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(new File(dir, "platform.pfx"))) {
            keyStore.load(in, password);
        }
        platformKey = (PrivateKey) keyStore.getKey(keyStore.aliases().nextElement(), password);
        try (InputStream in = new FileInputStream(new File(dir, "merchant.cer"))) {
            merchantCert = CertificateFactory.getInstance("X.509").generateCertificate(in);
        }

        InetSocketAddress address = new InetSocketAddress("localhost", port);
        HttpServer server;
        if (https) {
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keyStore, password);
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(kmf.getKeyManagers(), null, null);
            HttpsServer httpsServer = HttpsServer.create(address, 0);
            httpsServer.setHttpsConfigurator(new HttpsConfigurator(tls));
            server = httpsServer;
        } else {
            server = HttpServer.create(address, 0);
        }
        server.createContext("/", PlatformStub::answer);
        server.start();
        System.out.println("PlatformStub listening on " + (https ? "https" : "http") + "://localhost:"
                + server.getAddress().getPort() + "/");
    }

    private static void answer(HttpExchange exchange) {
        try (HttpExchange ex = exchange) {
            Map<String, String> request = new HashMap<>();
            for (String pair : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    request.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
            String apiName = request.get("apiName");
            boolean query = "MOBO_TRAN_QUERY".equals(apiName);
            String[] fields = query ? QUERY_FIELDS
                    : "MOBO_TRAN_RETURN".equals(apiName) || "MOBO_CANCEL_APPLY".equals(apiName) ? RETURN_FIELDS : null;

            String code;
            String desc;
            if (fields == null) {
                code = "01";
                desc = "apiName错误";
            } else if (!merchantSigned(request, fields)) {
                code = "02";
                desc = "签名错误";
            } else {
                code = "00";
                desc = "成功";
            }
            StringBuilder respData = new StringBuilder("<respData>");
            element(respData, "respCode", code);
            element(respData, "respDesc", desc);
            element(respData, "merchNo", request.get("merchNo"));
            element(respData, "orderNo", request.get("orderNo"));
            if (query && "00".equals(code)) {
                element(respData, "orderStatus", "0");
            }
            respData.append("</respData>");

            Signature signature = Signature.getInstance("MD5withRSA");
            signature.initSign(platformKey);
            signature.update(respData.toString().getBytes(StandardCharsets.UTF_8));
            String signMsg = Base64.getEncoder().encodeToString(signature.sign());
            byte[] body = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><response>" + respData
                    + "<signMsg>" + signMsg + "</signMsg></response>").getBytes(StandardCharsets.UTF_8);

            ex.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // MD5withRSA with merchant.cer over name=value of the fields, joined by &, as the merchant signs them
    private static boolean merchantSigned(Map<String, String> request, String[] fields) {
        StringBuilder data = new StringBuilder();
        for (String field : fields) {
            data.append(data.length() == 0 ? "" : "&").append(field).append('=').append(request.get(field));
        }
        try {
            Signature signature = Signature.getInstance("MD5withRSA");
            signature.initVerify(merchantCert);
            signature.update(data.toString().getBytes(StandardCharsets.UTF_8));
            return signature.verify(Base64.getMimeDecoder().decode(request.get("signMsg")));
        } catch (Exception e) {
            return false;
        }
    }

    // text escaped as dom4j writes it back, so that respData signs the same as it is read
    private static void element(StringBuilder xml, String name, String text) {
        String escaped = text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        xml.append('<').append(name).append('>').append(escaped).append("</").append(name).append('>');
    }
}
