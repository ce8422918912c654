/*
 * Carries one nonce string alongside the common response status and error fields.
 */
package dk.daldelia.android.responses;

@Deprecated
public class NonceResponse extends Response {
	private String nonce;
	
	public void setNonce(String nonce) {
		this.nonce = nonce;
	}

	public String getNonce() {
		return this.nonce;
	}
}
