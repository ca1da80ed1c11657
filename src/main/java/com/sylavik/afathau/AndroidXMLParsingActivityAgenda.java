package com.sylavik.afathau;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class AndroidXMLParsingActivityAgenda extends AppCompatActivity {
	// All static variables
	static final String URL = "http://www.app-server.example/app_centre/xml_agenda.php?usu_pk=748";
	// XML node keys
	static final String KEY_ITEM = "agenda";
	static final String KEY_DATA = "data";
	static final String KEY_DATAFI = "datafi";
	static final String KEY_DESC = "desc";
	static final String KEY_URLTXT = "txt_imatgeadjunta";
	static final String KEY_URLIMG = "img";
	public ListView lv;
	EditText txtSearch;
	private String txt_search; //valor a buscar

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main2);

		new loadmore().execute("");


		ListView lv = findViewById(android.R.id.list);
		// on selecting single list_item_agenda
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {

				// getting values from selected ListItem
				String desc = ((TextView) view.findViewById(R.id.descripcio)).getText().toString();
				String data = ((TextView) view.findViewById(R.id.data)).getText().toString();
				String data_fi = ((TextView) view.findViewById(R.id.datafi)).getText().toString();
				String img = ((TextView) view.findViewById(R.id.url_img)).getText().toString();

				// Starting new intent
				Intent in = new Intent(getApplicationContext(),
						SingleMenuItemActivityAgenda.class);
				in.putExtra(KEY_DATA, data);
				in.putExtra(KEY_DATAFI, data_fi);
				in.putExtra(KEY_DESC, desc);
				in.putExtra("img", img);
				startActivity(in);

			}
		});

		// Cerca el txtSearch al millor estil millor! (Java:)
		txtSearch  = findViewById(R.id.txtSearch);
		txtSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

				if (actionId == EditorInfo.IME_ACTION_DONE){
					String txt_search = txtSearch.getText().toString();
					new loadmore().execute(txt_search);
					InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(txtSearch.getWindowToken(), 0);
					return true;
				}
				return false;
			}
		});

	}


	public String gettxtSearch() {
		return txt_search;
	}

	public void Buscador(View v){

		txtSearch  = findViewById(R.id.txtSearch);
		String txt_search = txtSearch.getText().toString();
		Log.i("txt_search",txt_search);
		new loadmore().execute(txt_search);
		//amaga el teclat virtual


		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(txtSearch.getWindowToken(), 0);
	}

	private class loadmore extends AsyncTask<String, Integer, ArrayList<HashMap<String, String>>>{
		private String parameter;

		// ATENCIÓ que aquest mètode no s'executarà en el main thread sino en un thread secundari!
		protected ArrayList<HashMap<String, String>> doInBackground(String... param) {
			//Obtenció del paràmetre enviat per a la cerca
			parameter = param[0];
			Log.i("AQUIIII", parameter);

			//Creació de l'ArrayList client
			ArrayList<HashMap<String, String>> menuItems = new ArrayList<>();

			//Objecte parser
			XMLParser parser = new XMLParser();

			SharedPreferences mPrefs = getSharedPreferences(MainActivity.class.getSimpleName(), Context.MODE_PRIVATE);
			String XML = "";
			String id_reg = mPrefs.getString("registration_id", "");
			//Codificació del text per preparar-lo per enviar al servidor

			String search = null;
			try {
				search = URLEncoder.encode(parameter,"ISO-8859-1");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			String xml = parser.getXmlFromUrl(URL + "&reg_id=" + id_reg + "&txt_search=" + search); // getting XML from URL

			Log.i("CRIDA",URL + "&reg_id=" + id_reg + "&txt_search=" + search);

			try {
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
				map.put(KEY_DATAFI, parser.getValue(e, KEY_DATAFI));
				map.put(KEY_DESC, parser.getValue(e, KEY_DESC));

				if (parser.getValue(e,KEY_URLIMG).length()>0) {
					map.put(KEY_URLTXT, "(imagen adjunta)");
					map.put(KEY_URLIMG, parser.getValue(e,KEY_URLIMG));
				}

				Log.i("DADES", parser.getValue(e, KEY_DATA) + " " + parser.getValue(e, KEY_DATAFI) + " " +
						parser.getValue(e, KEY_DESC) + " " + parser.getValue(e, KEY_URLIMG));

				// adding HashList to ArrayList
				menuItems.add(map);
			}
			return menuItems;
		}

		// Aquest mètode s'executarà al finalitzar el doInBackground, i s'executarà al
		// main thread, de manera que podrà actualitzar la UI.
		protected void onPostExecute(ArrayList<HashMap<String, String>> menuItems) {
			super.onPostExecute(menuItems);
			// Get Agenda and read in ListView

			SimpleAdapter adapter;
			try {
				adapter = new SimpleAdapter(AndroidXMLParsingActivityAgenda.this, menuItems,
						R.layout.list_item2, new String[] { KEY_DESC, KEY_DATA, KEY_DATAFI, KEY_URLIMG, KEY_URLTXT}, new int[] {
						R.id.descripcio, R.id.data, R.id.datafi, R.id.url_img, R.id.txt_imatgeadjunta});

				// updating listview
				ListView listView = findViewById(android.R.id.list);
				listView.setAdapter(adapter);
			} catch (NullPointerException e) {
				e.printStackTrace();
			}
		}
	}

}
