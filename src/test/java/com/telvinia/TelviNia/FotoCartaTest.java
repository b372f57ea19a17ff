/*
 * Robolectric tests of the card photo flow: CardEditActivity starts CardPhotoPickActivityV2, whose
 * snap starts CardPhotoAcceptActivity, and each result is passed back by hand with receiveResult
 * because activities built separately are not linked. JpegShadowCamera replaces Camera so that
 * takePicture hands back the real JPEG built in foto, and it records the last Camera given a
 * preview display. superficie resets that record and emits a surface change, and the next non-null
 * Camera with a focus request marks a freshly opened preview; tests then check cropping, saving,
 * cancelling and release on pause. The last test checks the separate CameraActivity preview.
 */
package com.telvinia.TelviNia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.view.SurfaceHolder;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.renbevex.smarttagsample.CamPrevView;
import com.renbevex.smarttagsample.CameraActivity;
import com.telvinia.TelviNia.activities.CardEditActivity;
import com.telvinia.TelviNia.activities.CardPhotoAcceptActivity;
import com.telvinia.TelviNia.activities.CardPhotoPickActivityV2;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;

/** Le foto della carta con la fotocamera (issue 9) */
@Config(shadows = FotoCartaTest.JpegShadowCamera.class)
public class FotoCartaTest extends Ambiente {

	/** la fotocamera di Robolectric, ma lo scatto restituisce una vera foto JPEG */
	@Implements(Camera.class)
	public static class JpegShadowCamera extends ShadowCamera {
		/**
		 * This field is shared by every shadowed Camera and rebuilt before each test by foto.
		 */
		static byte[] jpeg;
		/**
		 * The field is reset to null before a surface change, so a non-null value later means a
		 * camera was attached after the reset.
		 */
		static Camera last;
		@RealObject
		Camera real;

		/**
		 * Records the camera at the moment a preview display is set, after the normal shadow
		 * behaviour.
		 */
		@Implementation
		protected void setPreviewDisplay(SurfaceHolder h) {
			super.setPreviewDisplay(h);
			last = real;
		}

		/**
		 * Only the JPEG callback gets the prepared bytes; the shutter and raw callbacks are never
		 * called, and a null JPEG callback is skipped.
		 */
		@Implementation
		protected void takePicture(Camera.ShutterCallback s, Camera.PictureCallback raw, Camera.PictureCallback j) {
			if (j != null)
				j.onPictureTaken(jpeg, real);
		}
	}

	@Before
	public void foto() {
		// 1280x960 is a 4:3 frame, so any card-shaped result must come from cropping.
		Bitmap b = Bitmap.createBitmap(1280, 960, Bitmap.Config.ARGB_8888);
		b.eraseColor(0xFF2E86C1);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The frame is compressed as JPEG at quality 90, giving real camera-like bytes.
		b.compress(Bitmap.CompressFormat.JPEG, 90, out);
		JpegShadowCamera.jpeg = out.toByteArray();
		// Clears any camera left from the previous test.
		JpegShadowCamera.last = null;
	}

	/** apre l'anteprima chiesta da "da" e aspetta che la fotocamera metta a fuoco */
	private ActivityController<CardPhotoPickActivityV2> anteprima(Activity da, Intent[] richiesta) {
		// The intent is written into richiesta[0] so the caller can later use it with
		// receiveResult.
		aspetta(() -> (richiesta[0] = shadowOf(da).getNextStartedActivity()) != null);
		return superficie(Robolectric.buildActivity(CardPhotoPickActivityV2.class, richiesta[0]).setup());
	}

