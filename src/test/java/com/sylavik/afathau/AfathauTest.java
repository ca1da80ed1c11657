/*
 * Robolectric tests that drive the real activities against a local Python server process, started
 * for each test on a free port. The JVM HTTP proxy properties point at that port, so the app's
 * fixed server URLs reach it. Each test clicks through screens, then polls with espera until
 * background tasks and the server have answered. The helpers find buttons by label, fetch
 * RecyclerView rows after idling the main looper, and read text and bold style. publica and
 * enviats talk to the server directly to seed or inspect its data.
 */
package com.sylavik.afathau;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.w3c.dom.Element;

// L'app contra stubs/server.py, que fa de servidor de l'escola i hi arriba com a proxy HTTP.
@RunWith(RobolectricTestRunner.class)
public class AfathauTest {
	/**
	 * Push form address plus a phone number. It is used both to post new items and as the URL the
	 * app is expected to open for a new message.
	 */
	static final String PUSH = "http://www.app-server.example/app_centre/push.php?tel=";
	Process servidor;

	@Before
	public void engega() throws Exception {
		int port;
		// Binding port 0 makes the OS choose a free port. The socket is closed again so the Python
		// process can bind that port.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		servidor = new ProcessBuilder("python3", "stubs/server.py", "" + port).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		// Proxy settings apply to the whole JVM, so every plain HTTP request the app makes goes to
		// the local server, whatever host it names.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + port);
		// Waits until the server accepts a TCP connection.
		espera(() -> {
			try (Socket s = new Socket("127.0.0.1", port)) {
				return true;
			} catch (IOException e) {
				return false;
			}
		});
	}

	@After
	public void atura() {
		// Stops the process started in engega. The proxy properties stay set until the next engega
		// overwrites them.
		servidor.destroy();
	}

