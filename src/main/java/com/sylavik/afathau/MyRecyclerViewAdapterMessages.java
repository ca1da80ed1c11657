/*
 * Adapter for the messages list. It keeps the base adapter's binding and click behaviour and
 * exists as its own type.
 */
package com.sylavik.afathau;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;

public class MyRecyclerViewAdapterMessages extends MyRecyclerViewAdapter {
	MyRecyclerViewAdapterMessages(Context context, ArrayList<HashMap<String, String>> data) {
		super(context, data);
	}
}
