/*
 * Binds draft entries to cards that show each draft's name and an animated preview, and keeps at
 * most one card's edit/delete buttons open. selectedPosition links toggleButtons and
 * onBindViewHolder: a toggle records the open card, and any rebind hides the buttons and clears
 * the record when it lands on that card. Each bind gives the edit and delete buttons fresh
 * listeners that carry the bound position, and those listeners later read items, context and that
 * position back from this adapter.
 */
package com.renlenex.animator.adapters;

import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.GenericTransitionOptions;
import com.bumptech.glide.Glide;
import com.mobilelabs.animator.R;
import com.renlenex.animator.items.DraftMetaHolder;
import com.renlenex.animator.project.DraftMeta;
import com.renlenex.animator.project.DraftProvider;
import com.renlenex.animator.project.SourceEnum;

import java.io.File;

public final class DraftAdapter extends RecyclerViewAdapter {
    Context context;
    private int imageSize;
    /**
     * Adapter position of the card whose buttons are open, or -1 when none is open.
     */
    private int selectedPosition = -1;

    public DraftAdapter(Context context, int imageSize) {
        super(context);
        this.context = context;
        this.imageSize = imageSize;
    }

    /**
     * Tapping the open card again hides its buttons and clears the selection. Any other position
     * opens the buttons there, and a card opened earlier is rebound, which hides its buttons.
     */
    public final void toggleButtons(View view, int position) {
        View buttonsLayout = view.findViewById(R.id.buttons_layout);
        if (this.selectedPosition == position) {
            buttonsLayout.setVisibility(View.INVISIBLE);
            this.selectedPosition = -1;
            return;
        }
        // When the old card is rebound, selectedPosition already holds the new value, so that bind
        // does not clear the new selection.
        if (this.selectedPosition != -1) {
            notifyItemChanged(this.selectedPosition);
        }
        // Drafts bundled with the app cannot be deleted
        View deleteBtn = buttonsLayout.findViewById(R.id.btn_delete);
        deleteBtn.setVisibility(((DraftMetaHolder) this.items.get(position)).draftMeta.getSource().equals(SourceEnum.APP) ? View.GONE : View.VISIBLE);
        buttonsLayout.setVisibility(View.VISIBLE);
        this.selectedPosition = position;
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        DraftViewHolder vh = (DraftViewHolder) holder;
        // A recycled view may come from an opened card, so the buttons start hidden on every bind.
        // Rebinding the selected card also forgets the selection, which keeps the field in step
        // with the screen.
        vh.buttonsLayout.setVisibility(View.INVISIBLE);
        if (this.selectedPosition == position) {
            this.selectedPosition = -1;
        }
        DraftMetaHolder metaHolder = (DraftMetaHolder) this.items.get(position);
        vh.name.setText(metaHolder.draftMeta.getDisplayName());
        DraftProvider.getInstance();
        DraftMeta draftMeta = ((DraftMetaHolder) this.items.get(position)).draftMeta;
        Uri uri = (draftMeta.getPreviewPath() == null || draftMeta.getPreviewPath().isEmpty()) ? draftMeta.getSource().equals(SourceEnum.APP) ? Uri.parse("file:///android_asset/preview/" + draftMeta.getName() + ".gif") : null : Uri.fromFile(new File(draftMeta.getPreviewAbsolutePath()));
        // Decoded as a GIF with no fade-in and center-cropped into the square image view.
        Glide.with(this.context).asGif().load(uri).listener(null).transition(GenericTransitionOptions.withNoTransition()).apply(com.bumptech.glide.request.RequestOptions.centerCropTransform()).into(vh.image);
        // Both listeners capture the position at bind time and are replaced on every bind.
        vh.buttonsLayout.findViewById(R.id.btn_edit).setOnClickListener(new DraftEditClickListener(this, metaHolder, position));
        vh.buttonsLayout.findViewById(R.id.btn_delete).setOnClickListener(new DraftDeleteClickListener(this, position));
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new DraftViewHolder(LayoutInflater.from(this.context).inflate(R.layout.draft_item, parent, false));
    }

    final class DraftViewHolder extends RecyclerView.ViewHolder {
        ImageView image;
        LinearLayout buttonsLayout;
        TextView name;

        public DraftViewHolder(View itemView) {
            super(itemView);
            this.image = (ImageView) itemView.findViewById(R.id.draft_image);
            this.name = (TextView) itemView.findViewById(R.id.draft_name);
            itemView.findViewById(R.id.draft_image_frame);
            this.buttonsLayout = (LinearLayout) itemView.findViewById(R.id.buttons_layout);
            // Fixes the preview to a square of imageSize on each side, set once when the holder is
            // created.
            this.image.getLayoutParams().width = DraftAdapter.this.imageSize;
            this.image.getLayoutParams().height = DraftAdapter.this.imageSize;
        }
    }
}
