/*
 * Downloads sent messages as XML for the phone number in default preferences, turns each
 * "comunicat" element into a string map and shows the maps in a RecyclerView through
 * MyRecyclerViewAdapterMessages. The loadmore task fetches and parses off the main thread, then
 * onPostExecute passes the list to actualitzaLlistat, which replaces the adapter field. Loads
 * start in onCreate, in onResume and on swipe-to-refresh, so opening the screen starts two. The
 * floating button and the nou_missatge menu item both open WebViewDialogActivity on the push page
 * with the phone number appended, and tapping a row opens SingleMenuItemActivityMessages.
 */
package com.sylavik.afathau;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class AndroidXMLParsingActivityMessages extends AppCompatActivity implements MyRecyclerViewAdapterMessages.ItemClickListener {
	MyRecyclerViewAdapterMessages adapter;
	/**
	 * Base query with a fixed usu_pk; loadmore appends "&tel=" and the stored phone number.
	 */
	static final String URL = "http://www.app-server.example/app_centre/xml_enviats.php?usu_pk=748";
	/**
	 * Tag of each message entry in the XML. The other KEY_ constants, except KEY_URLTXT, name its
	 * child tags and also serve as map keys and intent extra names.
	 */
	static final String KEY_ITEM = "comunicat";
	static final String KEY_DATA = "data";
	static final String KEY_DESC = "desc";
	static final String KEY_LLEGIT = "llegit";
	static final String KEY_REMITENT = "remitent";
	static final String KEY_PK = "id";
	static final String KEY_RESPOSTA = "resposta";
	/**
	 * Key for the fixed "(imatge adjunta)" label, set only when the entry has a non-empty img.
	 */
	static final String KEY_URLTXT = "txt_imatgeadjunta";
	static final String KEY_URLIMG = "img";
	SwipeRefreshLayout refreshLayout;
	/**
	 * Sets the layout, the floating button and swipe-to-refresh, and starts the first load.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.main3);

		SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// Read once here and captured by the button's listener. A number changed later in
		// preferences therefore reaches the button only when the activity is created again, unlike
		// the menu item, which reads it on each tap.
		String id_telefon = mPrefs.getString("telefon", "");

		FloatingActionButton fab = findViewById(R.id.fab);
		fab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				//Nova Activity en WebView dins un diàleg
				//Creem l'intent
		            final String PUSH_URL =  "http://www.app-server.example/app_centre/push.php";
		            Intent i = new Intent(getApplicationContext(), WebViewDialogActivity.class);
		            // A stored "600" opens push.php?tel=600.
		            i.putExtra("URL", PUSH_URL+"?tel="+id_telefon);
		            startActivity(i);
			}
		});

		refreshLayout = findViewById(R.id.swipeLayout);
		new loadmore().execute();
		refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				new loadmore().execute();
				// The toast appears when the load starts, before any data arrives.
				Toast.makeText(getApplicationContext(), "Actualitzat", Toast.LENGTH_SHORT).show();

			}
		});

	}
	/**
	 * Takes each value from the tapped row's views, not from the maps, and passes them to the
	 * detail screen under the same KEY_ names.
	 */
	@Override
	public void onItemClick(View view, int position) {
		Log.i("TAG", "You clicked number " + adapter.getItem(position) + ", which is at cell position " + position);

		String desc_tv = ((TextView) view.findViewById(R.id.descripcio)).getText().toString();
		String data_tv = ((TextView) view.findViewById(R.id.data)).getText().toString();
		String img_tv = ((TextView) view.findViewById(R.id.url_img)).getText().toString();
		String id_tv = ((TextView) view.findViewById(R.id.com_PK)).getText().toString();
		String llegit_tv = ((TextView) view.findViewById(R.id.llegit)).getText().toString();
		String remitent_tv = ((TextView) view.findViewById(R.id.remitent)).getText().toString();
		String resposta_tv = ((TextView) view.findViewById(R.id.resposta)).getText().toString();

		// Starting new intent
		Intent in = new Intent(getApplicationContext(), SingleMenuItemActivityMessages.class);
		in.putExtra(KEY_DATA, data_tv);
		in.putExtra(KEY_DESC, desc_tv);
		in.putExtra(KEY_PK, id_tv);
		in.putExtra(KEY_URLIMG, img_tv);
		in.putExtra(KEY_LLEGIT, llegit_tv);
		in.putExtra(KEY_REMITENT, remitent_tv);
		in.putExtra(KEY_RESPOSTA, resposta_tv);

		startActivity(in);
	}
	/**
	 * Creates a new adapter for every load and sets it on the RecyclerView. Registering this
	 * activity as click listener is what routes taps to onItemClick.
	 */
	public void actualitzaLlistat(ArrayList<HashMap<String, String>> menuItems){
		RecyclerView recyclerView = findViewById(R.id.rvNumbers);
		recyclerView.setLayoutManager(new LinearLayoutManager(this));

		adapter = new MyRecyclerViewAdapterMessages(this, menuItems);
		adapter.setClickListener(this);
		adapter.notifyDataSetChanged();
		recyclerView.setAdapter(adapter);

	}

	//Crear menú principal: LO PRIMERO. Carga el fichero xml del menu en el menu
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		// Returning true makes the inflated menu appear.
		return true;
	}

	//Selecció opcions del menú
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
			// Reads the phone number at tap time and opens the same push page as the floating
			// button.
			case R.id.nou_missatge:
				SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
				String id_telefon = mPrefs.getString("telefon", "");
				Intent in = new Intent(getApplicationContext(), WebViewDialogActivity.class);
				in.putExtra("URL","http://www.app-server.example/app_centre/push.php?tel="+id_telefon);
				startActivity(in);
				return true;
			default:
				// Items other than nou_missatge go to the default handling.
				return super.onOptionsItemSelected(item);
		}
	}


	/**
	 * A new instance is made for each load, because an AsyncTask can only be executed once.
	 */
	private class loadmore extends AsyncTask<Void, Integer, ArrayList<HashMap<String, String>>>{

		// ATENCIÓ que aquest mètode no s'executarà en el main thread sino en un thread secundari!
		protected ArrayList<HashMap<String, String>> doInBackground(Void... unused) {
			// Builds one map per "comunicat" element, in document order. No such element gives an
			// empty list, which shows an empty RecyclerView.
			ArrayList<HashMap<String, String>> menuItems = new ArrayList<>();
			XMLParser parser = new XMLParser();
			SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			String XML = "";
			// An absent "telefon" is sent as an empty value.
			String id_telefon = mPrefs.getString("telefon", "");
			String xml = parser.getXmlFromUrl(URL+"&tel="+id_telefon); // getting XML from URL

			Log.i("XML",URL+"&tel="+id_telefon);
			try {
				// Each character becomes one ISO-8859-1 byte, and the bytes are decoded with the
				// platform default charset, UTF-8 on Android, rebuilding UTF-8 text that was read
				// one byte per character.
				XML = new String( xml.getBytes("ISO-8859-1") );
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			Document doc = parser.getDomElement(XML); // getting DOM element
			NodeList nl = doc.getElementsByTagName(KEY_ITEM);
			// looping through all item nodes <item>
			for (int i = 0; i < nl.getLength(); i++) {
				// creating new HashMap
				HashMap<String, String> map = new HashMap<>();
				Element e = (Element) nl.item(i);
				// adding each child node to HashMap key => value
				map.put(KEY_DATA, parser.getValue(e, KEY_DATA));
				map.put(KEY_DESC, parser.getValue(e, KEY_DESC));
				map.put(KEY_LLEGIT, parser.getValue(e, KEY_LLEGIT));
				map.put(KEY_REMITENT, parser.getValue(e, KEY_REMITENT));
				map.put(KEY_RESPOSTA, parser.getValue(e, KEY_RESPOSTA));
				map.put(KEY_PK, parser.getValue(e, KEY_PK));

				// Entries without an image get neither KEY_URLTXT nor KEY_URLIMG, so both stay
				// absent from the map.
				if (parser.getValue(e,KEY_URLIMG).length()>0) {
					map.put(KEY_URLTXT, "(imatge adjunta)");
					map.put(KEY_URLIMG, parser.getValue(e,KEY_URLIMG));
				}

				Log.i("DADES", parser.getValue(e, KEY_DATA) + " " +
						parser.getValue(e, KEY_DESC) + " " + parser.getValue(e, KEY_URLIMG));

				// adding HashList to ArrayList
				menuItems.add(map);

			}
			return menuItems;
		}

		// Aquest mètode s'executarà al finalitzar el doInBackground, i s'executarà al
		// main thread, de manera que podrà actualitzar la UI.
		protected void onPostExecute(ArrayList<HashMap<String, String>> menuItems) {
			// On the main thread, shows the list, clears the launcher badge count through
			// ShortcutBadger and stops the refresh spinner.
			super.onPostExecute(menuItems);
			actualitzaLlistat(menuItems);
			ShortcutBadger.removeCount(getApplicationContext());
			refreshLayout.setRefreshing(false);
		}
	}
	/**
	 * Reloads whenever the screen returns to the foreground, such as after the push page or a
	 * detail screen closes.
	 */
	@Override
	public void onResume() {  // After a pause OR at startup
		super.onResume();
		new loadmore().execute();
	}
}
