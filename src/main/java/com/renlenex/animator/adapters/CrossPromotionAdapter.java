/*
 * Lists cross-promotion entries supplied by the caller. Each entry is bound to a card that shows
 * an icon loaded from its URL, a title and a text. Tapping either the card or its try button logs
 * an analytics event, then asks the system to open the entry's actionUrl. A short message is shown
 * when no app can handle that URL.
 */
package com.renlenex.animator.adapters;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.mobilelabs.animator.R;
import com.renlenex.privateapi.model.CrossPromotionItem;

import java.util.ArrayList;

import garteto.analytics.AnalyticsTracker;

public final class CrossPromotionAdapter
        extends android.support.v7.widget.RecyclerView.Adapter
{
    /**
     * Created on the first onCreateViewHolder from the parent's context, then reused for every
     * later row.
     */
    private LayoutInflater inflater;
    /**
     * Holds the caller's list itself, not a copy, so the caller's changes show after a notify
     * call.
     */
    ArrayList<CrossPromotionItem> items;
    Activity activity;

    public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position)
    {
        CrossPromotionViewHolder holder = (CrossPromotionViewHolder)viewHolder;
        // DiskCacheStrategy.ALL keeps both the downloaded and the transformed bitmap on disk, and
        // centerCrop fills the image view.
        Glide.with(activity).asBitmap().load(items.get(position).iconUrl).apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.ALL).centerCrop()).into(holder.image);
        holder.title.setText(items.get(position).title);
        holder.text.setText(items.get(position).text);
        // One listener serves both the button and the card. It uses the position captured when the
        // row was bound.
        View.OnClickListener clickListener = new View.OnClickListener() {

            public final void onClick(View view)
            {
                // The click is logged with the entry's bundleId and its position before anything
                // is launched.
                AnalyticsTracker.logCrossPromotionClicked(items.get(position).bundleId, position);
                // ACTION_VIEW lets the system choose the app for actionUrl. When nothing handles
                // it, a message says so.
                Intent intent = new Intent("android.intent.action.VIEW");
                intent.setData(Uri.parse(items.get(position).actionUrl));
                try
                {
                    activity.startActivity(intent);
                }
                catch (ActivityNotFoundException e)
                {
                    Toast.makeText(activity, "Application is disabled or not installed.", Toast.LENGTH_LONG).show();
                }
            }
        };
        holder.tryButton.setOnClickListener(clickListener);
        holder.card.setOnClickListener(clickListener);
    }

    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // Inflated lazily because the parent's context is first available here.
        if (inflater == null)
        {
            inflater = LayoutInflater.from(parent.getContext());
        }
        return new CrossPromotionViewHolder(inflater.inflate(R.layout.cross_prom_item, parent, false));
    }

    public CrossPromotionAdapter(ArrayList<CrossPromotionItem> promotionItems, Activity activity)
    {
        inflater = null;
        items = new ArrayList<>();
        this.activity = activity;
        // Replaces the list allocated two lines above, so the adapter reads the caller's list
        // directly.
        items = promotionItems;
    }

    public final int getItemCount()
    {
        return items.size();
    }

    final class CrossPromotionViewHolder extends RecyclerView.ViewHolder
    {

        public ImageView image;
        public TextView title;
        public TextView text;
        public ImageButton tryButton;
        public CardView card;

        public CrossPromotionViewHolder(View view)
        {
            super(view);
            image = (ImageView)view.findViewById(R.id.cross_prom_item_image);
            title = (TextView)view.findViewById(R.id.cross_prom_item_title);
            text = (TextView)view.findViewById(R.id.cross_prom_item_text);
            tryButton = (ImageButton)view.findViewById(R.id.cross_prom_item_try_button);
            card = (CardView)view.findViewById(R.id.cardView);
        }
    }
}
