package dk.daldelia.android.responses;

import dk.daldelia.android.model.RestApiModel;

/**
 * Body of a 401, 403 or 408 answer.
 */
public class RestApiError implements RestApiModel {

	private static final long serialVersionUID = 1L;

	private String msg;

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}
}
