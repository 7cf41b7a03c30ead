/*
 * Follows the app's chain of screens: it builds each activity, runs the main looper until that
 * screen starts another activity or about eight seconds pass, then prints the screen's texts and
 * moves on to the intent it started.
 */
package com.qualezo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app in its host here (Robolectric) against the backend replacement: opens the manifest's
 * launcher activity and follows it to the screen it reaches, printing each screen's texts.
 * Run: mvn test -Dtest=AppStart
 */
public class AppStart extends AppTest {

	@Test
	public void start() throws Exception {
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		// The walk ends once a screen starts no activity within its wait.
		while (intent != null) {
			// setup() drives the activity through creation and onto the screen, so the handlers of
			// onCreate, such as data queries, are already running.
			Activity screen = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
					.asSubclass(Activity.class), intent).setup().get();
			// Cleared so that the wait below looks only for an activity started by this screen.
			intent = null;
			// Each step advances the looper by 200 ms, which runs posted and delayed messages. The
			// short real sleep gives background work time to post its replies.
			for (long end = System.currentTimeMillis() + 8000; intent == null && System.currentTimeMillis() < end;) {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
				// Returns and consumes the next started intent, or null while there is none.
				intent = shadowOf(screen).getNextStartedActivity();
				Thread.sleep(20);
			}
			StringBuilder texts = new StringBuilder();
			// Collected only after the wait, so loaded data and dialogs' effects on the views are
			// included.
			collect(screen.getWindow().getDecorView(), texts);
			System.out.println("screen " + screen.getClass().getSimpleName() + ":" + texts);
		}
	}

	/**
	 * Walks depth-first. A TextView, which includes buttons and edit fields, adds its text, or its
	 * hint when the text is empty; other groups are searched through their children.
	 */
	private static void collect(View view, StringBuilder texts) {
		if (view instanceof TextView) {
			TextView tv = (TextView) view;
			texts.append(" [").append(tv.getText().length() > 0 ? tv.getText() : tv.getHint()).append("]");
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collect(((ViewGroup) view).getChildAt(i), texts);
		}
	}
}
