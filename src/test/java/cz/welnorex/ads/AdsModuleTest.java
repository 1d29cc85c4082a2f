package cz.welnorex.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;

import com.google.gson.Gson;

import cz.aldetor.cpsk.R;
import cz.welnorex.ads.data.api.IAdsApi;
import cz.welnorex.ads.di.WelnorexModule;
import cz.welnorex.ads.presentation.ui.AdContainer;
import cz.welnorex.ads.presentation.ui.AdView;
import cz.welnorex.ads.presentation.ui.IAdStateListener;

import java.net.ServerSocket;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Job 56: the house-ads module starts with its ad server out of reach, and the ad row of the
 * journey results then lays out empty instead of breaking the list.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AdsModuleTest
{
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
		AdView adView = row.findViewById(R.id.ad_view_welnorex);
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
