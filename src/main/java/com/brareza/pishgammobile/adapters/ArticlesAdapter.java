/*
 * Adapter that shows article cards and picks the row layout from adapterType and widgetTheme. Each
 * bind fills the title, the date, the hit count where the layout has one and, for vertical lists,
 * a subtitle. The thumbnail is loaded with Picasso behind a placeholder, and its height is then
 * set from its measured width times a ratio read from AppStarter.thumbArticlesImage[2]. Tapping a
 * card opens Article with the id and title stored by the last bind. addItems appends to the shared
 * list and redraws every row.
 */
package com.brareza.pishgammobile.adapters;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.brareza.pishgammobile.AppStarter;
import com.brareza.pishgammobile.Article;
import com.brareza.pishgammobile.R;
import com.brareza.pishgammobile.customclasses.GC;
import com.brareza.pishgammobile.customviews.TypefacedTextView;
import com.brareza.pishgammobile.items.ArticleItem;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class ArticlesAdapter extends RecyclerView.Adapter<ArticlesAdapter.ArticlesViewHolder> {
    /**
     * The initializer is replaced by the constructor argument, so the adapter works on the
     * caller's list.
     */
    private List<ArticleItem> dataList = new ArrayList<ArticleItem>();
    /**
     * The last computed thumbnail height, shared by all rows; a row whose width is still 0 reuses
     * it, and it starts at 0.
     */
    int articlesThumbImageHeight = 0;
    String adapterType;
    String widgetTheme;
    Context context;


    public ArticlesAdapter(List<ArticleItem> dataList, Context context, String adapterType, String widgetTheme) {
        this.dataList = dataList;
        this.context = context;
        this.adapterType = adapterType;
        this.widgetTheme = widgetTheme;
    }

    @Override
    public ArticlesViewHolder onCreateViewHolder(ViewGroup parent, int i) {
        // Case-insensitive: "vertical" uses articles_items. Otherwise "thumb" uses article_item2,
        // and "wide" or any other theme uses article_item1.
        if (adapterType.equalsIgnoreCase("vertical"))
            return new ArticlesViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.articles_items, parent, false));
        else {
            if (widgetTheme.equalsIgnoreCase("thumb"))
                return new ArticlesViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.article_item2, parent, false));
            else if (widgetTheme.equalsIgnoreCase("wide"))
                return new ArticlesViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.article_item1, parent, false));
            else
                return new ArticlesViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.article_item1, parent, false));

        }
    }

    @Override
    public void onBindViewHolder(final ArticlesViewHolder holder, int position) {
        ArticleItem articleItem = dataList.get(position);

        holder.setId(articleItem.getId());
        holder.setTitleText(articleItem.getTitle());
        holder.setPosition(position);

        holder.title.setText(articleItem.getTitle());

        // Only vertical lists get a subtitle. An empty subtitle falls back to the page text with
        // its HTML removed by GC.removeHtml.
        if (adapterType.equalsIgnoreCase("vertical"))
            if (articleItem.getSubTitle().isEmpty())
                holder.subtitle.setText(GC.removeHtml(articleItem.getPageText()));
            else
                holder.subtitle.setText(articleItem.getSubTitle());
        holder.date.setText(GC.numberToDate(articleItem.getDate(), context, 1));
        // Resetting the image and showing the placeholder keeps a recycled row from showing the
        // previous article's picture until the new load succeeds.
        holder.thumbImage.setImageBitmap(null);
        holder.placeHolder.setVisibility(View.VISIBLE);

        // Only some layouts have the article_hit view, so it can be null.
        if (holder.hit != null)
            holder.hit.setText(GC.toPersianNumber(articleItem.getHit()));

        if (!articleItem.getThumb().isEmpty())
            Picasso.with(context)
                    .load(articleItem.getThumb())
                    .into(holder.thumbImage, new Callback() {
                        @Override
                        public void onSuccess() {
                            // The placeholder is hidden only on success; on error it stays visible
                            // over the empty image.
                            holder.placeHolder.setVisibility(View.GONE);
                        }

                        @Override
                        public void onError() {

                        }
                    });
        else
            // A load still pending for the row's previous article must not land here.
            Picasso.with(context).cancelRequest(holder.thumbImage);


        // Posted so that it runs after layout, when the thumbnail's width is known. For example, a
        // width of 300 with a ratio of 0.5 gives a height of 150.
        holder.itemView.post(new Runnable() {
            @Override
            public void run() {
                int width = holder.thumbImage.getWidth();
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) holder.thumbImage.getLayoutParams();
                if (width > 0)
                    articlesThumbImageHeight = Math.round(width * ((AppStarter) context.getApplicationContext()).thumbArticlesImage[2]);
                layoutParams.height = articlesThumbImageHeight;
                holder.thumbImage.setLayoutParams(layoutParams);
            }
        });

    }

    @Override
    public int getItemCount() {
        return dataList.size();
    }

    /**
     * Appends to the list the adapter holds, which is also the caller's list, and then redraws
     * every row.
     */
    public void addItems(List<ArticleItem> dataList) {
        this.dataList.addAll(dataList);
        notifyDataSetChanged();
    }

    class ArticlesViewHolder extends RecyclerView.ViewHolder {
        private ImageView thumbImage;
        private TypefacedTextView title;
        private TypefacedTextView subtitle;
        private ImageView placeHolder;
        private TypefacedTextView date;
        private TypefacedTextView hit;

        private int position;

        private String id;
        private String titleText;

        ArticlesViewHolder(View view) {
            super(view);
            // The listener reads id and titleText when clicked, so it always opens the article
            // from the row's most recent bind.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    GC.monitorLog("Articles Item Clicks: " + id);

                    Intent article = new Intent(context, Article.class);
                    article.putExtra("uniqueId", id);
                    article.putExtra("title", titleText);
                    context.startActivity(article);
                }
            });
            thumbImage = (ImageView) view.findViewById(R.id.thumb_image);
            title = (TypefacedTextView) view.findViewById(R.id.title);
            subtitle = (TypefacedTextView) view.findViewById(R.id.subtitle);
            placeHolder = (ImageView) view.findViewById(R.id.place_holder);
            date = (TypefacedTextView) view.findViewById(R.id.date);
            hit = (TypefacedTextView) view.findViewById(R.id.article_hit);
        }

        public void setId(String id) {
            this.id = id;
        }

        public void setTitleText(String titleText) {
            this.titleText = titleText;
        }

        public void setPosition(int position) {
            this.position = position;
        }
    }
}
