package cz.welnorex.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;

import app.container.BaseTaskHost;
import app.favorites.SessionPrefs;
import app.log.ServerTimeSync;

import com.google.android.gms.ads.AdView;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.ump.UserMessagingPlatform;
import com.google.gson.Gson;

import androidx.room.Room;

import cz.aldetor.cpsk.R;
import cz.aldetor.cpsk.TestServers;
import cz.aldetor.cpsk.activity.MainActivity;
import cz.aldetor.cpsk.activity.SplashActivity;
import cz.aldetor.cpsk.common.CustomApplication;
import cz.aldetor.cpsk.common.MultiCallback;
import cz.aldetor.cpsk.crws.CrwsPlaces.CrwsObjectName;
import cz.aldetor.cpsk.fragment.FdParamFragment;
import cz.aldetor.cpsk.fragment.FjParamFragment;
import cz.aldetor.cpsk.fragment.FjResultFragment;
import cz.welnorex.ads.data.api.IAdsApi;
import cz.welnorex.ads.data.datasource.local.SaveAdConfigLocalDataSource;
import cz.welnorex.ads.data.db.AppDatabase;
import cz.welnorex.ads.di.WelnorexModule;
import cz.welnorex.ads.domain.entity.Result;
import cz.welnorex.ads.domain.entity.config.AdConfigTO;
import cz.welnorex.ads.domain.entity.config.AdDefinitionTO;
import cz.welnorex.ads.domain.entity.config.AdGroupTO;
import cz.welnorex.ads.presentation.ui.AdContainer;
import cz.welnorex.ads.presentation.ui.IAdStateListener;

import java.net.ServerSocket;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;

