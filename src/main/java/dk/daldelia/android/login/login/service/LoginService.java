/*
 * Wraps the login, BankID, PIN and device-enrolment REST calls so each can run as a background
 * task. Each public static method takes an IResponseListener, builds an anonymous AbstractAsync
 * whose doInBackgroundImp calls a same-named synchronous overload, and starts it with execute. The
 * overload makes the single AbstractService GET or JSON POST and returns the typed response. State
 * is shared through MobilebankApplication: getChallenge stores the fetched challenge value there,
 * and loginWithFingerprintToken reads it back into its token claims, so a challenge fetch must
 * finish before a biometric login. Three starters return the AsyncTaskWrapper from execute; the
 * others return void or null.
 */
package dk.daldelia.android.login.login.service;

import dk.daldelia.android.MobilebankApplication;
import dk.daldelia.android.integration.AbstractService;
import dk.daldelia.android.login.login.BankIdLoginPrepareResponse;
import dk.daldelia.android.login.login.model.AgreementEntityKey;
import dk.daldelia.android.login.login.model.AutoLoginConfiguration;
import dk.daldelia.android.login.login.model.Challenge;
import dk.daldelia.android.login.login.model.ChangePinModel;
import dk.daldelia.android.login.login.model.LogonBankIdMobileRequest;
import dk.daldelia.android.login.login.model.LogonBankIdMobileStatus;
import dk.daldelia.android.login.login.model.LogonPinParameters;
import dk.daldelia.android.login.login.model.LogonPrepareBankIdMobile;
import dk.daldelia.android.login.login.model.Nonce;
import dk.daldelia.android.login.login.model.NonceRequest;
import dk.daldelia.android.login.login.model.RequestBankIdSeLogon;
import dk.daldelia.android.login.login.model.SetPinModel;
import dk.daldelia.android.login.login.model.Terms;
import dk.daldelia.android.login.login.model.UserAndAgreement;
import dk.daldelia.android.model.StatusMessage;
import dk.daldelia.android.model.fingerprint.FingerprintPayload;
import dk.daldelia.android.task.AbstractAsync;
import dk.daldelia.android.task.IResponseListener;

import java.security.PrivateKey;
import java.util.HashMap;
import java.util.Map;

import org.springframework.http.MediaType;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

public class LoginService {

	public static void bankIdPrepare(final IResponseListener<BankIdLoginPrepareResponse> responsehandler, final String ssn) {
		// The ssn goes through execute and is read back as params[0]; most later starters instead
		// capture their final arguments and call execute with no parameters.
		new AbstractAsync<String, BankIdLoginPrepareResponse>(responsehandler) {
			@Override
			protected BankIdLoginPrepareResponse doInBackgroundImp(String... params) throws Exception {
				// A single String argument with no listener selects the one-argument synchronous
				// overload, not this starter, so there is no recursion.
				return bankIdPrepare(params[0]);
			}
		}.execute(ssn);
	}

	
	static BankIdLoginPrepareResponse bankIdPrepare(final String ssn) throws Exception {
		return AbstractService.restApiPostJson("logon/sebankid", 1, new RequestBankIdSeLogon(ssn), BankIdLoginPrepareResponse.class, false);
	}

	public static void bankIdCollect(final IResponseListener<UserAndAgreement[]> responsehandler, final String ssn) {
		new AbstractAsync<String, UserAndAgreement[]>(responsehandler) {
			@Override
			protected UserAndAgreement[] doInBackgroundImp(String... params) throws Exception {
				return bankIdCollect(params[0]);
			}
		}.execute(ssn);
	}

	static UserAndAgreement[] bankIdCollect(final String ssn) throws Exception {
		// This is a GET, so the null argument means no query parameters are sent.
		return AbstractService.restApiGet("logon/seagreements", 1, null, UserAndAgreement[].class, MediaType.APPLICATION_FORM_URLENCODED);
	}
	
	public static void bankIdCollectMobileSignup(final IResponseListener<UserAndAgreement[]> responsehandler, final String ssn) {
		new AbstractAsync<String, UserAndAgreement[]>(responsehandler) {
			@Override
			protected UserAndAgreement[] doInBackgroundImp(String... params) throws Exception {
				return bankIdCollectMobileSignup(params[0]);
			}
		}.execute(ssn);
	}