	/** la superficie dell'anteprima e' pronta: la fotocamera si apre e mette a fuoco */
	private static ActivityController<CardPhotoPickActivityV2> superficie(ActivityController<CardPhotoPickActivityV2> c) {
		JpegShadowCamera.last = null;
		ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(c.get().findViewById(R.id.preview_view)))
				.getFakeSurfaceHolder();
		// A 320x470 surface change is emitted to start the preview.
		holder.emitSurfaceChanged(PixelFormat.RGBX_8888, 320, 470);
		// Done only when a camera was attached after the reset and asked for autofocus.
		aspetta(() -> JpegShadowCamera.last != null && shadowOf(JpegShadowCamera.last).hasRequestedAutoFocus());
		return c;
	}

	/** scatta: la schermata che accetta la foto */
	private CardPhotoAcceptActivity scatta(CardPhotoPickActivityV2 cpp, Intent[] richiesta) {
		// The snap must start the accept screen with the picture bytes in "raw_bytes".
		cpp.findViewById(R.id.snap_view).performClick();
		aspetta(() -> (richiesta[0] = shadowOf(cpp).getNextStartedActivity()) != null);
		assertNotNull(richiesta[0].getByteArrayExtra("raw_bytes"));
		CardPhotoAcceptActivity cpa = Robolectric.buildActivity(CardPhotoAcceptActivity.class, richiesta[0]).setup().get();
		// The accept screen is ready once its ImageView has a drawable.
		aspetta(() -> ((ImageView) cpa.findViewById(R.id.foto)).getDrawable() != null);
		return cpa;
	}

	/** dal bottone della foto di cea fino a "Usa": la foto torna a cea */
	private Bitmap fotografa(CardEditActivity cea, int bottone, String titolo) {
		cea.findViewById(bottone).performClick();
		// Two intent holders: the one cea used to start the preview and the one the preview used
		// to start the accept screen.
		Intent[] daCea = new Intent[1], daCpp = new Intent[1];
		CardPhotoPickActivityV2 cpp = anteprima(cea, daCea).get();
		assertEquals(titolo, ((TextView) cpp.findViewById(R.id.title)).getText().toString());
		CardPhotoAcceptActivity cpa = scatta(cpp, daCpp);
		assertEquals(titolo, ((TextView) cpa.findViewById(R.id.title)).getText().toString());
		cpa.findViewById(R.id.use).performClick();
		assertTrue(cpa.isFinishing());
		// The accept result goes to the preview, which must then finish and pass its own result
		// on.
		shadowOf(cpp).receiveResult(daCpp[0], shadowOf(cpa).getResultCode(), shadowOf(cpa).getResultIntent());
		assertTrue(cpp.isFinishing());
		// The preview's result reaches cea the same way, as the edit form would receive it.
		shadowOf(cea).receiveResult(daCea[0], shadowOf(cpp).getResultCode(), shadowOf(cpp).getResultIntent());
		// Returns the image decoded from the bytes the preview gave cea, which is what the form
		// then shows.
		byte[] b = shadowOf(cpp).getResultIntent().getByteArrayExtra("raw_bytes");
		return BitmapFactory.decodeByteArray(b, 0, b.length);
	}

	private static Bitmap mostrata(Activity a, int id) {
		// Throws ClassCastException if the view's drawable is not a BitmapDrawable.
		return ((BitmapDrawable) ((ImageView) a.findViewById(id)).getDrawable()).getBitmap();
	}

	@Test
	public void leFotoDiFronteERetroFinisconoNellaCartaSalvata() {
		avvia();
		CardEditActivity cea = Robolectric.buildActivity(CardEditActivity.class).setup().get();

		Bitmap fronte = fotografa(cea, R.id.frontPhoto, "Foto fronte");
		// il ritaglio della cornice, girato: una carta orizzontale
		assertEquals(85.6 / 54, (double) fronte.getWidth() / fronte.getHeight(), 0.02);
		// The photo counts as shown when its width matches the returned image.
		aspetta(() -> mostrata(cea, R.id.frontPhoto).getWidth() == fronte.getWidth());

		Bitmap retro = fotografa(cea, R.id.retroPhoto, "Foto retro");
		aspetta(() -> mostrata(cea, R.id.retroPhoto).getWidth() == retro.getWidth());

		((TextView) cea.findViewById(R.id.cardName)).setText("Tessera con foto");
		cea.findViewById(R.id.addToWallet).performClick();
		aspetta(cea::isFinishing);
		File carte = new File(app.getFilesDir(), "Cards");
		// Saved photos go under filesDir/Cards as <id>.png, with the back as <id>_back.png, here
		// for own card A1.
		Bitmap salvata = BitmapFactory.decodeFile(new File(carte, "A1.png").getPath());
		assertEquals(fronte.getWidth(), salvata.getWidth());
		assertEquals(retro.getHeight(), BitmapFactory.decodeFile(new File(carte, "A1_back.png").getPath()).getHeight());
	}

	@Test
	public void scartaTornaAllAnteprimaEIndietroEsceSenzaFoto() {
		CardEditActivity cea = Robolectric.buildActivity(CardEditActivity.class).setup().get();
		// The placeholder is kept so the end of the test can show that it was never replaced.
		Bitmap segnaposto = mostrata(cea, R.id.frontPhoto);
		cea.findViewById(R.id.edit_front_foto).performClick();
		Intent[] daCea = new Intent[1], daCpp = new Intent[1];
		ActivityController<CardPhotoPickActivityV2> c = anteprima(cea, daCea);
		CardPhotoPickActivityV2 cpp = c.get();

		CardPhotoAcceptActivity cpa = scatta(cpp, daCpp);
		// The preview is paused while the accept screen covers it, as it would be on a device.
		c.pause();
		cpa.findViewById(R.id.discard).performClick();
		assertTrue(cpa.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(cpa).getResultCode());
		shadowOf(cpp).receiveResult(daCpp[0], shadowOf(cpa).getResultCode(), shadowOf(cpa).getResultIntent());
		// After resuming, the surface is emitted again and the camera must reopen and refocus.
		superficie(c.resume());
		assertFalse(cpp.isFinishing());

		cpa = scatta(cpp, daCpp);
		// left_menu on the accept screen works as back and returns RESULT_CANCELED.
		cpa.findViewById(R.id.left_menu).performClick();
		assertTrue(cpa.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(cpa).getResultCode());

		cpp.findViewById(R.id.left_menu).performClick();
		assertTrue(cpp.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(cpp).getResultCode());
		shadowOf(cea).receiveResult(daCea[0], shadowOf(cpp).getResultCode(), shadowOf(cpp).getResultIntent());
		// After every cancel the front photo is still the placeholder.
		assertEquals(segnaposto, mostrata(cea, R.id.frontPhoto));
	}

	@Test
	public void laFotocameraVieneLasciataQuandoLAnteprimaVaInPausa() throws InterruptedException {
		CardEditActivity cea = Robolectric.buildActivity(CardEditActivity.class).setup().get();
		cea.findViewById(R.id.retroPhoto).performClick();
		ActivityController<CardPhotoPickActivityV2> c = anteprima(cea, new Intent[1]);
		Camera camera = JpegShadowCamera.last;
		assertFalse(shadowOf(camera).isReleased());
		c.pause();
		// Pausing the preview must release its camera.
		assertTrue(shadowOf(camera).isReleased());

		// in pausa mentre la fotocamera si sta ancora aprendo: aperta dopo, si lascia lo stesso
		CountDownLatch coda = new CountDownLatch(1), fatto = new CountDownLatch(1);
		// A task that blocks on coda is put first on SERIAL_EXECUTOR, so any later task on that
		// executor waits behind it.
		AsyncTask.SERIAL_EXECUTOR.execute(() -> { try { coda.await(); } catch (InterruptedException e) { } });
		JpegShadowCamera.last = null;
		((ShadowSurfaceView) Shadow.extract(c.resume().get().findViewById(R.id.preview_view))).getFakeSurfaceHolder()
				.emitSurfaceChanged(PixelFormat.RGBX_8888, 320, 470);
		// The preview pauses while the blocker is still holding the executor.
		c.pause();
		coda.countDown();
		// fatto is queued last, so when it counts down, the tasks queued before it have run.
		AsyncTask.SERIAL_EXECUTOR.execute(fatto::countDown);
		// The wait result is not checked; after 10 seconds the assertion runs anyway.
		fatto.await(10, TimeUnit.SECONDS);
		// The camera attached after the pause must also be released.
		assertTrue(shadowOf(JpegShadowCamera.last).isReleased());
	}

	@Test
	public void unToccoSullAnteprimaDelCampioneSmartTagRestituisceLaFoto() {
		CameraActivity ca = Robolectric.buildActivity(CameraActivity.class).setup().get();
		ViewGroup contenuto = ca.findViewById(android.R.id.content);
		// The preview is expected as the first child of the first child of the content view.
		CamPrevView anteprima = (CamPrevView) ((ViewGroup) contenuto.getChildAt(0)).getChildAt(0);
		ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(anteprima)).getFakeSurfaceHolder();
		// surfaceCreated is called on every callback by hand before the size change is emitted.
		for (SurfaceHolder.Callback cb : holder.getCallbacks())
			cb.surfaceCreated(holder);
		holder.emitSurfaceChanged(PixelFormat.RGBX_8888, 640, 480);
		// No result exists before the tap.
		assertNull(shadowOf(ca).getResultIntent());

		anteprima.performClick();
		assertTrue(ca.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(ca).getResultCode());
		// The tap must finish with RESULT_OK and a bitmap in "BITMAP" that is 1280 pixels wide.
		Bitmap foto = shadowOf(ca).getResultIntent().getParcelableExtra("BITMAP");
		assertEquals(1280, foto.getWidth());
	}
}
