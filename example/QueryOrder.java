// Example: query an order on the platform's server through Mobo360Merchant.transact.
// Run on the library's classpath: java -cp CLASSPATH example/QueryOrder.java KEYDIR PASSWORD SERVER_URL
// (see the README: the key files come from stubs/make-keys.sh, the server from stubs/PlatformStub.java)

import com.melriria.merchant.api.Mobo360Merchant;
import com.melriria.merchant.api.Mobo360SignUtil;

import java.util.HashMap;
import java.util.Map;

public class QueryOrder {

    public static void main(String[] args) throws Exception {
        Mobo360SignUtil.init(args[0] + "/merchant.pfx", args[0] + "/platform.cer", args[1]);

        Map<String, String> query = new HashMap<>();
        query.put("apiName", "MOBO_TRAN_QUERY");
        query.put("apiVersion", "1.0.0.0");
        query.put("platformID", "P001");
        query.put("merchNo", "M001");
        query.put("orderNo", "20261217001");
        query.put("tradeDate", "20261217");
        query.put("amt", "12.50");
        query.put("signMsg", Mobo360SignUtil.getSignUtilInstance().sign(query));

        System.out.println(Mobo360Merchant.getMobo360MerchantInstance().transact(query, args[2]));
    }
}