	static UserAndAgreement[] bankIdCollectMobileSignup(final String ssn) throws Exception {
		return AbstractService.restApiGet("logon/seagreements", 1, null, UserAndAgreement[].class, MediaType.APPLICATION_FORM_URLENCODED);
	}

	/**
	 * Uses the same endpoint, null body and result type as fetchAgreements.
	 */
	static UserAndAgreement[] bankId2Collect() throws Exception {
		return AbstractService.restApiPostJson("logon/fetchAgreements", 1, null, UserAndAgreement[].class,false);
	}

	public static void getTermsMobileSignup(final IResponseListener<Terms> responsehandler, final String agreementNumber) {
		new AbstractAsync<String, Terms>(responsehandler){
			protected Terms doInBackgroundImp(String... params) throws Exception {
				return getTermsMobileSignup(params[0]);
			}
		}.execute(agreementNumber);
	}
	
	static Terms getTermsMobileSignup(final String agreementNumber) throws Exception {
		// LinkedMultiValueMap keeps insertion order and allows repeated keys; here it holds one
		// entry, which goes out as the agreementNumber request parameter of the GET.
		MultiValueMap<String, String> parameters = new LinkedMultiValueMap<String, String>();
		parameters.add("agreementNumber", agreementNumber);
		return AbstractService.restApiGet("miscellaneous/termsSignupSE", 1, parameters, Terms.class, MediaType.APPLICATION_FORM_URLENCODED);
	}
	
	public static void bankId2Collect(final IResponseListener<UserAndAgreement[]> responsehandler) {
		// The generic parameter type is Void because the task needs no input, so execute is called
		// with no arguments.
		new AbstractAsync<Void, UserAndAgreement[]>(responsehandler){
			protected UserAndAgreement[] doInBackgroundImp(Void... params) throws Exception {
				return bankId2Collect();
			}
		}.execute();
	}

	
	public static void mobileSignup(final IResponseListener<AutoLoginConfiguration> responsehandler, final UserAndAgreement agreement) {
		new AbstractAsync<Void, AutoLoginConfiguration>(responsehandler){
			protected AutoLoginConfiguration doInBackgroundImp(Void... params) throws Exception {
				// agreement is captured and dereferenced only when the task runs, so a null
				// agreement is not detected in this call but inside doInBackgroundImp.
				return mobileSignup(agreement.getEntityKey());
			}
		}.execute();
	}

	
	static AutoLoginConfiguration mobileSignup(final AgreementEntityKey agreement) throws Exception {
		// Only the AgreementEntityKey is posted, not the whole UserAndAgreement passed to the
		// starter.
		return AbstractService.restApiPostJson("miscellaneous/selectAgreementAuthCrypto", 1, agreement, AutoLoginConfiguration.class, false);
	}
	
	public static void bankIdMobilPrepare(final IResponseListener<LogonPrepareBankIdMobile> responsehandler, final LogonBankIdMobileRequest logonBankIdMobileRequest) {
		new AbstractAsync<Void, LogonPrepareBankIdMobile>(responsehandler){
			protected LogonPrepareBankIdMobile doInBackgroundImp(Void... params) throws Exception {
				return bankIdMobilPrepare(logonBankIdMobileRequest);
			}
		}.execute();
	}

	static LogonPrepareBankIdMobile bankIdMobilPrepare(final LogonBankIdMobileRequest logonBankIdMobileRequest) throws Exception {
		return AbstractService.restApiPostJson("logon/logonMobileBankid", 1, logonBankIdMobileRequest, LogonPrepareBankIdMobile.class, false);
	}

	public static void bankIdMobilCollect(final IResponseListener<LogonBankIdMobileStatus> responsehandler) {
		new AbstractAsync<Void, LogonBankIdMobileStatus>(responsehandler){
			protected LogonBankIdMobileStatus doInBackgroundImp(Void... params) throws Exception {
				return bankIdMobilCollect();
			}
		}.execute();
	}

	static LogonBankIdMobileStatus bankIdMobilCollect() throws Exception {
		// Posts with no body; unlike bankIdMobilPrepare, this call sends nothing from the caller.
		return AbstractService.restApiPostJson("logon/verifyMobileLogonStatus", 1, null, LogonBankIdMobileStatus.class, false);
	}

