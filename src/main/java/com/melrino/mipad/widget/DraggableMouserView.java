/*
 * Hosts a draggable on-screen virtual mouse: ViewDragHelper lets only containerView move, kept
 * inside this view's padding box, and each move sends containerView's offset from obtainView to
 * the MouseManager as a cursor position. A touch down is hit-tested in window coordinates against
 * the wheel-up, wheel-down, left and right controls; it sends a wheel step or a button press and
 * records the control in keyDown, and the matching up or cancel restores the icon and, for the two
 * buttons, sends the release. setOnDraggableListener must supply the listener, MouseManager and
 * reference view before touches arrive, since touch handling uses them unchecked, and the inflated
 * layout must contain the child ids looked up in onFinishInflate.
 */
package com.melrino.mipad.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.ViewCompat;
import androidx.customview.widget.ViewDragHelper;

import com.melrino.mipad.R;
import com.melrino.mipad.data.entity.MouseDataState;
import com.melrino.mipad.data.type.MotionEventType;
import com.obmerex.utils.LogUtils;
import com.obmerex.utils.touch.MouseManager;

public class DraggableMouserView extends FrameLayout{

    private static final int INIT_DOWN = 0;
    private static final int LEFT_DOWN = 1;
    private static final int RIGHT_DOWN = 2;
    private static final int UP_DOWN = 3;
    private static final int DOWN_DOWN = 4;
    /**
     * Remembers which control the current gesture pressed, so the release on up or cancel goes to
     * that same control.
     */
    private int keyDown = INIT_DOWN;

    private ViewDragHelper viewDragHelper;

    private View containerView;

    private ImageView btnUp;
    private ImageView btnDown;

    private View btnLeft;
    private View btnRight;
    private View btnMin;

    /**
     * Its left and top are subtracted from containerView's to form the position sent to
     * MouseManager.
     */
    private View obtainView;

    private MouseManager mouseManager;

    private OnDraggableListener onDraggableListener;


    public DraggableMouserView(@NonNull Context context) {
        super(context);
        init();
    }

