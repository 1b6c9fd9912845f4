package wireless.taha.com.wirelessfile;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

/**
 * Client of the report server. Its base address is the setting report.server (a system property),
 * by default the report server's stand-in on this machine.
 */
public class TahaNodeRestClient {
    private static AsyncHttpClient client=new AsyncHttpClient();

    public static void post(String url, RequestParams params, AsyncHttpResponseHandler responseHandler){
        client.post(System.getProperty("report.server","http://127.0.0.1:2480/")+url, params, responseHandler);
    }
}
