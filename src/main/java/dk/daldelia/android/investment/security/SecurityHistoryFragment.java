/*
 * Loads a security's price history for a chosen period and draws the closing prices as a line
 * chart, with dashed limit lines at the highest and lowest close. onCreateView sets up the chart
 * and wires each ChartPeriodButton found in the chartButtons group, and onActivityCreated reads
 * the security and asks for the first period. Each request goes through SecurityHistoryService,
 * and a successful response goes to updateChart, which marks the matching button, builds entries
 * with buildValues and installs an x-axis formatter whose pattern comes from getAxisDateFormat.
 * buildValues must run before that formatter is made, because it sets mBaseMinutes, which the
 * formatter needs to turn minute offsets back into dates.
 */
package dk.daldelia.android.investment.security;

import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.AxisValueFormatter;
import com.github.mikephil.charting.formatter.FormattedStringCache;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import dk.daldelia.android.AbstractResponseListener;
import dk.daldelia.android.AbstractTaskActivity;
import dk.daldelia.android.MobilebankApplication;
import dk.daldelia.android.integration.ActivityProvider;
import dk.daldelia.android.integration.NetworkError;
import dk.daldelia.android.investment.R;
import dk.daldelia.android.investment.integration.SecurityHistoryService;
import dk.daldelia.android.investment.model.DataPoint;
import dk.daldelia.android.investment.model.SecurityModel;
import dk.daldelia.android.investment.ui.ChartPeriodButton;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Implements ActivityProvider so that getHistory can pass this fragment to its response listener;
 * getTaskActivity supplies the host activity.
 */
public class SecurityHistoryFragment extends Fragment implements  ActivityProvider {
    private static final String TAG = SecurityHistoryFragment.class.getName();
    private static final String ARG_CHART_PERIOD = "period";
    private static final String ARG_SECURITY = "data";

    /**
     * Read from the arguments in onCreate; newInstance never stores the period key, so this
     * default of 1 is kept when the key is missing.
     */
    private int mSelectedPeriod = 1;

    private SecurityModel mSecurity;
    private LineChart mChart;
    /**
     * Set by a click or by setSelectedChartPeriod, and read by getAxisDateFormat; while it is
     * null, axis labels use the HH:mm pattern.
     */
    private ChartPeriodButton mSelectedChartPeriodButton;
    private List<ChartPeriodButton> mChartPeriodButtons;

    private View mProgressBar;

    /**
     * Minutes since the epoch of the first point in the latest response, written by buildValues,
     * or 0 when that response is empty.
     */
    private long mBaseMinutes;

