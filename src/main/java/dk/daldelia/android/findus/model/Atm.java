/*
 * Jackson-mapped bean for an ATM. Unknown JSON properties are skipped, plain fields are bound
 * through the setters, and the two computed getters are marked @JsonIgnore so Jackson does not
 * treat them as properties. Branch extends this class and overrides isAtm, which is how the
 * find-us code tells the two apart.
 */
package dk.daldelia.android.findus.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.math.BigDecimal;
import java.util.Locale;

/**
 * An ATM as returned by GET miscellaneous/atms; the distance is set by the app from the user's
 * position.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Atm implements FindUsEntityInterface {

    private static final long serialVersionUID = 1L;

    private String id;
    private String name;
    private String address;
    private float latitude;
    private float longitude;
    private BigDecimal distance;

    @Override
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    @Override
    public float getLatitude() {
        return latitude;
    }

    public void setLatitude(float latitude) {
        this.latitude = latitude;
    }

    @Override
    public float getLongitude() {
        return longitude;
    }

    public void setLongitude(float longitude) {
        this.longitude = longitude;
    }

    @Override
    public BigDecimal getDistance() {
        return distance;
    }

    public void setDistance(BigDecimal distance) {
        this.distance = distance;
    }

    /**
     * The distance in kilometres with one decimal, e.g. "1.2 km"; empty while no distance is set.
     */
    @JsonIgnore
    @Override
    public String getStringDistance() {
        // %.1f rounds a BigDecimal half up and follows the device locale, so 1.25 gives "1.3 km",
        // or "1,3 km" where the comma is the decimal separator.
        return distance == null ? "" : String.format(Locale.getDefault(), "%.1f km", distance);
    }

    @JsonIgnore
    @Override
    public boolean isAtm() {
        return true;
    }
}
