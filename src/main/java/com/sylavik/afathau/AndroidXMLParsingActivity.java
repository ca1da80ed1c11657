/*
 * Downloads a notification list as XML for the phone number stored in default preferences, turns
 * each "comunicat" element into a string map and shows the maps in a RecyclerView. The loadmore
 * task does the network and parsing work off the main thread, then hands its list to
 * actualitzaLlistat in onPostExecute, which replaces the adapter field each time. A load starts
 * from onCreate, from onResume and from swipe-to-refresh, so opening the screen starts two loads,
 * since onResume follows onCreate. Tapping a row opens SingleMenuItemActivity with the values read
 * back from that row's views.
 */
package com.sylavik.afathau;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class AndroidXMLParsingActivity extends AppCompatActivity implements MyRecyclerViewAdapter.ItemClickListener {
	MyRecyclerViewAdapter adapter;
	/**
	 * The query already carries a fixed usu_pk. loadmore appends "&tel=" and the stored phone
	 * number, so a stored "600" gives ...usu_pk=748&tel=600.
	 */
	static final String URL = "http://www.app-server.example/app_escoles/xml_notificacions.php?usu_pk=748";
	/**
	 * Tag name of each list entry in the downloaded XML. The KEY_ constants below serve as map
	 * keys and intent extra names, and all but KEY_VIST and KEY_URLTXT are also child tag names
	 * read from each entry.
	 */
	static final String KEY_ITEM = "comunicat";
	static final String KEY_DATA = "data";
	static final String KEY_DESC = "desc";
	static final String KEY_LLEGIT = "llegit";
	/**
	 * Not read from the XML: loadmore sets it to "0" or "1" from the entry's id and the saved list
	 * under "arr_vistos".
	 */
	static final String KEY_VIST = "vist";
	static final String KEY_REMITENT = "remitent";
	static final String KEY_PK = "id";
	static final String KEY_DEMANARESPOSTA = "demanaresposta";
	static final String KEY_RESPOSTA = "resposta";
	/**
	 * Key for the fixed "(imatge adjunta)" label, present only in maps whose entry has a non-empty
	 * img value.
	 */
	static final String KEY_URLTXT = "txt_imatgeadjunta";
	static final String KEY_URLIMG = "img";
	/**
	 * Its spinner is stopped in onPostExecute, once the new list is shown.
	 */
	SwipeRefreshLayout refreshLayout;
	/**
	 * Sets the layout, starts the first load and makes every swipe-to-refresh start another load.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.main);
		refreshLayout = findViewById(R.id.swipeLayout);
		new loadmore().execute();
		refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				new loadmore().execute();
				// The toast shows as soon as the load starts, not when it ends.
				Toast.makeText(getApplicationContext(), "Actualitzat", Toast.LENGTH_SHORT).show();

			}
		});

	}
	/**
	 * Reads each value from the tapped row's views rather than from the list's maps, so the detail
	 * screen receives the text the adapter put into those views, under the same KEY_ names used
	 * for the maps.
	 */
	@Override
	public void onItemClick(View view, int position) {
		Log.i("TAG", "You clicked number " + adapter.getItem(position) + ", which is at cell position " + position);

		String desc_tv = ((TextView) view.findViewById(R.id.descripcio)).getText().toString();
		String data_tv = ((TextView) view.findViewById(R.id.data)).getText().toString();
		String img_tv = ((TextView) view.findViewById(R.id.url_img)).getText().toString();
		String id_tv = ((TextView) view.findViewById(R.id.com_PK)).getText().toString();
		String llegit_tv = ((TextView) view.findViewById(R.id.llegit)).getText().toString();
		String vist_tv = ((TextView) view.findViewById(R.id.vist)).getText().toString();
		String remitent_tv = ((TextView) view.findViewById(R.id.remitent)).getText().toString();
		String demanaresposta_tv = ((TextView) view.findViewById(R.id.demanaresposta)).getText().toString();
		String resposta_tv = ((TextView) view.findViewById(R.id.resposta)).getText().toString();

		// Starting new intent
		Intent in = new Intent(getApplicationContext(), SingleMenuItemActivity.class);
		in.putExtra(KEY_DATA, data_tv);
		in.putExtra(KEY_DESC, desc_tv);
		in.putExtra(KEY_PK, id_tv);
		in.putExtra(KEY_URLIMG, img_tv);
		in.putExtra(KEY_LLEGIT, llegit_tv);
		in.putExtra(KEY_VIST, vist_tv);
		in.putExtra(KEY_REMITENT, remitent_tv);
		in.putExtra(KEY_DEMANARESPOSTA, demanaresposta_tv);
		in.putExtra(KEY_RESPOSTA, resposta_tv);

		startActivity(in);

	}
	/**
	 * Builds a fresh adapter over the given list on every load and sets it on the RecyclerView,
	 * dropping the previous adapter. Registering this activity as click listener is what routes
	 * taps to onItemClick.
	 */
	public void actualitzaLlistat(ArrayList<HashMap<String, String>> menuItems){
		RecyclerView recyclerView = findViewById(R.id.rvNumbers);
		recyclerView.setLayoutManager(new LinearLayoutManager(this));

		adapter = new MyRecyclerViewAdapter(this, menuItems);
		adapter.setClickListener(this);
		adapter.notifyDataSetChanged();
		recyclerView.setAdapter(adapter);

	}
	/**
	 * A new instance is created for every load, because an AsyncTask can be executed only once.
	 */
	private class loadmore extends AsyncTask<Void, Integer, ArrayList<HashMap<String, String>>>{

		// ATENCIÓ que aquest mètode no s'executarà en el main thread sino en un thread secundari!
		protected ArrayList<HashMap<String, String>> doInBackground(Void... unused) {
			// Builds one map per "comunicat" element, in document order. An XML with no such
			// element gives an empty list.
			ArrayList<HashMap<String, String>> menuItems = new ArrayList<>();
			XMLParser parser = new XMLParser();
			SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			String XML = "";
			// When "telefon" is absent, an empty value is sent, giving "&tel=".
			String id_telefon = mPrefs.getString("telefon", "");
			String xml = parser.getXmlFromUrl(URL+"&tel="+id_telefon); // getting XML from URL

			Log.i("XML",URL+"&tel="+id_telefon);
			try {
				// Turns each character of the downloaded text into one ISO-8859-1 byte and decodes
				// those bytes with the platform default charset, UTF-8 on Android, so UTF-8 text
				// that was read one byte per character is rebuilt.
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
				// Each entry starts unseen; the two checks below can only raise it to "1".
				map.put(KEY_VIST, "0");
				map.put(KEY_REMITENT, parser.getValue(e, KEY_REMITENT));
				map.put(KEY_PK, parser.getValue(e, KEY_PK));
				map.put(KEY_DEMANARESPOSTA, parser.getValue(e, KEY_DEMANARESPOSTA));
				map.put(KEY_RESPOSTA, parser.getValue(e, KEY_RESPOSTA));

				// Entries without an image get neither KEY_URLTXT nor KEY_URLIMG in their map.
				if (parser.getValue(e,KEY_URLIMG).length()>0) {
					map.put(KEY_URLTXT, "(imatge adjunta)");
					map.put(KEY_URLIMG, parser.getValue(e,KEY_URLIMG));
				}

				// Ids below 825049 count as seen, so id "825048" becomes "1" while "825049" stays
				// "0" unless it is listed as seen. An id that is not an integer makes parseInt
				// throw NumberFormatException out of the task.
				if (parser.getValue(e, KEY_PK) != null && Integer.parseInt(parser.getValue(e, KEY_PK)) < 825049) {
					map.put(KEY_VIST, "1");
				}

				// getArrayList parses the saved JSON again on each call, here twice per entry. A
				// missing key gives null and skips the loop, and the first match sets "1" and ends
				// the search.
				if (getArrayList("arr_vistos") != null && parser.getValue(e, KEY_PK) != null){
					for (String s :  getArrayList("arr_vistos")) {
						if	(s.equals(parser.getValue(e, KEY_PK))){
							map.put(KEY_VIST, "1");
							break;
						}

					}
				}

				Log.i("DADES", "Demana resposta:"+parser.getValue(e, KEY_DEMANARESPOSTA)+" "+parser.getValue(e, KEY_DATA) + " " +
						parser.getValue(e, KEY_DESC) + " " + parser.getValue(e, KEY_URLIMG));

				// adding HashList to ArrayList
				menuItems.add(map);

			}
			return menuItems;
		}

		// Aquest mètode s'executarà al finalitzar el doInBackground, i s'executarà al
		// main thread, de manera que podrà actualitzar la UI.
		protected void onPostExecute(ArrayList<HashMap<String, String>> menuItems) {
			// Runs on the main thread with the finished list: shows it, clears the launcher icon's
			// badge count through ShortcutBadger, then stops the refresh spinner.
			super.onPostExecute(menuItems);
			actualitzaLlistat(menuItems);
			ShortcutBadger.removeCount(getApplicationContext());
			refreshLayout.setRefreshing(false);

		}
	}

	/**
	 * Fetches the list again every time the screen returns to the foreground, for example after
	 * the detail screen closes.
	 */
	@Override
	public void onResume() {  // After a pause OR at startup
		super.onResume();
		new loadmore().execute();

	}


	/**
	 * Reads the JSON string saved under key in default preferences and lets Gson turn it into a
	 * list of strings, so ["12","40"] gives two ids. Returns null when the key is absent, because
	 * Gson returns null for a null string.
	 */
	public ArrayList<String> getArrayList(String key){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

		Gson gson = new Gson();
		String json = prefs.getString(key, null);
		Type type = new TypeToken<ArrayList<String>>() {}.getType();

		return gson.fromJson(json, type);
	}

}
