/*
 * Demo screen that connects one DragController to the layout's drag layer, two typed drop targets
 * and two touch-started drag sources. Touching the string view starts a drag that carries
 * "teststring"; touching the number view starts one that carries the Integer 1. Each target shows
 * a toast only when the payload matches its class, so dropping the string on the number target
 * does nothing. The controller must be set on the drag layer and the targets registered in
 * onCreate before any touch starts a drag.
 */
package dk.daldelia.android.ui.dragdrop;

import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import dk.daldelia.android.AbstractTaskActivity;
import dk.daldelia.android.R;
import dk.daldelia.android.model.login.ServiceConfiguration;

public class DragDropTestActivity extends AbstractTaskActivity {

private DragController mDragController = null;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.drag_drop_test);
		mDragController = new DragController(this);
		((RelativeDraglayerLayout) findViewById(R.id.dragLayer)).setDragController(mDragController);
		// This target declares Number.class, so it accepts the boxed Integer from the number
		// source but not the String.
		mDragController.addDropTarget(new AbstractDropTarget<Number>(findViewById(R.id.dropNumber), Number.class) {
			@Override
			public boolean onDrop(DragSource<Number> source, int x, int y, int xOffset, int yOffset, DragView dragView) {
				Toast.makeText(DragDropTestActivity.this, "I received a number: [" + source.getInfo() + "]", Toast.LENGTH_SHORT).show();
				return true;
			}
		});
		mDragController.addDropTarget(new AbstractDropTarget<String>(findViewById(R.id.dropString), String.class) {
			@Override
			public boolean onDrop(DragSource<String> source, int x, int y, int xOffset, int yOffset, DragView dragView) {
				Toast.makeText(DragDropTestActivity.this, "I received a String: [" + source.getInfo() + "]", Toast.LENGTH_SHORT).show();
				return true;
			}
		});
		findViewById(R.id.dragString).setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// The drag starts only on ACTION_DOWN. Returning true for every event consumes the
				// whole gesture, so the view's own onTouchEvent never runs.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					mDragController.startDrag(new AbstractDragSource<String>(v, "teststring"), DragController.DRAG_ACTION_MOVE, 0);
				}
				return true;
			}
		});
		findViewById(R.id.dragNumber).setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					// The literal 1 is boxed to an Integer, which is a Number, so only the Number
					// target accepts this payload.
					mDragController.startDrag(new AbstractDragSource<Number>(v, 1), DragController.DRAG_ACTION_MOVE, 0);
				}
				return true;
			}
		});
	}


	/**
	 * Hooks required by the base activity: no up button, every service treated as available, not
	 * secure, and a title id of 0.
	 */
	@Override
	protected boolean showActionbarUp() {
		return false;
	}

	@Override
	protected boolean isServiceAvailable(ServiceConfiguration service) {
		return true;
	}

	@Override
	protected boolean isSecure() {
		return false;
	}

	@Override
	protected int getTitleId() {
		return 0;
	}
}
