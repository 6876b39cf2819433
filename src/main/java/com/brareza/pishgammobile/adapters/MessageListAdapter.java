/*
 * Shows a list of messages, each with a title, the message text and an optional picture loaded by
 * Picasso. onBindViewHolder copies the message's notification URL, title and id into the holder.
 * The holder is its own click listener and passes those three values to onClickMessage when its
 * row is tapped. The picture's ImageView is hidden on every bind and made visible only after
 * Picasso reports a successful load, so a row without an image, or whose load failed, takes no
 * space for it.
 */
package com.brareza.pishgammobile.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.brareza.pishgammobile.R;
import com.brareza.pishgammobile.customviews.TypefacedTextView;
import com.brareza.pishgammobile.items.MessageItem;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class MessageListAdapter extends RecyclerView.Adapter<MessageListAdapter.MessageViewHolder> {


    private List<MessageItem> dataList = new ArrayList<>();
    /**
     * Public and read at click time, so replacing it changes where clicks from rows already shown
     * are sent.
     */
    public MessageListAdapter.onClickMessage onClickMessage;
    Context context;


    public MessageListAdapter(List<MessageItem> dataList, Context context, MessageListAdapter.onClickMessage onClickMessage) {
        // The caller's list is kept, and addItems appends to it, so it must be mutable.
        this.dataList = dataList;
        this.context = context;
        this.onClickMessage = onClickMessage;

    }


    @Override
    public MessageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        return new MessageViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.messagelist_item_layout, parent, false));
    }

    @Override
    public void onBindViewHolder(final MessageViewHolder holder, int position) {

        final MessageItem item = dataList.get(position);

        // These are stored on the holder because its click listener is set once in the constructor
        // and reads these fields when tapped, so each bind must refresh them for the message now
        // shown.
        holder.setNotificationUrl(item.getNotificationUrl());
        holder.setTitle(item.getTitle());
        holder.setMessageId(item.getMessageId());
        holder.titleView.setText(item.getTitle());
        holder.messageView.setText(item.getMessage());

        // Hidden first because holders are recycled; otherwise a row could keep showing the
        // previous message's picture.
        holder.imageView.setVisibility(View.GONE);

        if (!item.getImage().isEmpty()) {
            // The placeholder fills the view while loading, but the view stays GONE until
            // onSuccess runs.
            Picasso.with(context)
                    .load(item.getImage())
                    .placeholder(R.drawable.placeholder_square).
                    into(holder.imageView, new Callback() {
                        @Override
                        public void onSuccess() {
                            holder.imageView.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onError() {

                        }

                    });
        }

    }

    @Override
    public int getItemCount() {
        return dataList.size();
    }

    public void addItems(List<MessageItem> list) {
        dataList.addAll(list);

        notifyDataSetChanged();
    }

    /**
     * Set as the click listener of its own row in the constructor, so one listener object serves
     * this holder for every message it shows.
     */
    class MessageViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TypefacedTextView titleView;
        private TypefacedTextView messageView;
        private ImageView imageView;
        private LinearLayout mesageThumb;
        private String notificationUrl;
        private String title;
        private String messageId;

        MessageViewHolder(View itemView) {
            super(itemView);

            itemView.setOnClickListener(this);
            titleView = (TypefacedTextView) itemView.findViewById(R.id.title);
            messageView = (TypefacedTextView) itemView.findViewById(R.id.message);
            imageView = (ImageView) itemView.findViewById(R.id.thumb_image);
            mesageThumb = (LinearLayout) itemView.findViewById(R.id.message_thumb);

        }

        public void setNotificationUrl(String notificationUrl) {
            this.notificationUrl = notificationUrl;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public void setMessageId(String messageId) {
            this.messageId = messageId;
        }

        @Override
        public void onClick(View v) {
            onClickMessage.onClickMessage(notificationUrl, messageId, title);
        }
    }


    /**
     * Receives the tapped message's notification URL, id and title, in that order.
     */
    public interface onClickMessage {
        void onClickMessage(String clickedUrl, String messageId, String title);
    }

}
