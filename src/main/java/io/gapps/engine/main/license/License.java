/*
 * Gson-mapped record of a license: id, hash, an expiry number, an activity string and a url, with
 * value-based equals, hashCode and toString. The mask constructor swaps flagged arguments for
 * defaults before delegating to the checked constructor. The no-argument constructor uses it so
 * every field starts as an empty string or zero, ready to be filled by deserialization. Only id
 * has a setter.
 */
package io.gapps.engine.main.license;

import com.google.gson.annotations.SerializedName;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

final public class License {

    @SerializedName("id")
    private String id;

    @SerializedName("hash")
    private String hash;

    @SerializedName("expired")
    private long expired;

    @SerializedName("activity")
    private String activity;

    @SerializedName("url")
    private String url;

    public
    License(final String id, final String hash, final long expired, final String activity, final String url) {
        // Each string argument must be non-null, or the check throws; expired, being primitive,
        // needs no check.
        Intrinsics.checkParameterIsNotNull(id, "id");
        Intrinsics.checkParameterIsNotNull(hash, "hash");
        Intrinsics.checkParameterIsNotNull(activity, "activity");
        Intrinsics.checkParameterIsNotNull(url, "url");

        this.id = id;
        this.hash = hash;
        this.expired = expired;
        this.activity = activity;
        this.url = url;
    }

    public
    License(final String id, final String hash, final long expired, final String activity, final String url,
            final int mask, final DefaultConstructorMarker defaultConstructorMarker) {
        // Mask bits select defaults: 1 id, 2 hash, 4 expired, 8 activity, 16 url. A set bit
        // replaces that argument with "" or 0L; for example mask 5 replaces id and expired and
        // keeps the other three.
        this((mask & 1) != 0 ? "" : id, (mask & 2) != 0 ? "" : hash, (mask & 4) != 0 ? 0L : expired,
                (mask & 8) != 0 ? "" : activity, (mask & 16) != 0 ? "" : url);
    }

    public
    License() {
        // 31 sets all five bits, so the nulls are replaced before the null checks run, giving ("",
        // "", 0, "", "").
        this(null, null, 0, null, null, 31, null);
    }

    public final String getId() {
        return this.id;
    }

    public final void setId(final String id) {
        Intrinsics.checkParameterIsNotNull(id, "<set-?>");
        this.id = id;
    }

    public final String getHash() {
        return this.hash;
    }

    public final long getExpired() {
        return this.expired;
    }

    public final String getActivity() {
        return this.activity;
    }

    public final String getUrl() {
        return this.url;
    }

    @Override
    public boolean equals(final Object other) {
        // Same reference short-circuits to true; otherwise all five fields must match, strings
        // compared null-safely.
        if(this != other) {
            if(!(other instanceof License)) {
                return false;
            }
            License license = (License) other;
            if(!Intrinsics.areEqual((Object) this.id, (Object) license.id)
                    || !Intrinsics.areEqual((Object) this.hash, (Object) license.hash)
                    || this.expired != license.expired
                    || !Intrinsics.areEqual((Object) this.activity, (Object) license.activity)
                    || !Intrinsics.areEqual((Object) this.url, (Object) license.url)) {
                return false;
            }
        }

        return true;
    }

    @Override
    public int hashCode() {
        String idValue = this.id;
        // Fields are folded in the order id, hash, expired, activity, url with multiplier 31, a
        // null string counting as 0. expired is reduced to an int by xoring its high and low 32
        // bits.
        int result = ((idValue != null) ? idValue.hashCode() : 0) * 31;
        String text = this.hash;
        result = (((text != null) ? text.hashCode() : 0) + result) * 31;
        long expiredValue = this.expired;
        text = this.activity;
        result = (((text != null) ? text.hashCode() : 0) + (result + (int) (expiredValue ^ expiredValue >>> 32)) * 31) * 31;
        text = this.url;
        return result + ((text != null) ? text.hashCode() : 0);
    }

    @Override
    public String toString() {
        return "License(id=" + this.id + ", hash=" + this.hash + ", expired=" + this.expired + ", activity="
                + this.activity + ", url=" + this.url + ")";
    }
}
