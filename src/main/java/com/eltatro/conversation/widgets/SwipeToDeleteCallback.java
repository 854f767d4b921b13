/*
 * Item touch callback for a RecyclerView that refuses drag moves. While a row is swiped, it paints
 * a filled background and a delete icon in the strip the row uncovers on its right. Subclasses
 * still supply the swipe handling. The icon, its size and the paint are loaded once in the
 * constructor, so every draw call reuses them.
 */
package com.eltatro.conversation.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;

import com.eltatro.conversation.R;

public abstract class SwipeToDeleteCallback extends ItemTouchHelper.SimpleCallback {

    private final Drawable m_DeleteIcon;
    private final Paint m_BackgroundPaint;
    private final int m_IntrinsicWidth;
    private final int m_IntrinsicHeight;

    public SwipeToDeleteCallback(int dragDirs, int swipeDirs, Context context) {
        super(dragDirs, swipeDirs);
        m_DeleteIcon = ContextCompat.getDrawable(context, R.drawable.ic_delete_white);
        m_IntrinsicWidth = m_DeleteIcon.getIntrinsicWidth();
        m_IntrinsicHeight = m_DeleteIcon.getIntrinsicHeight();
        m_BackgroundPaint = new Paint();
        m_BackgroundPaint.setColor(ContextCompat.getColor(context,
                com.eltatro.v2vtranslate.R.color.swipe_to_delete_background));
        m_BackgroundPaint.setStyle(Paint.Style.FILL);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        // Returning false rejects every move, so dragging never reorders items.
        return false;
    }

    @Override
    public void onChildDraw(Canvas canvas, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        // Center the Trash Can Icon accordingly
        View itemView = viewHolder.itemView;
        // For a leftward swipe dX is negative, so the background rect below runs from right + dX
        // to right and covers exactly the uncovered strip; e.g. right 1080 and dX -300 fill 780 to
        // 1080.
        int itemHeight = itemView.getBottom() - itemView.getTop();
        // Draw the swipe background
        canvas.drawRect(itemView.getRight() + (int) dX, itemView.getTop(), itemView.getRight(), itemView.getBottom(), m_BackgroundPaint);
        // calculate the margins of the icon
        int deleteIconTop = itemView.getTop() + (itemHeight - m_IntrinsicHeight) / 2;
        // The icon is inset from the right edge by the same gap it has above and below; e.g. row
        // height 168 and icon 72 give margin 48, so the icon spans top+48 to top+120 and right-120
        // to right-48.
        int deleteIconMargin = (itemHeight - m_IntrinsicHeight) / 2;
        int deleteIconLeft = itemView.getRight() - deleteIconMargin - m_IntrinsicWidth;
        int deleteIconRight = itemView.getRight() - deleteIconMargin;
        int deleteIconBottom = deleteIconTop + m_IntrinsicHeight;
        // draw the icon
        m_DeleteIcon.setBounds(deleteIconLeft, deleteIconTop, deleteIconRight, deleteIconBottom);
        m_DeleteIcon.draw(canvas);
        // The superclass call applies the row's own dX/dY offset after the background and icon are
        // drawn.
        super.onChildDraw(canvas, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
    }

}
