/*
 * A FrameLayout that hosts a draggable virtual mouse (containerView) and turns touches on it into
 * mouse events sent through MainSurfaceManager. ViewDragHelper moves the container inside this
 * view's padding. Each move sends the container's offset from the surface view as the cursor
 * position. A press is hit-tested against the up, down, left and right button views: up and down
 * send a wheel step, while left and right send a press and store it in keyDown so the release on
 * ACTION_UP or ACTION_CANCEL matches it. setOnDraggableListener must run before touches arrive,
 * because the move and down paths use the manager, surface and listener directly.
 */
package com.xiaomi.remotecontrol.ui.surface;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import androidx.core.view.ViewCompat;
import androidx.customview.widget.ViewDragHelper;

import com.melrino.mipad.R;
import com.melrino.mipad.data.type.MotionEventType;
import com.xiaomi.remotecontrol.entity.MouseDataState;

public class DraggableMouserView extends FrameLayout {

  /**
   * Values for keyDown, which records the button pressed on ACTION_DOWN so ACTION_UP releases that
   * same button even if the finger has moved off it.
   */
  private static final int INIT_DOWN = 0;
  private static final int LEFT_DOWN = 1;
  private static final int RIGHT_DOWN = 2;
  private static final int UP_DOWN = 3;
  private static final int DOWN_DOWN = 4;

  private View btnRight;

  /**
   * Surface view taken from the manager; its left/top is subtracted from the container position to
   * form the cursor coordinates.
   */
  private View obtainView;
  private View btnLeft;
  private OnDraggableListener onDraggableListener;
  private MainSurfaceManager mSurfaceManager;

  private ViewDragHelper viewDragHelper;
  private View containerView;

  private ImageButton btnDown;
  private ImageButton btnUp;

  /**
   * Set only by sendMouseDown and reset by sendMouseUp; INIT_DOWN means no button is held, so an
   * up only resets it.
   */
  private int keyDown = INIT_DOWN;

  public DraggableMouserView(Context context) {
    super(context);
    init();
  }

  public DraggableMouserView(Context context, AttributeSet attrs) {
    super(context, attrs);
    init();
  }

