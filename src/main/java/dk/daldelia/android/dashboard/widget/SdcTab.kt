/*
 * Displays a tab whose icon grows as the tab's horizontal centre nears a focus point and fades as
 * an enclosing AppBarLayout collapses. doScale reads the ScalingParameters set by
 * setScalingParameters and the tab's position, derives a factor, and hands it to scale, which
 * resizes the icon and shows or hides the footer by selection. onOffsetChanged receives app bar
 * offsets and sets the icon's alpha. Child views are found by id on first use and cached, so the
 * inflated layout must contain tabIcon, footer and tabTitle.
 */
package dk.daldelia.android.dashboard.widget

import android.content.Context
import android.util.AttributeSet
import android.util.Log
import android.view.View
import android.widget.RelativeLayout
import com.google.android.material.appbar.AppBarLayout
import dk.daldelia.android.dashboard.R

class SdcTab(context: Context, attrs: AttributeSet?, defStyleAttr: Int) :
    RelativeLayout(context, attrs, defStyleAttr), AppBarLayout.OnOffsetChangedListener {

    var adapterPosition: Int = 0

    constructor(context: Context) : this(context, null) {
    }

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0) {
    }

    /** Describes the horizontal area in which tabs are scaled and the maximum extra scale. */
    class ScalingParameters(
        val pointScaleMax: Int,
        val scaleRadius: Int,
        val scaleFactor: Float
    )

    /**
     * Stays null until setScalingParameters is called; while null, doScale does nothing.
     */
    private var mScalingParameters: ScalingParameters? = null

    private var mCurrentScaleFactor: Float = 0F

    private lateinit var mIcon: View
    private lateinit var mFooter: View

    private lateinit var mTitle: View

    /**
     * Starts at 0, the offset of a fully expanded app bar, so an initial offset of 0 is ignored
     * and the icon keeps its alpha.
     */
    private var mVerticalOffset: Int = 0

    fun setScalingParameters(scalingParameters: ScalingParameters?) {
        mScalingParameters = scalingParameters
    }

    fun doScale(isSelected: Boolean): Boolean {

        // Without parameters it returns false and leaves every view as it is.
        val scalingParameters: ScalingParameters = mScalingParameters ?: return false
        // Bounds of the area in which tabs are scaled
        val scaleFrom = scalingParameters.pointScaleMax - scalingParameters.scaleRadius
        val scaleTo = scalingParameters.pointScaleMax + scalingParameters.scaleRadius

        // The tab's centre in its parent's coordinates. x is a Float, so the maths below stays
        // fractional even though width / 2 truncates.
        val currentX = x + (width / 2)
        // Both bounds are exclusive, so a centre exactly scaleRadius from pointScaleMax gets no
        // extra scale.
        val inScalingArea =
            (currentX) > scaleFrom &&
                    (currentX) < scaleTo
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(
                TAG,
                String.format(
                    "doScale, pointScaleMax: [%s], scaleRadius: [%s], currentX: [%s], inScalingArea: [%s]",
                    scalingParameters.pointScaleMax,
                    scalingParameters.scaleRadius,
                    currentX,
                    inScalingArea
                )
            );
        }
        var scaleFactor: Float = 0F
        if (inScalingArea) {
            // A linear ramp that peaks at pointScaleMax. With pointScaleMax 500, scaleRadius 200
            // and scaleFactor 0.5, a centre at 400 gives (400 - 300) / 200 * 0.5 = 0.25, so the
            // icon is drawn at 1.25.
            if (currentX < scalingParameters.pointScaleMax) {
                // Calculate based on the node offset from center
                scaleFactor =
                    (((currentX) - scaleFrom) / scalingParameters.scaleRadius) * scalingParameters.scaleFactor
            } else if (currentX > scalingParameters.pointScaleMax) {
                scaleFactor =
                    ((scaleTo - (currentX)) / (scalingParameters.scaleRadius)) * scalingParameters.scaleFactor
            } else {
                scaleFactor = scalingParameters.scaleFactor
            }
        }
        // Outside the area the extra factor stays 0, so the icon returns to its normal size of
        // 1.0.
        scale(scaleFactor + 1F, isSelected)
        return true
    }

    /**
     * Applies the requested scale factor to the icon (1.0 means unscaled) and shows
     * the footer only when the tab is selected.
     * */
    private fun scale(factor: Float, selected: Boolean) {
        ensureIconView()
        ensureFooter()
        ensureTitle()

        if (Log.isLoggable(TAG, Log.DEBUG))
            Log.d(TAG, "Scale first item, factor: [" + factor + "], pivotX:" + pivotX + ", pivotY:" + pivotY + ", height: " + height)
        if (factor != mCurrentScaleFactor) {
            mCurrentScaleFactor = factor
        }
        // Cancels any running view animation, so the scale and alpha set here are not drawn over
        // by it.
        mIcon.clearAnimation();
        mTitle.clearAnimation()
        mFooter.clearAnimation()
        // The pivot sits at the icon's bottom centre, so it grows upward and outward from its
        // base.
        mIcon.pivotX = (mIcon.width / 2).toFloat()
        mIcon.pivotY = (mIcon.getHeight()).toFloat()
        mIcon.scaleX = factor
        mIcon.scaleY = factor

        mFooter.alpha = if (selected) 1F else 0F
    }

    private fun ensureIconView(): View {
        if (!::mIcon.isInitialized)
            // The !! throws if the layout has no view with this id.
            this.mIcon = this.findViewById(R.id.tabIcon)!!
        return mIcon
    }

    private fun ensureFooter(): View {
        if (!::mFooter.isInitialized)
            this.mFooter = this.findViewById(R.id.footer)!!
        return mFooter
    }

    private fun ensureTitle(): View {
        if (!::mTitle.isInitialized)
            this.mTitle = this.findViewById(R.id.tabTitle)!!
        return mTitle
    }

    override fun onOffsetChanged(appBarLayout: AppBarLayout, verticalOffset: Int) {
        // Repeated offsets return early, skipping the tab bar lookup and the alpha update.
        if (verticalOffset != mVerticalOffset) {
            if (Log.isLoggable(TAG, Log.DEBUG))
                Log.d(TAG, String.format("onOffsetChanged letsScale, verticalOffset [%s] ", verticalOffset))
            mVerticalOffset = verticalOffset
        } else {
            return
        }
        ensureIconView()
        // The tab bar is searched for inside the app bar, not inside this tab.
        val tabBar: View = appBarLayout.findViewById(R.id.recyclerView)
        // The fade runs over half of the distance the app bar can shrink down to the tab bar's
        // minimum height.
        val animationSpan: Int = (appBarLayout.getHeight() - tabBar.getMinimumHeight()) / 2

        // The offset is 0 when expanded and grows more negative while collapsing. With a height of
        // 600 and a minimum of 200, the span is 200, so an offset of -100 gives alpha 0.5, and
        // -250 or beyond gives 0.
        val amount = (verticalOffset * -1)
        val alpha =
            if (amount > animationSpan) 0F else (1F - (amount.toFloat() / animationSpan))

        // Fade the icon out as the app bar collapses
        mIcon.clearAnimation();
        mIcon.alpha = alpha

        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(
                TAG, "onOffsetChanged, verticalOffset: [%s], appBarLayout.getHeight(): [%s], tabBar.minHeight(): [%s], animationSpan[%s], alpha: [%s]"
                    .format(
                        verticalOffset,
                        appBarLayout.getHeight(),
                        tabBar.getMinimumHeight(),
                        animationSpan,
                        alpha
                    )
            );
        }
    }

    private fun handleVerticalScroll() {
    }

    companion object {
        private val TAG = SdcTab::class.java.simpleName
    }

}
