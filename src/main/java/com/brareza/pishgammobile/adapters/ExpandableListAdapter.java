/*
 * Feeds an ExpandableListView from a list of header strings and a map from each header string to
 * its child strings, inflating list_group rows for headers and list_item rows for children. Every
 * group and child lookup goes through the header list first and then the map, so row order comes
 * from the list and row contents from the map. The two height helpers set the list view's own
 * layout height: one sums the measured heights of real rows, and the other estimates the height
 * from a fixed row size.
 */
package com.brareza.pishgammobile.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;

import com.brareza.pishgammobile.AppStarter;
import com.brareza.pishgammobile.R;
import com.brareza.pishgammobile.customclasses.GC;
import com.brareza.pishgammobile.customviews.TypefacedTextView;

import java.util.HashMap;
import java.util.List;

public class ExpandableListAdapter extends BaseExpandableListAdapter {

    private Context _context;
    private List<String> _listDataHeader; // header titles
    // child data in format of header title, child title
    private HashMap<String, List<String>> _listDataChild;

    /**
     * The list and map are kept without copying, so the adapter reads whatever they hold at each
     * call. Every header must be a key in the map, because a missing key makes HashMap.get return
     * null and getChild and getChildrenCount then throw NullPointerException.
     */
    public ExpandableListAdapter(Context context, List<String> listDataHeader,
                                 HashMap<String, List<String>> listChildData) {
        this._context = context;
        this._listDataHeader = listDataHeader;
        this._listDataChild = listChildData;
    }

    @Override
    public Object getChild(int groupPosition, int childPosititon) {
        return this._listDataChild.get(this._listDataHeader.get(groupPosition))
                .get(childPosititon);
    }

    /**
     * Ids are plain positions, which matches hasStableIds returning false, so an id follows the
     * position rather than the row's data.
     */
    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, final int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {

        final String childText = (String) getChild(groupPosition, childPosition);

        // A recycled row is reused as it is and only its text is replaced; a new row is inflated
        // only when the list has none to give.
        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) this._context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(R.layout.list_item, null);
        }

        TypefacedTextView txtListChild = convertView.findViewById(R.id.lblListItem);
        txtListChild.setText(childText);
        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return this._listDataChild.get(this._listDataHeader.get(groupPosition))
                .size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return this._listDataHeader.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return this._listDataHeader.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded,
                             View convertView, ViewGroup parent) {
        String headerTitle = (String) getGroup(groupPosition);
        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) this._context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(R.layout.list_group, null);
        }

        TypefacedTextView lblListHeader = convertView
                .findViewById(R.id.lblListHeader);
        // The cast means the application context must be AppStarter. The header is drawn in its
        // lite font with bold style.
        lblListHeader.setTypeface(((AppStarter) this._context.getApplicationContext()).getFontLite(),Typeface.BOLD);
        lblListHeader.setText(headerTitle);

        ImageView indicator = convertView.findViewById(R.id.indicator);
        // Groups without children hide the arrow with GONE, so it also takes no space; otherwise
        // the arrow image follows isExpanded.
        if (getChildrenCount(groupPosition) > 0) {
            indicator.setVisibility(View.VISIBLE);
            if (isExpanded)
                indicator.setImageResource(R.drawable.expand);
            else
                indicator.setImageResource(R.drawable.no_expand);
        }
        else {
            indicator.setVisibility(View.GONE);
        }

        return convertView;
    }

    /**
     * Call this before group number group is toggled: it adds every header's measured height plus
     * the children of each group that will be open afterwards.
     */
    public void setListViewHeight(ExpandableListView listView, int group) {
        ExpandableListAdapter listAdapter = (ExpandableListAdapter) listView.getExpandableListAdapter();

        int totalHeight = 0;
        int desiredWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.EXACTLY);

        for (int i = 0; i < listAdapter.getGroupCount(); i++) {
            // Rows are built fresh with a null convertView and measured at the list's exact width
            // with unbounded height, so wrapped text reports its full height.
            View groupItem = listAdapter.getGroupView(i, false, null, listView);
            groupItem.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
            totalHeight += groupItem.getMeasuredHeight();

            // This is true for a group that is open now and not being toggled, or closed now and
            // being toggled. Example: groups 0 and 1 are both open and group = 0, so group 0's
            // children are left out and group 1's are counted.
            if (((listView.isGroupExpanded(i)) && (i != group))
                    || (!listView.isGroupExpanded(i) && (i == group))) {
                for (int j = 0; j < listAdapter.getChildrenCount(i); j++) {
                    View listItem = listAdapter.getChildView(i, j, false, null, listView);
                    listItem.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
                    // Each child row also brings the divider above it.
                    totalHeight += listItem.getMeasuredHeight() + listView.getDividerHeight();
                }
            }
        }

        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // Dividers between groups: 3 groups with 2 px dividers add 4 px (those above child rows
        // were counted with the children). With zero groups this adds a negative divider term.
        int mListViewHeight = totalHeight + (listView.getDividerHeight() * (listAdapter.getGroupCount() - 1));
        // Any total under 10 px is replaced by 75 px, so an empty list still keeps a visible
        // height.
        params.height = mListViewHeight < 10 ? 75 : mListViewHeight;
        listView.setLayoutParams(params);
        listView.requestLayout();
    }

    /**
     * Estimates rather than measures: count rows of GC.pxToDp(55) each, plus dividers between
     * groups. Example: if GC.pxToDp(55) gives 50, then count 4 with 3 groups and 2 px dividers
     * yields 204.
     */
    public void setListViewHeightInitialize(ExpandableListView listView, int count) {
        ExpandableListAdapter listAdapter = (ExpandableListAdapter) listView.getExpandableListAdapter();
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = (GC.pxToDp(55) * count) + (listView.getDividerHeight() * (listAdapter.getGroupCount() - 1));
        listView.setLayoutParams(params);
        listView.requestLayout();
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

}
