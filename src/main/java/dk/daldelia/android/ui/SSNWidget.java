/*
 * Concrete user-id input widget adding no behaviour of its own; both constructors defer to
 * AbstractUserIdInputWidget.
 */
package dk.daldelia.android.ui;

import android.content.Context;
import android.util.AttributeSet;

public class SSNWidget extends AbstractUserIdInputWidget {

    public SSNWidget(Context context) {
        super(context);
    }

    public SSNWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

}
