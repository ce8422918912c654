package dk.daldelia.android.wallet.service

import dk.daldelia.android.OtpListenerNotificationDomainState
import dk.daldelia.android.integration.AbstractService.restApiDelete
import dk.daldelia.android.integration.AbstractService.restApiGet
import dk.daldelia.android.integration.AbstractService.restApiPostJson
import dk.daldelia.android.integration.GenericListener
import dk.daldelia.android.integration.OTPService
import dk.daldelia.android.integration.OnAgreementChangedListener
import dk.daldelia.android.integration.OnLogoutListener
import dk.daldelia.android.model.StatusMessage
import dk.daldelia.android.task.AbstractAsync
import dk.daldelia.android.task.AbstractAsync.AsyncTaskWrapper
import dk.daldelia.android.task.IResponseListener
import dk.daldelia.android.wallet.model.Card
import dk.daldelia.android.wallet.model.GoogleTokenizationRequest
import dk.daldelia.android.wallet.model.GoogleTokenizationResponse

import kotlin.jvm.JvmStatic

import org.springframework.http.MediaType
import org.springframework.util.LinkedMultiValueMap

/**
 * Service of wallet cards. Fetch, block, unblock and delete cards.
 */
object WalletService {
    /** rest api v. 2  */
    private const val REST_API_VERSION_2 = 2

    /** rest api v. 1  */
    private const val GOOGLE_WALLET_CARDS_VERSION = 1

    /** The key to clearcache url parameter  */
    private const val CLEAR_CACHE_KEY = "clearcache"

    /** cards url  */
    private const val REST_API_CARDS = "cards/"

    /**
     * Post json to block card.
     *
     * cards/{cardId}/block/
     */
    private const val REST_API_CARDS_BLOCK = "/block/"
    /**
     * cards/{cardId}/unblock/
     *
     * Post json to unblock card.
     */
    private const val REST_API_CARDS_UNBLOCK = "/unblock/"

    /**
     * Appended after the card id so the delete path ends in a slash, matching the block and
     * unblock paths.
     */
    private const val SLASH = "/"

    /** Google wallet cards   */
    private const val GOOGLE_WALLET = "wallets/googlepay"

    /** Google wallet cards   */
    private const val GOOGLE_WALLET_CARDS = "/cards"

    /**
     * In-memory cache shared by all callers; an empty array means "not loaded".
     */
    private var walletCards: Array<Card> = emptyArray()
    private val cacheLock = Any()
    @Volatile
    private var cacheGeneration = 0

    /**
     * Interface for on cards invalidated listener.
     */
    interface OnCardsInvalidatedListener {
        /** Do something on invalidated cards.  */
        fun cardsInvalidated()
    }

    /** handle post successful otp verification.  */
    private fun handlePostSuccessfulOTPVerification(successfulOTPListenerNotificationDomainState: OtpListenerNotificationDomainState) {
        // Only OTP verifications for the wallet domain invalidate the card cache; other domains
        // leave it untouched.
        if (successfulOTPListenerNotificationDomainState === OtpListenerNotificationDomainState.WALLET) {
            resetCards()
        }
    }

    /**
     * Runs once, when the object is first touched, so the cache is only reset by these events
     * after some WalletService member has been used.
     */
    init {
        // register successful OTP listener.
        OTPService.registerSuccessfulOTPListener { successfulOTPListenerNotificationDomainState ->
            handlePostSuccessfulOTPVerification(successfulOTPListenerNotificationDomainState)
        }

        // register on agreement changed listener.
        GenericListener.registerListener(OnAgreementChangedListener { resetCards() }, OnAgreementChangedListener::class.java)

        // register on logout listener.
        GenericListener
            .registerListener(
                OnLogoutListener { resetCards(true) },
                OnLogoutListener::class.java
            )
    }

    /**
     * Register new cards invalidated listener.
     *
     * @param onCardsInvalidatedListener
     * the cards invalidated listener
     */
    @JvmStatic
    fun registerOnCardsInvalidatedListener(onCardsInvalidatedListener: OnCardsInvalidatedListener) {
        // Registration goes through GenericListener, which also delivers the notifications sent on
        // block, unblock, delete and reset.
        GenericListener.registerListener(onCardsInvalidatedListener, OnCardsInvalidatedListener::class.java)
    }

