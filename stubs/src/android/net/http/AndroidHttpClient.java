/*
 * Stand-in for Android's legacy android.net.http.AndroidHttpClient, which android-all 15 does not
 * hold and no registry serves. Only what HttpApi calls: newInstance(userAgent),
 * execute(HttpUriRequest) and close(); the work is handed on to httpclient 4.0.1's
 * DefaultHttpClient.
 */
package android.net.http;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public final class AndroidHttpClient {
	private final DefaultHttpClient mDelegate;

	private AndroidHttpClient(DefaultHttpClient delegate) {
		mDelegate = delegate;
	}

	public static AndroidHttpClient newInstance(String userAgent) {
		HttpParams params = new BasicHttpParams();
		HttpProtocolParams.setUserAgent(params, userAgent);
		return new AndroidHttpClient(new DefaultHttpClient(params));
	}

	public HttpResponse execute(HttpUriRequest request) throws IOException {
		return mDelegate.execute(request);
	}

	public void close() {
		mDelegate.getConnectionManager().shutdown();
	}
}
