package dk.daldelia.android.sharedpayment.contact;

import android.net.Uri;

import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * A phone contact chosen as receiver. Saved as JSON by ContactManager; the contact uri is not saved.
 */
public class Contact implements Comparable<Contact> {

    private Uri uri;
    private String nickname;
    private String number;

    @JsonIgnore
    public Uri getUri() {
        return uri;
    }

    @JsonIgnore
    public void setUri(Uri uri) {
        this.uri = uri;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    /**
     * Sorted by nickname, then number.
     */
    @Override
    public int compareTo(Contact other) {
        String a = nickname == null ? "" : nickname;
        String b = other.nickname == null ? "" : other.nickname;
        int rc = a.compareToIgnoreCase(b);
        if (rc == 0) {
            rc = (number == null ? "" : number).compareTo(other.number == null ? "" : other.number);
        }
        return rc;
    }
}
