/*
 * Holds one inbox message. Gson fills its snake_case fields by name from JSON objects, whether
 * they arrive from socket pushes or from list and detail responses, and toJson writes them back
 * under the same names. Every field is a string except the catalog id array, and each has a getter
 * and setter. MessageStatus holds the integer codes sent when a message's status changes.
 */
package com.fenvalor.AppInbox;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.Arrays;

public class MessageInbox {


    /**
     * AppInbox drops pushed messages whose JSON lacks this key, since it checks getItemId() for
     * null.
     */
    private String item_id;
    private String heading;
    private String content;
    /**
     * The status string is kept exactly as the server sent it; the MessageStatus codes are used
     * only for outgoing updates.
     */
    private String status;
    private String image_url;
    private String launch_url;
    private String button_launch_url_1;
    private String button_launch_url_2;
    private String lookup_type;
    private String app_url;
    private String button_app_url_1;
    private String button_app_url_2;
    private String button_label_1;
    private String button_label_2;
    private String template_id;
    private String icon_url;
    private String button;
    /**
     * Read from a JSON array of strings; null when the key is absent.
     */
    private String[] catalog_ids;
    /**
     * Dates stay as raw server strings; nothing here parses them.
     */
    private String date_created;
    private String last_updated;
    private String tracking_url;

    /**
     * Parameter order differs from field order: image fills image_url, and the launch URLs come
     * after the labels. Gson does not call this constructor, because with no no-argument
     * constructor it allocates the object and sets fields directly.
     */
    public MessageInbox(String item_id, String heading, String content, String status, String image, String app_url, String btn_app_url_1, String btn_app_url_2, String btn_label_1, String btn_label_2, String launch_url, String btn_launch_url_1, String btn_launch_url_2, String lookup_type, String template_id, String icon_url, String button, String[] catalog_ids, String date_created, String last_updated, String tracking_url) {
        this.item_id = item_id;
        this.heading = heading;
        this.content = content;
        this.status = status;
        this.image_url = image;
        this.app_url = app_url;
        this.button_app_url_1 = btn_app_url_1;
        this.button_app_url_2 = btn_app_url_2;
        this.button_label_1 = btn_label_1;
        this.button_label_2 = btn_label_2;
        this.template_id = template_id;
        this.launch_url = launch_url;
        this.button_launch_url_1 = btn_launch_url_1;
        this.button_launch_url_2 = btn_launch_url_2;
        this.lookup_type = lookup_type;
        this.icon_url = icon_url;
        this.button = button;
        this.catalog_ids = catalog_ids;
        this.date_created = date_created;
        this.last_updated = last_updated;
        this.tracking_url = tracking_url;
    }

    /**
     * Serializes the object to text and parses it back, so JSON keys must match the field names
     * exactly. Unknown keys are ignored and missing ones leave fields null.
     */
    public static MessageInbox fromJson(JsonObject json) {
        Gson gson = new Gson();
        return gson.fromJson(json.toString(), MessageInbox.class);
    }

    /**
     * Uses default Gson settings, so null fields are left out of the output.
     */
    public static String toJson(MessageInbox item) {
        Gson gson = new Gson();
        return gson.toJson(item);
    }

    public String getItemId() {
        return item_id;
    }

    public void setItemId(String item_id) {
        this.item_id = item_id;
    }

    public String getHeading() {
        return heading;
    }

