/*
 * Detail screen for one item, filled entirely from the extras of the intent that started it. It
 * copies the text extras into views and shows an attachment link that opens the image URL in
 * WebViewDialogActivity. For an unseen item it also records the id in a JSON list in preferences
 * and calls the read URL. If a reply is requested and none exists yet, it shows a form whose
 * Respondre handler sends the text and updates the screen without waiting for the server.
 */
package com.sylavik.afathau;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

public class SingleMenuItemActivity extends AppCompatActivity {
	/**
	 * Parallel to IDS, index by index, as in the list adapter.
	 */
	static final String[] KEYS = {"data", "datafi", "desc", "remitent", "llegit", "resposta"};
	static final int[] IDS = {R.id.data, R.id.datafi, R.id.descripcio, R.id.remitent, R.id.llegit, R.id.resposta};
	String id, id_telefon;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.single_list_item);

		Intent in = getIntent();
		for (int i = 0; i < KEYS.length; i++) {
			((TextView) findViewById(IDS[i])).setText(in.getStringExtra(KEYS[i]));
		}
		id = in.getStringExtra("id");
		SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// The number MainActivity saved. If none was saved it is empty and is sent as an empty tel
		// parameter.
		id_telefon = mPrefs.getString("telefon", "");

		final String img = in.getStringExtra("img");
		if (img != null && img.length() > 0) {
			View txt_imatge = findViewById(R.id.txt_imatgeadjunta);
			txt_imatge.setVisibility(View.VISIBLE);
			txt_imatge.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent i = new Intent(getApplicationContext(), WebViewDialogActivity.class);
					i.putExtra("URL", img);
					startActivity(i);
				}
			});
		}

		// marca el comunicat com a vist i avisa el servidor que s'ha llegit
		if ("0".equals(in.getStringExtra("vist"))) {
			Gson gson = new Gson();
			// The "[]" default makes fromJson return an empty list the first time, so add always
			// has a list to work on.
			ArrayList<String> vistos = gson.fromJson(mPrefs.getString("arr_vistos", "[]"), new TypeToken<ArrayList<String>>() {}.getType());
			vistos.add(id);
			mPrefs.edit().putString("arr_vistos", gson.toJson(vistos)).apply();
			new envia().execute(CommonUtilities.LLEGIT_URL + "?id=" + id + "&tel=" + id_telefon);
		}

		// "1" means a reply is requested. The form appears only while no reply has been stored.
		if ("1".equals(in.getStringExtra("demanaresposta")) && in.getStringExtra("resposta").isEmpty()) {
			findViewById(R.id.formResposta).setVisibility(View.VISIBLE);
		}
	}

	public void Respondre(View v) {
		String resposta = ((EditText) findViewById(R.id.txtResposta)).getText().toString();
		try {
			// The reply is percent-encoded as ISO-8859-1, the charset XMLParser uses to read
			// responses. For example, "Sí hi" becomes S%ED+hi.
			new envia().execute(CommonUtilities.RESPOSTA_URL + "?id=" + id + "&tel=" + id_telefon + "&resposta=" + URLEncoder.encode(resposta, "ISO-8859-1"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		((TextView) findViewById(R.id.resposta)).setText(resposta);
		findViewById(R.id.formResposta).setVisibility(View.GONE);
		Toast.makeText(getApplicationContext(), "Resposta enviada", Toast.LENGTH_SHORT).show();
	}

	private static class envia extends AsyncTask<String, Integer, String> {
		/**
		 * The server's reply is returned but never used, because onPostExecute is not overridden.
		 */
		protected String doInBackground(String... url) {
			return new XMLParser().getXmlFromUrl(url[0]);
		}
	}
}
