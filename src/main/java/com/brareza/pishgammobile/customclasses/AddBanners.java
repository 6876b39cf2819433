/*
 * Builds page sections inside dynamicLayout from a list of banner records. mainCode groups
 * consecutive records that share a numeric position into one vertical container. It then splits
 * each group into runs of records whose type prefix, the text before the first "-", matches.
 * "banner" runs become grids of image cards laid out in 12-column rows. "slider", "arrow_slider"
 * and "owl_slider" runs are turned into SliderImageItem lists and handed, with freshly built
 * views, to the matching interface that the supplied Context implements; runs with any other
 * prefix add nothing.
 */
package com.brareza.pishgammobile.customclasses;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.brareza.pishgammobile.Brands;
import com.brareza.pishgammobile.R;
import com.brareza.pishgammobile.customviews.CircleIndicator;
import com.brareza.pishgammobile.customviews.InfiniteViewPager;
import com.brareza.pishgammobile.customviews.TypefacedButton;
import com.brareza.pishgammobile.customviews.TypefacedTextView;
import com.brareza.pishgammobile.items.BannerImageItem;
import com.brareza.pishgammobile.items.PageInfoItem;
import com.brareza.pishgammobile.items.SliderImageItem;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class AddBanners implements GetPageInfo.GetInfo {
    Context context;
    ArrayList<BannerImageItem> bannersList;
    LinearLayout dynamicLayout;
    /**
     * A value of -1 appends every position container to the end of dynamicLayout. Any other value
     * is the highest position that is inserted at its own index, as worked in mainCode.
     */
    int numInsertedElement;

    public prepareBanners delegate = null;
    public prepareCategoryBanners categoryDelegate = null;
    public prepareOwlSliderBanners owlSliderDelegate = null;

    /**
     * The context is cast to all three delegate interfaces. A Context that lacks any of them fails
     * with ClassCastException here, even if its banners never use that kind of row.
     */
    public AddBanners(Context context, ArrayList<BannerImageItem> bannerList, int numInsertedElement, LinearLayout dynamicLayout) {
        this.delegate = (prepareBanners) context;
        this.categoryDelegate = (prepareCategoryBanners) context;
        this.owlSliderDelegate = (prepareOwlSliderBanners) context;
        this.context = context;
        this.bannersList = bannerList;
        this.numInsertedElement = numInsertedElement;
        this.dynamicLayout = dynamicLayout;
    }

    /**
     * Records must be sorted by position for each position to form a single container. With
     * positions 1, 1, 3 the first two form one group and the third another, while 1, 3, 1 builds
     * three containers. A null list builds nothing.
     */
    public void mainCode() {
        int insertedElement = 0, bannerListIndex = 0;
        while (bannersList != null && bannerListIndex < bannersList.size()) {
            // Calculate One Position Layout
            ArrayList<BannerImageItem> onePositionItem = new ArrayList<>();
            BannerImageItem bannerItem = new BannerImageItem();
            // Position is parsed with Integer.parseInt, so a non-numeric value throws
            // NumberFormatException and stops the whole build.
            int curBannerPosition = Integer.parseInt(bannersList.get(bannerListIndex).getPosition());
            // k and bannerListIndex advance together, so after the break bannerListIndex already
            // points at the first record of the next position. The outer loop continues from
            // there.
            for (int k = bannerListIndex; k < bannersList.size(); k++, bannerListIndex++) {
                bannerItem = bannersList.get(k);
                if (curBannerPosition == Integer.parseInt(bannerItem.getPosition())) {
                    onePositionItem.add(bannerItem);
                } else {
                    break;
                }
            }

            final LinearLayout mLayout = new LinearLayout(context);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);

            mLayout.setOrientation(LinearLayout.VERTICAL);
            mLayout.setLayoutParams(layoutParams);
            if (numInsertedElement == -1) {
                dynamicLayout.addView(mLayout);
            } else {
                // insertedElement counts containers already inserted by index, each of which
                // shifts later indexes. For example, with numInsertedElement 3, position 0 goes to
                // index 0 and position 2 then goes to index 3. Position 5 fails the check and is
                // appended.
                int position = curBannerPosition + insertedElement;
                if (position <= (numInsertedElement + insertedElement)) {
                    dynamicLayout.addView(mLayout, position);
                    insertedElement++;
                } else {
                    dynamicLayout.addView(mLayout);
                }
            }

            BannerImageItem curBannerItem;

            /*=======================
                OTHER ROW
             ========================*/
            for (int k = 0; k < onePositionItem.size(); ) {

                // start..end is a half-open range within this position group. The inner loop
                // always takes the record at start, so k always advances and the loop ends.
                int start = k;
                int end = k;
                String bannersType = "", prevBannersType = "";
                // Group consecutive items that share the same type prefix
                for (int j = start; j < onePositionItem.size(); j++) {
                    curBannerItem = onePositionItem.get(j);
                    String[] itemType = curBannerItem.getType().split("-");
                    prevBannersType = bannersType;
                    bannersType = itemType[0];
                    // On the first record the previous type is still empty, so it is set to the
                    // current one and the record joins the run.
                    if (prevBannersType.isEmpty()) {
                        prevBannersType = bannersType;
                    }
                    // A different prefix ends the run, and bannersType is set back to the run's
                    // prefix so the branch below matches records start..end-1. Prefixes are
                    // compared ignoring case.
                    if (!prevBannersType.equalsIgnoreCase(bannersType) && !prevBannersType.isEmpty()) {
                        bannersType = prevBannersType;
                        break;
                    }
                    end++;
                }
                k = end;

                /*=======================
                    BANNERS ROW
                 ========================*/
                if (bannersType.equalsIgnoreCase("banner")) {
                    int size = end - start;

                    // Each entry is a banner's width in twelfths of the screen, read from the text
                    // after the first "-". A missing or non-numeric suffix gives width 1.
                    int[] types = new int[size];
                    int index = 0;
                    for (int i = start; i < end; i++) {
                        curBannerItem = onePositionItem.get(i);
                        String[] itemType = curBannerItem.getType().split("-");
                        try {
                            types[index] = Integer.parseInt(itemType[1]);
                        } catch (Exception e) {
                            types[index] = 1;
                        }
                        index++;
                    }
                    // Split the banners into rows of at most 12 columns
                    int row = 1;
                    // One entry per banner is enough while every width is from 1 to 12, since a
                    // row only opens after a non-empty one.
                    int[] rowTypes = new int[types.length];
                    int cumulate = 0;
                    // For example, widths 6, 6, 4 give row 1 with 6 + 6 = 12 and row 2 with 4. So
                    // row is 2 and rowTypes, the count of banners per row, is {2, 1, 0}.
                    for (int t = 0; t < types.length; t++) {
                        if (cumulate + types[t] > 12) {
                            cumulate = types[t];
                            row++;
                        } else cumulate += types[t];
                        rowTypes[row - 1]++;
                    }

                    // The row layouts share layoutParams with the position container, so they are
                    // full width and wrap their content.
                    LinearLayout[] rowsLayout = new LinearLayout[row];
                    for (int i = 0; i < row; i++) {
                        rowsLayout[i] = new LinearLayout(context);
                        rowsLayout[i].setOrientation(LinearLayout.HORIZONTAL);
                        rowsLayout[i].setLayoutParams(layoutParams);
                    }

                    int rowsTypesIndex = 0;
                    // callElementIndex is the 1-based slot the next banner takes in the current
                    // row; once it passes that row's count, the banner moves to the next row. With
                    // rowTypes {2, 1, 0}, banners one and two go to row 0, and the third sees 3 >
                    // 2 and opens row 1.
                    int callElementIndex = 1;
                    for (int i = start; i < end; i++) {
                        curBannerItem = onePositionItem.get(i);

                        final String bannerUrl = curBannerItem.getUrl();
                        final String bannerTitle = curBannerItem.getTitle();
                        // The width worked out above, so a non-numeric suffix counts as 1 here too.
                        final int bannerType = types[i - start];
                        CardView bannerCard = new CardView(context);
                        // Transparent banners get no card shadow; the others get a 2 dp elevation.
                        if (curBannerItem.getTransparent()) {
                            bannerCard.setCardElevation(GC.dpToPx(0));
                        } else {
                            bannerCard.setCardElevation(GC.dpToPx(2));
                        }
                        bannerCard.setUseCompatPadding(true);
                        LinearLayout cardContent = new LinearLayout(context);
                        cardContent.setClickable(true);
                        cardContent.setFocusable(true);
                        // View.setForeground on a plain LinearLayout exists only from API 23, so
                        // older devices get no pressed-state foreground.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            cardContent.setForeground(GC.getSelectedItemDrawable(context));
                        }
                        bannerCard.addView(cardContent);

                        final ImageView bannerImage = new ImageView(context);
                        cardContent.addView(bannerImage);

                        if (callElementIndex > rowTypes[rowsTypesIndex]) {
                            rowsTypesIndex++;
                            callElementIndex = 1;
                        }
                        callElementIndex++;

                        rowsLayout[rowsTypesIndex].addView(bannerCard);
                        cardContent.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // An empty URL makes the card do nothing on tap. A link under the
                                // site address but not under the static folder starts a
                                // GetPageInfo request with the URL and title. Any other link goes
                                // to GC.gotoWebAddress.
                                if (!bannerUrl.isEmpty()) {
                                    if (bannerUrl.startsWith(context.getString(R.string.site_address)) && !bannerUrl.startsWith(context.getString(R.string.site_static_folder))) {
                                        new GetPageInfo(context).execute(new String[]{bannerUrl, bannerTitle});
                                    } else {
                                        GC.gotoWebAddress(bannerUrl, context);
                                    }
                                }
                            }
                        });

                        // Until the image loads, the card keeps the default parameters it got when
                        // added to the row. On error nothing changes.
                        Picasso.with(context).load(curBannerItem.getBanner())
                                .into(bannerImage, new Callback() {
                                    @Override
                                    public void onSuccess() {
                                        Drawable drawable = bannerImage.getDrawable();
                                        // The card is sized from the image's aspect ratio. On a
                                        // 1080 px screen, a width-6 banner whose image is 800 by
                                        // 400 has ratio 2 and colWidth 90. Its card height is
                                        // round(90 * 6 / 2) = 270 and its card width is 1080 /
                                        // 12.0 * 6 = 540.
                                        float banner_w_h = (float) drawable.getIntrinsicWidth() / drawable.getIntrinsicHeight();
                                        int screenWidth = GC.getScreenWidth(context);
                                        int colWidth = screenWidth / 12;

                                        int cardHeight = Math.round(colWidth * bannerType / banner_w_h);
                                        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams((int) (screenWidth / 12.0F * bannerType),
                                                cardHeight);
                                        bannerCard.setLayoutParams(layoutParams);

                                        layoutParams = new LinearLayout.LayoutParams
                                                (LinearLayout.LayoutParams.MATCH_PARENT,
                                                        LinearLayout.LayoutParams.MATCH_PARENT);

                                        bannerImage.setLayoutParams(layoutParams);
                                        // FIT_XY stretches the image over the whole card, whose
                                        // proportions were just set from that same image.
                                        bannerImage.setScaleType(ImageView.ScaleType.FIT_XY);

                                        Bitmap imageBitmap = ((BitmapDrawable) bannerImage.getDrawable()).getBitmap();
                                        imageBitmap = ImageHelper.getRoundedCornerBitmap(imageBitmap, 3);
                                        bannerImage.setImageBitmap(imageBitmap);

                                    }

                                    @Override
                                    public void onError() {

                                    }
                                });
                    }

                    // Row layouts are attached only after every card has been placed, in row
                    // order.
                    for (int i = 0; i < row; i++) {
                        mLayout.addView(rowsLayout[i]);
                    }

                    /*=======================
                        SLIDER ROW
                     ========================*/
                } else if (bannersType.equalsIgnoreCase("slider")) {
                    // Each record in the run becomes one slide carrying its image, title and link,
                    // in record order.
                    ArrayList<SliderImageItem> sliderImages = new ArrayList<>();
                    for (int i = start; i < end; i++) {
                        curBannerItem = onePositionItem.get(i);

                        SliderImageItem curSlideItem = new SliderImageItem();
                        curSlideItem.setImageUrl(curBannerItem.getBanner());
                        curSlideItem.setTilte(curBannerItem.getTitle());
                        curSlideItem.setLink(curBannerItem.getUrl());

                        sliderImages.add(curSlideItem);
                    }

                    // Add controller box
                    RelativeLayout mRelativeLayout = new RelativeLayout(context);
                    // The slider box is created with height 0 and nothing here changes it. It is
                    // passed to the delegate along with the pager.
                    RelativeLayout.LayoutParams controllerBoxParams = new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.MATCH_PARENT, 0);
                    mRelativeLayout.setLayoutParams(controllerBoxParams);
                    mLayout.addView(mRelativeLayout);

                    InfiniteViewPager mPager = new InfiniteViewPager(context);
                    RelativeLayout.LayoutParams pagerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                            RelativeLayout.LayoutParams.WRAP_CONTENT);
                    mPager.setLayoutParams(pagerParams);
                    mRelativeLayout.addView(mPager);

                    // Create a linear layout to centralize a inner linear layout
                    LinearLayout centerLayout = new LinearLayout(context);
                    // A 15 dp strip pinned to the bottom center of the slider box holds the boxed
                    // circle indicator.
                    RelativeLayout.LayoutParams centerLayoutParams = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                            GC.dpToPx(15));
                    centerLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    centerLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                    centerLayout.setLayoutParams(centerLayoutParams);
                    mRelativeLayout.addView(centerLayout);

                    // Create a linear layout to show a box around indicator points
                    final LinearLayout boxIndicator = new LinearLayout(context);
                    RelativeLayout.LayoutParams pointLayoutParams = new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.WRAP_CONTENT,
                            RelativeLayout.LayoutParams.WRAP_CONTENT);
                    boxIndicator.setPadding(GC.dpToPx(10), GC.dpToPx(3), GC.dpToPx(10), GC.dpToPx(3));
                    boxIndicator.setBackgroundResource(R.drawable.indicator_box);
                    boxIndicator.setLayoutParams(pointLayoutParams);
                    CircleIndicator defaultIndicator = new CircleIndicator(context);
                    defaultIndicator.setLayoutParams(new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.WRAP_CONTENT,
                            RelativeLayout.LayoutParams.WRAP_CONTENT));
                    boxIndicator.addView(defaultIndicator);
                    centerLayout.addView(boxIndicator);
                    // Enable Infinity Slider
                    boolean infinity = true;

                    // With a single slide there is nothing to page between, so the indicator strip
                    // is hidden.
                    if (sliderImages.size() <= 1) {
                        centerLayout.setVisibility(View.GONE);
                    }
                    // This is handled by the Context's prepareBanners implementation, with
                    // infinity true and 1 passed as both distancePage and initPage.
                    delegate.prepareSliderImages(mPager, defaultIndicator, infinity, sliderImages, 1, 1, mRelativeLayout);

                    /*=======================
                        ARROW SLIDER ROW
                     ========================*/
                } else if (bannersType.equalsIgnoreCase("arrow_slider")) {
                    // Slides are built as in the slider row, but the box wraps its content and has
                    // no indicator. Setup goes to the Context's prepareCategoryBanners
                    // implementation.
                    ArrayList<SliderImageItem> sliderImages = new ArrayList<>();
                    for (int i = start; i < end; i++) {
                        curBannerItem = onePositionItem.get(i);

                        SliderImageItem curSlideItem = new SliderImageItem();
                        curSlideItem.setImageUrl(curBannerItem.getBanner());
                        curSlideItem.setTilte(curBannerItem.getTitle());
                        curSlideItem.setLink(curBannerItem.getUrl());


                        sliderImages.add(curSlideItem);
                    }

                    // Add controller box
                    RelativeLayout mRelativeLayout = new RelativeLayout(context);
                    RelativeLayout.LayoutParams controllerBoxParams = new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.MATCH_PARENT,
                            RelativeLayout.LayoutParams.WRAP_CONTENT);

                    mRelativeLayout.setLayoutParams(controllerBoxParams);
                    mLayout.addView(mRelativeLayout);

                    InfiniteViewPager mPager = new InfiniteViewPager(context);
                    RelativeLayout.LayoutParams pagerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                            RelativeLayout.LayoutParams.WRAP_CONTENT);
                    mPager.setLayoutParams(pagerParams);
                    mRelativeLayout.addView(mPager);

                    // Enable Infinity Slider
                    boolean infinity = true;
                    categoryDelegate.prepareCategorySliderImages(mRelativeLayout, mPager, infinity, sliderImages);

                    /*=======================
                        OWL SLIDER ROW
                     ========================*/
                } else if (bannersType.equalsIgnoreCase("owl_slider")) {
                    ArrayList<SliderImageItem> sliderImages = new ArrayList<>();
                    for (int i = start; i < end; i++) {
                        curBannerItem = onePositionItem.get(i);

                        SliderImageItem curSlideItem = new SliderImageItem();
                        curSlideItem.setImageUrl(curBannerItem.getBanner());
                        curSlideItem.setTilte(curBannerItem.getTitle());
                        curSlideItem.setLink(curBannerItem.getUrl());

                        sliderImages.add(curSlideItem);
                    }
                    if (sliderImages.size() > 0) {
                        LinearLayout mlinearLayout = new LinearLayout(context);
                        mlinearLayout.setOrientation(LinearLayout.VERTICAL);

                        mLayout.addView(mlinearLayout);

                        // Inflate Layout
                        String bannersBrandsTheme = GC.getStringConfig(context, "global_config", "banner_brands_theme");
                        int bannersBrandsThemeId = GC.getXmlIdByTheme(bannersBrandsTheme);
                        View mView = LayoutInflater.from(context).inflate(bannersBrandsThemeId, null);

                        LinearLayout mWidgetBox = (LinearLayout) mView.findViewById(R.id.widget_box);
                        LinearLayout.LayoutParams widgetParams = new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT);
                        mWidgetBox.setLayoutParams(widgetParams);

                        TypefacedButton fullListBtn = (TypefacedButton) mView.findViewById(R.id.full_list);
                        // Measuring with unspecified constraints makes the button's width known
                        // before layout. The header text is then padded on the left by that width
                        // plus 10 dp so the title does not run under the button.
                        fullListBtn.measure(0, 0);

                        fullListBtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Open and show All Brands List
                                Intent brandsPage = new Intent(context, Brands.class);
                                context.startActivity(brandsPage);
                            }
                        });

                        final RecyclerView rvBrands = (RecyclerView) mView.findViewById(R.id.infinity_rv);
                        rvBrands.setPadding(0, 0, 0, 0);


                        TypefacedTextView headerTextView = (TypefacedTextView) mView.findViewById(R.id.header_text);
                        headerTextView.setText(context.getString(R.string.brands_list));
                        headerTextView.setPadding(fullListBtn.getMeasuredWidth() + GC.dpToPx(10),
                                0, 0, 0);

                        mlinearLayout.addView(mWidgetBox);

                        // The slides, the recycler view and the container holding the inflated
                        // widget go to the Context's prepareOwlSliderBanners implementation.
                        owlSliderDelegate.prepareOwlSliderImages(mlinearLayout, rvBrands, sliderImages);
                    }

                }
            }
        }
    }

    /**
     * Part of GetPageInfo.GetInfo: the received page info is passed, with this context, to
     * GC.gotoPageByInfo.
     */
    @Override
    public void getPageInfoFinished(PageInfoItem pageInfoItem) {
        GC.gotoPageByInfo(context, pageInfoItem);
    }

    /**
     * Implemented by the Context given to the constructor and called once per "slider" run.
     */
    public interface prepareBanners {

        void prepareSliderImages(final InfiniteViewPager mPager, final CircleIndicator defaultIndicator,
                                 final boolean infinity, ArrayList<SliderImageItem> sliderImages,
                                 final int distancePage, final int initPage, final RelativeLayout mRelativeLayout);
    }

    /**
     * Implemented by the Context given to the constructor and called once per "arrow_slider" run.
     */
    public interface prepareCategoryBanners {

        void prepareCategorySliderImages(final RelativeLayout mRelativeLayout, final InfiniteViewPager mPager,
                                         final boolean infinity, ArrayList<SliderImageItem> sliderImages);
    }

    /**
     * Implemented by the Context given to the constructor and called once per "owl_slider" run,
     * with the container that holds the inflated brands widget.
     */
    public interface prepareOwlSliderBanners {

        void prepareOwlSliderImages(final LinearLayout rootLayout, final RecyclerView rvBrands,
                                    ArrayList<SliderImageItem> sliderImages);
    }
}