    public void setHeading(String heading) {
        this.heading = heading;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getImageUrl() {
        return image_url;
    }

    public void setImageUrl(String image) {
        this.image_url = image;
    }

    public String getAppUrl() {
        return app_url;
    }

    public void setAppUrl(String appUrl) {
        this.app_url = appUrl;
    }

    public String getButtonAppUrl1() {
        return button_app_url_1;
    }

    public void setButtonAppUrl1(String btn_url_1) {
        this.button_app_url_1 = btn_url_1;
    }

    public String getButtonAppUrl2() {
        return button_app_url_2;
    }

    public void setButtonAppUrl2(String btn_url_2) {
        this.button_app_url_2 = btn_url_2;
    }

    public String getButtonLabel1() {
        return button_label_1;
    }

    public void setButtonLabel1(String btn_label_1) {
        this.button_label_1 = btn_label_1;
    }

    public String getButtonLabel2() {
        return button_label_2;
    }

    public void setButtonLabel2(String btn_label_2) {
        this.button_label_2 = btn_label_2;
    }

    public String getTemplateId() {
        return template_id;
    }

    public void setTemplateId(String template_id) {
        this.template_id = template_id;
    }

    public String getIconUrl() {
        return icon_url;
    }

    public void setIconUrl(String icon_url) {
        this.icon_url = icon_url;
    }

    public String getButton() {
        return button;
    }

    public void setButton(String button) {
        this.button = button;
    }

    /**
     * Returns the array itself, so changing its elements changes this message.
     */
    public String[] getCatalogIds() {
        return catalog_ids;
    }

    public void setCatalogIds(String[] catalog_ids) {
        this.catalog_ids = catalog_ids;
    }

    public String getDateCreated() {
        return date_created;
    }

    public void setDateCreated(String date_created) {
        this.date_created = date_created;
    }

    public String getLastUpdated() {
        return last_updated;
    }

    public void setLastUpdated(String last_updated) {
        this.last_updated = last_updated;
    }

    public String getTrackingUrl() {
        return tracking_url;
    }

    public void setTrackingUrl(String tracking_url) {
        this.tracking_url = tracking_url;
    }

    public String getLaunchUrl() {
        return launch_url;
    }

    public void setLaunchUrl(String url) {
        this.launch_url = url;
    }

    public String getButtonLaunchUrl1() {
        return button_launch_url_1;
    }

    public void setButtonLaunchUrl1(String url) {
        this.button_launch_url_1 = url;
    }

    public String getButtonLaunchUrl2() {
        return button_launch_url_2;
    }

    public void setButtonLaunchUrl2(String url) {
        this.button_launch_url_2 = url;
    }

    public String getLookupType() {
        return lookup_type;
    }

    public void setLookupType(String lookupType) {
        this.lookup_type=lookupType;
    }


    /**
     * The codes 1, 2 and 3 are what updateMessage sends to the server, so renumbering them changes
     * the requests.
     */
    public enum MessageStatus {
        UNREAD(1),
        READ(2),
        DELETE(3);

        private final int value;

        MessageStatus(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Prints every field, formatting the catalog ids with Arrays.toString so they show their
     * contents rather than an array identity.
     */
    @Override
    public String toString() {
        return "MessageInbox{" +
                "item_id='" + item_id + '\'' +
                ", heading='" + heading + '\'' +
                ", content='" + content + '\'' +
                ", status='" + status + '\'' +
                ", image_url='" + image_url + '\'' +
                ", app_url='" + app_url + '\'' +
                ", button_app_url_1='" + button_app_url_1 + '\'' +
                ", button_app_url_2='" + button_app_url_2 + '\'' +
                ", button_label_1='" + button_label_1 + '\'' +
                ", button_label_2='" + button_label_2 + '\'' +
                ", template_id='" + template_id + '\'' +
                ", launch_url='" + launch_url + '\'' +
                ", button_launch_url_1='" + button_launch_url_1 + '\'' +
                ", button_launch_url_2='" + button_launch_url_2 + '\'' +
                ", lookup_type='" + lookup_type + '\'' +
                ", icon_url='" + icon_url + '\'' +
                ", button='" + button + '\'' +
                ", catalog_ids=" + Arrays.toString(catalog_ids) +
                ", date_created='" + date_created + '\'' +
                ", last_updated='" + last_updated + '\'' +
                ", tracking_url='" + tracking_url + '\'' +
                '}';
    }
}
