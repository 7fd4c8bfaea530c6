/*
 * Drives the offline-map screens under Robolectric against the app's offline-map services and an
 * MKOfflineMap whose downloads move forward with the main looper's clock. Each test gets an
 * AppHost with a fixed GPS fix and mounted external storage, and FamilyApp.mActivity is set before
 * any app screen is built. open() hands a started service's binder to the app so the activity's
 * bindService reaches it, then waits until the city list has rows. row() lays the list out at a
 * fixed size so its rows exist as child views and can be found by city name. tearDown removes the
 * downloaded ids so later tests start with none.
 */
package com.quavivio.app.family;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mapapi.map.MKOfflineMap;
import com.quavivio.app.family.activity.MainActivity;
import com.quavivio.app.family.activity.OfflineMapActivity;
import com.quavivio.app.family.activity.OfflineMapFamilyActivity;
import com.quavivio.app.family.service.OfflineMapFamilyService;
import com.quavivio.app.family.service.OfflineMapItem;
import com.quavivio.app.family.service.OfflineMapService;
import com.quavivio.app.family.util.OfflineMapTableManager;
import com.quavivio.app.family.widget.SearchBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.Callable;

/** Offline maps: browse and search, download, update, delete; the older screen's queue (issue 12). */
@RunWith(RobolectricTestRunner.class)
public class OfflineMapTest {
	private AppHost host;
	/**
	 * Used directly by the tests to seed a download, flag an update and read update info, and by
	 * tearDown to remove downloads.
	 */
	private MKOfflineMap maps = new MKOfflineMap();

	@Before
	public void setUp() throws Exception {
		host = new AppHost();
		// The fix sets the own city, which the browse test expects as the list's second item.
		host.gps(30.2741, 120.1551);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Gives FamilyApp.mActivity a live activity before any app screen or service is created.
		FamilyApp.mActivity = Robolectric.setupActivity(Activity.class);
	}

	@After
	public void tearDown() {
		// These are the ids the tests can leave downloaded; removing each one keeps a finished
		// download from showing as downloaded in the next test.
		for (int id : new int[] { 131, 289, 257 }) {
			maps.remove(id);
		}
		host.close();
	}

	private OfflineMapFamilyActivity open(Intent intent) throws Exception {
		// Robolectric does not create a service on bindService, so the service is created and
		// started here first and its binder is registered for that component name.
		OfflineMapFamilyService service = Robolectric.buildService(OfflineMapFamilyService.class).create().startCommand(0, 1).get();
		shadowOf(host.app).setComponentNameAndServiceForBindService(new ComponentName(host.app, OfflineMapFamilyService.class), service.onBind(null));
		final OfflineMapFamilyActivity screen = Robolectric.buildActivity(OfflineMapFamilyActivity.class, intent).setup().get();
		// The list is filled asynchronously after the screen binds, so rows are only searched once
		// the adapter has any.
		host.waitFor("the city list", new Callable<Boolean>() {
			public Boolean call() {
				return list(screen).getAdapter().getCount() > 0;
			}
		});
		return screen;
	}

	private static ListView list(Activity screen) {
		return (ListView) screen.findViewById(R.id.ListView_off_search_hotcity);
	}

	/** The row of that city, laid out as the list shows it. */
	private static View row(Activity screen, String city) {
		ListView list = list(screen);
		// A ListView only makes child views during layout, so it is measured and laid out at an
		// exact 480 by 4000 size, tall enough for the rows the tests look up. A city whose row is
		// not laid out gives null.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 4000);
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			if (city.equals(text(row, R.id.cityName))) {
				return row;
			}
		}
		return null;
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void browseShowsHotCitiesAndOwnCityAndSearchFindsACity() throws Exception {
		OfflineMapFamilyActivity screen = open(new Intent());
		// The first row is the national base package, the second item is the city of the fix, and
		// other cities show as not downloaded.
		assertEquals("全国基础包", text(row(screen, "全国基础包"), R.id.cityName));
		assertEquals("(未下载)", text(row(screen, "北京市"), R.id.cityState));
		assertEquals("杭州市", ((OfflineMapItem) list(screen).getAdapter().getItem(1)).getCityName());

		SearchBar bar = (SearchBar) screen.findViewById(R.id.searchBar);
		bar.getInputEditText().setText("成都");
		// The search runs on the keyboard's search action, not on typing, and leaves only the one
		// matching city.
		bar.getInputEditText().onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		assertEquals(1, list(screen).getAdapter().getCount());
		assertNotNull(row(screen, "成都市"));
		// Clearing the text restores the full list without another search action.
		bar.getInputEditText().setText("");
		assertNotNull(row(screen, "北京市"));
	}

