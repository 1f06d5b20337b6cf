package com.ixlalor.emergency;

import android.graphics.drawable.Drawable;

/**
 * One row of the emergency info list. View type 0 is a heading, 1 an information row and 2 a
 * contact row (with icon and phone number).
 */
public class OnePlusEmergencyItem {
    private String title;
    private String summary;
    private Drawable icon;
    private String phone;
    private boolean contact;
    private int viewType;
    private boolean lastItem;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public Drawable getIcon() {
        return icon;
    }

    public void setIcon(Drawable icon) {
        this.icon = icon;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setContact(boolean contact) {
        this.contact = contact;
    }

    public int getViewType() {
        return viewType;
    }

    public void setViewType(int viewType) {
        this.viewType = viewType;
    }

    public void setLastItem(boolean lastItem) {
        this.lastItem = lastItem;
    }
}
