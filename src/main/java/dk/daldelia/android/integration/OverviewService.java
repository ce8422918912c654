/*
 * Keeps one process-wide cached Overview fetched from the "miscellaneous/overview" endpoint and
 * drops it whenever one of the events registered in the static block reports changed data.
 * getOverview(listener) runs on AbstractAsync and returns the cached value if there is one;
 * otherwise it fetches a fresh one. A generation counter, guarded by the class lock, lets a fetch
 * detect that a reset happened while it was running, so stale data is not stored. resetOverview
 * bumps the counter, clears the cache and then notifies OnOverviewChangedListener instances unless
 * a logout is in progress.
 */
package dk.daldelia.android.integration;

import dk.daldelia.android.OtpListenerNotificationDomainState;
import dk.daldelia.android.model.TransferType;
import dk.daldelia.android.model.miscellanious.Overview;
import dk.daldelia.android.task.AbstractAsync;
import dk.daldelia.android.task.IResponseListener;

import org.springframework.http.MediaType;

public class OverviewService {

  private static Overview overview;

  /**
   * Incremented under the class lock on every reset. Fetches read it before and after the network
   * call to tell whether a reset happened in between.
   */
  private static int resetGeneration;

  static {

    // These registrations run once, when the class is initialized. Events raised before
    // OverviewService is first loaded therefore reset nothing.
    GenericListener.registerListener(new OnActivityListChanged() {
      @Override
      public void changed() {
        resetOverview();
      }
    }, OnActivityListChanged.class);

    GenericListener.registerListener(new OTPService.OnSuccessfulOTPListener() {
      @Override
      public void successfulOTP(OtpListenerNotificationDomainState otpListenerNotificationDomainStates) {
        resetOverview();
      }
    }, OTPService.OnSuccessfulOTPListener.class);

    GenericListener.registerListener(new OnAgreementChangedListener() {
      @Override
      public void agreementChanged() {
        resetOverview();
      }
    }, OnAgreementChangedListener.class);

    // Resets with logoutInProgress set so overview listeners are not notified. It then logs out
    // silently the session passed with the event.
    GenericListener.registerListener(new OnLogoutListener() {
      @Override
      public void loggedOut(SessionHandler originalSession) {
        resetOverview(true);
        CoreService.silentLogOut(originalSession);
      }
    }, OnLogoutListener.class);

    GenericListener.registerListener(new OnOutboxChanged() {
      @Override
      public void outboxDeleted() {
        resetOverview();
      }

      @Override
      public void outboxChanged() {
        resetOverview();
      }
    }, OnOutboxChanged.class);

    // Only onMessagesRead clears the overview; the other two callbacks do nothing.
    GenericListener.registerListener(new MessageThreadListener() {
      @Override
      public void onNewMessageThreadCreated() {

      }

      @Override
      public void onMessageAdded() {

      }

      @Override
      public void onMessagesRead() {
        resetOverview();
      }
    }, MessageThreadListener.class);

    GenericListener.registerListener(new OnTransferCreatedListener() {
      public void transferCreated(TransferType transferType) {
        // Only the outtray type resets the overview; every other TransferType falls through the
        // switch with no effect.
        switch (transferType) {
          case outtray:
            resetOverview();
            break;
        }
      }

      @Override
      public void giroCreated(TransferType transferType) {
        switch (transferType) {
          case outtray:
            resetOverview();
            break;
        }
      }

    }, OnTransferCreatedListener.class);


    GenericListener.registerListener(new OnEPaymentChanged() {
      @Override
      public void onEPaymentDeleted() {
        resetOverview();
      }

      @Override
      public void onEPaymentPayed() {
        resetOverview();
      }

      @Override
      public void onEPaymentOutboxed() {
        resetOverview();
      }
    }, OnEPaymentChanged.class);

    GenericListener.registerListener(new TradeOrderListener() {
      @Override
      public void onOrderCreated() {
        resetOverview();
      }

      @Override
      public void onOrderDeleted() {
        resetOverview();
      }
    }, TradeOrderListener.class);

  }

  public static void getOverview(final IResponseListener<Overview> listener) {

    new AbstractAsync<Void, Overview>(listener) {

      @Override
      protected Overview doInBackgroundImp(Void... param) throws Exception {

        // A cache hit returns at once without a network call; this read is done outside the lock.
        if (overview != null) {
          return overview;
        }

        // The generation is captured before the request. For example, a fetch starts at generation
        // 4 and a reset during the request moves it to 5. The fetched result is still returned to
        // this caller, but it is not stored in the cache.
        final int startGeneration;
        synchronized (OverviewService.class) {
          startGeneration = resetGeneration;
        }

        Overview fetched = getOverview();

        synchronized (OverviewService.class) {
          if (startGeneration == resetGeneration) {
            overview = fetched;
          }
        }

        return fetched;
      }

    }.execute();
  }

  /**
   * Synchronous fetch with no caching; any exception from restApiGet propagates to the caller,
   * which for the async path is AbstractAsync.
   */
  static Overview getOverview() throws Exception {
    return AbstractService.restApiGet("miscellaneous/overview", 3, null, Overview.class, MediaType.APPLICATION_FORM_URLENCODED);
  }

  /**
   * Returns null when nothing has been fetched yet or the cache was reset since the last fetch.
   */
  public static Overview getCachedOverview() {
    return overview;
  }

  public static void resetOverview() {
    resetOverview(false);
  }

  /**
   * The cache is cleared before listeners are notified, so a listener that calls getOverview
   * triggers a fresh fetch instead of getting the old value.
   */
  public static void resetOverview(boolean logoutInProgress) {
    synchronized (OverviewService.class) {
      resetGeneration++;
      overview = null;
    }

    if (!logoutInProgress) {
      GenericListener.notify(new GenericListener.Visitor<OnOverviewChangedListener>() {
        @Override
        public void visit(OnOverviewChangedListener listener) {
          listener.overviewChanged();
        }
      }, OnOverviewChangedListener.class);
    }

  }
}