	@Test
	public void downloadQueuesShowsProgressThenDeletes() throws Exception {
		final OfflineMapFamilyActivity screen = open(new Intent());
		row(screen, "北京市").findViewById(R.id.downloadBtn).performClick();
		row(screen, "广州市").findViewById(R.id.downloadBtn).performClick();
		// After 700 ms the first city is downloading and the second waits in the queue, and only
		// one notification is shown for the running download.
		ShadowLooper.idleMainLooper(700, TimeUnit.MILLISECONDS);
		assertEquals("正在下载...", text(row(screen, "北京市"), R.id.cityState));
		assertEquals("(等待下载)", text(row(screen, "广州市"), R.id.cityState));
		NotificationManager nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(1, shadowOf(nm).size());

		// Seven seconds of looper time are enough for both queued downloads to finish one after
		// the other.
		ShadowLooper.idleMainLooper(7, TimeUnit.SECONDS);
		assertEquals("(已下载)", text(row(screen, "北京市"), R.id.cityState));
		assertEquals("(已下载)", text(row(screen, "广州市"), R.id.cityState));
		assertEquals("删除", text(row(screen, "北京市"), R.id.downloadBtn));

		// Once downloaded the same button reads delete, so this click removes the city and clears
		// its update info.
		row(screen, "北京市").findViewById(R.id.downloadBtn).performClick();
		assertEquals("(未下载)", text(row(screen, "北京市"), R.id.cityState));
		assertNull(maps.getUpdateInfo(131));
	}

	@Test
	public void updateFromTheHomeScreensToastAndTheList() throws Exception {
		// Downloads the city directly and lets it finish, then flags a newer version so the home
		// screen shows its update toast.
		maps.start(131);
		ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
		MKOfflineMap.markUpdate(131);
		MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
		home.getWindow().getDecorView().findViewById(R.id.ll_toast).performClick();
		Intent intent = host.nextStarted(OfflineMapFamilyActivity.class);
		// The toast opens the offline screen with FROM set to true, and that intent is reused to
		// open it.
		assertTrue(intent.getBooleanExtra("FROM", false));

		OfflineMapFamilyActivity screen = open(intent);
		View update = row(screen, "北京市").findViewById(R.id.updateBtn);
		assertEquals(View.VISIBLE, update.getVisibility());
		update.performClick();
		// Updating downloads the city again; afterwards it reads downloaded and its update button
		// is hidden.
		ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
		assertEquals("(已下载)", text(row(screen, "北京市"), R.id.cityState));
		assertEquals(View.GONE, row(screen, "北京市").findViewById(R.id.updateBtn).getVisibility());
	}

	@Test
	public void olderScreenQueuesCitiesAndTheQueueSurvivesARestart() throws Exception {
		// The older service is only created, not started, and its binder is registered so the
		// older screen binds to it.
		ServiceController<OfflineMapService> service = Robolectric.buildService(OfflineMapService.class).create();
		shadowOf(host.app).setComponentNameAndServiceForBindService(new ComponentName(host.app, OfflineMapService.class), service.get().onBind(null));
		final OfflineMapActivity screen = Robolectric.buildActivity(OfflineMapActivity.class).setup().get();
		host.waitFor("the city list", new Callable<Boolean>() {
			public Boolean call() {
				return list(screen).getAdapter().getCount() > 0;
			}
		});
		row(screen, "北京市").findViewById(R.id.downloadBtn).performClick();
		row(screen, "广州市").findViewById(R.id.downloadBtn).performClick();
		assertEquals("(等待下载)", text(row(screen, "广州市"), R.id.cityState));
		// After one second the first download is under way and the second is still queued when the
		// service is destroyed.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		service.destroy();

		// A fresh service resumes the queue kept in the table, so after eight seconds both cities
		// are downloaded and none is left in progress.
		Robolectric.buildService(OfflineMapService.class).create();
		ShadowLooper.idleMainLooper(8, TimeUnit.SECONDS);
		OfflineMapTableManager table = new OfflineMapTableManager(host.app);
		assertEquals(2, table.getDownloadedCitys().size());
		assertNull(table.getDownloadingCity());
	}
}
