package dk.daldelia.android.dashboard.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Path
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView

/**
 * Image view that shows its image cut to the largest circle that fits the view.
 */
open class SdcCircleImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0)
    : AppCompatImageView(context, attrs, defStyle) {

    private val mClipPath = Path()

    override fun onDraw(canvas: Canvas) {
        // Rebuilt on every draw so a size change takes effect; reset drops the circle from the
        // previous draw.
        mClipPath.reset()
        // A 200×100 view gets a circle of radius 50 centred at (100, 50).
        mClipPath.addCircle(width / 2f, height / 2f, Math.min(width, height) / 2f, Path.Direction.CW)
        canvas.save()
        canvas.clipPath(mClipPath)
        super.onDraw(canvas)
        canvas.restore()
    }
}
