package app.landing;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class SpacingDecoration extends RecyclerView.ItemDecoration {
    /**
     * In pixels, since outRect offsets are in pixels.
     */
    private final int bottomSpacing;

    // Applies bottom spacing to all items except the last one.
    public SpacingDecoration(int bottomSpacing) {
        this.bottomSpacing = bottomSpacing;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        int position = parent.getChildAdapterPosition(view); // position of this item
        // This assumes the RecyclerView already has an adapter; a null adapter throws here.
        int adapterCount = parent.getAdapter().getItemCount(); // total item count
        if (position != adapterCount - 1) {
            outRect.bottom = this.bottomSpacing; // add spacing for non-last items
        }
    }
}
