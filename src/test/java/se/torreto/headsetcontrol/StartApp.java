/*
 * Launches the app's launcher activity under Robolectric, starts the service that activity asked
 * for, and drains the main looper. It then draws the window into a PNG and prints the visible text
 * of each list row. The activity class is found through the package manager, so the test names no
 * app class. The service comes second because its intent is read from the starts the activity
 * recorded.
 */
package se.torreto.headsetcontrol;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: does what the platform does when the launcher icon is tapped, on Robolectric as the
 * host. Run with mvn -q test -Dtest=StartApp; it writes target/screen.png and prints the rows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp")
public class StartApp {

	@Test
	public void start() throws Exception {
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		// If no launcher activity matches, resolveActivity gives null and this line throws.
		ActivityInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launch, 0).activityInfo;
		launch.setClassName(info.packageName, info.name);
		Activity activity = Robolectric.buildActivity(Class.forName(info.name).asSubclass(Activity.class), launch).setup().get();

		// Robolectric records startService calls without running them; this takes the first
		// recorded intent, and a null here fails on the next line.
		Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		Robolectric.buildService(Class.forName(service.getComponent().getClassName()).asSubclass(android.app.Service.class), service)
				.create().startCommand(0, 1);
		// Runs messages the activity and service posted, so they take effect before drawing.
		shadowOf(android.os.Looper.getMainLooper()).idle();

		View root = activity.getWindow().getDecorView();
		// The size comes from the layout that setup performed under the 360x740 dp qualifiers.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}

		ListView list = activity.findViewById(android.R.id.list);
		System.out.println(activity.getTitle() + " (" + info.name + "), window saved as target/screen.png");
		// A ListView holds child views only for the rows on screen, so rows scrolled away are not
		// printed.
		for (int i = 0; i < list.getChildCount(); i++) {
			StringBuilder row = new StringBuilder();
			texts(list.getChildAt(i), row);
			System.out.println("row " + i + ":" + row);
		}
	}

	/**
	 * A hidden view cuts off its whole subtree, and empty texts are skipped: a row with visible
	 * texts "A" and "B" gives " [A] [B]".
	 */
	private static void texts(View view, StringBuilder row) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			row.append(" [").append(((TextView) view).getText()).append(']');
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				texts(((ViewGroup) view).getChildAt(i), row);
	}
}
