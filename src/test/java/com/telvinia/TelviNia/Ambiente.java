package com.telvinia.TelviNia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.ListView;

import com.nineoldandroids.animation.ValueAnimator;
import com.telvinia.TelviNia.activities.ShopActivity;
import com.telvinia.TelviNia.activities.SplashActivity;
import com.telvinia.TelviNia.utils.Constants;
import com.telvinia.TelviNia.utils.MyDb;
import com.telvinia.TelviNia.utils.Utility;
import com.telvinia.standin.StandInServer;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Ambiente dei test: il server sostitutivo su 127.0.0.1, la posizione a Milano, l'avvio dell'app dal launcher
 */
@RunWith(RobolectricTestRunner.class)
public abstract class Ambiente {

	/** la porta di telvinia.server (pom.xml, -Dserver.port=...) */
	static final int PORTA = java.net.URI.create(System.getProperty("telvinia.server")).getPort();
	/**
	 * Shop distances and their order in the lists depend on this point.
	 */
	static final double LAT = 45.4642, LNG = 9.1900;

	protected StandInServer server;
	protected App app;

	@Before
	public void preparaAmbiente() throws Exception {
		// il database di questa app: un task rimasto dal test di prima non deve ricrearlo su quella vecchia
		app = (App) RuntimeEnvironment.getApplication();
		// The field and constructor are looked up by name, so renaming them in MyDb breaks every
		// test at runtime.
		Field db = MyDb.class.getDeclaredField("instance");
		db.setAccessible(true);
		Constructor<MyDb> nuovo = MyDb.class.getDeclaredConstructor(Context.class);
		nuovo.setAccessible(true);
		db.set(null, nuovo.newInstance(app));
		// Static list that would otherwise carry one test's cards into the next.
		Constants.UserCardId.clear();
		// le animazioni di nineoldandroids rimaste a meta' nel test prima (stesso thread) fermerebbero le nuove
		ValueAnimator.clearAllAnimations();
		server = new StandInServer();
		// Short default wait. Tests that need the token to stay pending raise it to 20000.
		server.setAttesaCassa(300);
		server.start(PORTA);
		posizione(LAT, LNG);
	}

	@After
	public void fermaServer() throws InterruptedException {
		// i task dell'app ancora in coda finiscono qui, non nel test dopo
		CountDownLatch fatto = new CountDownLatch(1);
		// The serial executor runs jobs in order, so this one runs only after everything queued
		// before it. After 20 s the server is stopped anyway.
		AsyncTask.SERIAL_EXECUTOR.execute(fatto::countDown);
		fatto.await(20, TimeUnit.SECONDS);
		server.stop();
	}

	/** un server nuovo, che non conosce piu' il dispositivo */
	protected void serverSenzaUtenti() throws Exception {
		// The old server must stop first to free the same port.
		server.stop();
		server = new StandInServer();
		server.start(PORTA);
	}

	protected void posizione(double lat, double lng) {
		Location loc = new Location(LocationManager.GPS_PROVIDER);
		loc.setLatitude(lat);
		loc.setLongitude(lng);
		// The fix is stamped with the current time so it does not look stale.
		loc.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.GPS_PROVIDER, loc);
	}

	/** fa girare il looper principale finche' la condizione e' vera (i task lavorano su altri thread) */
	protected static void aspetta(BooleanSupplier condizione) {
		long fine = System.currentTimeMillis() + 15000;
		while (true) {
			// Idling first runs the main-thread callbacks that background tasks posted, before the
			// condition is checked.
			shadowOf(Looper.getMainLooper()).idle();
			if (condizione.getAsBoolean())
				return;
			if (System.currentTimeMillis() > fine)
				fail("tempo scaduto");
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** la prossima schermata aperta da "da", che deve essere di classe cls, avviata */
	protected static <T extends Activity> T segui(Activity da, Class<T> cls) {
		Intent[] next = new Intent[1];
		// One-element array because the lambda can only capture effectively final locals.
		aspetta(() -> (next[0] = shadowOf(da).getNextStartedActivity()) != null);
		assertEquals(cls.getName(), next[0].getComponent().getClassName());
		return Robolectric.buildActivity(cls, next[0]).setup().get();
	}

	/** avvia l'app dal launcher fino alla lista dei negozi caricata */
	protected ShopActivity avvia() {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		ShopActivity shops = segui(splash, ShopActivity.class);
		// Waits until the device registration has reached the server.
		aspetta(() -> server.utente(Utility.LoadUIIDFromDb(app)) != null);
		return shops;
	}

	/** come avvia(), ma l'utente ha anche queste carte (arrivate con una sincronizzazione); l'app riparte dal launcher */
	protected ShopActivity avviaConCarte(String... carte) {
		ShopActivity prima = avvia();
		for (String c : carte)
			server.daiCarta(uuid(), c);
		Utility.performSyncro(prima, Utility.buildSincroLink(prima));
		// A new launch from SplashActivity, so the app takes its path for later starts with the
		// synced cards.
		return segui(Robolectric.buildActivity(SplashActivity.class).setup().get(), ShopActivity.class);
	}

	/** la lista dei negozi, a caricamento finito */
	protected static ListView lista(ShopActivity shops) {
		SwipeRefreshLayout swipe = shops.findViewById(R.id.swipe_refresh_layout);
		aspetta(() -> !swipe.isRefreshing());
		return shops.findViewById(R.id.shop_list);
	}

	protected String uuid() {
		return Utility.LoadUIIDFromDb(app);
	}
}
