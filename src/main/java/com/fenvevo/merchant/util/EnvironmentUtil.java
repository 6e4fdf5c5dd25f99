package com.fenvevo.merchant.util;

import android.text.TextUtils;

import com.fenvevo.merchant.CoreState;

/**
 * The backend environments the app can talk to.
 * <p>
 * The Java system property {@value #BACKEND_URL_PROPERTY} (e.g. {@code http://localhost:8080/})
 * replaces the API and the transaction gateway URLs with that base, so that the app talks to a
 * backend on this machine instead.
 */
public class EnvironmentUtil {

    public static final String BACKEND_URL_PROPERTY = "fenvevo.backend.url";

    private static final String PRODUCTION = "production";

    private static final String PRODUCTION_API_URL = "https://api.fenvevo.com/";
    private static final String PRODUCTION_TXGW_URL = "https://txgw.fenvevo.com/";
    private static final String PRODUCTION_DASHBOARD_URL = "https://me.fenvevo.com/";
    private static final String PRODUCTION_POS_URL = "https://pos.fenvevo.com/";

    public static CoreState.Environment getEnvironment(String name) {
        if (!PRODUCTION.equals(name)) {
            throw new IllegalArgumentException("Unknown environment: " + name);
        }

        String backendUrl = System.getProperty(BACKEND_URL_PROPERTY);
        if (TextUtils.isEmpty(backendUrl)) {
            return new CoreState.Environment(name, PRODUCTION_API_URL, PRODUCTION_TXGW_URL,
                    PRODUCTION_DASHBOARD_URL, PRODUCTION_POS_URL, true);
        }

        // the API URL must end with a slash, the API paths are appended to it
        String baseUrl = backendUrl.endsWith("/") ? backendUrl : backendUrl + "/";
        CoreState.Environment environment = new CoreState.Environment(name, baseUrl, baseUrl,
                PRODUCTION_DASHBOARD_URL, PRODUCTION_POS_URL, false);
        environment.setCustom(true);
        return environment;
    }
}