  public DraggableMouserView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    init();
  }


  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
  }

  @Override
  protected void onVisibilityChanged(View changedView, int visibility) {
    super.onVisibilityChanged(changedView, visibility);
  }

  /**
   * While ViewDragHelper reports a settle in progress, another animation frame is requested so the
   * next computeScroll advances it.
   */
  @Override
  public void computeScroll() {
    if (viewDragHelper.continueSettling(true)) {
      ViewCompat.postInvalidateOnAnimation(this);
    }
  }

  private void init() {
    // Sensitivity 1.0f keeps the helper's default touch slop.
    viewDragHelper = ViewDragHelper.create(this, 1.0f, new ViewDragHelperCallback());
  }

  /**
   * Precondition for touch handling: sendMouseDown, sendMouseMove and onTouchEvent dereference the
   * surface manager, obtainView and the listener when containerView exists.
   */
  public void setOnDraggableListener(OnDraggableListener listener, MainSurfaceManager surfaceManager) {
    this.onDraggableListener = listener;
    this.mSurfaceManager = surfaceManager;
    obtainView = surfaceManager.getSurface();
  }

  @Override
  protected void onFinishInflate() {
    super.onFinishInflate();
    setLayerType(LAYER_TYPE_HARDWARE, null);
    // If the layout has no containerView, every send method and the area test return early, so
    // touches produce no mouse events.
    containerView = findViewById(R.id.containerView);
    btnLeft = findViewById(R.id.iv_mouser_left);
    btnRight = findViewById(R.id.iv_mouser_right);
    btnDown = findViewById(R.id.mouser_cursor_down);
    btnUp = findViewById(R.id.mouser_cursor_up);
  }

  @Override
  public boolean onInterceptTouchEvent(MotionEvent ev) {
    // Lets the drag helper take a gesture away from child views once it sees a drag starting on a
    // capturable child.
    return viewDragHelper.shouldInterceptTouchEvent(ev);
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    final float x = event.getX();
    final float y = event.getY();
    // getAction() keeps pointer-index bits, so only the plain single-pointer actions match the
    // cases below; other actions reach only the drag helper.
    int action = event.getAction();
    switch (action) {
      case MotionEvent.ACTION_DOWN:
        sendMouseDown(x, y, event);
        break;
      case MotionEvent.ACTION_MOVE:
        if(containerView != null){
          // Reported before processTouchEvent runs for this event, so the listener gets the
          // container's position from the previous event.
          onDraggableListener.onCoordinateChange(containerView.getLeft(), containerView.getTop(),null);
        }
        sendMouseMove(event);
        break;
      case MotionEvent.ACTION_CANCEL:
      case MotionEvent.ACTION_UP:
        sendMouseUp(event);
        break;
    }
    // Mouse events are sent for every action before this test. The test uses this view's own
    // coordinates, not window coordinates. Returning false on ACTION_DOWN means the rest of that
    // gesture is not delivered here.
    if (isInContainerViewArea(x, y)) {
      viewDragHelper.processTouchEvent(event);
      return true;
    }
    return false;
  }

  private class ViewDragHelperCallback extends ViewDragHelper.Callback {
    // 当有 child 开始被 touch 时调用
    @Override
    public boolean tryCaptureView(View child, int pointerId) {
      // Only the container can be dragged; the buttons inside it move with it.
      return child == containerView;
    }

    @Override
    public int clampViewPositionHorizontal(View child, int left, int dx) {
      final int leftBound = getPaddingLeft();
      final int rightBound = getWidth() - child.getWidth() - getPaddingRight();
      // Example: width 1080, child 200, no padding gives a range of 0..880, so a requested left of
      // -30 becomes 0 and 950 becomes 880.
      return Math.min(Math.max(left, leftBound), rightBound);
    }

    @Override
    public int clampViewPositionVertical(View child, int top, int dy) {
      final int topBound = getPaddingTop();
      final int bottomBound = getHeight() - child.getHeight() - getPaddingBottom();

      // Same clamp vertically, keeping the container fully inside the padded height.
      return Math.min(Math.max(top, topBound), bottomBound);
    }

    @Override
    public void onViewCaptured(View capturedChild, int activePointerId) {

    }

    @Override
    public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {

    }

    @Override
    public void onViewReleased(View releasedChild, float xvel, float yvel) {
      // No fling or settle is started; the view stays where it was released and is only redrawn.
      invalidate();
    }
  }


  /**
   * The first matching area wins, checked in the order up, down, left, right. A touch outside all
   * four leaves keyDown unchanged.
   */
  private void sendMouseDown(float x, float y, MotionEvent motionEvent) {
    if (containerView == null) {
      return;
    }
    final int left = containerView.getLeft();
    final int top = containerView.getTop();
    final int obtainHeaderLeft = obtainView.getLeft();
    final int obtainHeaderTop = obtainView.getTop();
    // The buttons' areas are taken in window coordinates, so the touch is moved there too.
    int[] self = new int[2];
    getLocationInWindow(self);
    x += self[0];
    y += self[1];

    if (isUpViewArea(x, y)) {
      btnUp.setImageResource(R.drawable.ic_mouse_cursor_up_pressed);
      // The wheel step is sent once per press with no repeat while held; the matching up only
      // restores the image.
      mSurfaceManager.sendWheel(0, -120);
      keyDown = UP_DOWN;
    } else if (isDownViewArea(x, y)) {
      btnDown.setImageResource(R.drawable.ic_mouse_cursor_down_pressed);
      mSurfaceManager.sendWheel(0, 120);
      keyDown = DOWN_DOWN;
    } else if (isLeftViewArea(x, y)) {
      // 1 starts the press; sendMouseUp sends 0 for the same button.
      mSurfaceManager.sendLeftClick(1, null, null, MotionEventType.VIRTUAL_MOUSE);
      btnLeft.setBackgroundResource(R.drawable.ic_mouse_top_left_pressed);
      keyDown = LEFT_DOWN;
    } else if (isRightViewArea(x, y)) {
      mSurfaceManager.sendRightClick(1, null, null, MotionEventType.VIRTUAL_MOUSE);
      btnRight.setBackgroundResource(R.drawable.ic_mouse_top_right_pressed);
      keyDown = RIGHT_DOWN;
    }
  }

  private void sendMouseMove(MotionEvent event) {
    if (containerView == null) {
      return;
    }
    final int containerViewTop = containerView.getTop();
    final int containerViewLeft = containerView.getLeft();
    final int obtainLeft = obtainView.getLeft();
    final int obtainTop = obtainView.getTop();
    // Example: container at (300, 500) and surface at (100, 50) sends (200, 450).
    mSurfaceManager.sendMouse((float) (containerViewLeft - obtainLeft), (float) (containerViewTop - obtainTop), MotionEventType.VIRTUAL_MOUSE);
  }

  private void sendMouseUp(MotionEvent motionEvent) {
    if (containerView == null) {
      return;
    }
    final int left = containerView.getLeft();
    final int top = containerView.getTop();
    final int obtainHeaderLeft = obtainView.getLeft();
    final int obtainHeaderTop = obtainView.getTop();
    // The release follows the stored state rather than where the finger is now.
    if (keyDown == UP_DOWN) {
      btnUp.setImageResource(R.drawable.ic_mouse_cursor_up_normal);
    } else if (keyDown == DOWN_DOWN) {
      btnDown.setImageResource(R.drawable.ic_mouse_cursor_down_normal);
    } else if (keyDown == LEFT_DOWN) {
      mSurfaceManager.sendLeftClick(0, null, null, MotionEventType.VIRTUAL_MOUSE);
      btnLeft.setBackgroundResource(R.drawable.ic_mouse_top_left_normal);

    } else if (keyDown == RIGHT_DOWN) {
      mSurfaceManager.sendRightClick(0, null, null, MotionEventType.VIRTUAL_MOUSE);
      btnRight.setBackgroundResource(R.drawable.ic_mouse_top_right_normal);
    }
    keyDown = INIT_DOWN;
  }

  private boolean isInContainerViewArea(float x, float y) {
    if (containerView == null) {
      return false;
    }
    // Edges are inclusive, and the rectangle is the container's bounds in this view's coordinates.
    return x >= containerView.getLeft() && x <= containerView.getRight() &&
            y >= containerView.getTop() && y <= containerView.getBottom();
  }

  private boolean isRightViewArea(float x, float y) {
    boolean isRightButtonArea = false;
    int[] location = new int[2];
    btnRight.getLocationInWindow(location);
    final int rightLocationX = location[0];
    final int rightLocationY = location[1];
    // Window location plus size, edges inclusive: a button at (40, 900) sized 120x80 matches x
    // 40..160 and y 900..980. The other three tests work the same way.
    isRightButtonArea =
            x >= rightLocationX &&
                    x <= rightLocationX + btnRight.getWidth() &&
                    y >= rightLocationY &&
                    y <= rightLocationY + btnRight.getHeight();
    return isRightButtonArea;
  }

  private boolean isLeftViewArea(float x, float y) {
    boolean inArea = false;
    int[] location = new int[2];
    btnLeft.getLocationInWindow(location);
    final int leftLocationX = location[0];
    final int leftLocationY = location[1];
    inArea =
            x >= leftLocationX &&
                    x <= leftLocationX + btnLeft.getWidth() &&
                    y >= leftLocationY &&
                    y <= leftLocationY + btnLeft.getHeight();
    return inArea;
  }

  private boolean isUpViewArea(float x, float y) {
    boolean inArea = false;
    int[] location = new int[2];
    btnUp.getLocationInWindow(location);
    final int upLocationX = location[0];
    final int upLocationY = location[1];
    inArea = x >= upLocationX &&
            x <= upLocationX + btnUp.getWidth() &&
            y >= upLocationY &&
            y <= upLocationY + btnUp.getHeight();
    return inArea;
  }

  private boolean isDownViewArea(float x, float y) {
    boolean inArea = false;
    int[] location = new int[2];
    btnDown.getLocationInWindow(location);
    final int downLocationX = location[0];
    final int downLocationY = location[1];
    inArea = x >= downLocationX &&
            x <= downLocationX + btnDown.getWidth() &&
            y >= downLocationY &&
            y <= downLocationY + btnDown.getHeight();
    return inArea;
  }

  public interface OnDraggableListener {
    /**
     * onTouchEvent calls this with the container's left/top and a null state.
     */
    void onCoordinateChange(float x, float y, MouseDataState state);
  }
}