    public DraggableMouserView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DraggableMouserView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        LogUtils.d("Dra==onSizeChanged");
    }

    @Override
    protected void onVisibilityChanged(@NonNull View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
    }

    @Override
    public void computeScroll() {
        // Advances any settle animation of the drag helper one frame and re-posts itself until the
        // helper reports it finished.
        if (viewDragHelper.continueSettling(true)) {
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }

    private void init() {
        // Sensitivity 1f keeps the drag helper's default touch slop.
        viewDragHelper = ViewDragHelper.create(this, 1f, new ViewDragHelperCallback());
    }

    public void setOnDraggableListener(OnDraggableListener onDraggableListener, MouseManager mouseManager, View obtainView) {
        this.onDraggableListener = onDraggableListener;
        this.mouseManager = mouseManager;
        this.obtainView = obtainView;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        setLayerType(View.LAYER_TYPE_HARDWARE, null);

        containerView = findViewById(R.id.containerView);
        //左键
        btnLeft = findViewById(R.id.iv_mouser_left);
        //右键
        btnRight = findViewById(R.id.iv_mouser_right);
        //滚轮下
        btnDown = findViewById(R.id.mouser_cursor_down);
        //滚轮上
        btnUp = findViewById(R.id.mouser_cursor_up);
        //隐藏图标
        btnMin = findViewById(R.id.mouser_hint);

        btnMin.setOnClickListener(v->{
            if (onDraggableListener != null){
                onDraggableListener.onHintMinClick();
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(@NonNull MotionEvent event) {
        return viewDragHelper.shouldInterceptTouchEvent(event);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        // getAction() is compared unmasked, so secondary-pointer actions match none of these
        // cases.
        switch(event.getAction()){
            case MotionEvent.ACTION_DOWN:
                sendMouseDown(x, y, event);
                break;
            case MotionEvent.ACTION_MOVE:
                // The drag helper moves containerView only after this switch, so the left and top
                // reported here and sent by sendMouseMove come from the previous move event.
                onDraggableListener.onCoordinateChange(containerView.getLeft(), containerView.getTop(), null);
                sendMouseMove(event);
                break;
            case MotionEvent.ACTION_CANCEL:
                sendMouseUp(event);
                break;
            case MotionEvent.ACTION_UP:
                sendMouseUp(event);
                break;
        }

        // Touches outside the container never reach the drag helper and return false; a false
        // return on ACTION_DOWN stops the rest of that gesture from arriving, though the down
        // handling above has already run.
        if(isInContainerViewArea(x, y)){
            viewDragHelper.processTouchEvent(event);
            return true;
        }else{
            return false;
        }
    }

    /**
     * 处理touch事件
     * @param x
     * @param y
     */
    private void sendMouseDown(float x, float y, MotionEvent event){

        int left = containerView.getLeft();
        int top = containerView.getTop();
        int obtainLeft = obtainView.getLeft();
        int obtainTop = obtainView.getTop();
        // The buttons' areas are taken in window coordinates, so the touch is moved there too.
        int[] self = new int[2];
        // Example: with this view at window (0, 80), a local touch at (50, 40) is tested as (50,
        // 120).
        getLocationInWindow(self);
        x += self[0];
        y += self[1];

        // Areas are checked up, down, left, right and the first match wins; a touch on none leaves
        // keyDown at INIT_DOWN, so the release sends nothing.
        if(isUpViewArea(x,y)){
            btnUp.setImageResource(R.drawable.ic_mouse_cursor_up_pressed);
            // Up sends a wheel delta of -120 and down +120, once per press; the release only
            // restores the icon.
            mouseManager.sendWheel(0, -120, MotionEventType.VIRTUAL_MOUSE);
            keyDown = UP_DOWN;
        } else if (isDownViewArea(x, y)) {
            btnDown.setImageResource(R.drawable.ic_mouse_cursor_down_pressed);
            mouseManager.sendWheel(0, 120, MotionEventType.VIRTUAL_MOUSE);
            keyDown = DOWN_DOWN;
        }else if(isLeftViewArea(x, y)){
            // 1 marks the press; sendMouseUp sends 0 for the matching release.
            mouseManager.sendLeftClick(1, null, null, MotionEventType.VIRTUAL_MOUSE);
            btnLeft.setBackgroundResource(R.drawable.ic_mouse_top_left_pressed);
            keyDown = LEFT_DOWN;
        }else if(isRightViewArea(x, y)){
            mouseManager.sendRightClick(1, null, null, MotionEventType.VIRTUAL_MOUSE);
            btnRight.setBackgroundResource(R.drawable.ic_mouse_top_right_pressed);
            keyDown = RIGHT_DOWN;
        }
    }

    private void sendMouseMove(MotionEvent event){

        int left = containerView.getLeft();
        int top = containerView.getTop();
        int obtainLeft = obtainView.getLeft();
        int obtainTop = obtainView.getTop();

        // Example: container at (300, 200) and obtainView at (100, 50) send (200, 150); each
        // getLeft/getTop is relative to that view's own parent.
        mouseManager.senMouse(left - obtainLeft, top - obtainTop, MotionEventType.VIRTUAL_MOUSE);
    }

    private void sendMouseUp(MotionEvent event){

        int left = containerView.getLeft();
        int top = containerView.getTop();
        int obtainLeft = obtainView.getLeft();
        int obtainTop = obtainView.getTop();

        // Wheel controls only get their icon back, because their step was already sent on press.
        if(keyDown == UP_DOWN){
            btnUp.setImageResource(R.drawable.ic_mouse_cursor_up_normal);
        }else if(keyDown == DOWN_DOWN) {
            btnDown.setImageResource(R.drawable.ic_mouse_cursor_down_normal);
        }else if(keyDown == LEFT_DOWN) {
            mouseManager.sendLeftClick(0, null, null, MotionEventType.VIRTUAL_MOUSE);
            btnLeft.setBackgroundResource(R.drawable.ic_mouse_top_left_normal);
        }else if (keyDown == RIGHT_DOWN) {
            mouseManager.sendRightClick(0, null, null, MotionEventType.VIRTUAL_MOUSE);
            btnRight.setBackgroundResource(R.drawable.ic_mouse_top_right_normal);
        }

        // Reset so a later up or cancel without a matching press sends no release.
        keyDown = INIT_DOWN;
    }

    /**
     * 判断点x,y是否在该布局内
     * @param x
     * @param y
     * @return
     */
    private boolean isInContainerViewArea(float x, float y){
        // Compares against containerView's layout bounds, the same local space as event.getX/getY;
        // all edges count as inside.
        return x >= containerView.getLeft()
                && x <= containerView.getRight()
                && y >= containerView.getTop()
                && y <= containerView.getBottom();
    }



    /**
     * 判断点是否在rightBtn区域内
     * @param x
     * @param y
     * @return
     */
    private boolean isRightViewArea(float x, float y){
        // The window position plus the view's size gives the button's rectangle in window space,
        // matching the shifted touch point; edges are inclusive.
        int[] location=new int[2];
        btnRight.getLocationInWindow(location);
        int downX=location[0];
        int downY=location[1];
        return x>=downX
                && x<=downX+btnRight.getWidth()
                && y>=downY
                && y<=downY+btnRight.getHeight();
    }

    /**
     * 判断点是否在leftBtn区域内
     * @param x
     * @param y
     * @return
     */
    private boolean isLeftViewArea(float x, float y){
        int[] location=new int[2];
        // Same window-space rectangle test as for the right button.
        btnLeft.getLocationInWindow(location);
        int downX=location[0];
        int downY=location[1];
        return x>=downX
                && x<=downX+btnLeft.getWidth()
                && y>=downY
                && y<=downY+btnLeft.getHeight();
    }

    /**
     * 判断点是否在upBtn区域内
     * @param x
     * @param y
     * @return
     */
    private boolean isUpViewArea(float x, float y){
        int[] location=new int[2];
        // Same window-space rectangle test, for the wheel-up icon.
        btnUp.getLocationInWindow(location);
        int downX=location[0];
        int downY=location[1];
        return x>=downX
                && x<=downX+btnUp.getWidth()
                && y>=downY
                && y<=downY+btnUp.getHeight();
    }

    /**
     * 判断点是否在downBtn区域内
     * @param x
     * @param y
     * @return
     */
    private boolean isDownViewArea(float x, float y){
        int[] location=new int[2];
        // Same window-space rectangle test, for the wheel-down icon.
        btnDown.getLocationInWindow(location);
        int downX=location[0];
        int downY=location[1];
        return x>=downX
                && x<=downX+btnDown.getWidth()
                && y>=downY
                && y<=downY+btnDown.getHeight();
    }

    /**
     * 拖动需要继承ViewDragHelp.Callback
     */
    private class ViewDragHelperCallback extends ViewDragHelper.Callback {

        @Override
        public boolean tryCaptureView(@NonNull View child, int pointerId) {
            // 拖动哪个view ，只可拖动该view
            return (child == containerView);
        }

        @Override
        public int clampViewPositionHorizontal(@NonNull View child, int left, int dx) {
            // 水平方向限制在parent容器内
            int leftBound = getPaddingLeft();
            // Example: width 1080, child 200, no padding gives 880, so a proposed left of -30
            // becomes 0 and 900 becomes 880.
            int rightBound = getWidth() - child.getWidth() - getPaddingRight();

            final int newLeft = Math.min(Math.max(left, leftBound), rightBound);

            return newLeft;
        }

        @Override
        public int clampViewPositionVertical(@NonNull View child, int top, int dy) {
            // 垂直方向限制在parent容器内
            int topBound = getPaddingTop();
            // If the child is taller than the space inside the padding, bottomBound falls below
            // topBound and the outer min returns bottomBound.
            int bottomBound = getHeight() - child.getHeight() - getPaddingBottom();

            final int newTop = Math.min(Math.max(top, topBound), bottomBound);

            return newTop;
        }

        @Override
        public void onViewPositionChanged(@NonNull View changedView, int left, int top, int dx, int dy) {
        }

        @Override
        public void onViewReleased(@NonNull View releasedChild, float xvel, float yvel) {
            // No settle is started on release, so the container stays where it was dropped; this
            // only requests a redraw.
            invalidate();
        }

    }

    /**
     * onCoordinateChange receives the container's left and top in this view's space; this view
     * always passes null for mouseDataState.
     */
    public interface OnDraggableListener{

        void onHintMinClick();

        void onCoordinateChange(float distanceX, float distanceY, MouseDataState mouseDataState);
    }
}