	public static void fetchAgreements(final IResponseListener<UserAndAgreement[]> responsehandler) {
		new AbstractAsync<Void, UserAndAgreement[]>(responsehandler){
			protected UserAndAgreement[] doInBackgroundImp(Void... params) throws Exception {
				return fetchAgreements();
			}
		}.execute();
	}
	
	static UserAndAgreement[] fetchAgreements() throws Exception {
		return AbstractService.restApiPostJson("logon/fetchAgreements", 1, null, UserAndAgreement[].class, false);
	}


	public static void login(final IResponseListener<UserAndAgreement[]> responsehandler, final String username, final String pincode) {
		new AbstractAsync<Void, UserAndAgreement[]>(responsehandler){
			protected UserAndAgreement[] doInBackgroundImp(Void... params) throws Exception {
				return login(username, pincode);
			}
		}.execute();
	}

	
	static UserAndAgreement[] login(final String username, final String pincode) throws Exception {
		// Username and pincode go together in one LogonPinParameters body; this call passes 3
		// where most calls in this class pass 1.
		return AbstractService.restApiPostJson("logon/logonpin", 3, new LogonPinParameters(username, pincode), UserAndAgreement[].class, false);
	}

	
	public static void loginWithFingerprintToken(final IResponseListener<UserAndAgreement[]> responsehandler, final FingerprintPayload fingerprintPayload, final String deviceId, final PrivateKey privateKey) {
		new AbstractAsync<Void, UserAndAgreement[]>(responsehandler){
			protected UserAndAgreement[] doInBackgroundImp(Void... params) throws Exception {
				return loginWithFingerprintToken(fingerprintPayload, deviceId, privateKey);
			}
		}.execute();
	}
	
	
	private static UserAndAgreement[] loginWithFingerprintToken(final FingerprintPayload fingerprintPayload, final String deviceId, final PrivateKey privateKey) throws Exception {
		// Five claims are gathered: three from the stored fingerprint payload, the device id, and
		// the application-wide challenge.
		Map<String, String> claims = new HashMap<String, String>();
		claims.put("ldb_id", fingerprintPayload.getLdbId());
		claims.put("user_id", fingerprintPayload.getUserId());
		claims.put("sha_token", fingerprintPayload.getShaToken());
		claims.put("device_id", deviceId);
		// Reads the value saved by getChallenge(IResponseListener); if no challenge has been
		// fetched, this claim gets whatever the application currently holds.
		claims.put("challenge", MobilebankApplication.getMobilbankApplication().getChallenge());
		
		// The claims are signed with the given private key inside the background task, because
		// this method is only reached from doInBackgroundImp.
		String jsonWebToken = AbstractService.getSignedJsonWebToken(claims, privateKey);

		MultiValueMap<String, String> headers = new LinkedMultiValueMap<String, String>();
		headers.add("X-SDC-BIOMETRIC-AUTH-TOKEN", jsonWebToken);
		// The signed token goes in a request header rather than the body, so this uses the
		// restApiPostJson overload that takes headers and posts a null body.
		return AbstractService.restApiPostJson("logon/biometric", 1, null, headers, UserAndAgreement[].class, false);
	}

	public static void changePin(final IResponseListener<UserAndAgreement[]> responsehandler, final String pincode, final String newPincode) {
		new AbstractAsync<Void, UserAndAgreement[]>(responsehandler){
			protected UserAndAgreement[] doInBackgroundImp(Void... params) throws Exception {
				return changePin(pincode, newPincode);
			}
		}.execute();
	}
	
	
	static UserAndAgreement[] changePin(final String oldPassword, final String newPassword) throws Exception {
		// Old and new PIN are sent together in one ChangePinModel; like login, the reply is the
		// user's agreements.
		ChangePinModel changePinModel = new ChangePinModel();
		changePinModel.setOldPinCode(oldPassword);
		changePinModel.setNewPinCode(newPassword);
		return AbstractService.restApiPostJson("miscellaneous/changepincode", 1, changePinModel, UserAndAgreement[].class, false);
	}

	public static StatusMessage setPin(final IResponseListener<StatusMessage> responsehandler, final String newPincode){
		new AbstractAsync<Void, StatusMessage>(responsehandler){
			protected StatusMessage doInBackgroundImp(Void... params) throws Exception {
				return setPin(newPincode);
			}
		}.execute();

		// Always returns null straight after starting the task; the server's StatusMessage reaches
		// only responsehandler, so callers must not use this return value.
		return null;
	}
	
