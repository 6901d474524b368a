/*
 * Runs the main screen: a toolbar, a navigation drawer listing the user's products and menu
 * sections, and a fragment container that shows either the product pager or an add-product screen.
 * Data flows through a NavigationPresenter built in onCreate, which calls back into the view
 * methods here (notifyDataChanged, showItems, clearItems, showProgress and the open actions) after
 * loadFavorites. While resumed, the activity receives device toolbox messages through a Handler
 * and marks drawer rows connected or disconnected. A product added through BaseAddProductActivity
 * sets importPending, and the next onResume syncs history from a paired device before reloading
 * favorites. Drawer section expansion is saved to preferences on pause and cleared on destroy.
 */
package com.alriria.common.iattools.lib.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.ble.BleUtil2;
import app.ble.DeviceRecord;
import app.resources2.ResourceDrawables;
import app.resources2.ResourceIds;
import app.resources2.ResourceLayouts;
import app.resources2.StringIds;

import com.google.android.material.navigation.NavigationView;
import com.alriria.common.iattools.lib.Application;
import com.alriria.common.iattools.lib.NavigationPresenter;
import com.alriria.common.iattools.lib.NavigationView2;
import com.alriria.common.iattools.lib.database.SmartConnectDB;
import com.alriria.common.iattools.lib.database.history.HistoryUtils;
import com.alriria.common.iattools.lib.fragments.AddProductFragment;
import com.alriria.common.iattools.lib.fragments.AlertDialogFragment;
import com.alriria.common.iattools.lib.fragments.AlertImageDialogFragment;
import com.alriria.common.iattools.lib.fragments.MainPagerFragment;
import com.alriria.common.iattools.lib.fragments.ToolJobFragment;
import com.alriria.common.iattools.lib.fragments.UpdateInstallDialogActivity;
import com.alriria.common.iattools.lib.listeners.Analytics;
import com.alriria.common.iattools.lib.listeners.JobEventListener;
import com.alriria.common.iattools.lib.model.Job;
import com.alriria.common.iattools.lib.model.TighteningRecord;
import com.alriria.common.iattools.lib.pairing.ToolSettings;
import com.alriria.common.iattools.lib.utils.BleUtil;
import com.alriria.common.iattools.lib.utils.NpaLinearLayoutManager;
import com.alriria.common.iattools.lib.utils.PrefsUtils;
import com.alriria.common.iattools.lib.utils.adapters.NavMenuAdapter;
import com.alriria.common.iattools.lib.utils.customviews.ProgressDialogFragment;
import com.alriria.common.iattools.lib.utils.items.CountedItem;
import com.alriria.common.iattools.lib.utils.items.DeviceItem;
import com.alriria.common.iattools.lib.utils.items.ItemSection;
import com.alriria.common.iattools.lib.utils.items.ListItem;
import com.quarirex.toolbox.DeviceScanner.HandlerMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class BaseMainActivity extends AppCompatActivity implements NavigationView2, JobEventListener, Handler.Callback {

	private static final String TAG = BaseMainActivity.class.getSimpleName();

	/**
	 * Static, so one dialog reference is shared by every instance of this class and its
	 * subclasses. While it belongs to this activity's fragment manager, showProgress does nothing.
	 */
	protected static ProgressDialogFragment progressDialog = null;
	private FragmentManager fragmentManager;
	private FrameLayout fragmentContainer;
	private Toolbar toolbar;
	private DrawerLayout drawerLayout;
	private RecyclerView navMenuRecycler;
	private NavMenuAdapter listAdapter;
	private TextView navHeaderButton;
	private TextView versionText;
	private NavigationPresenter dataManager;
	private MainPagerFragment mainFragment;
	private Handler handler;
	/**
	 * Last list passed to showItems, or an empty list after clearItems; it stays null until the
	 * presenter delivers one, and runImportJob, showConnectionStatus and the add-product analytics
	 * each treat null as having no products.
	 */
	private ArrayList<TighteningRecord> products;

	/**
	 * Set when BaseAddProductActivity returns a new tool; runImportJob clears it and sets
	 * ToolJobFragment.autoReconnect once a history sync completes, or at once when products is
	 * still null.
	 */
	private boolean importPending = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ResourceLayouts.activity_main);
		SmartConnectDB database = SmartConnectDB.getInstance(this);
		// The presenter receives this activity twice, as its view and as its job listener, so its
		// callbacks drive most of the methods below.
		dataManager = new NavigationPresenter(database, this,this);
		fragmentManager = getSupportFragmentManager();

		fragmentContainer = findViewById(ResourceIds.frame_main_container);
		toolbar = findViewById(ResourceIds.toolbar);
		drawerLayout = findViewById(ResourceIds.drawer_layout);

		NavigationView navView = findViewById(ResourceIds.nav_view);
		View navHeader = navView.findViewById(ResourceIds.nav_header);
		navHeaderButton = navHeader.findViewById(ResourceIds.tv_nav_header_btn);

		navMenuRecycler = navView.findViewById(ResourceIds.rv_nav_menu);
		versionText = navView.findViewById(ResourceIds.tv_app_version);

		// The adapter is created here but only attached to the recycler in notifyDataChanged, so
		// until then loadHamburgerMenu and closeDrawer skip their adapter work.
		listAdapter = new NavMenuAdapter(this);
		setupToolbar();
		showAppVersion();
		BleUtil.registerPairingReceiver(this);
		dataManager.loadFavorites();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Register this activity to be notified of device events.
		handler = new Handler(this);
		// A fresh Handler is registered on each resume and removed in onPause, so device events
		// only arrive while the activity is in the foreground.
		Application.getDeviceManager().getToolbox().addHandler(handler);
		// On return from add-product this runs after onActivityResult, so it sees the
		// importPending flag set there.
		runImportJob();
	}

	/**
	 * Syncs history for the first passed record whose device the toolbox can resolve, then
	 * returns, so at most one record is synced per call. An exception while looking up a record or
	 * starting its read is swallowed and the loop moves on to the next record. If nothing is
	 * synced, favorites are reloaded at once at the bottom; otherwise the reload happens in the
	 * completion callback.
	 */
	private void runImportJob(){
		if(products != null) {
			for (TighteningRecord record : products) {
				if (record.isPassed()) {
					try {
						// The record's timestamp is used as the device id for the toolbox lookup.
						DeviceRecord<ToolSettings> paired = Application.getDeviceManager().getToolbox().findDeviceById(record.getTimestamp());
						if(paired.toDevice() != null) {
							// May be null when the activity is not started or the dialog could not
							// be shown; both callbacks below check for that.
							final AlertImageDialogFragment progressFragment = showHistorySyncAlert();
							HistoryUtils.readHistory(paired, new HistoryUtils.ProgressListener() {
								@Override public void onProgress(float pct) {
									// Progress can arrive off the main thread, so the counter
									// update is posted to the UI thread.
									runOnUiThread(() -> {
										if (progressFragment != null) {
											progressFragment.setCounter(pct);
										}
									});
								}
							}).catching(Exception.class, task -> {
								Log.e(TAG, "History Sync Error 1", task);
								return null;
							}, BleUtil2.contextExecutor(this)).transform(task -> {
								// The pending import is finished only here, after the history read
								// has succeeded or failed, so autoReconnect is set after the sync
								// rather than before it.
								if(importPending) {
									importPending = false;
									ToolJobFragment.autoReconnect = true;
								}
								Log.v("IMPORTJOB", "import job adentro");
								dataManager.loadFavorites();
								// closeHistorySyncAlert2 dismisses by tag and returns true unless
								// that throws; only in that case is the captured fragment
								// dismissed directly.
								if (!closeHistorySyncAlert2() && progressFragment != null) {
									progressFragment.dismissAllowingStateLoss();
								}
								return task;
							}, BleUtil2.contextExecutor(this));
							// The sync callback reloads the favorites once it finishes.
							return;
						}
					} catch (Exception ex){ }
				}
			}
		} else {
			// With no product list yet there is nothing to sync, so a pending import is finished
			// right away.
			if(importPending) {
				importPending = false;
				ToolJobFragment.autoReconnect = true;
			}
		}
		Log.v("IMPORTJOB", "import job afuera");
		dataManager.loadFavorites();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Removal is guarded by the toolbox null-check, but handler is cleared either way so the
		// next onResume registers a new one.
		if (Application.getDeviceManager().getToolbox() != null) {
			Application.getDeviceManager().getToolbox().removeHandler(handler);
		}
		handler = null;
		// Saves which drawer sections are expanded. loadHamburgerMenu restores them the next time
		// notifyDataChanged runs.
		saveHamburgerState();
	}

	@Override
	protected void onDestroy() {
		// Runs before super, so the expansion state saved in onPause only carries over while this
		// instance is still alive, not into a new activity.
		clearHamburgerPrefs();
		super.onDestroy();
		dataManager.clearView();
	}

    /*
        VIEW
     */

	@Override
	public void showProgress(boolean blocker) {
		// Nothing is done when the shared dialog is already attached to this activity's manager; a
		// dialog left by another instance is replaced with a new one.
		if (progressDialog != null && progressDialog.getFragmentManager() == getSupportFragmentManager()) {
			return;
		}
		try {
			progressDialog = ProgressDialogFragment.newInstance(ResourceDrawables.loading_indicator, blocker);
			progressDialog.show(getSupportFragmentManager(), "progressDialog");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void hideProgress() {
		try {
			// Also dismisses a tagged progress dialog that is not the shared reference, such as
			// one the fragment manager restored while the static field points elsewhere.
			Fragment shown = getSupportFragmentManager().findFragmentByTag("progressDialog");
			if (shown instanceof ProgressDialogFragment && shown != progressDialog) {
				((ProgressDialogFragment) shown).dismissAllowingStateLoss();
			}
			if (progressDialog != null) {
				progressDialog.dismissAllowingStateLoss();
				progressDialog = null;
			}
		} catch (Exception e) {
			// If dismissal throws, the reference is still dropped so the next showProgress builds
			// a new dialog.
			progressDialog = null;
		}
	}

	/*
		MENU AND NAVIGATION
	*/

	@Override
	public void onBackPressed() {
		if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
			drawerLayout.closeDrawer(GravityCompat.START);
		} else {
			super.onBackPressed();
		}
	}

	private void setupToolbar() {
		setSupportActionBar(toolbar);
		toolbar.setTitle("");
		// The toolbar's own navigation icon is removed; taps go to the custom ic_facom_menu view
		// set up below.
		toolbar.setNavigationIcon(null);

		findViewById(ResourceIds.ic_facom_menu).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dataManager.refreshSelection();
			}
		});
	}

	@Override
	public void notifyDataChanged() {
		// Rebuilt on every data change: the header listener, layout manager and adapter are set
		// again and all sections are rebuilt from the presenter's current items.
		navHeaderButton.setOnClickListener(createAddProductListener());

		navMenuRecycler.setLayoutManager(new NpaLinearLayoutManager(getApplicationContext(), LinearLayoutManager.VERTICAL, false));
		navMenuRecycler.setAdapter(listAdapter);
		listAdapter.setNavItems(buildMenuItems());
		// Runs after setNavItems so the saved expansion is applied to the freshly built sections.
		loadHamburgerMenu();

		// Locked closed, so swipes never open the drawer. Only closeDrawer (a toggle) opens it, from code.
		drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
	}

	/**
	 * Every click opens the add-product screen; analytics are logged only for views other than
	 * ll_btn_add_product, as a first product when products is null or empty and as an additional
	 * one otherwise.
	 */
	public View.OnClickListener createAddProductListener(){
		return new View.OnClickListener() {
			@Override public void onClick(View v) {
				openAddProduct();
				Analytics tracker = Analytics.getInstance();
				if (v.getId() != ResourceIds.ll_btn_add_product) {
					if (products != null && products.size() > 0) {
						tracker.logEvent(tracker.getTags().tags.addProductHamburgerAdditional);
					} else {
						tracker.logEvent(tracker.getTags().tags.addProductHamburger1st);
					}
				}
			}
		};
	}

	@Override
	public void openFavorites() {
		Intent intent = new Intent(this, FavsActivity.class);
		// The presenter's selected wrench id goes to FavsActivity as the tool_id extra.
		intent.putExtra("tool_id", dataManager.getSelectedWrenchId());
		startActivity(intent);
	}

	public void applyToolChange(Job newJob, TighteningRecord oldRecord){
		dataManager.createJobFromFavorite(newJob, oldRecord);
	};

	public void updateToolField(int operation, String value){
		dataManager.onNavItemSelected(operation, value);
	}

	public void deleteToolFromList(Job job){
		dataManager.updateJob(job);
	}

	public void deleteToolFromDetail(Job job){
		dataManager.updateJob(job);
	}

	public void selectTool(long ts){
		dataManager.selectWrench(ts);
	}

	@Override
	public void onTextEntered(String first, String second, String third) {
		dataManager.logAlert(first, second, third);
	}

	@Override
	public void onJobSelected(Job job) {
		dataManager.toggleFavorite(job);
	}

	@Override
	public void openFeedback() {
		Analytics tracker = Analytics.getInstance();
		tracker.logEvent(tracker.getTags().tags.hamburgerMenuFeedback);
		Intent intent = new Intent(this, BaseFeedbackActivity.class);
		intent.putExtra("OPEN_FROM", "HamburgerMenu");
		startActivity(intent);
	}

	@Override
	public void closeDrawer() {
		if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
			drawerLayout.closeDrawer(GravityCompat.START);
		} else {
			drawerLayout.openDrawer(GravityCompat.START);
			// Opening the drawer forces the adapter to rebind so its rows reflect changes made
			// while it was closed.
			if(navMenuRecycler != null && navMenuRecycler.getAdapter() != null) {
				navMenuRecycler.getAdapter().notifyDataSetChanged();
			}
		}
	}

	@Override
	public void openTermsOfUse() {
		openUrl(StringIds.terms_url);
	}

	@Override
	public void openPrivacyPolicy() {
		openUrl(StringIds.privacy_url);
	}

	@Override
	public void openContactUs() {
		openUrl(StringIds.contact_us_url);
	}

	@Override
	public void openAppSettings() {
		Intent intent = new Intent(this, BaseSettingsActivity.class);
		intent.putExtra("EXTRA_FIRST_TIME", false);
		startActivity(intent);
	}

	private ArrayList<ListItem> buildLegalItems() {
		ArrayList<ListItem> items = new ArrayList<>();
		items.add(new CountedItem(ResourceDrawables.ic_nav_menu_terms, 0, getString(StringIds.terms_of_use), false, null));
		items.add(new CountedItem(ResourceDrawables.ic_nav_menu_terms, 0, getString(StringIds.privacy_policy), false, null));
		return items;
	}

	private ArrayList<ListItem> buildWrenchItems() {
		ArrayList<ListItem> items = new ArrayList<>();
		items.add(new CountedItem(ResourceDrawables.ic_nav_menu_sub_favorites, 0, getString(StringIds.favorites), false, null));
		// The settings row is flagged while HAMBURGER_SETTINGS_NOTIFICATION is unset or false, and
		// the key is passed along with the flag.
		boolean wrenchSettingsSeen = PrefsUtils.getPrefs(this).getBoolean("HAMBURGER_SETTINGS_NOTIFICATION", false);
		items.add(new CountedItem(ResourceDrawables.ic_nav_menu_app_settings, 0, getString(StringIds.wrench_settings), !wrenchSettingsSeen, "HAMBURGER_SETTINGS_NOTIFICATION"));
		return items;
	}

	private ArrayList<ListItem> buildProductItems() {
		ArrayList<ListItem> items = new ArrayList<>();
		// One DeviceItem per presenter item, in presenter order; no items give an empty My
		// products section.
		for (TighteningRecord record : dataManager.getItems()) {
			items.add(new DeviceItem(record));
		}
		return items;
	}

	/**
	 * Sections in order: my products, wrench options, feedback, contact us, legal. Feedback is
	 * added only when the default locale's language is English, so an en-US device shows it and a
	 * fr-FR device does not. Sections built with a null item list have no children.
	 */
	private ArrayList<ItemSection> buildMenuItems() {
		ArrayList<ItemSection> options = new ArrayList<>();
		options.add(new ItemSection(this, 1, getString(StringIds.my_products), buildProductItems()));
		// Same rule as the settings row: flagged until HAMBURGER_OPTIONS_NOTIFICATION is true.
		boolean wrenchOptionsSeen = PrefsUtils.getPrefs(this).getBoolean("HAMBURGER_OPTIONS_NOTIFICATION", false);
		options.add(new ItemSection(this, 0, ResourceDrawables.ic_nav_menu_wrench_options, getString(StringIds.wrench_options), buildWrenchItems(), !wrenchOptionsSeen, "HAMBURGER_OPTIONS_NOTIFICATION"));
		if (Locale.ENGLISH.getLanguage().equals(Locale.getDefault().getLanguage())) {
			options.add(new ItemSection(this, 0, ResourceDrawables.ic_nav_menu_feedback, getString(StringIds.feedback), null, false, null));
		}
		options.add(new ItemSection(this, 0, ResourceDrawables.ic_nav_menu_contact_us, getString(StringIds.contact_us), null, false, null));
		options.add(new ItemSection(this, 0, ResourceDrawables.ic_nav_menu_terms, getString(StringIds.legal), buildLegalItems(), false, null));
		return options;
	}

	/**
	 * Maps the three saved HAMBURGER_ booleans to section titles and hands those titles to the
	 * adapter; nothing is restored before the adapter is attached.
	 */
	private void loadHamburgerMenu(){
		Log.d("HAMBURGER_MENU", "load");
		List<String> selections = new ArrayList<>();
		if(PrefsUtils.getPrefs(this).getBoolean("HAMBURGER_MY_PRODUCTS", false)){
			selections.add(getString(StringIds.my_products));
		}
		if(PrefsUtils.getPrefs(this).getBoolean("HAMBURGER_WRENCH_OPTION", false)){
			selections.add(getString(StringIds.wrench_options));
		}
		if(PrefsUtils.getPrefs(this).getBoolean("HAMBURGER_LEGAL", false)){
			selections.add(getString(StringIds.legal));
		}
		if(navMenuRecycler != null && navMenuRecycler.getAdapter() != null) {
			((NavMenuAdapter) navMenuRecycler.getAdapter()).restoreSelected(selections);
		}
	}

	private void saveHamburgerState(){
		// Old keys are cleared first so a section collapsed since the last save is not restored as
		// expanded.
		clearHamburgerPrefs();
		if(navMenuRecycler != null && navMenuRecycler.getAdapter() != null){
			// Each selected key from the adapter is written as true, while loadHamburgerMenu reads
			// back only HAMBURGER_MY_PRODUCTS, HAMBURGER_WRENCH_OPTION and HAMBURGER_LEGAL.
			final List<String> selected = ((NavMenuAdapter)navMenuRecycler.getAdapter()).getSelectedKeys();
			PrefsUtils.editPrefs(this, edit -> {
				for (String option : selected) {
					edit.putBoolean(option, true);
				}
				return null;
			});
		}
	}

	private void clearHamburgerPrefs(){
		PrefsUtils.editPrefs(this, edit -> {
			edit.remove("HAMBURGER_MY_PRODUCTS");
			edit.remove("HAMBURGER_WRENCH_OPTION");
			edit.remove("HAMBURGER_LEGAL");
			return null;
		});
	}

	private void showAppVersion() {
		// If the package lookup fails, the text shows an empty name and code 0.
		String versionName = "";
		int versionCode = 0;
		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			versionName = pInfo.versionName;
			versionCode = pInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		versionText.setText(getString(StringIds.app_version, versionName, versionCode));
	}

	private void openUrl(int url) {
		String strUrl = getString(url);
		Intent browserIntent = new Intent(Intent.ACTION_VIEW);
		browserIntent.setData(Uri.parse(strUrl));
		startActivity(browserIntent);
	}

	@Override
	public void openAddProduct() {
		Intent intent = new Intent(getApplicationContext(), BaseAddProductActivity.class);
		// The add-product screen always receives fw_version 33.
		int firmwareVersion = Integer.parseInt("33");
		intent.putExtra("fw_version", firmwareVersion);
		// Request code 211 is the one onActivityResult matches to handle the newly added tool.
		startActivityForResult(intent, 211);
	}

	public void showFragment(Fragment fragment, String tag) {
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		transaction.replace(fragmentContainer.getId(), fragment, tag);
		// commitAllowingStateLoss lets presenter and async callbacks swap fragments even after
		// state is saved, at the cost that such a swap can be lost on restore.
		transaction.commitAllowingStateLoss();
	}

	@Override
	public void clearItems() {
		showFragment(AddProductFragment.newInstance(), "fragment_add_product");
		// products becomes an empty but non-null list, so the add-product analytics log the next
		// addition as a first product.
		products = new ArrayList<>();
		listAdapter.setEvents(products);
	}

	@Override
	public void onJobProgress(Job job, long ts) {
		// Each progress event records history for the job and timestamp, then reloads favorites.
		dataManager.recordHistory(job, ts);
		dataManager.loadFavorites();
	}

	@Override
	public void showMessage(String message) {  }

	@Override
	public void showItems(ArrayList<TighteningRecord> items) {
		// The same list reference is shared with the pager fragment and the drawer adapter.
		products = items;
		mainFragment = MainPagerFragment.newInstance(items);
		showFragment(mainFragment, "fragment_main_pager");
		listAdapter.setEvents(items);
	}

	private void showConnectionStatus(int ts, boolean status) {
		Log.w(TAG, "showStatusConnection: " + ts + " " + status);
		// Connection events that arrive before the first product list are ignored.
		if (products == null) {
			return;
		}
		listAdapter.setItemChecked(ts, status);
	}

	@Override
	public boolean handleMessage(@NonNull Message message) {
		// The cast happens before the switch, so every message delivered here must carry a
		// HandlerMessage in obj.
		HandlerMessage handlerMessage = (HandlerMessage) message.obj;
		// Codes 17 and 10 are the ones logged as BLE_CONNECTION_OPEN and BLE_CONNECTION_CLOSE; any
		// other code is ignored.
		switch (message.what) {
			case 17:
				Log.d(TAG, "handleMessage: BLE_CONNECTION_OPEN");
				// The device's pairing state is passed as the row key for the connected flag.
				showConnectionStatus(handlerMessage.device.getPairingState(), true);
				break;
			case 10:
				Log.d(TAG, "handleMessage: BLE_CONNECTION_CLOSE");
				showConnectionStatus(handlerMessage.device.getPairingState(), false);
				break;
		}
		// Returning false lets the Handler's own handleMessage run as well.
		return false;
	}

	/**
	 * Updates the presenter's selection, then re-sends the unchanged products list so the drawer
	 * redraws.
	 */
	public void removeToolById(long ts) {
		dataManager.setSelectedWrenchId(ts);
		dataManager.markSelected();
		listAdapter.setEvents(products);
	}

	public void checkFirmwareUpdate(TighteningRecord record) {
		// Checked before the fetch and again in its callback, because the activity may have
		// stopped by the time the result arrives.
		if(!getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
			return;
		}

		if (record == null) {
			return;
		}

		// A non-null result opens the update-available dialog on this activity's executor, and the
		// confirm listener receives the record.
		UpdateInstallDialogActivity.fetchFirmware(Application.getDeviceManager(), record.getTimestamp(), true).transform(task -> {
			if(task != null && getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)){
				AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(this);
				builder.setCancelOnTouchOutside(false);
				builder.setTitle(getString(StringIds.firmware_update_available_title));
				builder.setMessage(getString(StringIds.firmware_update_available_message, record.getTitle()));
				builder.setNegativeText(StringIds.firmware_update_available_negative_action);
				builder.setPositiveText(StringIds.firmware_update_available_positive_action);
				builder.setListener(new OverwriteConfirmListener(this, record));
				builder.create().show(getSupportFragmentManager(), "update_available_dialog");
			}
			return null;
		}, BleUtil2.contextExecutor(this));
	}

	/**
	 * Returns null when the activity is not started or building or showing throws; any earlier
	 * alert with the same tag is dismissed first, so only one sync alert is shown at a time.
	 */
	private synchronized AlertImageDialogFragment showHistorySyncAlert() {
		if(!getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)){
			return null;
		}

		AlertImageDialogFragment alertDialog = null;
		try {
			closeHistorySyncAlert2();

			AlertImageDialogFragment.ImageBuilder builder = new AlertImageDialogFragment.ImageBuilder(this);
			builder.setTitleRes(StringIds.syncing_history);
			builder.setImageResource(ResourceDrawables.loading_indicator);
			// With empty button texts and setCancelable(false), dismissal is left to
			// runImportJob's completion callback.
			builder.setPositiveText("");
			builder.setNegativeText("");
			alertDialog = builder.build();
			alertDialog.setCancelable(false);
			alertDialog.show(getSupportFragmentManager(), "TAG_HISTORY_ALERT");
		} catch (Exception e) {
			alertDialog = null;
		}
		return alertDialog;
	}

	/**
	 * Returns true when no alert exists or it was dismissed, and false only when the lookup, the
	 * cast or the dismissal throws.
	 */
	private boolean closeHistorySyncAlert2(){
		try {
			Fragment alert = getSupportFragmentManager().findFragmentByTag("TAG_HISTORY_ALERT");
			if (alert != null) {
				((AlertImageDialogFragment) alert).dismissAllowingStateLoss();
			}
			return true;
		} catch (Exception ex){
			Log.e(TAG, "closeHistorySyncAlert()", ex);
			return false;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode == 211){
			if(resultCode == Activity.RESULT_OK) {
				// The added tool id arrives as an int extra, -1 when absent, and is widened to
				// long for the presenter.
				long addedToolId = new Long(data.getIntExtra("added_tool_id", -1));
				dataManager.setSelectedWrenchId(addedToolId);
				// importPending is consumed by runImportJob in the onResume that follows this
				// callback.
				importPending = true;
				ToolJobFragment.autoReconnect = true;

				TighteningRecord record = dataManager.findItem(dataManager.getSelectedWrenchId());
				if(record != null) {
					checkFirmwareUpdate(record);
				}
				dataManager.loadFavorites();
			}
		} else if (requestCode == 1020) {
			if (1209 == resultCode) {
				PrefsUtils.editPrefs(this, edit -> {
					edit.putBoolean("JOB_EDITED", true);
					return null;
				});
			}
		}
	}
}
