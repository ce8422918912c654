package dk.daldelia.android.pushmessage.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The "model" part of a push message: what the notification shows, its channel and an optional
 * deep link.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PushMessageNotification {
    private String title;
    private String body;
    private PushMessageNotificationChannel channel;
    private DeepLink deepLink;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public PushMessageNotificationChannel getChannel() {
        return channel;
    }

    public void setChannel(PushMessageNotificationChannel channel) {
        this.channel = channel;
    }

    public DeepLink getDeepLink() {
        return deepLink;
    }

    public void setDeepLink(DeepLink deepLink) {
        this.deepLink = deepLink;
    }
}