    /**
     * Only the security is stored, as a Serializable under ARG_SECURITY; onActivityCreated reads
     * it back.
     */
    public static SecurityHistoryFragment newInstance(SecurityModel data) {
        SecurityHistoryFragment fragment = new SecurityHistoryFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_SECURITY, data);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mSelectedPeriod = getArguments().getInt(ARG_CHART_PERIOD, mSelectedPeriod);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.security_history_fragment, container, false);
        mProgressBar = view.findViewById(R.id.progressBar);

        mChart = (LineChart) view.findViewById(R.id.chart);

        // disable description text
        mChart.setDescription("");
        mChart.setNoDataTextColor(Color.GRAY);
        mChart.setNoDataText("");
        mChart.setDrawBorders(false);
        mChart.setDrawMarkerViews(false);
        // disable the drawing of the grid background
        mChart.setDrawGridBackground(false);
        // Configure the left axis
        mChart.getAxisLeft().setEnabled(false);
        // Configure the right axis
        mChart.getAxisRight().setDrawAxisLine(false);
        mChart.getAxisRight().setLabelCount(3);
        mChart.getAxisRight().setTextColor(Color.GRAY);
        // Configure the legend
        mChart.getLegend().setEnabled(false);
        mChart.setAutoScaleMinMaxEnabled(true);
        // Configure the X axis
        XAxis xAxis = mChart.getXAxis();
        xAxis.setTextColor(Color.GRAY);
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setDrawGridLines(false);

        // Only direct children of the button group are collected. The click order matters: clear
        // every button before selecting the clicked one, or the reset would undo the new
        // selection.
        mChartPeriodButtons = new ArrayList<ChartPeriodButton>();
        final ViewGroup chartButtons = (ViewGroup) view.findViewById(R.id.chartButtons);
        for (int i = 0; i < chartButtons.getChildCount(); i++) {
            View child = chartButtons.getChildAt(i);
            if (child instanceof ChartPeriodButton) {
                ChartPeriodButton button = (ChartPeriodButton) child;
                mChartPeriodButtons.add(button);

                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ChartPeriodButton clicked = (ChartPeriodButton) v;
                        mSelectedChartPeriodButton = clicked;

                        resetChartPeriodButtons();
                        clicked.setStateSelected(true);
                        mSelectedPeriod = clicked.getPeriod();

                        // The period is stored before the request because the success callback
                        // passes mSelectedPeriod, not this argument, to updateChart.
                        getHistory(mSelectedPeriod);
                    }
                });
            }
        }
        // All buttons start unselected; one becomes selected only when data for its period arrives
        // through setSelectedChartPeriod.
        resetChartPeriodButtons();
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // mSecurity must be set before getHistory, since the service gets it and the error
        // callback logs its id.
        mSecurity = (SecurityModel) getArguments().getSerializable(ARG_SECURITY);
        getHistory(mSelectedPeriod);
    }

    /**
     * getView returns null once the view is gone, in which case nothing is shown.
     */
    private void showPeriodButtons() {
        View content = getView();
        if (content != null) {
            View chartButtons = content.findViewById(R.id.chartButtons);
            chartButtons.setVisibility(View.VISIBLE);
        }
    }

    private void onChartLoadingError() {
        if (mChart == null) {
            return;
        }
        // Clearing the chart removes its data, so the no-data text, now the generic error message,
        // is what gets drawn.
        mChart.setNoDataText(getString(R.string.sdc_api_genericError_info));
        mChart.clear();

        showPeriodButtons();
    }

    private void updateChart(int period, DataPoint[] cues) {
        if (mChart == null) {
            return;
        }
        // A null or empty response returns before setSelectedChartPeriod, so the buttons keep
        // whatever state they had.
        if (cues == null || cues.length == 0) {
            mChart.setNoDataText(getString(R.string.investment_security_history_nodata));
            mChart.clear();

            showPeriodButtons();
            return;
        }

        setSelectedChartPeriod(period);

        // One pass finds the highest and lowest close; for closes 10, 12 and 9 this gives a max of
        // 12 and a min of 9.
        double cuesMax = Double.MIN_VALUE;
        double cuesMin = Double.MAX_VALUE;
        for (DataPoint cue : cues) {
            double close = cue.getClose();
            if (close > cuesMax) {
                cuesMax = close;
            }
            if (close < cuesMin) {
                cuesMin = close;
            }
        }

        // buildValues sets mBaseMinutes, and it is copied into a final local so this formatter
        // keeps the base of this data set even after later loads change the field.
        ArrayList<Entry> values = buildValues(cues, cuesMax, cuesMin);
        final long baseMinutes = mBaseMinutes;

        AxisValueFormatter xaxisFormatter = new AxisValueFormatter() {
            // The date pattern is picked once, when the formatter is created, from the button
            // selected at that moment.
            SimpleDateFormat f = getAxisDateFormat();
            private FormattedStringCache.Generic<Long, Date> mFormattedStringCache = new FormattedStringCache.Generic<>(f);

            @Override
            public int getDecimalDigits() {
                return 0;
            }

            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                // X values are whole minutes after the first point, so the base is added back
                // and the result is turned into milliseconds since the epoch.
                long tsInMillis = (((long) value) + baseMinutes) * 1000 * 60;
                // Worked example: a base of 1000 and an x value of 30 give 1030 minutes, or
                // 61,800,000 ms. The cache is keyed by that millisecond value, so the same
                // timestamp reuses its formatted label.
                return mFormattedStringCache.getFormattedValue(new Date(tsInMillis), tsInMillis);
            }
        };

        mChart.getXAxis().setValueFormatter(xaxisFormatter);

        LineDataSet set = new LineDataSet(values, "History");
        // The data set is tied to the right axis, the only y axis left enabled above.
        set.setAxisDependency(YAxis.AxisDependency.RIGHT);
        set.setDrawValues(false);

        ArrayList<ILineDataSet> dataSets = new ArrayList<ILineDataSet>();
        dataSets.add(set); // add the datasets

        LineData data = new LineData(dataSets);
        data.setHighlightEnabled(false);

        set.setColor(Color.GRAY);
        set.setLineWidth(2.5f);
        set.setDrawCircles(false);
        set.setDrawFilled(false);

        // Both labels show the extreme values formatted as amounts by the application's
        // configuration.
        LimitLine ll1 = new LimitLine((float) cuesMax, MobilebankApplication.getConfiguration().formatAmount(new BigDecimal(cuesMax)));
        ll1.setLineColor(Color.GRAY);
        ll1.enableDashedLine(5f, 5f, 0f);
        ll1.setTextSize(13f);
        ll1.setLabelPosition(LimitLine.LimitLabelPosition.LEFT_BOTTOM);

        LimitLine ll2 = new LimitLine((float) cuesMin, MobilebankApplication.getConfiguration().formatAmount(new BigDecimal(cuesMin)));
        ll2.setLineColor(Color.GRAY);
        ll2.enableDashedLine(5f, 5f, 0f);
        ll2.setTextSize(13f);
        ll2.setLabelPosition(LimitLine.LimitLabelPosition.LEFT_TOP);

        // Old limit lines are removed first, so a new load shows only its own two lines instead of
        // adding to earlier ones.
        mChart.getAxisLeft().removeAllLimitLines();
        mChart.getAxisLeft().addLimitLine(ll1);
        mChart.getAxisLeft().addLimitLine(ll2);

        // Data is set and both data and chart are notified before the 300 ms animation along x and
        // the redraw.
        mChart.setData(data);
        data.notifyDataChanged();
        mChart.animateX(300);
        mChart.notifyDataSetChanged();
        mChart.invalidate();
    }

    /*
     * We want to differentiate the axis labels depending on period
     */
    private SimpleDateFormat getAxisDateFormat() {
        ChartPeriodButton selected = mSelectedChartPeriodButton;
        if (selected == null) {
            return new SimpleDateFormat("HH:mm");
        }
        SimpleDateFormat axisformatter = null;
        // A period of 365 gives month names, 1095 or 1825 give years, 7 gives weekdays, 30 gives
        // day/month, and any other value, such as 1, gives hours and minutes; each pattern uses
        // the default locale.
        switch (selected.getPeriod()) {
            case 365:
                axisformatter = new SimpleDateFormat("MMM");
                break;
            case 1095:
            case 1825:
                axisformatter = new SimpleDateFormat("yyyy");
                break;
            case 7:
                axisformatter = new SimpleDateFormat("E");
                break;
            case 30:
                axisformatter = new SimpleDateFormat("dd/MM");
                break;
            default:
                axisformatter = new SimpleDateFormat("HH:mm");
                break;
        }
        return axisformatter;
    }

    /**
     * Filter cues by discarding duplicates
     */
    private ArrayList<Entry> buildValues(DataPoint[] cues, double cuesMax, double cuesMin) {
        // A point whose close equals the max or the min is always kept. Any other point is kept
        // only when its minute differs from that of the last kept non-extreme point, compared
        // through their String forms. lastCueMinutes starts as NaN, so the first such point is
        // always kept, and extreme points never update it. Example with max 12 and min 9: closes
        // 10 and 11 at minute 0 keep only 10, and a 12 at minute 0 is still added.
        ArrayList<Entry> values = new ArrayList<Entry>();
        if (cues != null) {
            // Offsets are measured from the first element of the array, so a later element with an
            // earlier timestamp gets a negative x.
            mBaseMinutes = cues.length > 0 ? cues[0].getTimestamp().getTime() / (60 * 1000) : 0;
            float lastCueMinutes = Float.NaN;
            int skippedCount = 0;
            for (DataPoint cue : cues) {
                double close = cue.getClose();
                // Long division truncates to whole minutes before the result becomes a float, so
                // points within one minute get the same x value; x counts from the first point.
                float minutes = cue.getTimestamp().getTime() / (60 * 1000) - mBaseMinutes;
                float floatClose = (float) cue.getClose();
                if (close != cuesMax && close != cuesMin) {
                    // filter out other than min and max duplicates at the same minute
                    if (!String.valueOf(minutes).equals(String.valueOf(lastCueMinutes))) {
                        values.add(new Entry(minutes, floatClose));
                        lastCueMinutes = minutes;
                    } else {
                        skippedCount++;
                    }
                } else {
                    values.add(new Entry(minutes, (float) close));
                }
            }
            // The count covers only non-extreme points dropped for sharing a minute.
            Log.i(TAG, "Skipped " + skippedCount + " data points");
        }
        return values;
    }


    /**
     * Selects only the first button whose period matches and does not clear the others, relying on
     * the reset done at creation or on click. If no button matches, neither mSelectedPeriod nor
     * the selection changes.
     */
    private void setSelectedChartPeriod(int period) {
        if (mChartPeriodButtons == null) {
            return;
        }
        showPeriodButtons();

        for (ChartPeriodButton b : mChartPeriodButtons) {
            if (b.getPeriod() == period) {
                mSelectedPeriod = period;
                b.setStateSelected(true);
                mSelectedChartPeriodButton = b;
                break;
            }
        }
    }

    private void resetChartPeriodButtons() {
        if (mChartPeriodButtons == null) {
            return;
        }
        for (ChartPeriodButton b : mChartPeriodButtons) {
            b.setStateSelected(false);
        }
    }

    /**
     * The progress bar is shown here and hidden in done.
     */
    private void getHistory(Integer period) {
        if (mProgressBar != null) {
            mProgressBar.setVisibility(View.VISIBLE);
        }
        SecurityHistoryService.getHistory(new AbstractResponseListener<DataPoint[]>(this) {
            @Override
            public void success(DataPoint[] response) {
                // The chart is labelled with the stored mSelectedPeriod rather than this call's
                // period argument.
                updateChart(mSelectedPeriod, response);
            }

            @Override
            public void error(NetworkError networkError, DataPoint[] response) {
                Log.w(TAG, "Failed to retrieve history data for " + mSecurity.getId());
                onChartLoadingError();
            }

            @Override
            public void done() {
                if (mProgressBar != null) {
                    mProgressBar.setVisibility(View.GONE);
                }
            }
        }, mSecurity, period);
    }

    @Override
    public AbstractTaskActivity getTaskActivity() {
        // The cast throws ClassCastException if the host activity is not an AbstractTaskActivity.
        return (AbstractTaskActivity) getActivity();
    }

}
