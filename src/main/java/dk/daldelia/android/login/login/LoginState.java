/*
 * Picks the login screen and menu options for each login variant. Each enum constant wraps one
 * strategy object, built when the enum loads, and passes every LoginActivity.State call on to it.
 * Several strategies read fingerprint state or the stored username on each call, so results follow
 * the settings at call time and are never cached. All variants share the same menu and the same
 * change-user rule. They differ in the fragment they show and in whether setting a PIN is enabled.
 */
package dk.daldelia.android.login.login;

import android.text.TextUtils;

import dk.daldelia.android.PreferenceUtils;
import dk.daldelia.android.PreferenceUtils.PreferenceKeys;
import dk.daldelia.android.fingerprint.FingerprintKeystoreManager;
import dk.daldelia.android.fingerprint.FingerprintKeystoreManager.Status;
import dk.daldelia.android.login.R;
import dk.daldelia.android.model.login.LoginType;

/**
 * Adding a variant needs only a new constant whose strategy implements LoginActivity.State; the
 * forwarding methods below stay unchanged.
 */
public enum LoginState implements LoginActivity.State {
    DEFAULT(
            new StateDefault()),
    SE(
            new StateSE()),
    EIKA(
            new StateEika()),
    EIKACREDIT(
            new StateEikaCredit()),
    DK(
            new StateDK()),
    FO(
            new StateFO()),
    NO(
            new StateNO());

    /**
     * Fixed per constant, and enum constants are singletons, so one strategy is shared by every
     * user of that constant and must keep no per-screen state.
     */
    private final LoginActivity.State state;

    LoginState(final LoginActivity.State state) {
        this.state = state;
    }

    @Override
    public int getMenuResourceId() {
        return state.getMenuResourceId();
    }

    @Override
    public boolean isEnableChangeUser() {
        return state.isEnableChangeUser();
    }

    @Override
    public AbstractLoginFragment getLoginFragment() {
        return state.getLoginFragment();
    }

    @Override
    public boolean isNOBankId2Enabled() {
        return state.isNOBankId2Enabled();
    }

    @Override
    public boolean isSetPinEnabled() {
        return state.isSetPinEnabled();
    }

    /**
     * Base strategy for SE, EIKA and EIKACREDIT; unlike the DK strategy it shows LoginFragmentDK
     * directly, with no fingerprint check.
     */
    private static class StateDefault implements LoginActivity.State {
        @Override
        public int getMenuResourceId() {
            return R.menu.login_menu;
        }

        @Override
        public AbstractLoginFragment getLoginFragment() {
            return LoginFragmentDK.newInstance();
        }

        @Override
        public boolean isEnableChangeUser() {
            // A missing preference defaults to null, which TextUtils.isEmpty treats like an empty
            // string, so change user is offered only once a non-empty username is stored.
            return !TextUtils.isEmpty(PreferenceUtils.getString(PreferenceKeys.username, null));
        }

        @Override
        public boolean isNOBankId2Enabled() {
            return false;
        }

        @Override
        public boolean isSetPinEnabled() {
            return false;
        }
    }

    /**
     * Overrides only the fragment, so SE never takes the fingerprint path and gets its menu,
     * change-user rule and flags from StateDefault.
     */
    private static class StateSE extends StateDefault {

        @Override
        public AbstractLoginFragment getLoginFragment() {
            return LoginFragmentSE.getInstance();
        }
    }

    private static class StateEika extends StateDefault {

        @Override
        public AbstractLoginFragment getLoginFragment() {
            // Both values are read fresh on each call; the PIN-and-fingerprint fragment needs
            // isFingerprintEnabled true and a status of OK, and anything else falls back.
            final boolean isFingerprintEnabled = FingerprintKeystoreManager.isFingerprintEnabled();
            if (FingerprintKeystoreManager.getFingerprintStatus() == Status.OK && isFingerprintEnabled) {

                return LoginPinFingerprintFragment.newInstance();
            } else {
                return getDefaultLoginFragment();
            }
        }

