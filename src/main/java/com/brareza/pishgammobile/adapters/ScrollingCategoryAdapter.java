/*
 * Shows category pages as tiles in a list that scrolls horizontally or vertically, depending on
 * scrollType. In vertical mode the constructor puts a synthetic "all categories" item with page id
 * "-1" first. That mode also highlights the tile matching selectedPageId in white, and on each
 * click moves the highlight using lastSelected and notifyItemChanged. In the "incredible" theme,
 * horizontal tiles cycle through seven background drawables. Images come from Picasso, except for
 * the synthetic item and items with no image URL. Clicks call OnItemClickListener before any
 * highlight change.
 */
package com.brareza.pishgammobile.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.brareza.pishgammobile.AppStarter;
import com.brareza.pishgammobile.R;
import com.brareza.pishgammobile.customclasses.GC;
import com.brareza.pishgammobile.customviews.TypefacedTextView;
import com.brareza.pishgammobile.items.StickyPageItem;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class ScrollingCategoryAdapter extends RecyclerView.Adapter<ScrollingCategoryAdapter.MyViewHolder> {

    Context context;
    private ArrayList<StickyPageItem> horizontalList;
    private final OnItemClickListener listener;
    /**
     * Compared case-insensitively with "vertical" and "horizontal". Any other value gets neither
     * the vertical highlight nor the horizontal theming.
     */
    String scrollType = null;
    /**
     * An adapter position, or -1 while no tile has been highlighted yet.
     */
    private int lastSelected = -1;
    private String selectedPageId = null;
    /**
     * Not read anywhere in this class.
     */
    private String[] pageColor = {"#6aa2ff", "#62c15d", "#ffa05b", "#ff423d", "#505fa8", "#6a6b72", "#58653a"};
    String theme;

    public ScrollingCategoryAdapter(Context context, ArrayList<StickyPageItem> horizontalList, String scrollType, String selectedPageId,
                                    String theme, OnItemClickListener listener) {
        this.context = context;
        this.scrollType = scrollType;
        // Vertical mode builds its own list, while horizontal mode uses the caller's list
        // directly. If the vertical input is empty, the list stays empty and gets no "all
        // categories" item.
        this.horizontalList = new ArrayList<>();
        this.listener = listener;
        this.selectedPageId = selectedPageId;
        this.theme = theme;

        if (this.scrollType.equalsIgnoreCase("vertical")) {
            if (horizontalList.size() > 0) {
                // Every page field is filled in so binding and the click listener never read null
                // from the synthetic item. Its id "-1" is what onBindViewHolder checks to pick the
                // bundled icon.
                StickyPageItem allCategoryItem = new StickyPageItem();
                allCategoryItem.setPageId("-1");
                allCategoryItem.setPageTitle(this.context.getResources().getString(R.string.all_category));
                allCategoryItem.setMenuTitle(this.context.getResources().getString(R.string.all_category));
                allCategoryItem.setPageImage("");
                allCategoryItem.setPageModule("2102");
                allCategoryItem.setPageOrder("-1");
                allCategoryItem.setPageParent("0");

                this.horizontalList.add(allCategoryItem);
                // Inserting at index 1 puts the real pages right after the synthetic item at index
                // 0.
                this.horizontalList.addAll(1, horizontalList);
            }
        } else {
            this.horizontalList = horizontalList;
        }

    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View itemView = null;

        // Any theme other than "incredible" uses the normal layout.
        if (theme.equalsIgnoreCase("normal")) {
            itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.scrolling_category, parent, false);
        } else if (theme.equalsIgnoreCase("incredible")) {
            itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.scrolling_category2, parent, false);
        } else {
            itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.scrolling_category, parent, false);
        }

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(ScrollingCategoryAdapter.MyViewHolder holder, int position) {

        StickyPageItem item = horizontalList.get(position);

        if (theme.equalsIgnoreCase("incredible") && scrollType.equalsIgnoreCase("horizontal")) {
            // Converts the position to a 1-based slot that repeats every seven tiles. Position 6
            // gives slot 7, position 7 gives 8 and then (8-1)%7+1 = 1, and position 13 gives 14
            // and then slot 7.
            int pos = position + 1;
            if (pos > 7) {
                pos = (pos - 1) % 7 + 1;
            }

            switch (pos) {
                case 1:
                    holder.thumbImageBox.setBackgroundResource(R.drawable.scrolling_category_thumb1);
                    break;
                case 2:
                    holder.thumbImageBox.setBackgroundResource(R.drawable.scrolling_category_thumb2);
                    break;
                case 3:
                    holder.thumbImageBox.setBackgroundResource(R.drawable.scrolling_category_thumb3);
                    break;
                case 4:
                    holder.thumbImageBox.setBackgroundResource(R.drawable.scrolling_category_thumb4);
                    break;
                case 5:
                    holder.thumbImageBox.setBackgroundResource(R.drawable.scrolling_category_thumb5);
                    break;
                case 6:
                    holder.thumbImageBox.setBackgroundResource(R.drawable.scrolling_category_thumb6);
                    break;
                case 7:
                    holder.thumbImageBox.setBackgroundResource(R.drawable.scrolling_category_thumb7);
                    break;
            }

        } else {
            // Setting the drawable here also removes the white highlight from a recycled row, and
            // it is what happens when notifyItemChanged rebinds the previously selected tile.
            holder.categoryThumb.setBackgroundResource(R.drawable.scrolling_category);
        }

        //vertical scrolling
        if (lastSelected == -1) {
            if (scrollType.equalsIgnoreCase("vertical")) {
                if (selectedPageId.equalsIgnoreCase(item.getPageId())) {

                    lastSelected = position;
                    holder.categoryThumb.setBackgroundColor(Color.parseColor("#ffffff"));

                }
            }
        }

        // Installs a click listener that captures this position's item, so clicks report the item
        // bound at that moment.
        holder.bind(horizontalList.get(position), listener);

        holder.setId(item.getPageId());
        holder.setTitle(item.getPageTitle());
        holder.setModule(item.getPageModule());
        holder.setMenuTitle(item.getMenuTitle());
        holder.setImageUrl(item.getPageImage());
        holder.setOrder(item.getPageOrder());
        holder.setParent(item.getPageParent());

        holder.titleView.setText(item.getMenuTitle());

        if (item.getPageId().equalsIgnoreCase("-1")) {
            holder.imageView.setImageResource(R.drawable.all_categories);
        } else if (!item.getPageImage().isEmpty()) {
            // When the application flag is set, the cached copy is dropped before loading, so the
            // image is fetched again.
            if (((AppStarter) context.getApplicationContext()).clearPicassoPageImages) {
                Picasso.with(context).invalidate(item.getPageImage());
            }

            // Recoloring needs both the global_config flag and horizontal scrolling. In every
            // other case the image is loaded as-is.
            if (GC.getBoolConfig(context, "global_config", "change_scrolling_category_image_theme")
                    && scrollType.equalsIgnoreCase("horizontal")) {
                Picasso.with(context).load(item.getPageImage())
                        .into(holder.imageView, new com.squareup.picasso.Callback() {
                            @Override
                            public void onSuccess() {
                                Bitmap icon = ((BitmapDrawable) holder.imageView.getDrawable()).getBitmap();
                                // Wrapping the loaded bitmap in a new drawable lets the color
                                // filter apply to this tile's icon alone.
                                Drawable categoryIcon = new BitmapDrawable(context.getResources(), icon);
                                if (theme.equalsIgnoreCase("incredible")) {
                                    // LightingColorFilter multiplies by white and then adds white,
                                    // which saturates every RGB channel to 255 and leaves alpha as
                                    // it is, so the icon becomes a solid white silhouette.
                                    categoryIcon.setColorFilter(new LightingColorFilter(0xFFFFFFFF, 0xFFFFFFFF));
                                }
                                holder.imageView.setImageDrawable(categoryIcon);
                            }

                            @Override
                            public void onError() {
                            }
                        });
            } else {
                Picasso.with(context).load(item.getPageImage()).into(holder.imageView);
            }

        } else {
            // With no image URL the bundled placeholder is shown.
            holder.imageView.setImageResource(R.drawable.placeholder);
        }
    }

    @Override
    public int getItemCount() {
        return horizontalList.size();
    }


    public class MyViewHolder extends RecyclerView.ViewHolder {

        private String id;
        private TypefacedTextView titleView;
        private String title;
        private String module;
        private String menuTitle;
        private String imageUrl;
        private String order;
        private String parent;
        private ImageView imageView;
        private LinearLayout thumbImageBox;
        private RelativeLayout categoryThumb;

        public MyViewHolder(View itemView) {
            super(itemView);

            titleView = (TypefacedTextView) itemView.findViewById(R.id.title);
            imageView = (ImageView) itemView.findViewById(R.id.thumb_image);
            thumbImageBox = (LinearLayout) itemView.findViewById(R.id.thumb_image_box);
            categoryThumb = (RelativeLayout) itemView.findViewById(R.id.category_thumb);
        }

        /**
         * Called on every bind, so the row's listener is replaced with one for the current item.
         */
        public void bind(final StickyPageItem item, final OnItemClickListener listener) {
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The listener is notified first, and then in vertical mode the clicked view
                    // turns white. The previously selected row is rebound so it regains its normal
                    // background. For example, with tile 2 selected, a click on tile 5 refreshes
                    // tile 2 and sets lastSelected to 5. Clicking the tile that is already
                    // selected refreshes nothing.
                    listener.onItemClick(item);

                    if (scrollType.equalsIgnoreCase("vertical")) {
                        v.setBackgroundColor(Color.parseColor("#ffffff"));

                        if (lastSelected != -1) {
                            if (lastSelected != getAdapterPosition()) {
                                notifyItemChanged(lastSelected);
                            }
                        }
                        lastSelected = getAdapterPosition();
                    }

                }
            });
        }

        public void setId(String id) {
            this.id = id;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public void setModule(String module) {
            this.module = module;
        }

        public void setMenuTitle(String menuTitle) {
            this.menuTitle = menuTitle;
        }

        public void setImageUrl(String imageUrl) {
            this.imageUrl = imageUrl;
        }

        public void setOrder(String order) {
            this.order = order;
        }

        public void setParent(String parent) {
            this.parent = parent;
        }

    }

    /**
     * In vertical mode this also receives the synthetic item with page id "-1".
     */
    public interface OnItemClickListener {
        void onItemClick(StickyPageItem item);
    }

}
