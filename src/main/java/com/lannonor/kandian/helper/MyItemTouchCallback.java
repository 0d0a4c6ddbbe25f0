/*
 * Passes RecyclerView drag gestures to a caller-supplied ItemTouchAdapter, which gets the
 * positions through onMove and onSwiped. Grids allow dragging in four directions and other layouts
 * only vertically. Long-press drag is off, so a drag has to be started elsewhere. While an item is
 * in the swipe state it fades with distance, and clearView restores its alpha and tells an
 * optional OnDragListener.
 */
package com.lannonor.kandian.helper;

import android.graphics.Canvas;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

public class MyItemTouchCallback extends ItemTouchHelper.Callback {

    private ItemTouchAdapter itemTouchAdapter;
    private OnDragListener onDragListener;

    public MyItemTouchCallback(ItemTouchAdapter adapter){
        this.itemTouchAdapter = adapter;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        if (recyclerView.getLayoutManager() instanceof GridLayoutManager) {
            // Grid items can move across columns as well as rows. The second argument, zero, gives
            // no swipe directions.
            return makeMovementFlags(
                    ItemTouchHelper.UP|ItemTouchHelper.DOWN|ItemTouchHelper.LEFT|ItemTouchHelper.RIGHT,
                    0);
        }
        else {
            return makeMovementFlags(ItemTouchHelper.UP|ItemTouchHelper.DOWN,0);
        }
    }

    @Override
    public boolean isLongPressDragEnabled() {
        // With false, a long press starts nothing; a drag begins only when startDrag is called on
        // the ItemTouchHelper.
        return false;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return true;
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        int fromPosition = viewHolder.getAdapterPosition();
        int toPosition = target.getAdapterPosition();
        // Returning true tells ItemTouchHelper the move was accepted, so the adapter must reorder
        // its data and notify, or the views and data fall out of step.
        itemTouchAdapter.onMove(fromPosition,toPosition);
        return true;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        int position = viewHolder.getAdapterPosition();
        itemTouchAdapter.onSwiped(position);
    }

    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        if (actionState==ItemTouchHelper.ACTION_STATE_SWIPE){
            // Opacity falls linearly with swipe distance: for a 400 px wide item and dX of -100,
            // alpha is 1 - 100/400 = 0.75, and it reaches 0 at full width.
            float alpha = 1.0f - Math.abs(dX)/viewHolder.itemView.getWidth();
            viewHolder.itemView.setAlpha(alpha);
            viewHolder.itemView.setTranslationX(dX);
        }else{
            super.onChildDraw(c,recyclerView,viewHolder,dX,dY,actionState,isCurrentlyActive);
        }
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        super.onSelectedChanged(viewHolder, actionState);
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);
        // Resets the swipe fade, or a recycled view would keep its partial alpha.
        viewHolder.itemView.setAlpha(1.0f);
        if (onDragListener!=null){
            onDragListener.onFinishDrag();
        }
    }

    public interface ItemTouchAdapter {

        void onMove(int fromPosition, int toPosition);

        void onSwiped(int position);
    }

    public interface OnDragListener{

        void onFinishDrag();
    }

    public MyItemTouchCallback setOnDragListener(OnDragListener listener){
        this.onDragListener = listener;
        return this;
    }
}
