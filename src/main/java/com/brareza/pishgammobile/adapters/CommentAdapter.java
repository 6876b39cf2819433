/*
 * Shows a flat list of CommentItem rows in a RecyclerView, where reply depth is carried only by
 * each item's level. Binding sets the text, picks a background and right margin from the level,
 * and shows the expand button and reply count. Tapping expand runs a LoadComments task that
 * fetches the replies to that comment. The task inserts them directly after their parent at one
 * level deeper and then fades out the parent's button. The list is changed in place by insert and
 * remove, and one expandButtonClicked flag shared by all rows allows only one reply request at a
 * time.
 */
package com.brareza.pishgammobile.adapters;

import android.content.Context;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;

import com.brareza.pishgammobile.R;
import com.brareza.pishgammobile.customclasses.GC;
import com.brareza.pishgammobile.customclasses.WebRequest1;
import com.brareza.pishgammobile.items.CommentItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommentAdapter extends RecyclerView.Adapter<CommentHolder> {
    /**
     * Stays empty only until the constructor swaps in the caller's list, which insert and remove
     * then change in place.
     */
    List<CommentItem> list = Collections.emptyList();
    Context context;

    //Collections to put answer comment of an comment
    ArrayList<CommentItem> answerComments;

    //a var for Animation to plays only once
    private int lastPosition = -1;

    //a var to validate that Expand Button not before clicked and maybe limit user for send some request to server
    private boolean expandButtonClicked=false;

    public CommentAdapter(List<CommentItem> list,Context context){
        this.list = list;
        this.context = context;
    }

    @Override
    public CommentHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated against the parent for its layout params but not attached, because RecyclerView
        // attaches row views itself.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.comment_row_layout, parent, false);
        return new CommentHolder(v, context);
    }

    @Override
    public void onBindViewHolder(final CommentHolder holder, final int position) {
        holder.commentAuthor.setText(list.get(position).commentAuthor);
        holder.commentDate.setText(list.get(position).commentDate);
        holder.commentMessage.setText(list.get(position).commentMessage);
        holder.btnLike.setText(GC.toPersianNumber(list.get(position).like));
        holder.btnDisLike.setText(GC.toPersianNumber(list.get(position).disLike));

        // Copies the ids and the item itself into the holder, where the expand request and the
        // like and dislike tasks read them.
        holder.uniqueId = list.get(position).uniqueId;
        holder.entryId = list.get(position).entryId;
        holder.showButtonExpand = list.get(position).showButtonExpand;
        holder.comment = list.get(position);

        // Replaced on every bind; a reply request keeps its replies in its own list, so a bind
        // while it runs does not touch them.
        answerComments =new ArrayList<>();


        holder.countChilds.setVisibility(View.VISIBLE);
        GC.monitorLog("position: " + position + ", list.get(position).showButtonExpand: "+list.get(position).showButtonExpand);

        int commentLevel = Integer.parseInt(list.get(position).level);

        if(commentLevel > 0) {
            // Even levels above zero use comment_levelodd and odd levels use comment_leveleven, so
            // level 1 and level 2 replies alternate, and level 0 shares the level 2 background.
            if((commentLevel % 2) == 0){
                holder.commentBox.setBackgroundResource(R.drawable.comment_levelodd);
            }else{
                holder.commentBox.setBackgroundResource(R.drawable.comment_leveleven);
            }

            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Indents by 20 per level before GC.dpToPx, so a level 2 reply gets a right margin of
            // GC.dpToPx(40).
            layoutParams.rightMargin = GC.dpToPx(Integer.parseInt(list.get(position).level) * 20);
            layoutParams.bottomMargin = GC.dpToPx(5);
            holder.commentParent.setLayoutParams(layoutParams);
        }else{
            holder.commentBox.setBackgroundResource(R.drawable.comment_levelodd);

            // New params are built on every bind, so a recycled row that was indented goes back to
            // no margin.
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.rightMargin = 0;
            layoutParams.bottomMargin = GC.dpToPx(5);
            holder.commentParent.setLayoutParams(layoutParams);
        }

        // Follows the item's flag, which onPostExecute clears once the replies are inserted, so an
        // expanded comment loses its button on the next bind.
        if (holder.showButtonExpand) {
            holder.expandAnswer.setVisibility(View.VISIBLE);
        } else {
            holder.expandAnswer.setVisibility(View.GONE);
        }


        holder.expandAnswer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The flag is shared by all rows, so while one reply request is pending, taps on
                // any expand button are ignored until onPostExecute resets it.
                if(!expandButtonClicked) {
                    expandButtonClicked=true;
                    GC.monitorLog("Click Expand");
                    String childCommentsUrl = context.getString(R.string.comment_url_by_parent);
                    // Passes the URL with the entry and parent ids, the position at bind time and
                    // the parent's level; the task inserts the replies after that position, one
                    // level deeper.
                    new LoadComments(holder).execute(childCommentsUrl + holder.entryId + "&parent=" + holder.uniqueId, String.valueOf(position), list.get(position).level);
                }
            }
        });


        // A count of zero or less hides the reply count; otherwise it is shown through
        // GC.toPersianNumber, followed by the answer string.
        if(Integer.parseInt(list.get(position).childs)<=0) {
            holder.childsLayout.setVisibility(View.GONE);
        }else{
            holder.childsLayout.setVisibility(View.VISIBLE);
            holder.countChilds.setText(GC.toPersianNumber(list.get(position).childs) + " "+context.getString(R.string.answer));
        }
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }


    //********* LoadComment Class *********//
    class LoadComments extends AsyncTask<String, String, Boolean> {
        CommentHolder holder;
        /**
         * Set from the task arguments in doInBackground, before onPostExecute reads them.
         */
        int position = 0;
        int level = 1;
        // The replies this request found, filled in the background and inserted on the UI thread.
        ArrayList<CommentItem> answerComments = new ArrayList<>();
        /**
         * Stays -1 unless the response has an error_code; a response carrying error_code and error
         * counts as a failure and inserts nothing.
         */
        private int errorCode =-1;
        private String errorString="";

        public LoadComments(CommentHolder holder) {
            this.holder = holder;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }


        @Override
        protected Boolean doInBackground(String... strings) {
            boolean success=false;
            String url=strings[0];
            position = Integer.parseInt(strings[1]);
            level = Integer.parseInt(strings[2]);

            url= GC.makeFullAddress(url,"",context);
            GC.monitorLog(url);
            final JSONObject json = new WebRequest1().makeWebServiceCall(context.getApplicationContext(), url, "GET");

            // A null response fails the request, which makes the expand button clickable again.
            if (json==null)
                return success;

            try {
                try {
                    // A reply list has no error_code, so getInt throws and the catch block below
                    // parses the items; that catch is the success path.
                    errorCode = json.getInt("error_code");
                    errorString = json.getString("error");
                }catch (Exception ex) {
                    // A JSONException while reading the items escapes to the outer catch and
                    // leaves success false, so replies parsed before it are never inserted.
                    JSONArray items = json.getJSONArray("items");

                    for (int i = 0; i < items.length(); i++) {
                        JSONObject commentJson = items.getJSONObject(i);

                        // Each reply gets its parent's level plus one and starts with its own
                        // expand button enabled.
                        CommentItem item = new CommentItem(commentJson.getString("id"),
                                commentJson.getString("entry_id"),
                                commentJson.getString("author"),
                                GC.numberToDate(commentJson.getString("date"), context, 0),
                                commentJson.getString("message"),
                                commentJson.getString("like"),
                                commentJson.getString("deslike"),
                                commentJson.getString("childs"),
                                String.valueOf(level + 1),
                                true);

                        answerComments.add(item);


                    }

                    success=true;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return success;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            if(success) {
                holder.expandAnswer.setClickable(false);
                for (int i = 0; i < answerComments.size(); i++) {
                    // Replies go directly below the parent in server order: a parent at position 3
                    // with two replies puts them at 4 and 5 and pushes later rows down.
                    int insertPosition=position + i + 1;

                    //show items
                    insert(insertPosition, answerComments.get(i));
                }

                // Clearing the flag makes the next bind hide this comment's button;
                // notifyDataSetChanged then rebinds every row, so each click listener captures its
                // row's new position.
                list.get(position).showButtonExpand = false;
                notifyDataSetChanged();

                //Init Configuration
                int duration = 750;

                // Fades the button out over 750 ms.
                hideButton(duration,holder);
            }else{
                // After a failure the button stays usable for another try.
                holder.expandAnswer.setClickable(true);
            }

            // Runs on both paths, so the next tap on any row can start a request.
            expandButtonClicked=false;
        }
    }

    //setAnimation not used
    private void setAnimation(View viewToAnimate, int position)
    {
        // If the bound view wasn't previously displayed on screen, it's animated
        if (position > lastPosition)
        {
            Animation animation = AnimationUtils.loadAnimation(context, android.R.anim.slide_in_left);
            viewToAnimate.startAnimation(animation);
            // Recording the highest animated position keeps rows from replaying the slide when
            // they scroll back into view.
            lastPosition = position;
        }
    }

    //Comment Funcs
    public void insert(int position, CommentItem data) {
        // list.add shifts later items down by one; the range change from position to the end
        // rebinds them, so their captured positions match the list.
        list.add(position, data);
        notifyItemInserted(position);
        notifyItemRangeChanged(position, getItemCount());
    }

    public void remove(CommentItem data) {
        // The item must be in the list; the index found by equals is removed and announced, and
        // later rows rebind as in insert.
        int position = list.indexOf(data);
        list.remove(position);
        notifyItemRemoved(position);
        notifyItemRangeChanged(position, getItemCount());
    }

    private void hideButton(int duration,CommentHolder holder){
        //Init Animation
        AlphaAnimation expandAnim = new AlphaAnimation(1f, 0);
        expandAnim.setDuration(duration);
        // fillAfter keeps the button at zero alpha after the fade; it still takes its space and is
        // unclickable only because onPostExecute set it so.
        expandAnim.setFillAfter(true);
        holder.expandAnswer.startAnimation(expandAnim);
    }
}
