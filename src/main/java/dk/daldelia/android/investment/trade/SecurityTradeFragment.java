/*
 * Drives the screen for buying or selling a security, or for editing an existing order, around one
 * serializable TradeManager that holds the order being built. The manager comes from saved state
 * or is built from the arguments, and a data loader then fetches custodies, accounts, currencies
 * and security details. Each loader result updates the manager and rebuilds the order-type tabs
 * and the visible input rows. Watchers on the quantity, amount and limit price fields push each
 * edit into the manager, and the estimate views multiply price by a unit factor and convert
 * between account and security currency. The toolbar action validates the form, prepares the order
 * through TradeService and hands the result to the host activity's Callback; placeOrder then
 * creates the order or edits the existing one.
 */
package dk.daldelia.android.investment.trade;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.DigitsKeyListener;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextSwitcher;
import android.widget.TextView;

import androidx.appcompat.view.menu.ActionMenuItemView;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.tabs.TabLayout;

import dk.daldelia.android.AbstractResponseListener;
import dk.daldelia.android.AbstractTaskFragment;
import dk.daldelia.android.AbstractTransactionResponseListener;
import dk.daldelia.android.MobilebankApplication;
import dk.daldelia.android.MobilebankConfiguration;
import dk.daldelia.android.account.model.AccountBase;
import dk.daldelia.android.account.model.AccountImpl;
import dk.daldelia.android.account.model.AccountsResponse;
import dk.daldelia.android.currency.CurrencyConverter;
import dk.daldelia.android.currency.model.Currency;
import dk.daldelia.android.integration.RestApiException;
import dk.daldelia.android.investment.DatePickerActivity;
import dk.daldelia.android.investment.HelpActivity;
import dk.daldelia.android.investment.R;
import dk.daldelia.android.investment.helper.ColorHelper;
import dk.daldelia.android.investment.helper.TextSwitcherHelper;
import dk.daldelia.android.investment.helper.TimelinessHelper;
import dk.daldelia.android.investment.integration.TradeService;
import dk.daldelia.android.investment.model.BaseAmount;
import dk.daldelia.android.investment.model.CustodyDetailsModel;
import dk.daldelia.android.investment.model.CustodyModel;
import dk.daldelia.android.investment.model.CustodySecurity;
import dk.daldelia.android.investment.model.Factor;
import dk.daldelia.android.investment.model.OrderDepth;
import dk.daldelia.android.investment.model.OrderType;
import dk.daldelia.android.investment.model.PreOrderDetails;
import dk.daldelia.android.investment.model.PriceLimit;
import dk.daldelia.android.investment.model.Quantity;
import dk.daldelia.android.investment.model.SecurityDetailsModel;
import dk.daldelia.android.investment.model.SecurityExtraDetails;
import dk.daldelia.android.investment.model.SecurityModel;
import dk.daldelia.android.investment.model.Timestamp;
import dk.daldelia.android.investment.model.TradeInputType;
import dk.daldelia.android.investment.model.TradeOrder;
import dk.daldelia.android.investment.model.TradeOrderAction;
import dk.daldelia.android.investment.model.TradeOrderDetails;
import dk.daldelia.android.investment.model.TradeType;
import dk.daldelia.android.investment.model.UnitType;
import dk.daldelia.android.investment.ui.DecimalDigitsInputFilter;
import dk.daldelia.android.investment.ui.DepthGraphAdapter;
import dk.daldelia.android.investment.ui.NumericEditText;
import dk.daldelia.android.model.Amount;
import dk.daldelia.android.model.ExecutionOutputObject;
import dk.daldelia.android.model.StatusMessage;
import dk.daldelia.android.model.enumeration.CurrencyType;
import dk.daldelia.android.util.ObjectMapperUtils;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The many view fields declared further down are bound in setUpViewMembers from onCreateView, so
 * every method that touches them assumes the view has already been created.
 */
public class SecurityTradeFragment extends AbstractTaskFragment {

    /**
     * Extra key under which the custody picker returns the chosen CustodyModel; onActivityResult
     * reads it for REQ_CODE_SELECT_CUSTODY.
     */
    public static final String DATA_INVESTMENT_SELECTED_CUSTODY = "DATA_INVESTMENT_SELECTED_CUSTODY";

    /**
     * Boolean argument: true builds a BUY trade and false a SELL trade when a new TradeManager is
     * created.
     */
    private static final String DATA_INVESTMENT_TRADE_IS_BUY = SecurityTradeFragment.class.getName() + "DATA_INVESTMENT_TRADE_IS_BUY";

    /**
     * Extra key under which the account picker returns the chosen AccountImpl; onActivityResult
     * reads it for REQ_CODE_SELECT_ACCOUNT.
     */
    public static final String DATA_INVESTMENT_SELECTED_ACCOUNT = "DATA_INVESTMENT_SELECTED_ACCOUNT";

    /**
     * Saved-state key for the index of the selected order-type tab, which restoreSavedData maps
     * back to an order type.
     */
    private static final String DATA_CURRENT_TAB_INDEX = SecurityTradeFragment.class.getName() + "DATA_CURRENT_TAB_INDEX";
    /**
     * Saved-state key for the serialized TradeManager, written in onSaveInstanceState and read
     * back first in restoreSavedData.
     */
    private static final String DATA_INVESTMENT_TRADE_MANAGER = SecurityTradeFragment.class.getName() + "DATA_INVESTMENT_SECURITY";
    private static final String DATA_INVESTMENT_SECURITY = SecurityTradeFragment.class.getName() + "DATA_INVESTMENT_SECURITY";
    private static final String DATA_INVESTMENT_SECURITY_DETAILS = SecurityTradeFragment.class.getName() + "DATA_INVESTMENT_SECURITY_DETAILS";
    private static final String DATA_INVESTMENT_SECURITY_EXTRA_DETAILS = SecurityTradeFragment.class.getName() + "DATA_INVESTMENT_SECURITY_EXTRA_DETAILS";
    private static final String DATA_INVESTMENT_CUSTODY_SECURITIES = SecurityTradeFragment.class.getName() + "DATA_INVESTMENT_CUSTODY_SECURITIES";
    private static final String DATA_INVESTMENT_CUSTODY = SecurityTradeFragment.class.getName() + "DATA_INVESTMENT_CUSTODY";
    /**
     * Argument set only by the edit factory; its presence makes onActivityCreated build the
     * manager from the existing order and preset the input fields.
     */
    private static final String DATA_INVESTMENT_TRADE_ORDER_DETAILS = SecurityTradeFragment.class.getName() + "DATA_INVESTMENT_TRADE_ORDER_DETAILS";
    /**
     * Holds a TradeOrderAction name: CREATE from the first two factories and EDIT from the third.
     * onActivityCreated parses it with valueOf, so every factory must set it.
     */
    private static final String DATA_INVESTMENT_TRADE_ACTION = SecurityTradeFragment.class.getName() + "DATA_INVESTMENT_TRADE_ACTION";
    private static final String TAG = SecurityTradeFragment.class.getName();
    /**
     * Unit size for which no "unit size of" hint is shown. It is compared as text with
     * String.valueOf of the security's double unit size, so a unit size of 0.01 matches and hides
     * the hint.
     */
    public static final String DEFAULT_NOMINAL_SIZE = "0.01";

    /**
     * Request codes for the three pickers; onActivityResult switches on them to decide which field
     * the returned data updates.
     */
    private static final int REQ_CODE_SELECT_CUSTODY = 1;
    private static final int REQ_CODE_SELECT_ACCOUNT = 2;
    private static final int REQ_CODE_SELECT_DATE = 3;

    /**
     * Host activity, cast in onAttach; it receives the prepared order, the created order and
     * price-change notices.
     */
    private Callback listener;

    private TabLayout mOrderTypeTabLayout;
    /**
     * Order types shown as tabs: the security's allowed types, narrowed to the edit types or to
     * the custody's trade options.
     */
    private List<OrderType> mEnabledOrderTypes = new ArrayList<>();
    /**
     * Order types the security allows by its trade options, without INSTANT when there is no
     * instant price.
     */
    private List<OrderType> mEnabledOrderTypesSecurity = new ArrayList<>();
    /**
     * Tab label and tag for each order type, filled in onCreateView and looked up by
     * setOrderTypeTabs.
     */
    private Map<OrderType, TabConfig> mOrderTypeTabConfigs;


    /**
     * Custodies from the loader; null until loaded. loadData asks for them only for new orders and
     * only while this is still null.
     */
    private CustodyModel[] mCustodies;
    /**
     * Holdings of this security per custody, from the arguments or saved state. They restrict
     * which custodies can be picked for a sell and give the held quantity used in validation and
     * the available view.
     */
    private CustodySecurity[] mCustodySecurities;
    private AccountImpl[] mAccounts;
    /**
     * Account chosen by the user or selected automatically. Its currency is the target of every
     * conversion, and while it is null the estimated total is not computed.
     */
    private AccountImpl mSelectedAccount;
    /**
     * Exchange data for convertCurrency; while null, every amount is returned unconverted.
     */
    private Currency[] mCurrencies;
    private Toolbar mBottomToolbar;
    /**
     * The single loader for this fragment. A null value makes loadData create a new one, which the
     * retry button relies on.
     */
    private SecurityTradeFragmentDataLoader mSecurityTradeFragmentDataLoader;
    /**
     * Holds all order state. It is restored from saved state or built once in onActivityCreated,
     * and every view update reads it.
     */
    private TradeManager tradeManager;
    /**
     * Order type of the selected tab. It is kept across tab rebuilds so selectOrderTypeTab can
     * select the same type again.
     */
    private OrderType mCurrentTabOrderType;
    /**
     * Replaced by a new converter on every conversion in convertCurrency.
     */
    private CurrencyConverter currencyConverter;
    private View mScrollContainer;
    private View mButtonRetry;

