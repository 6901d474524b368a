/*
 * Plain mutable holder for one job's title, creation time, priority, group, owner and description,
 * with no validation or derived values. Strings start null and createdAt and priority start at 0
 * until set. The fields are package-private, so classes in this package can also write them
 * without the setters.
 */
package com.alriria.common.iattools.lib.database.entity;

public class JobInfo
{
    String title;
    long createdAt;
    int priority;
    String group;
    String owner;
    String description;

    public long getCreatedAt() {
        return createdAt;
    }

    public int getPriority() {
        return priority;
    }

    public String getTitle() {
        return title;
    }

    public String getGroup() {
        return group;
    }

    public String getOwner() {
        return owner;
    }

    public String getDescription() {
        return description;
    }

    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
