package dk.daldelia.android.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

/**
 * This is a marker interface to mark a POJO that can be used in the RESTApi
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public interface RestApiModel extends Serializable {}
