/*
 * Mutable holder for one setting: a key, value and category as strings, an int of flags and a
 * last-modified time. Nothing is validated or derived; strings start null and numbers at 0 until
 * their setters run.
 */
package com.alriria.common.iattools.lib.database.entity;

public class JobSetting
{
    String key;

    long lastModified;
    int flags;
    String category;
    String value;

    public JobSetting() {
    }

    public long getLastModified() {
        return lastModified;
    }

    public int getFlags() {
        return flags;
    }

    public String getKey() {
        return key;
    }

    public String getCategory() {
        return category;
    }

    public String getValue() {
        return value;
    }

    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
