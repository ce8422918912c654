package dk.daldelia.android.messagethread;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import dk.daldelia.android.MobilebankApplication;
import dk.daldelia.android.MobilebankConfiguration;
import dk.daldelia.android.integration.GenericListener;
import dk.daldelia.android.integration.MessageThreadListener;
import dk.daldelia.android.messagethread.model.MessageThread;
import dk.daldelia.android.messagethread.service.MessageThreadService;
import dk.daldelia.android.model.login.ServiceConfiguration;
import dk.daldelia.android.model.miscellanious.Overview;
import dk.daldelia.android.model.miscellanious.WidgetAction;
import dk.daldelia.android.model.miscellanious.WidgetServiceConfigurationModel;
import dk.daldelia.android.ui.ListItemModel;
import dk.daldelia.android.ui.RecyclerListItemDecoration;
import dk.daldelia.android.ui.StyledText;
import dk.daldelia.android.widget.AbstractWidget;
import dk.daldelia.android.widget.WidgetListRecyclerAdapterTwoRows;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Dashboard widget listing the message threads with the bank, unread ones in bold and counted on
 * the badge; a tap opens the thread.
 */
public class MessageThreadWidget extends AbstractWidget implements WidgetListRecyclerAdapterTwoRows.Callback, MessageThreadListener {
    private static final String DATA_THREAD_LIST = MessageThreadWidget.class.getName() + ".DATA";
    private static final int MAX_WIDGET_THREADS = 3;

    private MessageThread[] mThreads;
    private RecyclerView mRecyclerView;
    private View mEmptyView;
    private MenuItem mMenuItemFullscreen;

    private final Toolbar.OnMenuItemClickListener mOnMenuItemClickListener = new Toolbar.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            if (item.getItemId() == R.id.action_full_screen) {
                if (getLayoutState() == LAYOUT_STATE_WIDGET) {
                    fullScreen();
                    item.setTitle(R.string.app_showWidget_action);
                } else {
                    widgetScreen();
                    item.setTitle(R.string.app_showAll_action);
                }
                return true;
            }
            return false;
        }
    };

    public MessageThreadWidget(String id, boolean expanded, Map<String, Object> arguments) {
        super(id, expanded, arguments);
    }

    @Override
    protected View onCreateView(ViewGroup container, Bundle savedInstanceState) {
        return LayoutInflater.from(getContext()).inflate(R.layout.messagethread_widget, container, false);
    }

    @Override
    public void onWidgetCreated(Bundle savedInstanceState) {
        super.onWidgetCreated(savedInstanceState);
        mMenuItemFullscreen = getWidgetToolbar().getMenu().findItem(R.id.action_full_screen);
        mRecyclerView = (RecyclerView) findViewById(R.id.messageThreadRecyclerView);
        mRecyclerView.addItemDecoration(new RecyclerListItemDecoration(getContext(), LinearLayoutManager.VERTICAL));
        mEmptyView = findViewById(android.R.id.empty);
        GenericListener.registerListener(this, MessageThreadListener.class);
        if (savedInstanceState != null) {
            mThreads = MobilebankApplication.getArray(savedInstanceState.getSerializable(DATA_THREAD_LIST), MessageThread.class);
        }
        if (mThreads != null) {
            setupThreadList();
        } else {
            loadThreads();
        }
    }

    @Override
    public void onSaveWidgetInstanceState(Bundle outState) {
        super.onSaveWidgetInstanceState(outState);
        outState.putSerializable(DATA_THREAD_LIST, mThreads);
    }

    @Override
    public void onDestroy() {
        GenericListener.unregisterListener(this, MessageThreadListener.class);
        super.onDestroy();
    }

    private void loadThreads() {
        if (isRunning()) return;
        running();
        MessageThreadService.getMessageThreads(new WidgetResponseListener<MessageThread[]>(this, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadThreads();
            }
        }) {
            @Override
            public void success(MessageThread[] value) {
                mThreads = value;
                setupThreadList();
            }

            @Override
            public void done() {
                super.done();
                MessageThreadWidget.this.done();
            }
        });
    }

    private void setupThreadList() {
        int unread = 0;
        final List<ListItemModel<MessageThread>> items = new ArrayList<>();
        if (mThreads != null) {
            for (MessageThread thread : mThreads) {
                if (!thread.isRead()) {
                    unread++;
                }
                if (getLayoutState() == LAYOUT_STATE_FULL_SCREEN || items.size() < MAX_WIDGET_THREADS) {
                    items.add(createListItem(thread));
                }
            }
        }
        onCounterBatchChanged(unread);
        mMenuItemFullscreen.setVisible(mThreads != null && mThreads.length > MAX_WIDGET_THREADS);
        if (items.isEmpty()) {
            mEmptyView.setVisibility(View.VISIBLE);
            mRecyclerView.setAdapter(null);
        } else {
            mEmptyView.setVisibility(View.GONE);
            mRecyclerView.setAdapter(new WidgetListRecyclerAdapterTwoRows<ListItemModel<MessageThread>>(items, this));
        }
    }

    private ListItemModel<MessageThread> createListItem(MessageThread thread) {
        final CharSequence subject = thread.isRead() ? new StyledText(thread.getSubject()) : new StyledText(thread.getSubject()).makeBold();
        final CharSequence date = thread.getDate() == null ? "" : MobilebankConfiguration.getInstance().formatDate(thread.getDate().toDate());
        final CharSequence category = thread.getCategory() == null ? "" : thread.getCategory();
        return new ListItemModel<MessageThread>(subject, date, category, "", thread);
    }

    @Override
    public <T extends ListItemModel<?>> void onItemSelected(T model, int position) {
        startActivity(MessageThreadActivity.getLauncherIntent(getContext(), (MessageThread) model.domainModel));
    }

    @Override
    public void onMessagesRead() {
        refreshOnMainThread();
    }

    @Override
    public void onMessageAdded() {
        refreshOnMainThread();
    }

    @Override
    public void onNewMessageThreadCreated() {
        refreshOnMainThread();
    }

    /** The service tells its listeners from its background task; the list is reloaded on the main thread. */
    private void refreshOnMainThread() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                onRefresh();
            }
        });
    }

    @Override
    public void onRefresh() {
        mThreads = null;
        loadThreads();
    }

    @Override
    protected void onFullScreenLayout() {
        setupThreadList();
    }

    @Override
    protected void onWidgetLayout() {
        setupThreadList();
    }

    @Override
    protected void onOverViewLoaded(Overview overview) {
        onCounterBatchChanged(overview.getUnreadMessageCount());
    }

    @Override
    protected boolean isSecure() {
        return true;
    }

    @Override
    protected CharSequence getTitle() {
        return getResources().getString(R.string.communication_title);
    }

    @Override
    public boolean isServiceAvailable(ServiceConfiguration serviceConfiguration) {
        return serviceConfiguration.isCommunicationRead();
    }

    @Override
    public boolean isWidgetAvailable(WidgetServiceConfigurationModel widgetServiceConfiguration) {
        return widgetServiceConfiguration.isCommunication();
    }

    @Override
    protected int getWidgetFooterMenuResourceId() {
        return R.menu.messagethread_widget_menu;
    }

    @Override
    public Toolbar.OnMenuItemClickListener getWidgetFooterOnMenuItemClickListener() {
        return mOnMenuItemClickListener;
    }

    /**
     * Threads are opened from the widget's own list only; the simple menu gets no entry.
     */
    @Override
    public ArrayList<WidgetAction> getWidgetActions(final Context context) {
        return new ArrayList<WidgetAction>();
    }
}
