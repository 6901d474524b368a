/*
 * Mutable record of sixteen job fields (ids, timestamps, status and error numbers, and text
 * fields) that can be written to and rebuilt from an Android Parcel. writeToParcel and the Parcel
 * constructor, reached through CREATOR, must write and read the fields in the same order and with
 * the same types, because a Parcel holds values by position, not by name. The public no-argument
 * constructor leaves every field at its default, to be filled through the setters.
 */
package com.alriria.common.iattools.lib.database.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class JobRecord implements Parcelable {
    long id;
    String name;
    long createdAt;
    long updatedAt;
    int status;
    long lastRunAt;
    String reference;
    String message;
    String category;
    String owner;
    int errorCode;
    String detail;
    String payload;
    String source;
    String tag;
    long version;

    public JobRecord() {
    }

    public void setSource(String source) {
        this.source = source;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public long getId() {
        return id;
    }

    public void setLastRunAt(long lastRunAt) {
        this.lastRunAt = lastRunAt;
    }

    public long getVersion() {
        return version;
    }

    public void setReference(String reference) {
        this.reference = reference;
    }

    public void setUpdatedAt(long updatedAt) {
        this.updatedAt = updatedAt;
    }

    public String getSource() {
        return source;

    }

    public String getTag() {
        return tag;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setVersion(long version) {
        this.version = version;
    }

    public String getDetail() {
        return detail;
    }

    public String getReference() {
        return reference;
    }

    public String getCategory() {
        return category;
    }

    public String getName() {
        return name;
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getMessage() {
        return message;
    }

    public void setPayload(String payload) {
        this.payload = payload;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public long getLastRunAt() {
        return lastRunAt;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public long getUpdatedAt() {
        return updatedAt;
    }

    public String getPayload() {
        return payload;
    }

    /**
     * Returns 0 because the parcel carries no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes all sixteen fields in a fixed order that differs from the declaration order; for
     * example, owner comes third, right after name. Null strings are allowed, since writeString
     * records null and readString returns it. flags is ignored.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(name);
        dest.writeString(owner);
        dest.writeLong(createdAt);
        dest.writeLong(updatedAt);
        dest.writeString(tag);
        dest.writeString(category);
        dest.writeLong(version);
        dest.writeInt(status);
        dest.writeLong(lastRunAt);
        dest.writeInt(errorCode);
        dest.writeString(message);
        dest.writeString(detail);
        dest.writeString(payload);
        dest.writeString(source);
        dest.writeString(reference);
    }

    /**
     * Parcelable needs this public static CREATOR; createFromParcel delegates to the protected
     * constructor, and newArray only allocates an array of nulls of the requested size.
     */
    public static final Creator<JobRecord> CREATOR = new Creator<JobRecord>() {
        @Override
        public JobRecord createFromParcel(Parcel in) {
            return new JobRecord(in);
        }

        @Override
        public JobRecord[] newArray(int size) {
            return new JobRecord[size];
        }
    };

    /**
     * Reads back in exactly the order writeToParcel used. Moving or adding a field on only one
     * side shifts every later value into the wrong field; for example, reading tag before
     * updatedAt would fill updatedAt from the bytes written for tag.
     */
    protected JobRecord(Parcel in) {
        id = in.readLong();
        name = in.readString();
        owner = in.readString();
        createdAt = in.readLong();
        updatedAt = in.readLong();
        tag = in.readString();
        category = in.readString();
        version = in.readLong();
        status = in.readInt();
        lastRunAt = in.readLong();
        errorCode = in.readInt();
        message = in.readString();
        detail = in.readString();
        payload = in.readString();
        source = in.readString();
        reference = in.readString();
    }
}