    /**
     * Remove cards invalidated listener.
     *
     * @param cardsInvalidatedListener
     * the on cards invalidated listener
     */
    @JvmStatic
    fun unregisterOnCardsInvalidated(cardsInvalidatedListener: OnCardsInvalidatedListener) {
        GenericListener.unregisterListener(cardsInvalidatedListener, OnCardsInvalidatedListener::class.java)
    }

    /**
     * Clear cached card list such that the list can be re-fetched from the backend.
     */
    @JvmStatic
    fun resetCards() {
        resetCards(false)
    }

    /** Reset cards.  */
    private fun resetCards(logoutInProgress: Boolean) {
        // Emptying the array is what makes the next getWalletCards call go to the backend.
        synchronized(cacheLock) {
            cacheGeneration++
            walletCards = emptyArray()
        }
        // During logout, listeners are not told to refetch, since a refetch would run against a
        // session that is ending.
        if (!logoutInProgress) {
            GenericListener.notify({ listener -> listener.cardsInvalidated() },
                OnCardsInvalidatedListener::class.java)
        }
    }

    /**
     * Get all registered cards from backend.
     *
     * @param cardsListener
     * the cards listener
     * @param clearCache
     * the clear cache
     */
    @JvmStatic
    fun getWalletCards(cardsListener: IResponseListener<Array<Card>>,
                       clearCache: Boolean): AsyncTaskWrapper<Void, Array<Card>> {
        // The fetch runs off the UI thread; the result or failure reaches cardsListener through
        // AbstractAsync.
        return object : AbstractAsync<Void, Array<Card>>(cardsListener) {
            override fun doInBackgroundImp(vararg params: Void?): Array<Card> {
                return getWalletCards(clearCache)
            }
        }.execute()
    }

    /**
     * Get all registered cards from backend, using the cached list when present.
     *
     * @param clearCache
     * the clear cache
     * @return the wallet cards
     */
    private fun getWalletCards(clearCache: Boolean): Array<Card> {
        // An empty cache counts as not loaded, so an account with no cards refetches on every
        // call; clearCache forces a refetch even when cards are cached.
        if (walletCards.isEmpty() || clearCache) {
            val multiValueMap = LinkedMultiValueMap<String, String>()
            // The clearcache parameter is always sent, as "true" or "false", so the backend sees
            // whether the caller asked to bypass its cache too.
            multiValueMap.add(CLEAR_CACHE_KEY, clearCache.toString())

            val generation = cacheGeneration
            // The cache is replaced only when the call returns and no reset ran during it; if
            // restApiGet throws, the previous array stays in place.
            val cards: Array<Card> = restApiGet(
                REST_API_CARDS,
                REST_API_VERSION_2, multiValueMap, Array<Card>::class.java, MediaType.APPLICATION_JSON
            )
            synchronized(cacheLock) {
                if (generation == cacheGeneration) walletCards = cards
            }
            return cards
        }
        return walletCards
    }

    /**
     * Block card.
     *
     * @param cardsListener
     * @param card
     */
    @JvmStatic
    fun blockCard(cardsListener: IResponseListener<StatusMessage>?, card: Card): AsyncTaskWrapper<Void, StatusMessage> {
        val async = object : AbstractAsync<Void, StatusMessage>(cardsListener) {
            override fun doInBackgroundImp(vararg params: Void?): StatusMessage {
                // The HTTP call runs in the background task, so the UI thread is never blocked by
                // it.
                return blockCard(card)
            }
        }
        return async.execute()
    }

    /**
     * Block card.
     *
     * @param card
     */
    private fun blockCard(card: Card): StatusMessage {
        // cards/{cardId}/block/
        val statusMessage = restApiPostJson(
            REST_API_CARDS + card.id + REST_API_CARDS_BLOCK, REST_API_VERSION_2, null,
            StatusMessage::class.java, true
        )

        // Notify on block card has been changed.
        walletCards = emptyArray()
        GenericListener.notify(
            { listener -> listener.cardsInvalidated() },
            OnCardsInvalidatedListener::class.java
        )
        // The cached array is cleared and listeners are notified after the block request returns,
        // so a later getWalletCards(false) fetches the cards again.
        return statusMessage
    }