	@Test
	public void registreIAgenda() throws Exception {
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		((EditText) main.findViewById(R.id.telefon)).setText("600000009");
		// Registrar works through an AsyncTask, so the registration id is polled for instead of
		// read right after the click.
		boto(main, "Registrar").performClick();
		SharedPreferences registre = main.getSharedPreferences("MainActivity", Context.MODE_PRIVATE);
		espera(() -> !registre.getString("registration_id", "").isEmpty());
		// apply updates the in-memory preferences at once, so the number can be read straight
		// after the click.
		assertEquals("600000009", prefs().getString("telefon", ""));
		assertEquals("Registrat", ShadowToast.getTextOfLatestToast());
		boto(main, "Notificacions").performClick();
		// getNextStartedActivity removes and returns the intent the last click recorded, so each
		// assertion sees only its own click.
		assertEquals(AndroidXMLParsingActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		boto(main, "Missatges").performClick();
		assertEquals(AndroidXMLParsingActivityMessages.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

		boto(main, "Agenda").performClick();
		// Replays the recorded agenda intent as a real activity, so its list loads from the
		// server.
		AndroidXMLParsingActivityAgenda agenda = Robolectric.buildActivity(AndroidXMLParsingActivityAgenda.class, shadowOf(main).getNextStartedActivity()).setup().get();
		ListView lv = agenda.findViewById(android.R.id.list);
		espera(() -> lv.getAdapter() != null && lv.getAdapter().getCount() == 3);
		EditText cerca = agenda.findViewById(R.id.txtSearch);
		cerca.setText("colònies");
		boto(agenda, "Cercar").performClick();
		// The search for "colònies" must narrow the three rows to one.
		espera(() -> lv.getAdapter().getCount() == 1);
		assertEquals("Colònies a la Cerdanya", text(lv.getAdapter().getView(0, null, lv), R.id.descripcio));
		cerca.setText("nadal");
		// The done action on the keyboard must run the same search as the button.
		cerca.onEditorAction(EditorInfo.IME_ACTION_DONE);
		espera(() -> text(lv.getAdapter().getView(0, null, lv), R.id.descripcio).equals("Vacances de Nadal"));
		lv.performItemClick(lv.getAdapter().getView(0, null, lv), 0, 0);
		// Tapping row 0 starts the agenda detail screen, whose fields come from that row's intent
		// extras.
		View detall = Robolectric.buildActivity(SingleMenuItemActivityAgenda.class, shadowOf(agenda).getNextStartedActivity()).setup().get().getWindow().getDecorView();
		assertEquals("22/12/2026", text(detall, R.id.data));
		assertEquals("07/01/2027", text(detall, R.id.datafi));
		assertEquals("Vacances de Nadal", text(detall, R.id.descripcio));
		// A term that matches nothing must empty the list rather than leave the old rows.
		cerca.setText("cap");
		cerca.onEditorAction(EditorInfo.IME_ACTION_DONE);
		espera(() -> lv.getAdapter().getCount() == 0);
	}

	@Test
	public void llistaDeNotificacions() throws Exception {
		// commit writes synchronously, so the list activity sees the phone number on its first
		// load.
		prefs().edit().putString("telefon", "600000009").commit();
		AndroidXMLParsingActivity llista = Robolectric.setupActivity(AndroidXMLParsingActivity.class);
		RecyclerView rv = llista.findViewById(R.id.rvNumbers);
		espera(() -> rv.getAdapter() != null && rv.getAdapter().getItemCount() == 3);
		assertEquals("Menú del menjador", text(fila(rv, 0), R.id.descripcio));
		assertEquals("Benvinguts al curs", text(fila(rv, 2), R.id.descripcio));
		// Bold follows each row's vist value: row 0 is unseen and row 2 is seen.
		assertTrue(negreta(fila(rv, 0)));
		assertFalse(negreta(fila(rv, 2)));
		assertEquals("(imatge adjunta)", text(fila(rv, 0), R.id.txt_imatgeadjunta));
		// Row 1 has no attachment text, so its field is empty.
		assertEquals("", text(fila(rv, 1), R.id.txt_imatgeadjunta));

		// Adds one more notice through the push form before refreshing. The body is URL-encoded
		// UTF-8, so %C3%B3 decodes to ó.
		publica("600000001", "desc=Nova+reuni%C3%B3");
		prefs().edit().putString("arr_vistos", "[]").commit();
		// SwipeRefreshLayout keeps its listener in the private field mListener. Reflection reaches
		// it so that onRefresh can be called as a swipe would call it.
		Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
		listener.setAccessible(true);
		((SwipeRefreshLayout.OnRefreshListener) listener.get(llista.findViewById(R.id.swipeLayout))).onRefresh();
		assertEquals("Actualitzat", ShadowToast.getTextOfLatestToast());
		espera(() -> rv.getAdapter().getItemCount() == 4);
		assertEquals("Nova reunió", text(fila(rv, 0), R.id.descripcio));
		// Row 3 is off screen until scrolled to, and findViewHolderForAdapterPosition returns null
		// for a row with no bound view.
		rv.scrollToPosition(3);
		assertFalse(negreta(fila(rv, 3)));
	}

	@Test
	public void llegirIRespondre() throws Exception {
		prefs().edit().putString("telefon", "600000009").commit();
		ActivityController<AndroidXMLParsingActivity> controller = Robolectric.buildActivity(AndroidXMLParsingActivity.class).setup();
		RecyclerView rv = controller.get().findViewById(R.id.rvNumbers);
		espera(() -> rv.getAdapter() != null && rv.getAdapter().getItemCount() == 3);
		fila(rv, 0).performClick();
		SingleMenuItemActivity detall = Robolectric.buildActivity(SingleMenuItemActivity.class, shadowOf(controller.get()).getNextStartedActivity()).setup().get();
		assertEquals("Menú del menjador", text(detall.findViewById(android.R.id.content), R.id.descripcio));
		// Polls the sent-items feed queried with tel 600000002 until the read flag appears, which
		// shows that the detail screen's read request reached the server.
		espera(() -> enviats("600000002").contains("<llegit>1</llegit>"));
		detall.findViewById(R.id.txt_imatgeadjunta).performClick();
		assertEquals("http://www.app-server.example/app_escoles/menu.png", shadowOf(detall).getNextStartedActivity().getStringExtra("URL"));
		// Pausing and resuming the list activity makes the list reload, after which row 0 is no
		// longer bold.
		controller.pause().resume();
		espera(() -> !negreta(fila(rv, 0)));

		fila(rv, 1).performClick();
		detall = Robolectric.buildActivity(SingleMenuItemActivity.class, shadowOf(controller.get()).getNextStartedActivity()).setup().get();
		// Row 1 requests a reply and has none yet, so the form is visible.
		assertEquals(View.VISIBLE, detall.findViewById(R.id.formResposta).getVisibility());
		((EditText) detall.findViewById(R.id.txtResposta)).setText("Sí, hi anirà");
		boto(detall, "Respondre").performClick();
		assertEquals(View.GONE, detall.findViewById(R.id.formResposta).getVisibility());
		assertEquals("Resposta enviada", ShadowToast.getTextOfLatestToast());
		controller.pause().resume();
		// After the reload, the reply sent from the detail screen comes back from the server in
		// row 1.
		espera(() -> text(fila(rv, 1), R.id.resposta).equals("Sí, hi anirà"));
	}

	@Test
	public void missatgesEnviats() throws Exception {
		publica("600000009", "desc=Reuni%C3%B3+de+delegats&demanaresposta=1");
		XMLParser parser = new XMLParser();
		// Calls the read and reply endpoints directly for item 825061 as phone 600000003, so the
		// sent list shows the item as read and answered. D%27acord decodes to D'acord.
		parser.getXmlFromUrl(CommonUtilities.LLEGIT_URL + "?id=825061&tel=600000003");
		parser.getXmlFromUrl(CommonUtilities.RESPOSTA_URL + "?id=825061&tel=600000003&resposta=D%27acord");
		prefs().edit().putString("telefon", "600000009").commit();
		AndroidXMLParsingActivityMessages llista = Robolectric.setupActivity(AndroidXMLParsingActivityMessages.class);
		RecyclerView rv = llista.findViewById(R.id.rvNumbers);
		espera(() -> rv.getAdapter() != null && rv.getAdapter().getItemCount() == 1);
		assertEquals("Reunió de delegats", text(fila(rv, 0), R.id.descripcio));
		assertEquals("1", text(fila(rv, 0), R.id.llegit));
		assertEquals("D'acord", text(fila(rv, 0), R.id.resposta));

		llista.findViewById(R.id.fab).performClick();
		Intent web = shadowOf(llista).getNextStartedActivity();
		// The floating button opens the push form for the saved phone number.
		assertEquals(PUSH + "600000009", web.getStringExtra("URL"));
		WebViewDialogActivity dialog = Robolectric.buildActivity(WebViewDialogActivity.class, web).setup().get();
		// WebViewDialogActivity sets the WebView itself as its content view, so the WebView is the
		// only child of android.R.id.content.
		WebView webView = (WebView) ((android.view.ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(PUSH + "600000009", shadowOf(webView).getLastLoadedUrl());
		// The nou_missatge menu entry must open the same form as the floating button.
		shadowOf(llista).clickMenuItem(R.id.nou_missatge);
		assertEquals(PUSH + "600000009", shadowOf(llista).getNextStartedActivity().getStringExtra("URL"));

		fila(rv, 0).performClick();
		View detall = Robolectric.buildActivity(SingleMenuItemActivityMessages.class, shadowOf(llista).getNextStartedActivity()).setup().get().getWindow().getDecorView();
		assertEquals("Reunió de delegats", text(detall, R.id.descripcio));
		assertEquals("D'acord", text(detall, R.id.resposta));
	}

	@Test
	public void getValueSenseElement() {
		XMLParser parser = new XMLParser();
		Element e = parser.getDomElement("<comunicat><desc>a</desc></comunicat>").getDocumentElement();
		assertEquals("a", parser.getValue(e, "desc"));
		assertEquals("", parser.getValue(e, "img"));
	}

	static void espera(BooleanSupplier condicio) throws InterruptedException {
		// Tries up to 500 times. Each try advances the looper by 10 ms and sleeps 10 ms of real
		// time, about 5 seconds in all. A final check then fails the test if the condition still
		// does not hold.
		for (int i = 0; i < 500 && !condicio.getAsBoolean(); i++) {
			// Idling the main looper runs posted callbacks such as onPostExecute. The sleep gives
			// the AsyncTask thread and the server time to progress.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			Thread.sleep(10);
		}
		assertTrue(condicio.getAsBoolean());
	}

	static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	static View boto(Activity activity, String text) {
		ArrayList<View> views = new ArrayList<>();
		// Matches views whose text contains the label, ignoring case. The first match is returned,
		// so labels must be unique on screen.
		activity.getWindow().getDecorView().findViewsWithText(views, text, View.FIND_VIEWS_WITH_TEXT);
		return views.get(0);
	}

	static View fila(RecyclerView rv, int position) {
		// Lets pending layout passes run, so a holder exists for the requested position.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		return rv.findViewHolderForAdapterPosition(position).itemView;
	}

	static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	static boolean negreta(View fila) {
		Typeface t = ((TextView) fila.findViewById(R.id.descripcio)).getTypeface();
		// A null typeface means the default normal style.
		return t != null && (t.getStyle() & Typeface.BOLD) != 0;
	}

	static String enviats(String tel) {
		// Reads the server's sent-items feed for one phone, using the fixed user key 748.
		return new XMLParser().getXmlFromUrl("http://www.app-server.example/app_centre/xml_enviats.php?usu_pk=748&tel=" + tel);
	}

	static void publica(String tel, String formulari) throws IOException {
		HttpURLConnection con = (HttpURLConnection) new URL(PUSH + tel).openConnection();
		con.setDoOutput(true);
		con.getOutputStream().write(formulari.getBytes("UTF-8"));
		// getResponseCode sends the request and waits for the answer, which must be 200.
		assertEquals(200, con.getResponseCode());
	}
}
