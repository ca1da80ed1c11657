/*
 * Binds a list of string maps, one map per row, to list_item views and passes row taps to an
 * optional listener together with the adapter position. KEYS and IDS are parallel arrays: each
 * key's value is copied into the TextView whose id sits at the same index. The description is
 * drawn bold when the row's vist value is "0".
 */
package com.sylavik.afathau;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;

public class MyRecyclerViewAdapter extends RecyclerView.Adapter<MyRecyclerViewAdapter.ViewHolder> {
	/**
	 * The loop runs over KEYS.length and indexes IDS with the same index. Both arrays must keep
	 * the same length and order, or values land in the wrong view.
	 */
	static final String[] KEYS = {"desc", "data", "remitent", "txt_imatgeadjunta", "img", "id", "llegit", "vist", "demanaresposta", "resposta"};
	static final int[] IDS = {R.id.descripcio, R.id.data, R.id.remitent, R.id.txt_imatgeadjunta, R.id.url_img, R.id.com_PK, R.id.llegit, R.id.vist, R.id.demanaresposta, R.id.resposta};
	private final ArrayList<HashMap<String, String>> mData;
	private final LayoutInflater mInflater;
	private ItemClickListener mClickListener;

	MyRecyclerViewAdapter(Context context, ArrayList<HashMap<String, String>> data) {
		mInflater = LayoutInflater.from(context);
		// The caller's list is stored as is, so later changes to it show up once the adapter is
		// notified.
		mData = data;
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new ViewHolder(mInflater.inflate(R.layout.list_item, parent, false));
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		HashMap<String, String> map = mData.get(position);
		// A key missing from the map yields null, which setText shows as empty text.
		for (int i = 0; i < KEYS.length; i++) {
			((TextView) holder.itemView.findViewById(IDS[i])).setText(map.get(KEYS[i]));
		}
		// els no vistos, en negreta
		((TextView) holder.itemView.findViewById(R.id.descripcio)).setTypeface(null, "0".equals(map.get("vist")) ? Typeface.BOLD : Typeface.NORMAL);
	}

	@Override
	public int getItemCount() {
		return mData.size();
	}

	public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
		ViewHolder(View itemView) {
			super(itemView);
			itemView.setOnClickListener(this);
		}

		@Override
		public void onClick(View view) {
			// The tap is dropped when no listener is set. getAdapterPosition returns -1 while a
			// row is being removed.
			if (mClickListener != null) mClickListener.onItemClick(view, getAdapterPosition());
		}
	}

	HashMap<String, String> getItem(int id) {
		return mData.get(id);
	}

	void setClickListener(ItemClickListener itemClickListener) {
		mClickListener = itemClickListener;
	}

	public interface ItemClickListener {
		void onItemClick(View view, int position);
	}
}