    /**
     * Delete card from backend.
     *
     * @param cardsListener
     * @param card
     */
    @JvmStatic
    fun deleteCard(cardsListener: IResponseListener<StatusMessage>?, card: Card): AsyncTaskWrapper<Void, StatusMessage> {
        val async = object : AbstractAsync<Void, StatusMessage>(cardsListener) {
            override fun doInBackgroundImp(vararg params: Void?): StatusMessage {
                // The delete request and the notification run on the background thread.
                return deleteCard(card)
            }
        }
        return async.execute()
    }

    /**
     * Delete card from backend.
     *
     * @param card
     */
    private fun deleteCard(card: Card): StatusMessage {
        // cards/{cardId}/ - delete
        val statusMessage = restApiDelete(
            REST_API_CARDS + card.id + SLASH, REST_API_VERSION_2, null, StatusMessage::class.java,
            MediaType.APPLICATION_FORM_URLENCODED
        )

        // Notify that the card has been deleted.
        walletCards = emptyArray()
        GenericListener.notify(
            { listener -> listener?.cardsInvalidated() },
            OnCardsInvalidatedListener::class.java
        )
        // As with blocking, the cached list is cleared before listeners are notified, so the
        // deleted card is not returned from the cache.
        return statusMessage
    }

    /**
     * Un block card.
     *
     * @param cardsListener
     * @param card
     */
    @JvmStatic
    fun unBlockCard(cardsListener: IResponseListener<StatusMessage>?,
                    card: Card): AsyncTaskWrapper<Void, StatusMessage> {
        val async = object : AbstractAsync<Void, StatusMessage>(cardsListener) {
            override fun doInBackgroundImp(vararg params: Void?): StatusMessage {
                return unBlockCard(card)
            }
        }
        return async.execute()
    }

    /**
     * Un block card.
     *
     * @param card
     */
    private fun unBlockCard(card: Card): StatusMessage {
        // cards/{cardId}/unblock/
        val statusMessage = restApiPostJson(
            REST_API_CARDS + card.id + REST_API_CARDS_UNBLOCK, REST_API_VERSION_2, null,
            StatusMessage::class.java, true
        )

        // Notify on unblock card has been changed.
        walletCards = emptyArray()
        GenericListener.notify(
            { listener -> listener.cardsInvalidated() },
            OnCardsInvalidatedListener::class.java
        )
        // As with blocking, the cached list is cleared before listeners are notified.
        return statusMessage
    }

    /**
     * gets encrypted card data.
     * @param cardDataListener - listener receiving the response
     * @param googleTokenizationRequest - request object
     */
    @JvmStatic
    fun getEncryptedCardData(
        cardDataListener: IResponseListener<GoogleTokenizationResponse>?,
        googleTokenizationRequest: GoogleTokenizationRequest?
    ) {
        // The task wrapper is not returned, so callers cannot keep or cancel this request; they
        // only receive the result through the listener.
        object : AbstractAsync<Void, GoogleTokenizationResponse>(cardDataListener) {
            override fun doInBackgroundImp(vararg params: Void?): GoogleTokenizationResponse {
                // A null request is passed through to restApiPostJson as the body unchanged.
                return getEncryptedCardData(googleTokenizationRequest)
            }
        }.execute()
    }

    /**
     * Do not run on UI thread. Gets encrypted card data.
     *
     * @param googleTokenizationRequest - request object.
     *
     */
    private fun getEncryptedCardData(googleTokenizationRequest: GoogleTokenizationRequest?): GoogleTokenizationResponse {
        // POST wallets/googlepay/cards
        return restApiPostJson(
            GOOGLE_WALLET + GOOGLE_WALLET_CARDS,
            GOOGLE_WALLET_CARDS_VERSION, googleTokenizationRequest, GoogleTokenizationResponse::class.java,
            false
        )
    }
}
