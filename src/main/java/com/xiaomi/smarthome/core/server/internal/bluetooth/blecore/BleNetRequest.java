/*
 * Describes an HTTP-style request, made of a method, a path and a list of query key-value pairs,
 * that can be passed between processes as a Parcelable. Callers assemble it through the nested
 * Builder, whose setters reject null and return the builder for chaining. build() copies the
 * builder's fields into a new request. The Parcel constructor reads the fields back in the same
 * order writeToParcel writes them: method, path, then the typed list.
 */
package com.xiaomi.smarthome.core.server.internal.bluetooth.blecore;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class BleNetRequest implements Parcelable {
    public static final String METHOD_GET = "GET";
    public static final String METHOD_POST = "POST";

    private String mMethod;
    private String mPath;
    private List<BleKeyValuePair> mQueryParams;

    /**
     * Keeps the builder's list by reference, so later changes to that list also show in this
     * request.
     */
    public BleNetRequest(Builder builder) {
        this.mMethod = builder.method;
        this.mPath = builder.path;
        this.mQueryParams = builder.queryParams;
    }

    /**
     * Reads must stay in the order writeToParcel uses; reordering either side shifts every
     * following field.
     */
    protected BleNetRequest(Parcel in) {
        mMethod = in.readString();
        mPath = in.readString();
        mQueryParams = in.createTypedArrayList(BleKeyValuePair.CREATOR);
    }

    public static final Creator<BleNetRequest> CREATOR = new Creator<BleNetRequest>() {
        @Override
        public BleNetRequest createFromParcel(Parcel in) {
            return new BleNetRequest(in);
        }

        @Override
        public BleNetRequest[] newArray(int size) {
            return new BleNetRequest[size];
        }
    };

    public String getMethod() {
        return mMethod;
    }

    public String getPath() {
        return mPath;
    }

    /**
     * Returns the stored list itself, not a copy, so callers can modify the request's parameters
     * through it.
     */
    public List<BleKeyValuePair> getQueryParams() {
        return mQueryParams;
    }

    @Override
    public String toString() {
        return "path:" + mPath + " method:" + mMethod + " params:" + mQueryParams;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mMethod);
        dest.writeString(mPath);
        dest.writeTypedList(mQueryParams);
    }

    public static class Builder {
        private String method;
        private String path;
        /**
         * Starts as an empty list, so a request built without addQueries parcels an empty list
         * instead of null.
         */
        private List<BleKeyValuePair> queryParams = new ArrayList<>(8);

        public Builder method(String method) {
            if (method == null) throw new IllegalArgumentException("method == null");
            this.method = method;
            return this;
        }

        public Builder path(String path) {
            if (path == null) throw new IllegalArgumentException("url == null");
            this.path = path;
            return this;
        }

        /**
         * Replaces the current list rather than appending to it, so a second call discards the
         * list from the first.
         */
        public Builder addQueries(List<BleKeyValuePair> queryParams) {
            if (queryParams == null) {
                throw new IllegalArgumentException("queries == null");
            }
            this.queryParams = queryParams;
            return this;
        }

        /**
         * Does not check that method and path were set; if either setter was skipped, that field
         * is null in the request and in its parcel.
         */
        public BleNetRequest build() {
            return new BleNetRequest(this);
        }
    }
}