import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * The house-ads module starts with its ad server out of reach, and the ad row of the
 * journey results then lays out empty instead of breaking the list; from the app's start the
 * banner slots lay out in the results and the departure form, and the consent request runs.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AdsModuleTest
{
	/** The tests started from the app's own application drop its session for the next one. */
	@After
	public void forgetSession()
	{
		BaseTaskHost.instance = null;
		ServerTimeSync.instance = null;
	}

	/** Starts the app (splash, main screen) with the timetable chosen, against the stand-in servers. */
	private static MainActivity startApp() throws Exception
	{
		TestServers.pointAppAtServers();
		BaseTaskHost.instance.getSettings().setPlayServicesCheckDisabled(true);
		BaseTaskHost.instance.getSettings().setCombinationId(4, "vlaky");
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		Intent next = Shadows.shadowOf(splash).getNextStartedActivity();
		MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		ShadowLooper.idleMainLooper();
		return main;
	}

	private static void waitFor(String what, BooleanSupplier condition) throws InterruptedException
	{
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean())
		{
			if (System.currentTimeMillis() > end)
				fail("timed out waiting for " + what);
			Thread.sleep(20);
			ShadowLooper.idleMainLooper();
		}
	}

	/**
	 * While ads show, a start whose last consent answer is older than 14 days asks the
	 * consent service again; to a user whom no form applies it shows nothing. A start within the
	 * 14 days doesn't ask.
	 */
	@Test
	@Config(application = CustomApplication.class)
	public void consentRequestedOnStart() throws Exception
	{
		SessionPrefs settings = BaseTaskHost.instance.getSettings();
		settings.consentTimeMillis = System.currentTimeMillis() - 15L * 24 * 60 * 60 * 1000;
		MultiCallback.instance = null;
		MainActivity main = startApp();
		assertTrue(settings.isAdsActive());
		assertSame(UserMessagingPlatform.getConsentInformation(main), MultiCallback.getInstance().payload);
		assertNull(ShadowToast.getLatestToast());
		assertEquals(0, settings.consentState);

		settings.consentTimeMillis = System.currentTimeMillis() - 24L * 60 * 60 * 1000;
		MultiCallback.instance = null;
		startApp();
		assertNull(MultiCallback.getInstance().payload);
	}

	/**
	 * With the user's consent stored, the banner slot of the journey results (the
	 * row after the third journey) and of the departure form's footer load their ad; the ad network
	 * answers nothing here, and both lay out empty between the rows and views around them.
	 */
	@Test
	@Config(application = CustomApplication.class)
	public void adSlotsLayOutInTheResultListAndTheDepartureForm() throws Exception
	{
		// What the consent service stores once the user agrees.
		PreferenceManager.getDefaultSharedPreferences(BaseTaskHost.instance.context).edit()
				.putString("IABTCF_PurposeConsents", "1111111111").putString("IABTCF_VendorConsents", "1").commit();
		final MainActivity main = startApp();
		FjParamFragment journeyForm = (FjParamFragment) main.navigator.getCurrentFragment();
		journeyForm.setFromName(false, new CrwsObjectName("Borová", false), false);
		journeyForm.setToName(false, new CrwsObjectName("Kamenice", false));
		journeyForm.searchButton.performClick();
		waitFor("the journeys", () -> main.navigator.getCurrentFragment() instanceof FjResultFragment
				&& ((FjResultFragment) main.navigator.getCurrentFragment()).viewModelState.getJourneys() != null);
		FjResultFragment result = (FjResultFragment) main.navigator.getCurrentFragment();
		assertTrue(result.viewModelState.getJourneys().size() >= FjResultFragment.AD_ITEM_INDEX);

		// The window lays the list out.
		ShadowLooper.idleMainLooper();
		assertNotNull("no ad row in the list", result.adContainer);
		assertSame(result.journeyList, result.adContainer.getParent());
		AdView banner = result.bannerAdView;
		assertEquals(View.VISIBLE, banner.getVisibility());
		assertEquals(0, banner.getHeight());
		int adRow = result.journeyList.indexOfChild(result.adContainer);
		View before = result.journeyList.getChildAt(adRow - 1);
		View after = result.journeyList.getChildAt(adRow + 1);
		assertTrue(before.getHeight() > 0 && after.getHeight() > 0);
		assertEquals(before.getBottom() + result.journeyList.getDividerHeight(), result.adContainer.getTop());
		assertEquals(result.adContainer.getBottom() + result.journeyList.getDividerHeight(), after.getTop());

		BottomNavigationView nav = main.findViewById(R.id.bottom_nav_view);
		nav.setSelectedItemId(nav.getMenu().getItem(1).getItemId());
		ShadowLooper.idleMainLooper();
		FdParamFragment departureForm = (FdParamFragment) main.navigator.getCurrentFragment();
		assertSame(departureForm.adViewFrame, departureForm.adView.getParent());
		assertEquals(View.VISIBLE, departureForm.adView.getVisibility());
		assertEquals(0, departureForm.adView.getHeight());
		assertTrue(departureForm.searchButton.getHeight() > 0);
	}

	/** A config with a nameless ad group still saves; the named group's definitions are stored. */
	@Test
	public void aNamelessAdGroupIsLeftOutOfTheSavedConfig() throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		AppDatabase db = Room.inMemoryDatabaseBuilder(app, AppDatabase.class).allowMainThreadQueries().build();
		SaveAdConfigLocalDataSource save = new SaveAdConfigLocalDataSource(db, WelnorexModule.INSTANCE.provideAdPrefs(app));
		AdDefinitionTO banner = new AdDefinitionTO("articleList", "320x50");
		AdConfigTO config = new AdConfigTO(null, null, null, null, null, Arrays.asList(
				new AdGroupTO(null, "unit", null, null, null, Arrays.asList(banner)),
				new AdGroupTO("ConnectionsResults", "unit", null, null, null, Arrays.asList(banner))));
		Object result = BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, done) -> save.execute(config, done));
		assertTrue(result instanceof Result.Success);
		assertEquals(1, db.adDefinitionDao().getAdDefinitionsCountByGroup("ConnectionsResults"));
		db.close();
	}

	@Test
	public void withoutTheAdServerTheModuleStartsAndTheResultAdRowStaysEmpty() throws Exception
	{
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

		// The config source of the module, pointed at a port of this machine where nothing listens.
		int port;
		try (ServerSocket socket = new ServerSocket(0))
		{
			port = socket.getLocalPort();
		}
		IAdsApi unreachable = new Retrofit.Builder()
				.baseUrl("http://127.0.0.1:" + port + "/exportapi/")
				.addConverterFactory(GsonConverterFactory.create(new Gson()))
				.build()
				.create(IAdsApi.class);
		WelnorexModule.INSTANCE.provideIAdConfigDataSource(unreachable);

		WelnorexAds.INSTANCE.init(activity, 7, true);
		assertEquals(7, WelnorexAds.INSTANCE.getBuildNumber());
		// No consent string is stored, so no vendor is enabled.
		assertFalse(WelnorexAds.INSTANCE.atLeastOneVendorEnabled());

		// The ad row as FjResultAdapter builds it, inside the scrolling container the ads measure against.
		AdContainer list = new AdContainer(activity);
		activity.setContentView(list);
		View row = LayoutInflater.from(activity).inflate(R.layout.fj_result_item_ad_idos, list, false);
		cz.welnorex.ads.presentation.ui.AdView adView = row.findViewById(R.id.ad_view_welnorex);
		final CountDownLatch failed = new CountDownLatch(1);
		final int[] shown = { 0 };
		IAdStateListener listener = new IAdStateListener()
		{
			@Override
			public void onAdLoadFailed()
			{
				failed.countDown();
			}

			@Override
			public void onAdMobFailed(int adMobCode)
			{
			}

			@Override
			public void onAdShown(int adProviderUsed)
			{
				shown[0]++;
			}
		};
		adView.loadAd("ConnectionsResults", 0, "articleList", null, null, null, false, listener, false);
		list.addView(row);

		long end = System.currentTimeMillis() + 10000;
		while (failed.getCount() > 0 && System.currentTimeMillis() < end)
		{
			Shadows.shadowOf(Looper.getMainLooper()).idle();
			failed.await(20, TimeUnit.MILLISECONDS);
		}
		assertEquals("no ad reported as failed", 0, failed.getCount());
		assertEquals(0, shown[0]);

		list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
		list.layout(0, 0, 1080, list.getMeasuredHeight());
		assertEquals(View.VISIBLE, adView.getVisibility());
		assertEquals(0, adView.getHeight());
		assertEquals(0, row.getHeight());
		// The failed config fetch left the defaults of the module in place.
		assertTrue(WelnorexAds.INSTANCE.getUniqueViewIdForPlacement());
	}
}
