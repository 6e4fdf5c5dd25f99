/*
 * Builds an OkHttpClient whose TLS uses the platform's default trust store and which carries a
 * ScreenAndReaderCommandsInterceptor bound to the transaction gateway's host. get first picks an
 * X509TrustManager from the default factory and initialises a TLS context with it. It then hands
 * both the socket factory and that same trust manager to the builder.
 */
package com.fenvevo.merchant.Network;

import android.content.Context;

import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.util.EnvironmentUtil;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;

/**
 * Builds the OkHttpClient used for all backend requests: TLS against the platform's trusted
 * certificates, and the interceptor that watches the transaction gateway's replies.
 */
public final class SSLOkHttpClientFactory {

    private SSLOkHttpClientFactory() {
    }

    public static OkHttpClient get(Context context) throws GeneralSecurityException, IOException {
        TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // A null KeyStore makes the factory load the system's default trusted certificates.
        trustManagerFactory.init((KeyStore) null);
        X509TrustManager trustManager = getX509TrustManager(trustManagerFactory.getTrustManagers());

        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(null, new TrustManager[]{trustManager}, null);

        return new OkHttpClient.Builder()
                .sslSocketFactory(sslContext.getSocketFactory(), trustManager)
                .addInterceptor(new ScreenAndReaderCommandsInterceptor(getTransactionGatewayDomain()))
                .build();
    }

    private static X509TrustManager getX509TrustManager(TrustManager[] trustManagers) throws GeneralSecurityException {
        for (TrustManager trustManager : trustManagers) {
            if (trustManager instanceof X509TrustManager) {
                return (X509TrustManager) trustManager;
            }
        }
        // Failing here stops client creation, and get passes the GeneralSecurityException on to
        // its caller.
        throw new GeneralSecurityException("No X509TrustManager available");
    }

    private static String getTransactionGatewayDomain() {
        String gatewayUrl = CoreState.getApiTransactionGatewayUrl();
        if (gatewayUrl == null) {
            // the client can be built before CoreState has set its URLs
            gatewayUrl = EnvironmentUtil.getEnvironment("production").getEmvUrl();
        }
        // Only the host is kept, without scheme, port or path; HttpUrl.get throws
        // IllegalArgumentException if the URL cannot be parsed.
        return HttpUrl.get(gatewayUrl).host();
    }
}
