/*
 * Home screen that keeps a phone number in the default preferences, registers that number with the
 * server in the background, and opens the notices, agenda and messages lists. Registrar saves the
 * number first and then starts registre. The reply from registre is stored in a separate
 * preferences file, named after this activity, under registration_id. The other three click
 * handlers only start their list activities.
 */
package com.sylavik.afathau;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

public class MainActivity extends AppCompatActivity {
	EditText telefon;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		setTitle(CommonUtilities.TITOL_NOTIFICACIONS);
		telefon = findViewById(R.id.telefon);
		// Prefills the field with the number Registrar last saved, or leaves it empty if none was
		// saved yet.
		telefon.setText(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("telefon", ""));
	}

	public void Registrar(View v) {
		String id_telefon = telefon.getText().toString();
		// The number is saved before the request starts, so it is kept even if registration fails.
		// The detail screen reads the same telefon key.
		PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putString("telefon", id_telefon).apply();
		new registre().execute(id_telefon);
	}

	public void Notificacions(View v) {
		startActivity(new Intent(getApplicationContext(), AndroidXMLParsingActivity.class));
	}

	public void Agenda(View v) {
		startActivity(new Intent(getApplicationContext(), AndroidXMLParsingActivityAgenda.class));
	}

	public void Missatges(View v) {
		startActivity(new Intent(getApplicationContext(), AndroidXMLParsingActivityMessages.class));
	}

	private class registre extends AsyncTask<String, Integer, String> {
		protected String doInBackground(String... id_telefon) {
			// Runs off the main thread. The URL carries the fixed user key and the typed number,
			// and the reply body becomes the registration id.
			return new XMLParser().getXmlFromUrl(CommonUtilities.SERVER_URL + "?usu_pk=" + CommonUtilities.USU_PK + "&tel=" + id_telefon[0]);
		}

		protected void onPostExecute(String id_reg) {
			// The reply is trimmed, so surrounding whitespace or newlines from the server are not
			// stored in registration_id.
			getSharedPreferences(MainActivity.class.getSimpleName(), Context.MODE_PRIVATE).edit().putString("registration_id", id_reg.trim()).apply();
			Toast.makeText(getApplicationContext(), "Registrat", Toast.LENGTH_SHORT).show();
		}
	}
}
