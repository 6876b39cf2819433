/*
 * Holds the views of one comment row and sends like and dislike votes for it. A tap records the
 * vote type. If AppStarter reports no sign-in, it opens LoginActivity or RecieveMobileCode
 * according to the login_method config. Otherwise a getLikeDislike task sends the comment id and
 * vote type to the new_comment_url address. The count the server returns is written into the bound
 * CommentItem and onto the tapped button, and a server error is shown as a toast; CommentAdapter
 * refreshes uniqueId and comment on each bind.
 */
package com.brareza.pishgammobile.adapters;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brareza.pishgammobile.AppStarter;
import com.brareza.pishgammobile.LoginActivity;
import com.brareza.pishgammobile.R;
import com.brareza.pishgammobile.RecieveMobileCode;
import com.brareza.pishgammobile.customclasses.GC;
import com.brareza.pishgammobile.customclasses.WebRequest1;
import com.brareza.pishgammobile.customviews.TypefacedTextView;
import com.brareza.pishgammobile.items.CommentItem;

import org.json.JSONException;
import org.json.JSONObject;

public class CommentHolder extends RecyclerView.ViewHolder {


    TextView commentAuthor;
    TextView commentDate;
    TextView commentMessage;
    ImageView commentLogo;
    RelativeLayout childsLayout;
    TypefacedTextView countChilds;
    ImageButton expandAnswer;
    String uniqueId;
    String entryId;
    RelativeLayout commentParent;
    RelativeLayout commentBox;
    Context context;
    Button btnLike;
    Button btnDisLike;
    boolean showButtonExpand=false;
    CommentItem comment;

    /**
     * 0 means like and 1 means dislike; the background task copies this field when it is made
     * rather than taking it as an argument.
     */
    byte whichClick = 0;
    /**
     * Set by a background task whose request got no JSON, and cleared in that task's onPostExecute
     * so the next vote starts fresh.
     */
    Boolean likeDislikeJsonError=false;

    //URL Of Like & DisLike
    private static String LikeDislikeUrl ="";

    CommentHolder(View itemView,Context context) {
        super(itemView);
        this.commentAuthor = (TextView) itemView.findViewById(R.id.commentAuthor);
        this.commentDate = (TextView) itemView.findViewById(R.id.commentDate);
        this.commentMessage = (TextView) itemView.findViewById(R.id.commentMessage);
        this.commentLogo = (ImageView) itemView.findViewById(R.id.commentLogo);
        this.childsLayout = (RelativeLayout) itemView.findViewById(R.id.childs_layout);
        this.countChilds = (TypefacedTextView) itemView.findViewById(R.id.count_childs);
        this.expandAnswer = (ImageButton) itemView.findViewById(R.id.expand_answer);
        this.commentParent = (RelativeLayout) itemView.findViewById(R.id.comment_parent);
        this.commentBox = (RelativeLayout) itemView.findViewById(R.id.comment_box);
        this.context = context;

        this.btnLike = (Button) itemView.findViewById(R.id.btnLike);
        this.btnDisLike = (Button) itemView.findViewById(R.id.btnDisLike);

        btnLike.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                likeDisLike((byte)0);
            }
        });

        btnDisLike.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                likeDisLike((byte) 1);
            }
        });

        // Each holder writes the same resource string into this static field.
        LikeDislikeUrl = context.getString(R.string.new_comment_url);
    }

    private void likeDisLike(byte which){
        // Stored before the sign-in check; getLikeDislike copies it when the task is constructed.
        whichClick=which;
        AppStarter appStarter = (AppStarter) context.getApplicationContext();
        if (!appStarter.signIn) {
            GC.monitorLog("You Dont Have Permision For Like or DisLike, Please SignIn. " + uniqueId);

            // Any login_method other than normal_method, compared without case, leads to the
            // mobile code screen.
            if (GC.getStringConfig(context, "global_config", "login_method").equalsIgnoreCase("normal_method")) {
                Intent intent = new Intent(context, LoginActivity.class);
                // FLAG_ACTIVITY_NEW_TASK lets the activity start even when the context is not an
                // Activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            } else {
                Intent intent = new Intent(context, RecieveMobileCode.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        } else {
            GC.monitorLog("You Are SignIn.");
            new getLikeDislike().execute(LikeDislikeUrl,uniqueId);
        }
    }

    class getLikeDislike extends AsyncTask<String, String, Integer> {
        // The vote type of the tap that started this task, so a later tap does not change it.
        byte whichClick = CommentHolder.this.whichClick;
        int vote=0;
        private int errorCode =-1;
        private String errorString="";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Integer doInBackground(String... strings) {
            String voteType="";

            String url = strings[0];
            if(whichClick==0)
                voteType="like";
            else
                voteType="dislike";

            // For comment id 15 and a like this appends "?vote_comment=15&vote_type=like" to the
            // base URL.
            url += "?vote_comment=" + strings[1] + "&vote_type=" + voteType;

            url= GC.makeFullAddress(url,"",context);
            GC.monitorLog(url);
            JSONObject json = new WebRequest1().makeWebServiceCall(context.getApplicationContext(), url, "GET");

            try {
                if (json==null) {
                    likeDislikeJsonError=true;
                    return vote;
                }

                try {
                    // A response with both error_code and error skips the catch and returns a vote
                    // of 0, and onPostExecute then shows the error text as a toast.
                    errorCode = json.getInt("error_code");
                    errorString = json.getString("error");
                }catch (Exception e){
                    // errorCode is still -1 only when error_code was absent, so the vote count is
                    // read; if error_code was read but error was missing, the code is only logged,
                    // with 2000 logged as a duplicate.
                    if(errorCode==-1) {
                        vote = json.getInt("vote");
                        GC.monitorLog("Vote is "+vote);
                    }else {
                        GC.monitorLog("" + errorCode);
                        if (errorCode == 2000) {
                            GC.monitorLog("Duplicate");
                        }
                    }
                }
            } catch (JSONException e) {
                // A missing vote field ends up here, and the task returns 0.
                e.printStackTrace();
            }
            return vote;
        }

        @Override
        protected void onPostExecute(Integer res) {
            // Only a positive count updates: {"vote": 12} after a like sets comment.like to "12"
            // and shows it on btnLike through GC.toPersianNumber, so a count of 0 is never
            // displayed.
            if(!likeDislikeJsonError && res>0){
                if(whichClick==0) {
                    comment.like = String.valueOf(res);
                    btnLike.setText(GC.toPersianNumber(String.valueOf(res)));
                }else{
                    comment.disLike = String.valueOf(res);
                    btnDisLike.setText(GC.toPersianNumber(String.valueOf(res)));
                }
            }else{
                // An error response that has a code shows its error text; a null response or a
                // missing vote shows nothing.
                if(errorCode!=-1){
                    GC.makeToast(context,errorString);
                }
            }

            // Reset here because the flag lives on the holder and outlasts this task.
            likeDislikeJsonError=false;
        }
    }
}