    /**
     * Factory for a new order that starts from a summary SecurityModel. No security details are
     * passed, so loadData asks the loader to fetch them.
     */
    static SecurityTradeFragment newInstance(SecurityModel security, CustodySecurity[] custodySecurities, boolean isBuy, CustodyDetailsModel custody) {
        SecurityTradeFragment fragment = new SecurityTradeFragment();

        Bundle arguments = new Bundle();
        arguments.putSerializable(SecurityTradeFragment.DATA_INVESTMENT_CUSTODY_SECURITIES, custodySecurities);
        arguments.putSerializable(SecurityTradeFragment.DATA_INVESTMENT_SECURITY, security);
        arguments.putSerializable(SecurityTradeFragment.DATA_INVESTMENT_CUSTODY, custody);
        arguments.putBoolean(SecurityTradeFragment.DATA_INVESTMENT_TRADE_IS_BUY, isBuy);
        arguments.putString(DATA_INVESTMENT_TRADE_ACTION, TradeOrderAction.CREATE.name());
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * Factory for a new order whose details are already known. onActivityCreated uses the details
     * as the security and shows them at once, without fetching them again.
     */
    static SecurityTradeFragment newInstance(SecurityDetailsModel securityDetails, SecurityExtraDetails securityExtraDetails, CustodySecurity[] custodySecurities, boolean isBuy, CustodyDetailsModel custody) {
        SecurityTradeFragment fragment = new SecurityTradeFragment();

        Bundle arguments = new Bundle();
        arguments.putSerializable(SecurityTradeFragment.DATA_INVESTMENT_SECURITY_DETAILS, securityDetails);
        arguments.putSerializable(SecurityTradeFragment.DATA_INVESTMENT_SECURITY_EXTRA_DETAILS, securityExtraDetails);
        arguments.putSerializable(SecurityTradeFragment.DATA_INVESTMENT_CUSTODY_SECURITIES, custodySecurities);
        arguments.putSerializable(SecurityTradeFragment.DATA_INVESTMENT_CUSTODY, custody);
        arguments.putBoolean(SecurityTradeFragment.DATA_INVESTMENT_TRADE_IS_BUY, isBuy);
        arguments.putString(DATA_INVESTMENT_TRADE_ACTION, TradeOrderAction.CREATE.name());
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * Factory for editing an order. Only the order is passed: the security comes from the order,
     * buy or sell from its trade type, and no custody holdings are given.
     */
    static SecurityTradeFragment newInstance(TradeOrderDetails tradeOrderDetails) {
        SecurityTradeFragment fragment = new SecurityTradeFragment();

        Bundle arguments = new Bundle();
        arguments.putSerializable(DATA_INVESTMENT_TRADE_ORDER_DETAILS, tradeOrderDetails);
        arguments.putBoolean(DATA_INVESTMENT_TRADE_IS_BUY, TradeType.BUY.equals(tradeOrderDetails.getTradeType()));
        arguments.putString(DATA_INVESTMENT_TRADE_ACTION, TradeOrderAction.EDIT.name());
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement Callback fails here with a ClassCastException.
        listener = (Callback) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.security_trade_fragment, container, false);
        mOrderTypeTabLayout = layout.findViewById(R.id.orderTypeTabLayout);
        // The listener is added before any tab exists; it first fires when selectOrderTypeTab
        // selects a tab after the extra details arrive.
        mOrderTypeTabLayout.addOnTabSelectedListener(onOrderTypeTabSelectedListener);

        // Only these four order types have labels; setOrderTypeTabs looks up a config for each
        // enabled type.
        mOrderTypeTabConfigs = new HashMap<>();
        mOrderTypeTabConfigs.put(OrderType.INSTANT, new TabConfig(getString(R.string.investment_ordertype_instant), OrderType.INSTANT));
        mOrderTypeTabConfigs.put(OrderType.MARKET, new TabConfig(getString(R.string.investment_ordertype_market), OrderType.MARKET));
        mOrderTypeTabConfigs.put(OrderType.ORDER, new TabConfig(getString(R.string.investment_ordertype_order), OrderType.ORDER));
        mOrderTypeTabConfigs.put(OrderType.LIMITORDER, new TabConfig(getString(R.string.investment_ordertype_limit), OrderType.LIMITORDER));
        ImageView helpIcon = layout.findViewById(R.id.helpIcon);

        helpIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = HelpActivity.getLauncherIntent(getActivity(), getResources().getString(R.string.investment_trade_help_body), R.string.investment_trade_help_title);
                startActivity(intent);
            }
        });

        // Binds the view fields here so that they exist before onActivityCreated wires listeners
        // and presets values.
        setUpViewMembers(layout);

        return layout;
    }

    /**
     * Looks up every view the fragment changes later. Both input-type radio buttons are tagged
     * with their TradeInputType, and the check listener reads that tag back.
     */
    private void setUpViewMembers(View layout) {
        mScrollContainer = layout.findViewById(R.id.scrollContainer);
        mButtonRetry = layout.findViewById(R.id.buttonRetry);
        // Retry drops the old loader so loadData builds a new one, and it undoes the visibility
        // changes made by the loader's onError.
        mButtonRetry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSecurityTradeFragmentDataLoader = null;
                loadData();
                mScrollContainer.setVisibility(View.VISIBLE);
                mButtonRetry.setVisibility(View.GONE);
                mBottomToolbar.setVisibility(View.VISIBLE);
            }
        });
        mProgressIndicatorFrame = layout.findViewById(R.id.progressIndicatorFrame);
        mTableRowMinMaxQuantity = layout.findViewById(R.id.tableRowMinMaxQuantity);
        mTableRowExpireDate = layout.findViewById(R.id.tableRowExpireDate);
        mTableRowLimitPrice = layout.findViewById(R.id.tableRowLimitPrice);
        mTableRowInstantPrice = layout.findViewById(R.id.tableRowInstantPrice);
        mTableRowAmount = layout.findViewById(R.id.tableRowAmount);
        mTableRowQuantity = layout.findViewById(R.id.tableRowQuantity);
        mTableRowEstimatedTotalAmount = layout.findViewById(R.id.tableRowEstimatedTotalAmount);
        mTableRowEstimatedQuantity = layout.findViewById(R.id.tableRowEstimatedQuantity);
        mTableRowAvailable = layout.findViewById(R.id.tableRowAvailable);

        mCustodyView = layout.findViewById(R.id.custody);
        mAccountView = layout.findViewById(R.id.account);
        mAvailableAmount = layout.findViewById(R.id.availableAmount);
        mAvailableView = layout.findViewById(R.id.available);
        mAvailableLabelView = layout.findViewById(R.id.availableLabel);
        mLimitPriceView = layout.findViewById(R.id.limitPrice);
        mInstantPriceView = layout.findViewById(R.id.instantPrice);
        mAmountLabelView = layout.findViewById(R.id.amountLabel);
        mAmountView = layout.findViewById(R.id.amount);
        mEstimatedTotalAmountView = layout.findViewById(R.id.estimatedTotalAmount);
        mQuantityView = layout.findViewById(R.id.quantity);
        mEstimatedQuantityView = layout.findViewById(R.id.estimatedQuantity);
        mEstimatedQuantityLabelView = layout.findViewById(R.id.estimatedQuantityLabel);
        mMinQuantityView = layout.findViewById(R.id.quantityMin);
        mMinQuantityLabelView = layout.findViewById(R.id.quantityMinLabel);
        mMaxQuantityView = layout.findViewById(R.id.quantityMax);
        mMaxQuantityLabelView = layout.findViewById(R.id.quantityMaxLabel);
        mMinQuantityViewEstimated = layout.findViewById(R.id.quantityMinEstimated);
        mMinQuantityLabelViewEstimated = layout.findViewById(R.id.quantityMinLabelEstimated);
        mMaxQuantityViewEstimated = layout.findViewById(R.id.quantityMaxEstimated);
        mMaxQuantityLabelViewEstimated = layout.findViewById(R.id.quantityMaxLabelEstimated);
        mExpireDateView = layout.findViewById(R.id.expireDate);
        mQuantityLabelView = layout.findViewById(R.id.quantityLabel);
        mInputTypeRadioGroup = layout.findViewById(R.id.inputTypeRadioGroup);
        mInputTypeQuantityView = mInputTypeRadioGroup.findViewById(R.id.inputTypeQuantity);
        mUnitSizeOfView = layout.findViewById(R.id.unitSizeOf);
        // The tag is what onInputTypeCheckedChangeListener casts to TradeInputType, so every radio
        // button in the group needs one.
        if (mInputTypeQuantityView != null) {
            mInputTypeQuantityView.setTag(TradeInputType.QUANTITY);
        }
        mInputTypeAmountView = mInputTypeRadioGroup.findViewById(R.id.inputTypeAmount);
        if (mInputTypeAmountView != null) {
            mInputTypeAmountView.setTag(TradeInputType.AMOUNT);
        }
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        SecurityModel security = (SecurityModel) getArguments().getSerializable(DATA_INVESTMENT_SECURITY);
        SecurityDetailsModel securityDetails = (SecurityDetailsModel) getArguments().getSerializable(DATA_INVESTMENT_SECURITY_DETAILS);
        SecurityExtraDetails securityExtraDetails = (SecurityExtraDetails) getArguments().getSerializable(DATA_INVESTMENT_SECURITY_EXTRA_DETAILS);
        mCustodySecurities = (CustodySecurity[]) getArguments().getSerializable(DATA_INVESTMENT_CUSTODY_SECURITIES);
        CustodyDetailsModel custody = (CustodyDetailsModel) getArguments().getSerializable(DATA_INVESTMENT_CUSTODY);
        TradeOrderDetails tradeOrderDetails = (TradeOrderDetails) getArguments().getSerializable(DATA_INVESTMENT_TRADE_ORDER_DETAILS);
        TradeOrderAction action = TradeOrderAction.valueOf(getArguments().getString(DATA_INVESTMENT_TRADE_ACTION));
        // Security source in order of priority: the summary argument, then the edited order's
        // security, then the details argument.
        if (security == null && tradeOrderDetails != null) {
            security = tradeOrderDetails.getSecurity();
        }
        if (security == null && securityDetails != null) {
            security = securityDetails;
        }

        // Runs before the manager is built below, which happens only when none was restored.
        // mCurrentTabOrderType, read here, is passed to the manager for a new order.
        restoreSavedData(savedInstanceState);

        // Builds a manager only when none was restored. An edit builds it from the existing order;
        // a new order starts with quantity input and the restored tab type, which may be null.
        if (tradeManager == null && tradeOrderDetails != null) {
            tradeManager = new TradeManager(tradeOrderDetails);
        } else if (tradeManager == null) {
            boolean isBuy = getArguments().getBoolean(DATA_INVESTMENT_TRADE_IS_BUY);
            tradeManager = new TradeManager(custody, security, securityDetails, securityExtraDetails, mCurrentTabOrderType, isBuy ? TradeType.BUY : TradeType.SELL, TradeInputType.QUANTITY, action);
        }

        TextSwitcherHelper.configureSubViews(findViewById(R.id.factor), R.style.ListText_MultiLine_Secondary, 14);

        setSecurityHeader();

        mCustodyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectCustody();
            }
        });

        mAccountView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectAccount();
            }
        });

        // The numeric watchers registered here feed every later edit of these fields into the
        // trade manager.
        if (mQuantityView != null) {
            mQuantityView.addNumericValueChangedListener(mOnQuantityChangeListener);
        }

        if (mAmountView != null) {
            mAmountView.addNumericValueChangedListener(mOnAmountChangeListener);
        }

        if (mLimitPriceView != null) {
            mLimitPriceView.addNumericValueChangedListener(mOnLimitPriceChangeListener);
        }

        // TYPE_NULL keeps the keyboard away, so the expiry date can only be set through the date
        // picker opened on click.
        if (mExpireDateView != null) {
            mExpireDateView.setInputType(InputType.TYPE_NULL);
            mExpireDateView.setOnClickListener(new OpenDatePickerClickListener());
        }

        if (tradeOrderDetails != null) { //Pre-set values if editing existing order
            // A market order being edited shows its remaining quantity, and both the quantity
            // field and the switch to amount input are locked.
            if (tradeManager.isMarket()) {
                mQuantityView.setText(tradeOrderDetails.getTradeStatistics().getRemaining().getLocalizedQuantity());
                mInputTypeRadioGroup.check(R.id.inputTypeQuantity);
                mInputTypeQuantityView.setSelected(true);
                mQuantityView.setEnabled(false);
                mInputTypeAmountView.setEnabled(false);
            } else if (tradeManager.isLimitOrder() || tradeManager.isOrder()) {
                // Limit and plain orders restore whichever value the order was entered by: the
                // remaining quantity, or the order amount.
                if (tradeManager.isQuantityInput()) {
                    mQuantityView.setText(tradeOrderDetails.getTradeStatistics().getRemaining().getLocalizedQuantity());
                    mInputTypeRadioGroup.check(R.id.inputTypeQuantity);
                    mInputTypeQuantityView.setSelected(true);
                } else {
                    mAmountView.setText(tradeOrderDetails.getOrderAmount().getAmount().getLocalizedValue());
                    mInputTypeRadioGroup.check(R.id.inputTypeAmount);
                    mInputTypeAmountView.setSelected(true);
                }
            }
            // Limit and market orders also carry a limit price and, when present, an expiry date.
            if (tradeManager.isLimitOrder() || tradeManager.isMarket()) {
                String formattedPrice = getFormattedPrice(tradeOrderDetails.getOrderAmount().getPrice());
                mLimitPriceView.setText(formattedPrice);
                if (tradeOrderDetails.getExpiration() != null) {
                    mExpireDateView.setText(tradeOrderDetails.getExpiration().getDisplayValue());
                }
            }
        } else {
            // A new order starts with quantity input, which matches the QUANTITY input type given
            // to a new manager.
            mInputTypeRadioGroup.check(R.id.inputTypeQuantity);
        }
        // The listener is set after the preset checks, so those checks do not call updateInputType
        // or updateViews.
        mInputTypeRadioGroup.setOnCheckedChangeListener(onInputTypeCheckedChangeListener);

        // Details passed as arguments are shown at once; otherwise onSecurityDetailsLoaded shows
        // them when they arrive.
        if (securityDetails != null) {
            displayDetails();
        }

        // Does nothing until extra details exist; the loader's extra-details callback calls it
        // again.
        updateTabs();
        setupBottomToolbar();
        loadData();
    }

    /**
     * Rebuilds a decimal from the unscaled value and scale and formats it with 2 to 7 decimals;
     * for example value 12345 with scale 2 becomes 123.45. A null amount gives null.
     */
    private String getFormattedPrice(BaseAmount amount) {
        if (amount == null) {
            return null;
        }

        return getBankConfiguration().formatAmount(new BigDecimal(BigInteger.valueOf(amount.getValue()), amount.getScale()), 2, 7);
    }


    @Override
    public void onResume() {
        super.onResume();
        // A loader still running when the fragment resumes gets its progress indicator back.
        if (mSecurityTradeFragmentDataLoader != null && mSecurityTradeFragmentDataLoader.isRunning()) {
            showProgressIndicator();
        }
    }

    private void loadData() {
        // Creates the loader only once. It fetches the details only when they are missing, and
        // custodies only for a new order that has none yet.
        if (mSecurityTradeFragmentDataLoader == null) {

            mSecurityTradeFragmentDataLoader = SecurityTradeFragmentDataLoader.createLoader(
                    tradeManager.getSecurity(),
                    this,
                    mLoaderListener,
                    tradeManager.getSecurityDetails() == null,
                    !tradeManager.isEdit() && mCustodies == null
            );
        }
    }
    private void updateTabs() {
        // Tabs depend on the extra details' trade options, so nothing is built before they are
        // loaded.
        if (tradeManager.getSecurityExtraDetails() != null) {
            determineEnabledOrderTypesForSecurity();
            setOrderTypeTabs();
        }
    }

    /**
     * Copies the security's trade options and drops INSTANT when the extra details carry no
     * instant price.
     */
    private void determineEnabledOrderTypesForSecurity() {
        mEnabledOrderTypesSecurity = new ArrayList<>();
        SecurityExtraDetails securityExtraDetails = tradeManager.getSecurityExtraDetails();
        List<OrderType> allowedOrderTypes = securityExtraDetails.getTradeOptions();
        mEnabledOrderTypesSecurity.addAll(allowedOrderTypes);

        if (securityExtraDetails.getInstantPrice() == null) {
            mEnabledOrderTypesSecurity.remove(OrderType.INSTANT);
        }
    }

    /**
     * Rebuilds all tabs. An edit keeps only the types the order may change to and forces the
     * current type to the order's type; a new order is narrowed to the custody's trade options
     * when it has any. Tabs are added unselected so that selectOrderTypeTab does the one
     * selection.
     */
    private void setOrderTypeTabs() {
        mOrderTypeTabLayout.removeAllTabs();
        mEnabledOrderTypes = new ArrayList<>(mEnabledOrderTypesSecurity);

        if (tradeManager.isEdit()) {
            mEnabledOrderTypes.retainAll(tradeManager.getOrderTypesForEdit());
            mCurrentTabOrderType = tradeManager.getOrderType();
        } else if (tradeManager.hasCustodyTradeOptions()) {
            mEnabledOrderTypes.retainAll(tradeManager.getCustodyTradeOptions());
        }


        for (OrderType orderType : mEnabledOrderTypes) {
            TabConfig tabConfig = mOrderTypeTabConfigs.get(orderType);
            mOrderTypeTabLayout.addTab(mOrderTypeTabLayout.newTab()
                    .setText(tabConfig.getText())
                    .setTag(tabConfig.getOrderType()), false);
        }

        selectOrderTypeTab();
    }

    /**
     * Selects the remembered type if it is still enabled, otherwise the first tab, and records
     * that tab's type. Selecting a freshly added tab fires onTabSelected, which updates the
     * manager and the views.
     */
    private void selectOrderTypeTab() {

        if (mCurrentTabOrderType != null && mEnabledOrderTypes.contains(mCurrentTabOrderType)) {
            for (int i = 0; i < mOrderTypeTabLayout.getTabCount(); i++) {
                TabLayout.Tab tab = mOrderTypeTabLayout.getTabAt(i);
                // Each order type appears in at most one tab, so at most one tab matches.
                if (tab.getTag().equals(mCurrentTabOrderType)) {
                    tab.select();
                }
            }
        } else if (mOrderTypeTabLayout.getTabCount() > 0) {
            TabLayout.Tab pos0Tab = mOrderTypeTabLayout.getTabAt(0);
            pos0Tab.select();
            mCurrentTabOrderType = (OrderType) pos0Tab.getTag();
        }
    }

    /**
     * Brings visibility, enabled state and input rules in line with the manager. It returns early
     * until both details and extra details are loaded, because several rows depend on them.
     */
    private void updateViews() {
        SecurityDetailsModel securityDetails = tradeManager.getSecurityDetails();
        SecurityExtraDetails securityExtraDetails = tradeManager.getSecurityExtraDetails();
        if (securityDetails == null || securityExtraDetails == null) {
            return;
        }

        // An edited order keeps its custody. A sell held in exactly one custody selects and locks
        // that custody; any other case leaves the custody selectable.
        if (tradeManager.isEdit()) {
            updateCustodyView();
            mCustodyView.setEnabled(false);
            if (tradeManager.isMarket()) {
                // While editing a market order the limit price is the last editable field, because
                // the expiry date is disabled.
                mLimitPriceView.setImeOptions(EditorInfo.IME_ACTION_DONE);
                mExpireDateView.setEnabled(false);
            }
        } else if (tradeManager.isSell()) {
            if (mCustodySecurities != null && mCustodySecurities.length == 1) {
                updateTradeOrderCustody(mCustodySecurities[0].getDeposit());
                updateCustodyView();
                mCustodyView.setEnabled(false);
            } else {
                mCustodyView.setEnabled(true);
            }
        } else {
            mCustodyView.setEnabled(true);
        }
        // The min and max rows come in two sets: the plain set for quantity input and the
        // estimated set for amount input, so only one set shows at a time.
        showOrHide(tradeManager.showMinMaxQuantities() && tradeManager.isQuantityInput(), mTableRowMinMaxQuantity);
        showOrHide(tradeManager.showMinQuantity() && tradeManager.isQuantityInput(), mMinQuantityLabelView);
        showOrHide(tradeManager.showMinQuantity() && tradeManager.isQuantityInput(), mMinQuantityView);
        showOrHide(tradeManager.showMaxQuantity() && tradeManager.isQuantityInput(), mMaxQuantityLabelView);
        showOrHide(tradeManager.showMaxQuantity() && tradeManager.isQuantityInput(), mMaxQuantityView);
        showOrHide(tradeManager.showMinQuantity() && tradeManager.isAmountInput(), mMinQuantityLabelViewEstimated);
        showOrHide(tradeManager.showMinQuantity() && tradeManager.isAmountInput(), mMinQuantityViewEstimated);
        showOrHide(tradeManager.showMaxQuantity() && tradeManager.isAmountInput(), mMaxQuantityLabelViewEstimated);
        showOrHide(tradeManager.showMaxQuantity() && tradeManager.isAmountInput(), mMaxQuantityViewEstimated);
        showOrHide(tradeManager.showAvailable(), mTableRowAvailable);

        // When the limit price row is shown, its current value is pushed into the manager so that
        // the order carries the visible price.
        if (tradeManager.showLimitPrice()) {
            tradeManager.updatePrice(mLimitPriceView.getNumericValue());
            showView(mTableRowLimitPrice);
        } else {
            hideView(mTableRowLimitPrice);
        }


        showOrHide(tradeManager.showExpireDate(), mTableRowExpireDate);

        // For instant orders the price limit supplies the price and the min and max quantities.
        // Both min/max sets get the values, and isQuantityTooHigh and isQuantityTooLow read them
        // back.
        if (tradeManager.showInstantPrice()) {
            PriceLimit instantPriceDetails = tradeManager.getPriceLimit();
            if (instantPriceDetails != null) {
                mInstantPriceView.setText(instantPriceDetails.getValue().getLocalizedValueWithCurrency());
                tradeManager.updatePrice(instantPriceDetails.getValue());
                mMaxQuantityView.setText(instantPriceDetails.getMaximum().getLocalizedQuantity());
                mMaxQuantityViewEstimated.setText(instantPriceDetails.getMaximum().getLocalizedQuantity());
                mMinQuantityView.setText(instantPriceDetails.getMinimum().getLocalizedQuantity());
                mMinQuantityViewEstimated.setText(instantPriceDetails.getMinimum().getLocalizedQuantity());
            }
            showView(mTableRowInstantPrice);
        } else {
            hideView(mTableRowInstantPrice);
        }

        showOrHide(tradeManager.showAmountInput(), mTableRowAmount);
        showOrHide(tradeManager.showQuantityInput(), mTableRowQuantity);
        showOrHide(tradeManager.showEstimatedTotalAmount(), mTableRowEstimatedTotalAmount);
        showOrHide(tradeManager.showEstimatedQuantity(), mTableRowEstimatedQuantity);

        // Nominal quantities accept decimals limited to the unit size's scale: a unit size of 0.01
        // has scale 2, so two decimals are allowed. A text that cannot be parsed falls back to 2.
        if (tradeManager.isNominal()) {
            mQuantityLabelView.setText(getString(R.string.investment_nominalamount));
            mQuantityView.setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL);
            mQuantityView.setMaxLines(1);
            String unitSize = String.valueOf(securityExtraDetails.getUnitSize());
            int numUnitSizeDecimals;
            try {
                numUnitSizeDecimals = new BigDecimal(unitSize).scale();
            } catch (NumberFormatException e) {
                numUnitSizeDecimals = 2;
            }
            // The unit-size hint appears only for quantity input with a unit size other than the
            // default; a unit size of 1000 would show the hint with "1000".
            if (tradeManager.isQuantityInput() && !DEFAULT_NOMINAL_SIZE.equals(unitSize)) {
                String formattedUnitSize = getBankConfiguration().formatAmount(new BigDecimal(securityExtraDetails.getUnitSize()), 0, 7);
                mUnitSizeOfView.setText(getString(R.string.investment_trade_unitsize_of) + " " + formattedUnitSize);
                mUnitSizeOfView.setVisibility(View.VISIBLE);
            } else {
                mUnitSizeOfView.setVisibility(View.GONE);
            }
            mQuantityView.setFilters(new InputFilter[] {  new InputFilter.LengthFilter(18), new DecimalDigitsInputFilter(numUnitSizeDecimals) } );
            mQuantityView.setKeyListener(DigitsKeyListener.getInstance("0123456789., "));
            mInputTypeQuantityView.setText(R.string.investment_nominalamount);
        } else {
            mUnitSizeOfView.setVisibility(View.GONE);
            mQuantityLabelView.setText(getString(R.string.investment_quantity));
            mQuantityView.setInputType(InputType.TYPE_CLASS_NUMBER);
            mQuantityView.setMaxLines(1);
            mQuantityView.setFilters(new InputFilter[] {  new InputFilter.LengthFilter(15) } );
            mQuantityView.setKeyListener(DigitsKeyListener.getInstance("0123456789"));
            mInputTypeQuantityView.setText(R.string.investment_quantity);
        }

        // The radio button's label may have just changed, so it is laid out again to fit the new
        // text.
        mInputTypeQuantityView.requestLayout();

        updateAvailable();
        updateEstimates();
    }

    /**
     * Quantity held in the selected custody, or null when there is no custody or no holding in it.
     */
    private Quantity getHeldQuantity() {
        CustodySecurity custodySecurity = findCustodySecurity();
        return custodySecurity != null ? custodySecurity.getQuantity() : null;
    }

    /**
     * Finds the holding whose deposit id matches the manager's custody id, taking the first match.
     */
    private CustodySecurity findCustodySecurity() {
        if (mCustodySecurities != null && tradeManager.getCustody() != null) {
            for (CustodySecurity security : mCustodySecurities) {
                if (security.getDeposit().getId().equals(tradeManager.getCustody().getId())) {
                    return security;
                }
            }
        }
        return null;
    }

    private void showOrHide(boolean show, View view) {
        if (show) {
            showView(view);
        } else {
            hideView(view);
        }
    }

    private EditText mCustodyView;
    private EditText mAccountView;
    private TextView mAvailableLabelView;
    private TextView mAvailableView;
    private TextView mAvailableAmount;

    private NumericEditText mLimitPriceView;
    private TextView mEstimatedQuantityLabelView;
    private TextView mEstimatedQuantityView;

    private NumericEditText mInstantPriceView;
    private NumericEditText mAmountView;
    private TextView mAmountLabelView;
    private TextView mEstimatedTotalAmountView;
    private NumericEditText mQuantityView;
    /**
     * Filled from the instant price limit and read as numbers by the too-high and too-low checks
     * in validation.
     */
    private NumericEditText mMinQuantityView;
    private NumericEditText mMaxQuantityView;
    private TextView mMinQuantityLabelView;
    private TextView mMaxQuantityLabelView;

    /**
     * Estimated variants of the min and max views, shown instead of the plain ones when the user
     * enters an amount.
     */
    private NumericEditText mMinQuantityViewEstimated;
    private NumericEditText mMaxQuantityViewEstimated;
    private TextView mMinQuantityLabelViewEstimated;
    private TextView mMaxQuantityLabelViewEstimated;

    private EditText mExpireDateView;
    private TextView mQuantityLabelView;
    private RadioGroup mInputTypeRadioGroup;
    private RadioButton mInputTypeQuantityView;
    private RadioButton mInputTypeAmountView;
    private View mProgressIndicatorFrame;

    private TextView mUnitSizeOfView;


    /**
     * Table rows that updateViews shows or hides according to the manager's order type and input
     * type.
     */
    private View mTableRowLimitPrice;
    private View mTableRowInstantPrice;
    private View mTableRowEstimatedTotalAmount;
    private View mTableRowEstimatedQuantity;
    private View mTableRowQuantity;
    private View mTableRowAmount;
    private View mTableRowAvailable;
    private View mTableRowMinMaxQuantity;
    private View mTableRowExpireDate;

    /**
     * Moves the manager to the selected order type. A null tag becomes UNKNOWN for the manager but
     * is stored as is in mCurrentTabOrderType.
     */
    private final TabLayout.OnTabSelectedListener onOrderTypeTabSelectedListener = new TabLayout.OnTabSelectedListener() {

        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            OrderType selectedOrderType = (OrderType) tab.getTag();
            if (selectedOrderType == null) {
                selectedOrderType = OrderType.UNKNOWN;
            }

            // The type must be updated before updateViews, because every visibility decision there
            // reads it.
            tradeManager.updateOrderType(selectedOrderType);

            mCurrentTabOrderType = (OrderType) tab.getTag();
            // INSTANT orders take their price from the instant price field; every other type uses
            // the limit price field.
            switch (selectedOrderType) {
                case INSTANT:
                    updateTradeOrderPrice(mInstantPriceView.getNumericValue());
                    break;
                case MARKET:
                case ORDER:
                case LIMITORDER:
                case UNKNOWN:
                default:
                    updateTradeOrderPrice(mLimitPriceView.getNumericValue());
            }
            updateViews();
        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {

        }

        @Override
        public void onTabReselected(TabLayout.Tab tab) {
        }
    };

    /**
     * The estimated total is recalculated only while the user types in the quantity field (it has
     * focus), and each change clears any validation error. Clearing the field sets the quantity to
     * zero and blanks the estimate.
     */
    protected NumericEditText.NumericValueWatcher mOnQuantityChangeListener = new NumericEditText.NumericValueWatcher() {
        @Override
        public void onChanged(double value) {
            Log.d(TAG, "Quantity changed: " + value);
            if (getActivity().getCurrentFocus() == mQuantityView) {
                updateEstimatedTotalAmountView();
            }
            mQuantityView.setError(null);
            updateTradeOrderQuantity(value);
        }

        @Override
        public void onCleared() {
            updateTradeOrderQuantity(0.0);
            mEstimatedTotalAmountView.setText("");
        }

    };

    /**
     * Mirrors the quantity watcher for amount input: the estimated quantity is recalculated while
     * the field has focus, and clearing the field sets the amount to zero.
     */
    protected NumericEditText.NumericValueWatcher mOnAmountChangeListener = new NumericEditText.NumericValueWatcher() {
        @Override
        public void onChanged(double value) {
            Log.d(TAG, "Amount changed to " + value);
            if (getActivity().getCurrentFocus() == mAmountView) {
                updateEstimatedQuantityView();
            }
            mAmountView.setError(null);
            updateTradeOrderAmount(value);
        }

        @Override
        public void onCleared() {
            updateTradeOrderAmount(0.0);
            mEstimatedQuantityView.setText("");
        }
    };

    /**
     * A typed limit price refreshes the available value and the estimates that depend on the
     * price. Clearing sets the price to zero and refreshes the estimates even without focus.
     */
    protected NumericEditText.NumericValueWatcher mOnLimitPriceChangeListener = new NumericEditText.NumericValueWatcher() {
        @Override
        public void onChanged(double value) {
            Log.d(TAG, "Price changed to " + value);
            if (getActivity().getCurrentFocus() == mLimitPriceView) {
                updateAvailable();
                updateEstimates();
            }
            mLimitPriceView.setError(null);
            updateTradeOrderPrice(value);

        }

        @Override
        public void onCleared() {
            updateTradeOrderPrice(0.0);
            updateEstimates();
        }
    };


    /**
     * Receives each loader result and updates the manager and views; it also drives the progress
     * indicator and the retry state.
     */
    private final SecurityTradeFragmentDataLoader.SecurityTradeFragmentDataLoaderListener mLoaderListener = new SecurityTradeFragmentDataLoader.SecurityTradeFragmentDataLoaderListener() {
        @Override
        public void onCustodiesLoaded(CustodyModel[] custodies) {
            // With no custody chosen, a single loaded custody is selected and locked. A custody
            // that is already set, from an edit or restored state, is locked too. Both paths
            // refresh the custody view, the account and the tabs.
            mCustodies = custodies;
            if (tradeManager.getCustody() == null) {
                if (mCustodies != null && mCustodies.length == 1) {
                    updateTradeOrderCustody(mCustodies[0]);
                    mCustodyView.setEnabled(false);
                    updateCustodyViewAndTabs();
                }
            } else {
                mCustodyView.setEnabled(false);
                updateCustodyViewAndTabs();
            }

        }

        @Override
        public void onAccountsLoaded(AccountsResponse accountsResponse) {
            if (accountsResponse != null) {
                mAccounts = accountsResponse.getAccounts();
                if (mAccounts != null && mAccounts.length == 1 && mSelectedAccount == null) {
                    mSelectedAccount = mAccounts[0];
                    updateTradeOrderAccount(mSelectedAccount);
                    updateViews();
                }
                setAccount();
            }
        }

        @Override
        public void onCurrenciesLoaded(Currency[] currencies) {
            // A null result keeps any earlier currencies.
            if (currencies != null) {
                mCurrencies = currencies;
            }
        }

        @Override
        public void onSecurityDetailsLoaded(SecurityDetailsModel securityDetails) {
            tradeManager.setSecurityDetails(securityDetails);
            displayDetails();
            updateViews();
        }

        @Override
        public void onSecurityExtraDetailsLoaded(SecurityExtraDetails securityExtraDetails) {
            tradeManager.updateSecurityExtraDetails(securityExtraDetails);
            if (tradeManager.isInstant()) {
                tradeManager.setInstantPriceOnOrder();

                PriceLimit priceLimit = tradeManager.getPriceLimit();
                if (priceLimit != null) {
                    mInstantPriceView.setText(priceLimit.getValue().getLocalizedValueWithCurrency());
                }
            }
            updateTabs();
            updateViews();
            adjustBottomToolbar();
        }

        @Override
        public void onDone() {
            hideProgressIndicator();
        }

        @Override
        public void onPreExecute() {
            showProgressIndicator();
        }

        @Override
        public void onError() {
            mScrollContainer.setVisibility(View.GONE);
            mBottomToolbar.setVisibility(View.GONE);
            mButtonRetry.setVisibility(View.VISIBLE);
        }
    };


    /**
     * Also restores the custody securities and the tab position. The position maps to an order
     * type only if a tab exists at that index when this runs; otherwise the order type of the
     * restored trade manager is used.
     */
    private void restoreSavedData(Bundle savedInstanceState) {
        // Runs only on re-creation. The restored manager may be null, in which case
        // onActivityCreated builds a new one.
        if (savedInstanceState != null) {
            tradeManager = (TradeManager) savedInstanceState.getSerializable(DATA_INVESTMENT_TRADE_MANAGER);
            if (savedInstanceState.containsKey(DATA_INVESTMENT_CUSTODY_SECURITIES)) {
                mCustodySecurities = (CustodySecurity[]) savedInstanceState.getSerializable(DATA_INVESTMENT_CUSTODY_SECURITIES);
            }
            if (savedInstanceState.containsKey(DATA_CURRENT_TAB_INDEX)) {
                int position = savedInstanceState.getInt(DATA_CURRENT_TAB_INDEX);
                if (mOrderTypeTabLayout.getTabCount() > position && position >= 0) {
                    mCurrentTabOrderType = (OrderType) mOrderTypeTabLayout.getTabAt(position).getTag();
                } else if (tradeManager != null) {
                    mCurrentTabOrderType = tradeManager.getOrderType();
                }
            }
        }
    }

    /**
     * Saves the whole manager and the holdings. With no tab selected the saved position is -1, so
     * restoring falls back to the manager's order type.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(DATA_INVESTMENT_TRADE_MANAGER, tradeManager);
        outState.putSerializable(DATA_INVESTMENT_CUSTODY_SECURITIES, mCustodySecurities);
        outState.putInt(DATA_CURRENT_TAB_INDEX, mOrderTypeTabLayout.getSelectedTabPosition());
    }

    /**
     * Switches between quantity and amount input. Both current field values are pushed so that the
     * manager holds the value for the new input type, then the views are rebuilt.
     */
    private final RadioGroup.OnCheckedChangeListener onInputTypeCheckedChangeListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            RadioButton checkedRadioButton = group.findViewById(checkedId);
            TradeInputType selectedInputType = (TradeInputType) checkedRadioButton.getTag();
            tradeManager.updateInputType(selectedInputType);
            tradeManager.updateAmount(mAmountView.getNumericValue());
            tradeManager.updateQuantity(mQuantityView.getNumericValue());
            updateViews();
        }
    };


    /**
     * For a sell it shows the held quantity, or for amount input its value: quantity × price ×
     * factor, converted to the account currency. For example 10 held at price 250 with factor 1
     * gives 2500. For a buy only the label changes.
     */
    private void updateAvailable() {
        if (tradeManager.isSell()) {
            Quantity quantity = getHeldQuantity();
            if (quantity != null) {
                if (tradeManager.isAmountInput()) {
                    double estimatedAmount = quantity.getQuantity() * getPriceForCalculation();
                    CurrencyType accountCurrencyType = getSelectedAccountCurrencyType();
                    CurrencyType paperCurrencyType = tradeManager.getSecurity().getValue().getCurrency();
                    // The conversion runs only when the account's currency differs from the
                    // security's currency.
                    if (accountCurrencyType != paperCurrencyType) {
                        estimatedAmount = convertCurrency(estimatedAmount, paperCurrencyType, accountCurrencyType);
                    }
                    mAvailableLabelView.setText(R.string.investment_trade_available_sell_amount);
                    mAvailableView.setText(getBankConfiguration().formatAmount(new BigDecimal(estimatedAmount)));
                } else if (tradeManager.isQuantityInput()) {
                    mAvailableLabelView.setText(R.string.investment_trade_available_sell_quantity);
                    mAvailableView.setText(quantity.getLocalizedQuantity());
                }
            } else {
                mAvailableLabelView.setText(R.string.investment_trade_available);
                mAvailableView.setText("-");
            }
        } else {
            if (tradeManager.isQuantityInput()) {
                mAvailableLabelView.setText(R.string.investment_trade_available_buy_quantity);
            } else {
                mAvailableLabelView.setText(R.string.investment_trade_available_buy_amount);
            }
        }
    }

    private void updateEstimates() {
        if (tradeManager.showAmountInput()) {
            updateEstimatedQuantityView();
        }
        if (tradeManager.showQuantityInput()) {
            updateEstimatedTotalAmountView();
        }
    }

    /**
     * Header from the summary security; displayDetails later overwrites it from the details.
     */
    private void setSecurityHeader() {
        if (tradeManager.getSecurity() == null) {
            return;
        }
        setText(R.id.securityName, tradeManager.getSecurity().getName());
        setText(R.id.isin, tradeManager.getSecurity().getIsin());
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * For a sell with known holdings, only custodies that hold the security are offered; otherwise
     * the loaded custodies are offered, which may still be null.
     */
    private void selectCustody() {
        CustodyModel[] custodies = mCustodies;
        if (tradeManager.isSell() && mCustodySecurities != null) {
            List<CustodyModel> tradableDeposits = new ArrayList<>();
            for (CustodySecurity custodySecurity : mCustodySecurities) {
                tradableDeposits.add(custodySecurity.getDeposit());
            }
            custodies = tradableDeposits.toArray(new CustodyModel[tradableDeposits.size()]);
        }

        Intent intent = new Intent(CustodyListActivity.getLauncherIntent(getActivity(), custodies, tradeManager.getCustody()));
        startActivityForResult(intent, REQ_CODE_SELECT_CUSTODY);
    }

    /**
     * Opens the account picker with the loaded accounts and the current selection marked.
     */
    private void selectAccount() {
        Intent intent = new Intent(AccountListActivity.getLauncherIntent(getActivity(), mAccounts, mSelectedAccount));
        startActivityForResult(intent, REQ_CODE_SELECT_ACCOUNT);
    }

    /**
     * Fills the price header, change, timeliness, update time and depth chart from the details. A
     * new order also gets the current price as its initial limit price, while an edit keeps the
     * order's own price.
     */
    private void displayDetails() {
        SecurityDetailsModel securityDetails = tradeManager.getSecurityDetails();
        if (securityDetails == null) {
            return;
        }
        setText(R.id.securityName, securityDetails.getName());
        setText(R.id.isin, securityDetails.getIsin());
        if (securityDetails.getValue() != null) {
            setText(R.id.price, securityDetails.getValue().getLocalizedValueWithCurrency());
            if (mLimitPriceView != null && !tradeManager.isEdit()) {
                String formattedPrice = getFormattedPrice(BaseAmount.fromAmount(securityDetails.getValue()));
                mLimitPriceView.setText(formattedPrice);
            }
        }


        // Stays 0 when there is no intraday change, and that color is given to the timeliness
        // drawable.
        Integer color = 0;
        TextSwitcher switcher = (TextSwitcher) findViewById(R.id.factor);

        if (securityDetails.getIntradayChange() != null) {
            Factor factor = securityDetails.getIntradayChange().getFactor();
            if (switcher != null) {
                switcher.setText(factor.getLocalizedWithPercent());
                ColorHelper.setTextColor(getActivity(), switcher, factor.getFactor());
            }
            color = ColorHelper.getFactorColor(getActivity(), factor);
        }

        ImageView view = (ImageView) findViewById(R.id.timelinessIndicator); // optional
        if (view != null) {
            Drawable timelinessDrawable = TimelinessHelper.getTimelinessDrawable(getContext(), securityDetails.getDelay(), color);
            view.setImageDrawable(timelinessDrawable);
        }

        setText(R.id.timeliness, TimelinessHelper.getTimelinessText(getContext(), securityDetails.getDelay()));


        // When both timestamps exist, the last traded time overwrites the last updated time in the
        // same view.
        if (securityDetails.getLastUpdated() != null) {
            setText(R.id.updated, securityDetails.getLastUpdated().getDisplayValue());
        }
        if (securityDetails.getLastTraded() != null) {
            setText(R.id.updated, securityDetails.getLastTraded().getDisplayValue());
        }

        updateChart();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Scales the depth chart to the largest bid or ask quantity over all levels; bids of 100 and
     * 300 with an ask of 200 give a max of 300. It adds one row per depth level.
     */
    private void updateChart() {
        SecurityDetailsModel securityDetails = tradeManager.getSecurityDetails();
        if (securityDetails != null && securityDetails.getOrderDepth() != null) {
            DepthGraphAdapter adapter = new DepthGraphAdapter(getActivity(), securityDetails.getOrderDepth());
            double max = 0.0;
            double maxAsk = 0.0;
            double maxBid = 0.0;
            for (int i = 0; i < securityDetails.getOrderDepth().size(); i++) {
                OrderDepth depth = securityDetails.getOrderDepth().get(i);
                double bidQuantity = depth.getBid().getQuantity().getQuantity();
                if (bidQuantity > maxBid) {
                    maxBid = bidQuantity;
                }
                double askQuantity = depth.getAsk().getQuantity().getQuantity();
                if (askQuantity > maxAsk) {
                    maxAsk = askQuantity;
                }
            }
            max = Math.max(maxAsk, maxBid);
            adapter.setDepthGraphMax(max);

            View chart = findViewById(R.id.marketDepthChart);
            if (chart != null) {
                LinearLayout graphLayout = (LinearLayout) chart;
                graphLayout.removeAllViews();
                for (int i = 0; i < securityDetails.getOrderDepth().size(); i++) {
                    graphLayout.addView(adapter.getView(i, null, graphLayout));
                }
            }
        }
    }


    /**
     * Runs every check rather than stopping at the first, so each invalid field gets its error.
     * Several quantity checks can set an error on the same field, and the last one set is shown.
     */
    private boolean validateTradeOrder() {
        // The order is prepared first so that the manager's emptiness and validity checks see its
        // final state.
        tradeManager.prepareTradeOrder();

        boolean validationSucceeded = true;
        if (tradeManager.isEmptyCustody()) {
            validationSucceeded = false;
            mCustodyView.setError(getResources().getString(R.string.investment_trade_chooseCustody));
        }
        if (tradeManager.isEmptyAccount()) {
            validationSucceeded = false;
            mAccountView.setError(getResources().getString(R.string.investment_trade_chooseAccount));
        }

        // Quantity input is checked for zero, range, unit size and holding; amount input is
        // checked only by the manager's amount rule.
        if (tradeManager.isQuantityInput()) {
            if (tradeManager.isEmptyQuantity()) {
                validationSucceeded = false;
                mQuantityView.setError(getResources().getString(R.string.investment_trade_error_quantity_zero));
                mQuantityView.requestFocus();
            }

            // The too-high and too-low checks apply only to instant orders, against the price
            // limit values shown in the min and max views.
            if (isQuantityTooHigh()) {
                validationSucceeded = false;
                mQuantityView.setError(getResources().getString(R.string.investment_quantity_toohigh));
                mQuantityView.requestFocus();
            }

            if (isQuantityTooLow()) {
                validationSucceeded = false;
                mQuantityView.setError(getResources().getString(R.string.investment_quantity_toolow));
                mQuantityView.requestFocus();
            }
            // A nominal quantity must be a whole multiple of the unit size.
            if (tradeManager.isNominal() && !isDivisibleByUnitSize()) {
                validationSucceeded = false;
                mQuantityView.setError(getResources().getString(R.string.investment_quantity_doesnotfitunitsize));
                mQuantityView.requestFocus();
            }
            // A sell cannot exceed the quantity held in the chosen custody; with no known holding
            // this check passes.
            if (tradeManager.isSell()) {
                Quantity heldQuantity = getHeldQuantity();
                if ((heldQuantity != null && isQuantityGreaterThanHeld(heldQuantity.getQuantity()))) {
                    validationSucceeded = false;
                    mQuantityView.setError(getResources().getString(R.string.investment_quantity_toohigh));
                    mQuantityView.requestFocus();
                }
            }
        } else if (!tradeManager.isValidAmount()) {
            validationSucceeded = false;
            mAmountView.setError(getResources().getString(R.string.investment_trade_amount_error));
        }
        // The limit price and expiry are checked for every order type; the manager decides whether
        // they matter for the current type.
        if (!tradeManager.isValidLimitPrice()) {
            validationSucceeded = false;
            mLimitPriceView.setError(getResources().getString(R.string.investment_trade_limitprice_error));
        }
        if (!tradeManager.isValidExpireDate()) {
            validationSucceeded = false;
            mExpireDateView.setError(getResources().getString(R.string.investment_trade_expire_error));
        }

        return validationSucceeded;
    }

    /**
     * Thin wrappers that feed field values into the manager.
     */
    public void updateTradeOrderAmount(double newAmount) {
        tradeManager.updateAmount(newAmount);
    }

    public void updateTradeOrderQuantity(double newQuantity) {
        tradeManager.updateQuantity(newQuantity);
    }

    public void updateTradeOrderPrice(double newPrice) {
        tradeManager.updatePrice(newPrice);
    }

    /**
     * Wraps the picked date in a Timestamp on the order, then shows it.
     */
    public void updateOrderExpireDate(Date newExpireDate) {
        Timestamp timestamp = new Timestamp();
        timestamp.setTimestamp(newExpireDate);
        tradeManager.getTradeOrder().setExpiration(timestamp);
        updateOrderExpireDateView();
    }

    /**
     * The date is also stored as the view's tag so the date picker opens on the current expiry.
     */
    private void updateOrderExpireDateView() {
        mExpireDateView.setText(MobilebankConfiguration.getInstance().formatDate(tradeManager.getTradeOrder().getExpiration().getTimestamp()));
        mExpireDateView.setTag(tradeManager.getTradeOrder().getExpiration().getTimestamp());
    }

    /**
     * Handled whenever result data is present, whatever the resultCode. A new custody changes
     * trade options and account, so the tabs and estimates are rebuilt.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(data != null) {
            switch (requestCode) {
                case REQ_CODE_SELECT_CUSTODY:
                    updateTradeOrderCustody((CustodyModel) data.getSerializableExtra(DATA_INVESTMENT_SELECTED_CUSTODY));
                    updateCustodyViewAndTabs();
                    updateEstimates();
                    break;
                case REQ_CODE_SELECT_ACCOUNT:
                    mSelectedAccount = (AccountImpl) data.getSerializableExtra(DATA_INVESTMENT_SELECTED_ACCOUNT);
                    updateTradeOrderAccount(mSelectedAccount);
                    updateEstimates();
                    break;
                case REQ_CODE_SELECT_DATE:
                    Date selectedExpireDate = (Date) data.getSerializableExtra(DatePickerActivity.DATA_EXPIRE_DATE);
                    updateOrderExpireDate(selectedExpireDate);
                    break;
            }
        }
    }

    private void updateTradeOrderAccount(AccountImpl account) {
        tradeManager.updateAccount(account);
        updateAccountView();
    }

    private void updateTradeOrderCustody(CustodyModel custody){
        tradeManager.updateCustody(custody);
    }

    /**
     * A custody's trade options can narrow the order types, so the tabs are rebuilt after each
     * custody change.
     */
    private void updateCustodyViewAndTabs() {
        updateCustodyView();
        setOrderTypeTabs();
    }

    /**
     * Clears a validation error left by an earlier check and reads the custody name; the caller
     * must have set a custody first.
     */
    private void updateCustodyView() {
        mCustodyView.setError(null);
        mCustodyView.setText(tradeManager.getCustody().getName());
        setAccount();
    }

    /**
     * Waits until both the accounts and a custody exist. If the deposit may change and an account
     * is already chosen, the field stays editable. Otherwise the custody's yield account is taken
     * from the loaded list and locked unless the deposit may change.
     */
    private void setAccount() {
        if (mAccounts == null || tradeManager.getCustody() == null) {
            return;
        }
        if (tradeManager.canChangeDeposit() && mSelectedAccount != null) {
            mAccountView.setEnabled(true);
        } else {
            AccountImpl foundAccount = findAccountImpl(tradeManager.getCustody().getYieldAccount(), mAccounts);
            if (foundAccount != null) {
                mSelectedAccount = foundAccount;
                updateTradeOrderAccount(foundAccount);
                updateAccountView();
                if (!tradeManager.canChangeDeposit()) {
                    mAccountView.setEnabled(false);
                }
            }
        }
    }

    /**
     * Also shows the account's available amount and labels the amount field with the account
     * currency, for example "Amount (EUR)".
     */
    private void updateAccountView() {
        mAccountView.setError(null);
        if (mSelectedAccount != null) {
            mAccountView.setText(mSelectedAccount.getOwnName());
            String availableAmount = MobilebankApplication.getConfiguration().formatAmount(mSelectedAccount.getAvailableAmount(), true);
            mAvailableAmount.setText(availableAmount);
            mAmountLabelView.setText(getString(R.string.investment_amount) + " (" + mSelectedAccount.getCurrency().name() + ")");
        } else {
            mAvailableAmount.setText("-");
        }
    }

    /**
     * Finds the loaded account with the same id, or null when either input is null or nothing
     * matches.
     */
    private AccountImpl findAccountImpl(AccountBase account, AccountImpl[] accounts) {
        if (account == null || accounts == null) {
            return null;
        }
        for (AccountImpl fundsAccount : accounts) {
            if (fundsAccount.getId().equals(account.getId())) {
                return fundsAccount;
            }
        }
        return null;
    }

    /**
     * Range check for instant orders only; every other type counts as within range.
     */
    private boolean isQuantityWithinRange() {
        double quantity = mQuantityView.getNumericValue();

        if (tradeManager.isInstant()) {
            double minQuantity = mMinQuantityView.getNumericValue();
            double maxQuantity = mMaxQuantityView.getNumericValue();
            return (minQuantity <= quantity) && (quantity <= maxQuantity);
        }
        return true;
    }

    /**
     * Compares the entered quantity with the maximum shown from the price limit; only instant
     * orders have one.
     */
    private boolean isQuantityTooHigh() {
        double quantity = mQuantityView.getNumericValue();
        if (tradeManager.isInstant()) {
            double maxQuantity = mMaxQuantityView.getNumericValue();
            return maxQuantity < quantity;
        }
        return false;
    }

    /**
     * Compares the entered quantity with the minimum shown from the price limit; only instant
     * orders have one.
     */
    private boolean isQuantityTooLow() {
        double quantity = mQuantityView.getNumericValue();

        if (tradeManager.isInstant()) {
            double minQuantity = mMinQuantityView.getNumericValue();
            return quantity < minQuantity;
        }
        return false;
    }

    private boolean isQuantityGreaterThanHeld(double heldQuantity) {
        return tradeManager.isSell() && tradeManager.isQuantityInput() && heldQuantity < mQuantityView.getNumericValue();
    }

    /**
     * Quantity 2500 with unit size 1000 leaves 500 and fails. Quantity 3000 leaves a zero of scale
     * 1, and zero is built with the same scale because BigDecimal.equals compares scale too.
     */
    private boolean isDivisibleByUnitSize() {
        double unitSize = tradeManager.getSecurityExtraDetails().getUnitSize();
        BigDecimal remainder = getRemainder(mQuantityView.getNumericValue(), unitSize);
        BigDecimal zero = new BigDecimal(new BigInteger("0"), remainder.scale());

        return zero.equals(remainder);
    }

    /**
     * Both numbers go through String.valueOf, so 0.1 becomes "0.1" instead of the long binary
     * expansion of the double.
     */
    private BigDecimal getRemainder(double quantity, double unitSize) {
        BigDecimal[] divideAndRemainder = new BigDecimal(String.valueOf(quantity)).divideAndRemainder(new BigDecimal(String.valueOf(unitSize)));

        return divideAndRemainder[1];
    }

    private double getAmount() {
        return mAmountView.getNumericValue();
    }

    private double getQuantity() {
        return mQuantityView.getNumericValue();
    }

    /**
     * Multiplies the price by the unit factor. PART units use 0.01, so a price of 98.5 becomes
     * 0.985 per unit; every other unit type uses 1.
     */
    private double getPriceForCalculation() {
        return preparePrice() * prepareFactor();
    }

    private double prepareFactor() {
        double factor = 1d;
        if (tradeManager.getSecurityExtraDetails() != null && tradeManager.getSecurityExtraDetails().getUnitType() != null) {
            if (UnitType.PART.equals(tradeManager.getSecurityExtraDetails().getUnitType())) {
                factor = 0.01;
            }
        }
        return factor;
    }

    /**
     * Instant orders use the instant price and limit and market orders the limit price; any other
     * type uses the security's own price.
     */
    private double preparePrice() {

        if (tradeManager.isInstant()) {
            return getInstantPrice();
        } else if (tradeManager.isLimitOrder() || tradeManager.isMarket()) {
            return getLimitPrice();
        }
        return getSecurityPrice();
    }

    private double getLimitPrice() {
        return mLimitPriceView.getNumericValue();
    }

    private double getInstantPrice() {
        return mInstantPriceView.getNumericValue();
    }

    /**
     * Uses the summary security's value first, then the details' value, and 0 when neither exists.
     */
    private double getSecurityPrice() {
        if (tradeManager.getSecurity() != null && tradeManager.getSecurity().getValue() != null) {
            return tradeManager.getSecurity().getDoubleValue();
        } else if (tradeManager.getSecurityDetails() != null && tradeManager.getSecurityDetails().getValue() != null) {
            return tradeManager.getSecurityDetails().getDoubleValue();
        }
        return 0.0d;
    }

    /**
     * Prices at or below this leave the estimated quantity unchanged, which keeps the division
     * from using zero or tiny prices.
     */
    private static final double threshold = 0.01;

    /**
     * Divides the amount, converted to the security's currency, by the price. Nominal results are
     * rounded to the unit size. Shares are truncated, and a sell steps up until units × price
     * covers the amount: 1000 at price 300 gives 3 for a buy and 4 for a sell.
     */
    private void updateEstimatedQuantityView() {
        double price = getPriceForCalculation();
        if (price > threshold) {
            double fundsAmount = convertToPaperCurrency(getAmount());
            // Amounts below 0.001 leave the previous estimate shown.
            if (fundsAmount < 0.001) {
                return;
            }
            double quantity = (fundsAmount / price);

            if (tradeManager.isNominal()) {
                mEstimatedQuantityLabelView.setText(getString(R.string.investment_nominal_estimate));
                double securityUnitSize = tradeManager.getSecurityExtraDetails().getUnitSize();
                BigDecimal adjustedNominal = getAdjustedNominal(quantity, securityUnitSize);
                int numberOfDecimals = findNumberOfDecimals(securityUnitSize);

                String displayValue = MobilebankApplication.getConfiguration().formatAmount(adjustedNominal, numberOfDecimals, numberOfDecimals);
                mEstimatedQuantityView.setText(displayValue);
            } else {
                // shares
                long units = (long) quantity;
                if (tradeManager.isSell()) {
                    if (units < 1) {
                        units = 1;
                    }
                    while (units >= 1 && units * price < fundsAmount) {
                        units += 1;
                    }
                }
                mEstimatedQuantityLabelView.setText(getString(R.string.investment_quantity_estimate));
                mEstimatedQuantityView.setText(String.valueOf(units));
            }
        }
    }

    /**
     * Rounds a nominal quantity to the unit size: down for a buy and up for a sell. Quantity 2500
     * with unit 1000 leaves 500, so a buy gives 2000 and a sell gives 2500 + 500 = 3000.
     */
    private BigDecimal getAdjustedNominal(double quantity, double unitSize) {
        BigDecimal remainder = getRemainder(quantity, unitSize);
        if (BigDecimal.ZERO.compareTo(remainder) == 0) {
            return new BigDecimal(quantity);
        } else {
            if (tradeManager.isBuy()) {
                return new BigDecimal(quantity).subtract(remainder).abs();
            } else {
                BigDecimal unitRemainder = BigDecimal.valueOf(unitSize).subtract(remainder);
                return new BigDecimal(quantity).add(unitRemainder);
            }
        }
    }

    /**
     * A whole unit size gives 0 decimals; any other gives the scale of its decimal text, so 0.01
     * gives 2. A parse failure keeps 2.
     */
    private int findNumberOfDecimals(double securityUnitSize) {
        int numberOfDecimals = 2;
        try {
            numberOfDecimals = securityUnitSize % 1 == 0 ? 0 : new BigDecimal(String.valueOf(securityUnitSize)).scale();
        } catch (NumberFormatException nfe) {
            // ignore
        }
        return numberOfDecimals;
    }

    /**
     * Total = price × factor × quantity, converted to the account currency. Without an account
     * nothing is shown. BigDecimal.valueOf goes through the double's text, so 1234.5 becomes
     * unscaled 12345 with scale 1.
     */
    private void updateEstimatedTotalAmountView() {
        CurrencyType currencyType = getSelectedAccountCurrencyType();
        if (currencyType == null) {
            return;
        }
        Double totalAmount = getPriceForCalculation() * getQuantity();
        totalAmount = convertToAccountCurrency(totalAmount);

        BigDecimal decimal = BigDecimal.valueOf(totalAmount);
        Amount amount = new Amount(decimal.unscaledValue().longValue(), decimal.scale(), currencyType);

        String displayValue = MobilebankApplication.getConfiguration().formatAmount(amount, true);
        mEstimatedTotalAmountView.setText(displayValue);
    }

    private double convertToAccountCurrency(double amountInPaperCurrency) {
        CurrencyType selectedAccountCurrencyType = getSelectedAccountCurrencyType();
        return convertCurrency(amountInPaperCurrency, getPaperCurrencyType(), selectedAccountCurrencyType);
    }

    private double convertToPaperCurrency(double amountInAccountCurrency) {
        return convertCurrency(amountInAccountCurrency, getSelectedAccountCurrencyType(), getPaperCurrencyType());
    }

    /**
     * Returns the amount unchanged when both currencies match or when either has no loaded rate. A
     * null currency type finds no entry in getCurrency, so it is also returned unchanged.
     */
    private double convertCurrency(double fundsAmount, CurrencyType fromCurrencyType, CurrencyType toCurrencyType) {
        if (fromCurrencyType != null && fromCurrencyType.equals(toCurrencyType)) {
            return fundsAmount;
        }
        Currency fromCurrency = getCurrency(fromCurrencyType);
        Currency toCurrency = getCurrency(toCurrencyType);
        if ((fromCurrency == null) || (toCurrency == null)) {
            return fundsAmount;
        }
        currencyConverter = new CurrencyConverter(fromCurrency, toCurrency);
        return currencyConverter.convertDouble(fundsAmount);
    }


    /**
     * The security's currency is read only from the summary security's value; without it this
     * returns null.
     */
    private CurrencyType getPaperCurrencyType(){
        if (tradeManager.getSecurity() != null && tradeManager.getSecurity().getValue() != null) {
            return tradeManager.getSecurity().getValue().getCurrency();
        }
        return null;
    }

    /**
     * Null until an account is chosen, which turns conversions into pass-throughs.
     */
    private CurrencyType getSelectedAccountCurrencyType() {
        if (mSelectedAccount != null) {
            return mSelectedAccount.getCurrency();
        }
        return null;
    }

    /**
     * Linear search of the loaded currencies by currency code; null when not loaded or not found.
     */
    private Currency getCurrency(CurrencyType currencyType) {
        if (mCurrencies != null) {
            for (Currency currency : mCurrencies) {
                if (currency.getCurrencyCode().equals(currencyType)) {
                    return currency;
                }

            }
        }
        return null;
    }


    /**
     * Null-tolerant because some rows may be missing from the layout.
     */
    private void hideView(View v) {
        if (v != null) {
            v.setVisibility(View.GONE);
        }
    }

    private void showView(View v) {
        if (v != null) {
            v.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Pairs a tab label with the order type used as the tab's tag.
     */
    private class TabConfig {

        private String text;
        private OrderType orderType;

        TabConfig(String text, OrderType orderType) {
            this.text = text;
            this.orderType = orderType;
        }

        public String getText() {
            return text;
        }

        public OrderType getOrderType() {
            return orderType;
        }
    }


    /**
     * Implemented by the host activity, which receives the prepared order, the created order, the
     * case where creation cannot be confirmed, and server price-change messages.
     */
    public interface Callback {
        void onTradeOrderPrepared(PreOrderDetails preOrderDetails);

        void onTradeOrderMaybeCreated();

        void onTradeOrderCreated(TradeOrder newTradeOrder);

        void onPriceChanged(String errorMessage);
    }

    /**
     * Sends the prepared order. A success whose output converts to an order with id, security and
     * deposit reports it as created; any other success reports it as maybe created. A price-change
     * error notifies the host and reloads the extra details.
     */
    public void placeOrder() {
        showProgressIndicator();

        AbstractTransactionResponseListener orderListener = new AbstractTransactionResponseListener(this) {
            @Override
            public void success(StatusMessage result) {
                if (result != null) {
                    if (result.getExecutionOutputObject() != null) {
                        ExecutionOutputObject executionOutputObject = result.getExecutionOutputObject();
                        try {
                            TradeOrder newTradeOrder = ObjectMapperUtils.getObjectMapper().convertValue(executionOutputObject.getOutputObject(), TradeOrder.class);
                            if (newTradeOrder != null
                                    && newTradeOrder.getId() != null
                                    && newTradeOrder.getSecurity() != null
                                    && newTradeOrder.getDeposit() != null) {

                                // The returned order's security is replaced by the loaded details
                                // before the host receives it.
                                newTradeOrder.setSecurity(getSecurityDetails());

                                listener.onTradeOrderCreated(newTradeOrder);
                                return;
                            } else {
                                Log.e(TAG, "Unable to convert signing response's executionObject into trade order");
                            }
                        } catch (IllegalArgumentException e) {
                            Log.e(TAG, "Unable to convert signing response's executionObject into trade order: " + e.getMessage());
                        }
                    } else {
                        Log.e(TAG, "New trade order created but no execution object (trade order) returned.");
                    }
                }
                // Reached on a null result, a missing output object, or an output that cannot be
                // converted or lacks id, security or deposit.
                listener.onTradeOrderMaybeCreated();
            }

            @Override
            public void apiException(RestApiException restApiException) {
                TradeApiExceptionWrapper tradeApiEx = new TradeApiExceptionWrapper(restApiException);

                switch (tradeApiEx.getApiExceptionType()) {
                    case PRICE_CHANGED:
                        listener.onPriceChanged(restApiException.getErrorMessage());
                        // Reloads the extra details so the new price reaches the form through
                        // onSecurityExtraDetailsLoaded.
                        mSecurityTradeFragmentDataLoader.loadSecurityExtraDetails();
                        break;
                    default:
                        super.apiException(restApiException);
                }
            }

            @Override
            public void done() {
                // The progress indicator is hidden after the base listener's own completion
                // handling, on success and on error alike.
                super.done();
                hideProgressIndicator();
            }
        };
        // An edited order replaces the existing one (PUT); any other order is placed as new (POST).
        if (tradeManager.isEdit()) {
            TradeService.editOrder(orderListener, tradeManager.getTradeOrder());
        } else {
            TradeService.placeOrder(orderListener, tradeManager.getTradeOrder());
        }
    }

    /**
     * Asks the service to prepare the current order and gives the result, joined with the security
     * details, to the host. The place-order button stays disabled until the request is done, which
     * blocks repeated submits.
     */
    public void prepareOrder() {
        showProgressIndicator();
        enablePlaceOrderButton(false);

        TradeService.prepareOrder(new AbstractResponseListener<PreOrderDetails>(this) {
            @Override
            public void success(PreOrderDetails preOrderDetails) {
                if (preOrderDetails != null) {
                    preOrderDetails.setSecurityDetailsModel(getSecurityDetails());

                    listener.onTradeOrderPrepared(preOrderDetails);
                } else {
                    Log.e(TAG, "No data returned from prepareOrder");
                }
            }

            @Override
            public void apiException(RestApiException restApiException) {
                TradeApiExceptionWrapper tradeApiEx = new TradeApiExceptionWrapper(restApiException);

                switch (tradeApiEx.getApiExceptionType()) {
                    case PRICE_CHANGED:
                        listener.onPriceChanged(restApiException.getErrorMessage());
                        // Same price-change handling as placeOrder: notify the host and reload the
                        // extra details with the new price.
                        mSecurityTradeFragmentDataLoader.loadSecurityExtraDetails();
                        break;
                    default:
                        super.apiException(restApiException);
                }
            }

            @Override
            public void done() {
                super.done();
                hideProgressIndicator();
                enablePlaceOrderButton(true);
            }
        }, tradeManager.getTradeOrder());
    }

    /**
     * Inflates the toolbar menu and relabels its action for edits. A click prepares the order only
     * if validation passes; otherwise the field errors stay visible.
     */
    private void setupBottomToolbar() {
        mBottomToolbar = (Toolbar) findViewById(R.id.bottomToolbar);
        mBottomToolbar.setVisibility(View.VISIBLE);
        mBottomToolbar.inflateMenu(R.menu.investment_trade_bottom_toolbar);

        if (tradeManager.isEdit()) {
            TextView placeOrderTextView = mBottomToolbar.findViewById(R.id.action_placeOrder);
            if (placeOrderTextView != null) {
                placeOrderTextView.setText(R.string.investment_trade_edit);
            }
        }

        mBottomToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == R.id.action_placeOrder && validateTradeOrder()) {
                    prepareOrder();
                }
                return true;
            }
        });
    }

    /**
     * Missing extra details count as tradable. A security that is not tradable hides the toolbar
     * and shows an alert.
     */
    private void adjustBottomToolbar() {
        boolean securityIsTradable = tradeManager.getSecurityExtraDetails() == null
                || tradeManager.getSecurityExtraDetails().isTradable();
        mBottomToolbar.setVisibility(securityIsTradable ? View.VISIBLE : View.GONE);
        if (!securityIsTradable) {
            showAlertDialog(R.string.investment_security_not_tradable_title,
                    R.string.investment_security_not_tradable_information);
        }
    }

    /**
     * Opens the date picker on the date stored in the expiry view's tag, which is null until a
     * date has been picked.
     */
    private class OpenDatePickerClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            Intent intent = (DatePickerActivity.getLauncherIntent(getActivity(), (Date) mExpireDateView.getTag()));
            startActivityForResult(intent, REQ_CODE_SELECT_DATE);
        }
    }

    SecurityDetailsModel getSecurityDetails() {
        return tradeManager.getSecurityDetails();
    }

    /**
     * Safe to call before the toolbar exists; the menu item's view is found by id and cast to
     * ActionMenuItemView.
     */
    private void enablePlaceOrderButton(boolean enable) {
        if (mBottomToolbar == null) {
            return;
        }
        ActionMenuItemView placeOrderButton = (ActionMenuItemView) mBottomToolbar.findViewById(R.id.action_placeOrder);
        if (placeOrderButton != null) {
            placeOrderButton.setEnabled(enable);
        }
    }

    /**
     * The indicator frame is shown and hidden here directly, both by the loader listener and by
     * the order requests.
     */
    @Override
    protected void showProgressIndicator() {
        mProgressIndicatorFrame.setVisibility(View.VISIBLE);
    }


    @Override
    public void hideProgressIndicator() {
        mProgressIndicatorFrame.setVisibility(View.GONE);
    }


}
