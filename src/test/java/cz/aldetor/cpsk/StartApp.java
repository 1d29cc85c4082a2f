package cz.aldetor.cpsk;

import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import cz.aldetor.cpsk.activity.MainActivity;
import cz.aldetor.cpsk.activity.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import app.container.BaseTaskHost;

/**
 * The README's start command (not a test: surefire's default pattern does not match it, so it runs
 * only when asked with -Dtest=StartApp). It starts the app as Android would under Robolectric:
 * the CustomApplication of the manifest, the CRWS and ESWS stand-in servers with the settings
 * pointing at them, then SplashActivity, which routes to MainActivity; it prints what the main
 * screen shows: the tab titles and the texts of the first tab.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp
{
	@Test
	public void start() throws Exception
	{
		TestServers.pointAppAtServers();
		System.out.println("CRWS stand-in: " + TestServers.crwsBase() + ", ESWS stand-in: " + TestServers.eswsBase());
		// Robolectric has no Play services; the app's own setting turns its check off.
		BaseTaskHost.instance.getSettings().setPlayServicesCheckDisabled(true);

		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		Intent next = Shadows.shadowOf(splash).getNextStartedActivity();
		if (next == null)
		{
			System.out.println("The splash screen stayed open (no Play services dialog expected).");
			return;
		}
		MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		ShadowLooper.idleMainLooper();

		BottomNavigationView nav = main.findViewById(R.id.bottom_nav_view);
		Menu menu = nav.getMenu();
		StringBuilder tabs = new StringBuilder();
		for (int i = 0; i < menu.size(); i++)
		{
			tabs.append(i == 0 ? "" : " | ").append(menu.getItem(i).getTitle()).append(menu.getItem(i).isChecked() ? " [selected]" : "");
		}
		System.out.println("Main screen tabs: " + tabs);

		Fragment first = main.navigator.getCurrentFragment();
		System.out.println("First tab: " + (first == null ? "none" : first.getClass().getSimpleName()));
		if (first != null && first.getView() != null)
		{
			print(first.getView(), "  ");
		}
	}

	/** Prints the shown texts of the view tree, each with its view id name. */
	private static void print(View view, String indent)
	{
		if (view.getVisibility() != View.VISIBLE)
		{
			return;
		}
		if (view instanceof TextView)
		{
			CharSequence text = ((TextView) view).getText();
			CharSequence hint = ((TextView) view).getHint();
			if ((text != null && text.length() > 0) || (hint != null && hint.length() > 0))
			{
				String id = view.getId() == View.NO_ID ? "" : view.getResources().getResourceEntryName(view.getId()) + ": ";
				System.out.println(indent + id + (text != null && text.length() > 0 ? text : "(" + hint + ")"));
			}
		}
		if (view instanceof ViewGroup)
		{
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++)
			{
				print(group.getChildAt(i), indent);
			}
		}
	}
}
