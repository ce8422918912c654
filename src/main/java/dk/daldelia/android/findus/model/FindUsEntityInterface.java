package dk.daldelia.android.findus.model;

import dk.daldelia.android.model.RestApiModel;

import java.math.BigDecimal;

/**
 * Common view of a find-us entity, either a branch or an ATM.
 */
public interface FindUsEntityInterface extends RestApiModel {

    /**
     * Branches and ATMs are both shown through this view; isAtm tells which one an instance is.
     */
    String getName();
	
	String getAddress();
	
	String getId();
	
	BigDecimal getDistance();

	String getStringDistance();
	
	boolean isAtm();

	float getLongitude();

	float getLatitude();

}
