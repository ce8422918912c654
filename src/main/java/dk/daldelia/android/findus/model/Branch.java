/*
 * Extends Atm, so a branch has the same id, name, address, coordinates and distance and can sit in
 * the same FindUsEntityInterface lists, while isAtm returns false for it. It adds contact fields,
 * two sets of seven per-weekday opening-hour strings and a holiday link. Jackson binds them
 * through the setters and leaves them null when the JSON lacks them. No field is parsed or checked
 * here, and the hours stay as the text received.
 */
package dk.daldelia.android.findus.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A branch as returned by GET miscellaneous/branches: an ATM's place, with contact data and opening hours
 * (general and for cash service) per weekday; the distance is set by the app from the user's
 * position.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Branch extends Atm {

    private static final long serialVersionUID = 1L;

    /**
     * Contact fields are held as plain strings with no format check, so callers must handle null
     * or empty values.
     */
    private String zipcode;
    private String city;
    private String email;
    private String telephone;
    private String telefax;
    /**
     * General opening hours, one string per weekday from Monday to Sunday, kept as the server's
     * text.
     */
    private String openingHoursMonday;
    private String openingHoursTuesday;
    private String openingHoursWednesday;
    private String openingHoursThursday;
    private String openingHoursFriday;
    private String openingHoursSaturday;
    private String openingHoursSunday;
    /**
     * Cash-service hours run parallel to the general ones with a ForCash suffix, so a weekday's
     * two values come from matching getters, such as getOpeningHoursMonday and
     * getOpeningHoursMondayForCash.
     */
    private String openingHoursMondayForCash;
    private String openingHoursTuesdayForCash;
    private String openingHoursWednesdayForCash;
    private String openingHoursThursdayForCash;
    private String openingHoursFridayForCash;
    private String openingHoursSaturdayForCash;
    private String openingHoursSundayForCash;
    /**
     * Holiday hours are not held as data, only as this single link string.
     */
    private String openingHoursHolidayUrl;

    /**
     * Overrides the ATM default; on a tap the find-us list reads it to send BRANCH rather than ATM
     * to the activity.
     */
    @JsonIgnore
    @Override
    public boolean isAtm() {
        return false;
    }

    /**
     * Each getter returns its field exactly as the matching setter stored it, with no default, so
     * an absent JSON value reads back as null.
     */
    public String getZipcode() {
        return zipcode;
    }

    public void setZipcode(String zipcode) {
        this.zipcode = zipcode;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getTelephone() {
        return telephone;
    }

    public void setTelephone(String telephone) {
        this.telephone = telephone;
    }

    public String getTelefax() {
        return telefax;
    }

    public void setTelefax(String telefax) {
        this.telefax = telefax;
    }

    public String getOpeningHoursMonday() {
        return openingHoursMonday;
    }

    public void setOpeningHoursMonday(String openingHoursMonday) {
        this.openingHoursMonday = openingHoursMonday;
    }

    public String getOpeningHoursTuesday() {
        return openingHoursTuesday;
    }

    public void setOpeningHoursTuesday(String openingHoursTuesday) {
        this.openingHoursTuesday = openingHoursTuesday;
    }

    public String getOpeningHoursWednesday() {
        return openingHoursWednesday;
    }

    public void setOpeningHoursWednesday(String openingHoursWednesday) {
        this.openingHoursWednesday = openingHoursWednesday;
    }

    public String getOpeningHoursThursday() {
        return openingHoursThursday;
    }

    public void setOpeningHoursThursday(String openingHoursThursday) {
        this.openingHoursThursday = openingHoursThursday;
    }

    public String getOpeningHoursFriday() {
        return openingHoursFriday;
    }

    public void setOpeningHoursFriday(String openingHoursFriday) {
        this.openingHoursFriday = openingHoursFriday;
    }

    public String getOpeningHoursSaturday() {
        return openingHoursSaturday;
    }

    public void setOpeningHoursSaturday(String openingHoursSaturday) {
        this.openingHoursSaturday = openingHoursSaturday;
    }

    public String getOpeningHoursSunday() {
        return openingHoursSunday;
    }

    public void setOpeningHoursSunday(String openingHoursSunday) {
        this.openingHoursSunday = openingHoursSunday;
    }

    public String getOpeningHoursMondayForCash() {
        return openingHoursMondayForCash;
    }

    public void setOpeningHoursMondayForCash(String openingHoursMondayForCash) {
        this.openingHoursMondayForCash = openingHoursMondayForCash;
    }

    public String getOpeningHoursTuesdayForCash() {
        return openingHoursTuesdayForCash;
    }

    public void setOpeningHoursTuesdayForCash(String openingHoursTuesdayForCash) {
        this.openingHoursTuesdayForCash = openingHoursTuesdayForCash;
    }

    public String getOpeningHoursWednesdayForCash() {
        return openingHoursWednesdayForCash;
    }

    public void setOpeningHoursWednesdayForCash(String openingHoursWednesdayForCash) {
        this.openingHoursWednesdayForCash = openingHoursWednesdayForCash;
    }

    public String getOpeningHoursThursdayForCash() {
        return openingHoursThursdayForCash;
    }

    public void setOpeningHoursThursdayForCash(String openingHoursThursdayForCash) {
        this.openingHoursThursdayForCash = openingHoursThursdayForCash;
    }

    public String getOpeningHoursFridayForCash() {
        return openingHoursFridayForCash;
    }

    public void setOpeningHoursFridayForCash(String openingHoursFridayForCash) {
        this.openingHoursFridayForCash = openingHoursFridayForCash;
    }

    public String getOpeningHoursSaturdayForCash() {
        return openingHoursSaturdayForCash;
    }

    public void setOpeningHoursSaturdayForCash(String openingHoursSaturdayForCash) {
        this.openingHoursSaturdayForCash = openingHoursSaturdayForCash;
    }

    public String getOpeningHoursSundayForCash() {
        return openingHoursSundayForCash;
    }

    public void setOpeningHoursSundayForCash(String openingHoursSundayForCash) {
        this.openingHoursSundayForCash = openingHoursSundayForCash;
    }

    public String getOpeningHoursHolidayUrl() {
        return openingHoursHolidayUrl;
    }

    public void setOpeningHoursHolidayUrl(String openingHoursHolidayUrl) {
        this.openingHoursHolidayUrl = openingHoursHolidayUrl;
    }
}
