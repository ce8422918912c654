package dk.daldelia.android.pushmessage.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The notification channel a push message is shown on; importance takes the
 * NotificationManager.IMPORTANCE_* values.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PushMessageNotificationChannel {
    private String id;
    private String name;
    private int importance;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getImportance() {
        return importance;
    }

    public void setImportance(int importance) {
        this.importance = importance;
    }
}