        /**
         * The fallback fragment depends on a further flag: with isFlagEnableFingerprintLogin set,
         * LoginFragmentNO is requested with LoginType.SSN, otherwise with no type argument.
         */
        private LoginFragmentNO getDefaultLoginFragment() {
            if (FingerprintKeystoreManager.isFlagEnableFingerprintLogin()) {
                return LoginFragmentNO.getInstance(LoginType.SSN);
            } else {
                return LoginFragmentNO.getInstance();
            }
        }
    }

    /**
     * Always shows LoginFragmentNO with no fingerprint path, and it is the only strategy whose
     * isSetPinEnabled returns true.
     */
    private static class StateEikaCredit extends StateDefault {
        @Override
        public AbstractLoginFragment getLoginFragment() {
            return LoginFragmentNO.getInstance();
        }

        @Override
        public boolean isNOBankId2Enabled() {
            return false;
        }

        @Override
        public boolean isSetPinEnabled() {
            return true;
        }
    }

    /**
     * Implements the interface directly instead of extending StateDefault, so changes to the base
     * strategy never reach DK, FO or NO.
     */
    private static class StateDK implements LoginActivity.State {
        @Override
        public int getMenuResourceId() {
            return R.menu.login_menu;
        }

        @Override
        public AbstractLoginFragment getLoginFragment() {
            final boolean isFingerprintEnabled = FingerprintKeystoreManager.isFingerprintEnabled();
            // The fallback is LoginFragmentDK, the same fragment DEFAULT shows without any
            // fingerprint check.
            if (FingerprintKeystoreManager.getFingerprintStatus() == Status.OK && isFingerprintEnabled) {

                return LoginPinFingerprintFragment.newInstance();
            } else {
                return LoginFragmentDK.newInstance();
            }
        }

        @Override
        public boolean isEnableChangeUser() {
            return !TextUtils.isEmpty(PreferenceUtils.getString(PreferenceKeys.username, null));
        }

        @Override
        public boolean isNOBankId2Enabled() {
            return false;
        }

        @Override
        public boolean isSetPinEnabled() {
            return false;
        }


    }

    /**
     * Behaves the same as the DK strategy, including the LoginFragmentDK fallback, but as a
     * separate class it does not pick up changes made there.
     */
    private static class StateFO implements LoginActivity.State {
        @Override
        public int getMenuResourceId() {
            return R.menu.login_menu;
        }

        @Override
        public AbstractLoginFragment getLoginFragment() {

            final boolean isFingerprintEnabled = FingerprintKeystoreManager.isFingerprintEnabled();
            if (FingerprintKeystoreManager.getFingerprintStatus() == Status.OK && isFingerprintEnabled) {

                return LoginPinFingerprintFragment.newInstance();
            } else {
                return LoginFragmentDK.newInstance();
            }


        }

        @Override
        public boolean isEnableChangeUser() {
            return !TextUtils.isEmpty(PreferenceUtils.getString(PreferenceKeys.username, null));
        }

        @Override
        public boolean isNOBankId2Enabled() {
            return false;
        }

        @Override
        public boolean isSetPinEnabled() {
            return false;
        }

    }

    /**
     * Without usable fingerprint login, the Norwegian login fragment is shown.
     */
    private static class StateNO implements LoginActivity.State {
        @Override
        public int getMenuResourceId() {
            return R.menu.login_menu;
        }

        @Override
        public AbstractLoginFragment getLoginFragment() {
            // Unlike the Eika strategy, the fallback ignores isFlagEnableFingerprintLogin and
            // always requests LoginFragmentNO without a login type.
            final boolean isFingerprintEnabled = FingerprintKeystoreManager.isFingerprintEnabled();
            if (FingerprintKeystoreManager.getFingerprintStatus() == Status.OK && isFingerprintEnabled) {

                return LoginPinFingerprintFragment.newInstance();
            } else {
                return LoginFragmentNO.getInstance();
            }
        }

        @Override
        public boolean isEnableChangeUser() {
            return !TextUtils.isEmpty(PreferenceUtils.getString(PreferenceKeys.username, null));
        }

        @Override
        public boolean isNOBankId2Enabled() {
            return false;
        }

        @Override
        public boolean isSetPinEnabled() {
            return false;
        }

    }
}
