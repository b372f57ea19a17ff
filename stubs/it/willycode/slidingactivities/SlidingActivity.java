/*
 * Stand-in for the SlidingActivity of the "slidingactivities" library (it.willycode), which no registry serves:
 * a FragmentActivity that opens and closes screens with sliding transitions. Only the members the app calls;
 * the animations are the library's own (com.example.slidingprogect.R, whose anim ids equal the app's).
 */
package it.willycode.slidingactivities;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;

import com.example.slidingprogect.R;

/**
 * Activity di base delle schermate che entrano ed escono scorrendo.
 * Non ridefinisce i metodi del ciclo di vita: le sottoclassi li ridefiniscono liberamente.
 */
public class SlidingActivity extends FragmentActivity {

	/** Chiude questa schermata facendola scorrere verso il basso. */
	public void slideDownFinish() {
		finish();
		overridePendingTransition(R.anim.push_down_in, R.anim.push_down_out);
	}

	/** Apre la schermata {@code cls} facendola entrare da sinistra; questa resta aperta. */
	public void slideLeftWithoutFinish(Class<?> cls) {
		startActivity(new Intent(this, cls));
		overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
	}

	/** Apre la schermata dell'intent facendola salire dal basso; questa resta aperta. */
	public void slideUptWithoutFinish(Intent intent) {
		startActivity(intent);
		overridePendingTransition(R.anim.push_up_in, R.anim.push_up_out);
	}
}
