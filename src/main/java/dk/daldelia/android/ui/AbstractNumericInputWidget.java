package dk.daldelia.android.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import dk.daldelia.android.R;

/**
 * Represents a layout widget for inserting and displaying numeric input.
 * Provides validation of the input and notifies a listener about input
 * changes. */
public abstract class AbstractNumericInputWidget extends FrameLayout {

    /**
     * Interface definition for a callback to be invoked when the child widget is
     * clicked
     * */
    public interface OnChildClickListener {
        /**
         * @param widget The widget included to this wrapper.
         * */
        void onChildClick(PasscodeWidget widget);
    }

    public interface OnInputChangedListener {
        void inputChanged(String input);
    }

    /**
     * Entered characters; its length never exceeds mLength, because a full buffer is overwritten
     * at mNextIndex instead.
     */
    private StringBuilder mInput = null;
    protected OnChildClickListener mOnChildClickListener = null;
    private OnInputChangedListener mOnInputChangedListener = null;
    private float mTextSize = 0;
    /**
     * Expected code length from the layout attribute; 0 when the widget is built without
     * attributes.
     */
    private int mLength = 0;
    /**
     * index of the next available item
     * */
    private int mNextIndex = 0;


    /** @see View#View(Context) */
    public AbstractNumericInputWidget(Context context) {
        super(context);
        mInput = new StringBuilder();
        // may return null
        View child = getChildView();
        if (child != null) {
            addView(child);
        }
    }

    /** @see View#View(Context, AttributeSet) */
    public AbstractNumericInputWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Read and obtain all attributes

        TypedArray a =
                context.getTheme().obtainStyledAttributes(attrs,
                        R.styleable.NummericInputWidget, 0, 0);
        try {
            mTextSize =
                    a.getDimension(R.styleable.NummericInputWidget_textSize,
                            getContext().getResources().getDimension(
                                    R.dimen.passcodeWidgetEditTextSize));
            mLength = a.getInt(R.styleable.NummericInputWidget_lenght, 0);
        } finally {
            a.recycle();
        }

        mInput = new StringBuilder();

        // create a child element
        View child = getChildView();
        if (child != null) {

            // assign unique id to the child
            child.setId(R.id.childNumerInputWidget);

            // add the element to widget
            addView(child);

        }

    }

    /**
     * Gets code length this widget is supposed to hold.
     * */
    protected int getLength() {
        return mLength;
    }

    /**
     * Gets the value of accessibility attribute describing text size of the
     * view.
     * */
    protected float getTextSize() {
        return mTextSize;
    }

    /**
     * Gets the index of the next available item.
     * */
    protected int getNextIndex() {
        return mNextIndex;
    }

    /**
     * Sets OnChildClickListener. Listener to be invoked when the child is
     * clicked.
     * */
    public void setOnChildClickListener(OnChildClickListener onChildClickListener) {
        mOnChildClickListener = onChildClickListener;
    }

    public void setOnInputChangedListener(OnInputChangedListener onInputChangedListener) {
        mOnInputChangedListener = onInputChangedListener;
    }

    /**
     * Deletes all characters.
     * */
    public void resetInput() {
        this.mInput = new StringBuilder();
        mNextIndex = 0;
        resetChildView();
        notifyInputChanged();
    }

    /**
     * Is invoked when user add or deletes item.
     * */
    private void notifyInputChanged() {
        if (mOnInputChangedListener != null) {
            mOnInputChangedListener.inputChanged(getInput());
        }
    }

    /**
     * Empty or null values are ignored, so they do not clear the current input.
     */
    public void setValue(String value) {
        if (!TextUtils.isEmpty(value)) {
            resetInput();
            appendValue(value);
        }
    }

    /**
     * Appends charsequence to the widget.
     * */
    public void appendValue(String value) {
        // A value longer than getMaxLength() is dropped entirely, not truncated.
        if (!TextUtils.isEmpty(value) && value.length() <= getMaxLength()) {
            for (char character : value.toCharArray()) {
                appendValue(character);
            }
        }
    }

    int getMaxLength() {
        return mLength;
    }

    /**
     * Appends character to the widget and makes all the necessary internal
     * actions for such process.
     * */
    private void appendValue(char character) {
        // Once full, the character overwrites the slot at mNextIndex rather than growing the
        // input.
        if (isFilled()) {
            mInput.setCharAt(mNextIndex, character);
        } else {
            mInput.append(character);
        }
        charAdded(character);
        // mNextIndex stops at mLength - 1; e.g. with length 4, after four characters it stays at 3
        // and later characters overwrite the last slot.
        if (mNextIndex + 1 < mLength) {
            mNextIndex++;
        }
        notifyInputChanged();
    }


    /** Method invoked when character is added */
    abstract void charAdded(char character);

    public abstract boolean isInputValid();

    /**
     * Gets the current input.
     * 
     * @return the input entered so far.
     * */
    public String getInput() {
        return mInput.toString();
    }

    protected int getInputSize() {
        return mInput.length();
    }

    /**
     * Deletes current circle or the previous one, if the next one has not been
     * filled.
     * */
    public void delete() {
        // When full, the character at mNextIndex is deleted and the index stays; otherwise the
        // previous character is deleted and the index moves back one.
        boolean isFilled = isFilled() && !isEmpty();
        // if input is not filled, delete previous one
        int index = (isFilled) ? mNextIndex : mNextIndex - 1;
        int newNextIndex =
                (mNextIndex > 0 && !isFilled) ? mNextIndex - 1 : mNextIndex;
        deleteChar(index);
        mNextIndex = newNextIndex;
        charDeleted();
        notifyInputChanged();
    }

    /**
     * Method invoke whenever char has been deleted.
     */
    abstract void charDeleted();

    private void deleteChar(int index) {
        if (index != -1) {
            mInput.deleteCharAt(index);
        }
    }


    /** Gets child view of this widget. */
    abstract View getChildView();

    /**
     * Resets the child view after the input has been cleared.
     */
    abstract View resetChildView();


    /**
     * Return <code>true</code> If the widget is empty, <code>false</code>
     * otherwise. The default implementation returns whether the length of the
     * code is equal to 0.
     * 
     * @return the value <code>true</code> if the widget is empty.
     */
    public boolean isEmpty() {
        return getInputSize() == 0;
    }

    protected boolean isFilled() {
        // With mLength 0 an empty input already counts as filled.
        return mLength == getInputSize();
    }

    protected char getCharAt(int index) {
        return mInput.charAt(index);
    }



}