	static StatusMessage setPin(final String newPassword) throws Exception {
		SetPinModel setPinModel = new SetPinModel();
		setPinModel.setNewPinCode(newPassword);
		// Only the new PIN is sent, and this call passes 2.
		return AbstractService.restApiPostJson("miscellaneous/setpincode", 2, setPinModel, StatusMessage.class, false);
	}

	public static AbstractAsync.AsyncTaskWrapper<Void, Void> enableApp(final IResponseListener<Void> responsehandler, final String phoneNumber, final String otp, final String deviceId, final String publicKey, final String attestationToken, final String pkcAlgorithm) {
		// Returns the wrapper from execute so the caller keeps a handle on the running task.
		return new AbstractAsync<Void, Void>(responsehandler){
			protected Void doInBackgroundImp(Void... params) throws Exception {
				return enableApp(phoneNumber, otp, deviceId, publicKey, attestationToken, pkcAlgorithm);
			}
		}.execute();
	}

	
	private static Void enableApp(final String phoneNumber, final String otp, final String deviceId, final String publicKey, final String attestationToken, final String pkcAlgorithm) throws Exception {
		// The six fields are posted as one flat string map; a null argument is stored as a null
		// value under its key.
		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("phoneNumber", phoneNumber);
		parameters.put("otp", otp);
		parameters.put("deviceId", deviceId);
		parameters.put("publicKey", publicKey);
		parameters.put("attestationToken", attestationToken);
		parameters.put("pkcAlgorithm", pkcAlgorithm);
		// This call passes 4 where most calls in this class pass 1.
		return AbstractService.restApiPostJson("devices/pin", 4, parameters, Void.class, false);
	}
	
	
	public static void verifyPhoneNumberAndSendOtp(final IResponseListener<Void> responsehandler, final String phoneNumber, final String deviceName) {
		new AbstractAsync<Void, Void>(responsehandler){
			protected Void doInBackgroundImp(Void... params) throws Exception {
				return verifyPhoneNumberAndSendOtp(phoneNumber, deviceName);
			}
		}.execute();
	}

	
	
	private static Void verifyPhoneNumberAndSendOtp(final String phoneNumber, final String deviceName) throws Exception {
		// Posts phone number and device name as a two-entry map; enableApp later takes a
		// phoneNumber field together with an otp.
		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("phoneNumber", phoneNumber);
		parameters.put("deviceName", deviceName);
		return AbstractService.restApiPostJson("devices/phone", 1, parameters, Void.class, false);
	}
	
	
	public static AbstractAsync.AsyncTaskWrapper<Void, Challenge> getChallenge(IResponseListener<Challenge> netListener) {
		return new AbstractAsync<Void, Challenge>(netListener){
			protected Challenge doInBackgroundImp(Void... params) throws Exception {
				// A null response makes the next line throw before anything is stored.
				Challenge challenge = getChallenge();
				// The value is stored inside the task, before it returns, so it is in place on the
				// application before the listener gets the Challenge.
				MobilebankApplication.getMobilbankApplication().setChallenge(challenge.getValue());
				return challenge;
			}
		}.execute();
	}
	
	
	private static Challenge getChallenge() throws Exception {
		return AbstractService.restApiGet("logon/challenge", 1, null, Challenge.class, MediaType.APPLICATION_FORM_URLENCODED);
	}

	
	public static AbstractAsync.AsyncTaskWrapper<Void, Nonce> requestNonce(IResponseListener<Nonce> nonceNetListener, final NonceRequest nonceRequest) {
		// Like getChallenge and enableApp, this returns the task wrapper instead of void.
		return new AbstractAsync<Void, Nonce>(nonceNetListener) {	
			protected Nonce doInBackgroundImp(Void... params) throws Exception {
				return requestNonce(nonceRequest);
			}
		}.execute();	
	}

	
	private static Nonce requestNonce(final NonceRequest nonceRequest) throws Exception {
		// Posts the caller's NonceRequest unchanged and maps the reply to Nonce.
		return AbstractService.restApiPostJson("devices/attestation", 1, nonceRequest, Nonce.class, false);
	}
}
