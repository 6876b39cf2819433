/*
 * Lists a product's variants as selectable chips with a single selection, tracked in lastSelected
 * by adapter position. bind draws each chip as selected or plain, and the first bind of position 0
 * while nothing is selected marks that chip selected. A tap on an unselected chip reports its
 * VariantItem to the listener, highlights it and rebinds the previous selection so it is redrawn
 * plain. The list given to the constructor is kept, and addItems appends to it.
 */
package com.brareza.pishgammobile.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.brareza.pishgammobile.R;
import com.brareza.pishgammobile.customclasses.GC;
import com.brareza.pishgammobile.customviews.TypefacedTextView;
import com.brareza.pishgammobile.items.VariantItem;

import java.util.ArrayList;
import java.util.List;

public class ProductModelAdapter extends RecyclerView.Adapter<ProductModelAdapter.ModelViewHolder> {

	private List<VariantItem> dataList = new ArrayList<>();
	/**
	 * Adapter position of the selected chip, or -1 before any bind or tap has set one.
	 */
	private int lastSelected = -1;
	private final ProductModelAdapter.OnItemClickListener itemClickListener;

	Context context;

	@Override
	public ModelViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.product_model_holder, parent, false);
		return new ModelViewHolder(view);
	}

	@Override
	public void onBindViewHolder(ModelViewHolder holder, int position) {
		if (dataList != null && position >= 0 && position < dataList.size()) {
			holder.bind(dataList.get(position),itemClickListener);
		}
	}

	@Override
	public int getItemCount() {
		return dataList.size();
	}

	public void addItems(List<VariantItem> list) {
		dataList.addAll(list);
		notifyDataSetChanged();
	}


	/* interface */
	public interface  OnItemClickListener {
		void onItemClick(VariantItem item);
	}


	/* Holder */
	class ModelViewHolder extends RecyclerView.ViewHolder {



		private TypefacedTextView modelText;

		private LinearLayout modelLayout;


		ModelViewHolder(View itemView) {
			super(itemView);

			itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View itemView) {

					// This listener lasts only until bind, which replaces it with one that reports
					// the bound item rather than looking the item up by position.
					if (lastSelected != getAdapterPosition()) {
						itemClickListener.onItemClick(dataList.get(ModelViewHolder.this.getAdapterPosition()));
						itemView.setBackgroundResource(R.drawable.radius_border_around_selected);
						notifyItemChanged(lastSelected);
						lastSelected = ModelViewHolder.this.getAdapterPosition();
					}
				}

			});
			modelText = (TypefacedTextView) itemView.findViewById(R.id.model_text);
			modelLayout = (LinearLayout) itemView.findViewById(R.id.model_layout);
		}


		public void bind(final VariantItem data, final OnItemClickListener listener) {



			// Slashes in variant titles are shown as commas.
			modelText.setText(data.getTitle().replace("/", ","));

			// Position 0 becomes the default selection only on its first bind while nothing is
			// selected. The listener is not called for this default selection.
			if(lastSelected == -1 && getAdapterPosition() == 0) {
				modelLayout.setBackgroundResource(R.drawable.radius_border_around_selected);
				lastSelected = getAdapterPosition();
			}else if(lastSelected == getAdapterPosition()){
				modelLayout.setBackgroundResource(R.drawable.radius_border_around_selected);
			}else {
				modelLayout.setBackgroundResource(R.drawable.radius_border_around);
			}


			itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View itemView) {

					GC.monitorLog("lastSelected: " + lastSelected + ", getAdapterPosition(): " + ModelViewHolder.this.getAdapterPosition());
					// Tapping the chip that is already selected does nothing. Otherwise the old
					// chip is rebound through notifyItemChanged, and its bind then paints it plain
					// because lastSelected has moved to the new position by the time the rebind
					// runs.
					if (lastSelected != getAdapterPosition()) {
						listener.onItemClick(data);
						itemView.setBackgroundResource(R.drawable.radius_border_around_selected);
						notifyItemChanged(lastSelected);
						lastSelected = ModelViewHolder.this.getAdapterPosition();
					}

				}

			});

		}

	}


	// constructor
	public ProductModelAdapter(List<VariantItem> dataList, Context context, final ProductModelAdapter.OnItemClickListener listener) {
		// The caller's list is stored as given, replacing the empty default, and addItems appends
		// to it.
		this.dataList = dataList;
		this.context = context;
		this.itemClickListener = listener;
	}
}
