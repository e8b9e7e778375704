package com.xiaomi.smarthome.core.entity.net;

import java.util.ArrayList;
import java.util.List;

/**
 * A cloud API call: HTTP method, API path (e.g. "/miotspec/prop/get"), an optional host prefix
 * (HostApiIO puts it before the host name) and the parameters. SmartHomeRc4Api turns it into the
 * URL HostApiIO.buildHostPath(request) + appendPath + path.
 */
public class NetRequest {
    public static final String METHOD_GET = "GET";
    public static final String METHOD_POST = "POST";

    /**
     * Path part the host app puts between the SDK's base path and every API path (SmartHomeSDK
     * sets "/laptop"). Empty or null adds nothing.
     */
    public static String appendPath = "";

    private final String mMethod;
    private final String mPath;
    private final String mPrefix;
    private final List<KeyValuePair> mQueries;

    private NetRequest(Builder builder) {
        mMethod = builder.method;
        mPath = builder.path;
        mPrefix = builder.prefix;
        mQueries = builder.queries;
    }

    public String getMethod() {
        return mMethod;
    }

    public String getPath() {
        return mPath;
    }

    /**
     * Host prefix such as "core"; null when the request has none.
     */
    public String getPrefix() {
        return mPrefix;
    }

    /**
     * Never null; empty when no parameters were added.
     */
    public List<KeyValuePair> getQueries() {
        return mQueries;
    }

    @Override
    public String toString() {
        return "path:" + mPath + " method:" + mMethod + " prefix:" + mPrefix + " params:" + mQueries;
    }

    public static class Builder {
        private String method = METHOD_GET;
        private String path;
        private String prefix;
        private final List<KeyValuePair> queries = new ArrayList<>();

        /**
         * "GET" or "POST"; a null method keeps GET.
         */
        public Builder method(String method) {
            if (method != null) {
                this.method = method.toUpperCase();
            }
            return this;
        }

        public Builder path(String path) {
            this.path = path;
            return this;
        }

        public Builder prefix(String prefix) {
            this.prefix = prefix;
            return this;
        }

        /**
         * Appends the pairs (copied, so later changes to the caller's list are not seen). Null
         * lists and null entries are skipped.
         */
        public Builder addQueries(List<KeyValuePair> queries) {
            if (queries != null) {
                for (KeyValuePair pair : queries) {
                    if (pair != null) {
                        this.queries.add(pair);
                    }
                }
            }
            return this;
        }

        /**
         * Nothing is checked here: a request without a path fails when it is sent.
         */
        public NetRequest build() {
            return new NetRequest(this);
        }
    }
}
