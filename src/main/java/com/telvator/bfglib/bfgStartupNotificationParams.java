/*
 * Holds one startup notification message as read from or written to JSON with Gson. Each field's
 * @SerializedName gives its JSON key, and @Expose keeps the field when Gson is built to skip
 * fields without that annotation. Gson fills the private fields directly, so a key missing from
 * the JSON leaves the Java default: null for strings and 0 for the two int fields. Date fields are
 * kept as the raw strings, and toString prints a multi-line summary of most fields.
 */
package com.telvator.bfglib;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class bfgStartupNotificationParams {
    /**
     * Numeric in the JSON; an absent key leaves 0, which callers cannot tell apart from a real id
     * of 0.
     */
    @SerializedName("messageId")
    @Expose
    private int messageId;
    @SerializedName("name")
    @Expose
    private String name;
    @SerializedName("title")
    @Expose
    private String title;
    @SerializedName("message")
    @Expose
    private String message;
    @SerializedName("cancelButtonTitle")
    @Expose
    private String cancelButtonTitle;
    @SerializedName("otherButtonTitle")
    @Expose
    private String otherButtonTitle;
    @SerializedName("otherButtonLink")
    @Expose
    private String otherButtonLink;
    /**
     * Kept as free text; nothing in this class checks it against a set of link kinds or pairs it
     * with otherButtonLink.
     */
    @SerializedName("otherButtonLinkType")
    @Expose
    private String otherButtonLinkType;
    /**
     * Start, end and last-modified times stay as the JSON strings; no date format is parsed,
     * compared or checked in this class, so callers must parse them before deciding whether the
     * message is current.
     */
    @SerializedName("startDateTime")
    @Expose
    private String startDateTime;
    @SerializedName("endDateTime")
    @Expose
    private String endDateTime;
    @SerializedName("lastModifiedDateTime")
    @Expose
    private String lastModifiedDateTime;
    /**
     * Language tag exactly as sent; not normalized or validated here.
     */
    @SerializedName("language")
    @Expose
    private String language;
    /**
     * Stored as an int, not a boolean, so callers compare the number themselves; an absent key
     * gives 0.
     */
    @SerializedName("showOnce")
    @Expose
    private int showOnce;

    /**
     * @return the messageId
     */
    public int getMessageId() {
        return messageId;
    }

    /**
     * @param messageId the messageId to set
     */
    public void setMessageId(int messageId) {
        this.messageId = messageId;
    }

    /**
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * @param name the name to set
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * @return the title
     */
    public String getTitle() {
        return title;
    }

    /**
     * @param title the title to set
     */
    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * @return the message
     */
    public String getMessage() {
        return message;
    }

    /**
     * @param message the message to set
     */
    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * @return the cancelButtonTitle
     */
    public String getCancelButtonTitle() {
        return cancelButtonTitle;
    }

    /**
     * @param cancelButtonTitle the cancelButtonTitle to set
     */
    public void setCancelButtonTitle(String cancelButtonTitle) {
        this.cancelButtonTitle = cancelButtonTitle;
    }

    /**
     * @return the otherButtonTitle
     */
    public String getOtherButtonTitle() {
        return otherButtonTitle;
    }

    /**
     * @param otherButtonTitle the otherButtonTitle to set
     */
    public void setOtherButtonTitle(String otherButtonTitle) {
        this.otherButtonTitle = otherButtonTitle;
    }

    /**
     * @return the otherButtonLink
     */
    public String getOtherButtonLink() {
        return otherButtonLink;
    }

    /**
     * @param otherButtonLink the otherButtonLink to set
     */
    public void setOtherButtonLink(String otherButtonLink) {
        this.otherButtonLink = otherButtonLink;
    }

    /**
     * @return the otherButtonLinkType
     */
    public String getOtherButtonLinkType() {
        return otherButtonLinkType;
    }

    /**
     * @param otherButtonLinkType the otherButtonLinkType to set
     */
    public void setOtherButtonLinkType(String otherButtonLinkType) {
        this.otherButtonLinkType = otherButtonLinkType;
    }

    /**
     * @return the startDateTime
     */
    public String getStartDateTime() {
        return startDateTime;
    }

    /**
     * @param startDateTime the startDateTime to set
     */
    public void setStartDateTime(String startDateTime) {
        this.startDateTime = startDateTime;
    }

    /**
     * @return the endDateTime
     */
    public String getEndDateTime() {
        return endDateTime;
    }

    /**
     * @param endDateTime the endDateTime to set
     */
    public void setEndDateTime(String endDateTime) {
        this.endDateTime = endDateTime;
    }

    /**
     * @return the lastModifiedDateTime
     */
    public String getLastModifiedDateTime() {
        return lastModifiedDateTime;
    }

    /**
     * @param lastModifiedDateTime the lastModifiedDateTime to set
     */
    public void setLastModifiedDateTime(String lastModifiedDateTime) {
        this.lastModifiedDateTime = lastModifiedDateTime;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public int getShowOnce() {
        return showOnce;
    }

    public void setShowOnce(int showOnce) {
        this.showOnce = showOnce;
    }

    /**
     * Builds one labelled line per field using the platform line separator and ends with a blank
     * line; the button titles, button link and link type are left out. A null field prints as
     * [null] because string concatenation turns null into that text.
     */
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Notificaton Info" + System.lineSeparator());
        sb.append("Id: [" + getMessageId() + "]" + System.lineSeparator());
        sb.append("Name: [" + getName() + "]" + System.lineSeparator());
        sb.append("Title: [" + getTitle() + "]" + System.lineSeparator());
        sb.append("Message: [" + getMessage() + "]" + System.lineSeparator());
        sb.append("Lang: [" + getLanguage() + "]" + System.lineSeparator());
        sb.append("StartDate: [" + getStartDateTime() + "]" + System.lineSeparator());
        sb.append("EndDate: [" + getEndDateTime() + "]" + System.lineSeparator());
        sb.append("LastModifiedDate: [" + getLastModifiedDateTime() + "]" + System.lineSeparator());
        sb.append("ShowOnce: [" + getShowOnce() + "]" + System.lineSeparator());
        // The extra separator leaves a blank line between summaries printed one after another.
        sb.append(System.lineSeparator());

        return sb.toString();
    }
}
