package com.zenrotro.belnevia.ui;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.LoaderManager;
import android.content.Intent;
import android.content.Loader;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.zenrotro.belnevia.R;
import com.zenrotro.belnevia.core.Device;
import com.zenrotro.belnevia.services.ForegroundService;
import com.zenrotro.belnevia.ui.devicelist.CustomLayoutManager;
import com.zenrotro.belnevia.ui.devicelist.DeviceListAdapter;
import com.zenrotro.belnevia.ui.devicelist.DeviceListLoader;
import com.zenrotro.smartrecyclerview.MultiChoiceModeListener;
import com.zenrotro.smartrecyclerview.OnViewHolderSelectedListener;
import com.zenrotro.smartrecyclerview.SmartRecycleView;
import com.zenrotro.smartrecyclerview.touch.ItemTouchAdapter;
import com.zenrotro.smartrecyclerview.touch.ItemTouchCallback;

import app.belnevia.ui.backup.ExportFragment;
import app.belnevia.ui.backup.ImportFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the saved devices, lets the user drag them to reorder, select several for deletion, and
 * open import, export, discovery and probing.
 */
public class DeviceListActivity extends Activity implements LoaderManager.LoaderCallbacks<List<Device>>,
		View.OnClickListener, TileSaveFragment.SaveCallback, SmartRecycleView.OnItemClickListener, ProbingCallback, OnViewHolderSelectedListener
{

	/**
	 * Custom change observer.
	 * This observer record all items current position.
	 */
	private class DeviceChangeObserver extends RecyclerView.AdapterDataObserver
	{
		/**
		 * Stored positions may have gaps (after a delete, an import or a registration), so every
		 * row from the first to the end of the moved range is rewritten with its row number; the
		 * rows below keep their larger positions. Example: moving 5 to 2 rewrites rows 0 to 5.
		 */
		@Override
		public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount)
		{
			int last = fromPosition > toPosition? fromPosition: toPosition;

			// Save position of all items.
			for (int position = 0; position <= last; ++position)
			{
				// Update the object.
				Device device = adapter.getItem(position);
				device.setPosition(position);

				// Save the position.
				ForegroundService.requestPositionUpdate(DeviceListActivity.this, device);
			} // End of for loop
		} // End of onItemRangeMoved method.
	} // End of DeviceChangeObserver class.

	/**
	 * Custom Callback associated with moving operation.
	 * It also toggles the fab when not in action mode.
	 */
	private class DeviceTouchCallback extends ItemTouchCallback
	{
        /**
		 * Public constructor, creates a new callback.
		 *
		 * @param adapter that will be managed.
		 * @param dragDirs that will be allowed.
		 * @param swipeDirs that will be allowed as well.
		 */
		public DeviceTouchCallback(ItemTouchAdapter adapter, int dragDirs, int swipeDirs)
		{
			super(adapter, dragDirs, swipeDirs);
		}

		@Override
		public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int state)
		{
            // The base call goes first; the fab is shown only outside action mode, where action
            // mode already controls it.
            super.onSelectedChanged(viewHolder, state);
			if (!inActionMode)
			{
				fabController.show();
			} // End of if statement
		} // End of onSelectedChanged method.

		@Override
		public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder)
		{
            super.clearView(recyclerView, viewHolder);
			// Mirrors onSelectedChanged: the fab is hidden again after a drag only outside action mode.
			if (!inActionMode)
			{
				fabController.hide();
			} // End of if statement
		} // End of clearView method.
	} // End of DeviceTouchCallback class.

	private SmartRecycleView recyclerView;
	private FabScrollListener fabController;
	private DeviceListAdapter adapter;
	private boolean paused;
	private boolean pendingDismiss;
	private boolean inActionMode = false;
	private DeviceChangeObserver dataObserver;
	private ItemTouchHelper itemTouchHelper;
	private DeviceTouchCallback touchCallback;
	private CustomLayoutManager layoutManager;
	private MultiChoiceModeListener choiceModeCallback = new MultiChoiceModeListener()
	{
		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu)
		{
			return false;
		} // End of onPrepareActionMode method.

		@Override
		public void onItemStateChanged(ActionMode mode, int position, long id, boolean checked)
		{
			// Nothing to do.
		} // End of onItemStateChanged method.

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item)
		{
			final int resId = item.getItemId();

			if (resId == R.id.delete_device)
			{
				// Disable the list view.
				recyclerView.setEnabled(false);

				// The list stays disabled until onSaveFinished re-enables it, so the selection
				// cannot change while the delete runs.
				final ArrayList<Device> toDelete = new ArrayList<Device>();

				// Find out selected items.
				SparseBooleanArray checked = recyclerView.getCheckedItemPositions();

				for (int loop = 0; loop < checked.size(); ++loop)
				{
					// The array can hold unchecked positions with a false value, so only true
					// entries are kept.
					if (checked.valueAt(loop))
					{
						toDelete.add(adapter.getItem(checked.keyAt(loop)));
					} // End of if statement
				} // End of for loop

				// Start the fragment that will receive callback.
				FragmentManager manager = getFragmentManager();
				FragmentTransaction transaction = manager.beginTransaction();
				// Added without a container and found again by TAG in onSaveFinished.
				transaction.add(TileSaveFragment.newInstance(toDelete), TileSaveFragment.TAG);
				transaction.commit();

				// Finish the action mode.
				mode.finish();

				return true;
			} // End of if statement

			return false;
		} // End of onActionItemClicked method.

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu)
		{
			MenuInflater inflater = mode.getMenuInflater();
			inflater.inflate(R.menu.delete_device, menu); // Load the delete menu.

			// Mark the state.
			DeviceListActivity.this.layoutManager.setScrollEnabled(false);
			DeviceListActivity.this.touchCallback.setDragEnabled(false);
			DeviceListActivity.this.fabController.show();
			DeviceListActivity.this.inActionMode = true; // In action mode.

			return true;
		} // End of onCreateActionMode method.

		@Override
		public void onDestroyActionMode(ActionMode mode)
		{
			// Restore sliding.
			DeviceListActivity.this.inActionMode = false;
			DeviceListActivity.this.layoutManager.setScrollEnabled(true);
			DeviceListActivity.this.fabController.hide();
			DeviceListActivity.this.touchCallback.setDragEnabled(true);
		} // End of onDestroyActionMode method.
	};

	/**
	 * Request discovery fragment.
	 */
	private void showDiscoveryFragment()
	{
		FragmentManager manager = this.getFragmentManager();
		FragmentTransaction transaction = manager.beginTransaction();

		transaction.add(android.R.id.content, new DiscoveryModeFragment(), DiscoveryModeFragment.TAG);
		transaction.commit();
	} // End of showDiscoveryFragment method.

	/**
	 * Request probe fragment.
	 */
	private void showProbeFragment()
	{
		FragmentManager manager = this.getFragmentManager();
		FragmentTransaction transaction = manager.beginTransaction();

		transaction.add(android.R.id.content, new ProbingFragment(), ProbingFragment.TAG);
		transaction.commit();
	} // End of showProbeFragment method.

	@Override
	public void onSaveFinished()
	{
		// Enable the list view.
		recyclerView.setEnabled(true);

		// Dismiss the fragment.
		FragmentManager manager = this.getFragmentManager();
		TileSaveFragment deleteFragment = (TileSaveFragment) manager.findFragmentByTag(TileSaveFragment.TAG);
		if (deleteFragment != null)
		{
			FragmentTransaction transaction = manager.beginTransaction();
			transaction.remove(deleteFragment);
			transaction.commit();
		} // End of if statement
	} // End of onSaveFinished method.

	@Override
	public void onViewHolderSelected(RecyclerView.ViewHolder viewHolder)
	{
		itemTouchHelper.startDrag(viewHolder);
	} // End of onViewHolderSelected method.

	@Override
	public void onItemClick(RecyclerView view, View clickedView, int position)
	{
		Device device;

		// In action mode taps do not open the editor.
		if (!inActionMode)
		{
			device = adapter.getItem(position);
			startActivity(new Intent(this, DeviceEditActivity.class).putExtra("edit_device", device));
		} // End of if statement
	} // End of onItemClick method.

	@Override
	public void onItemLongClick(RecyclerView view, View clickedView, int position)
	{

	} // End of onItemLongClick method.

	@Override
	public void onProbingFinished(Fragment source)
	{
		// Committing a transaction after the state is saved throws, so while paused the removal
		// waits for onResume.
		if (!paused)
		{
			FragmentTransaction transaction = getFragmentManager().beginTransaction();
			transaction.remove(source);
			transaction.commit();
		} // Remove the fragment.
		else
		{
			pendingDismiss = true;
		} // Resume will be call later.
	} // End of onProbingFinished method.

	@Override
	public void onLoadFinished(Loader<List<Device>> loader, List<Device> items)
	{
		// Update the list of items.
		adapter.updateItems(items);
	} // End of onLoadFinished method.

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent resultData)
	{
		// Request codes 2 and 1 must match the ones used in onOptionsItemSelected for import and
		// export.
		if ((requestCode == 2) && (resultCode == RESULT_OK))
		{
			if (resultData != null)
			{
				final ImportFragment fragment = ImportFragment.newInstance(resultData.getData());

				// Start the save fragment.
				FragmentManager manager = getFragmentManager();
				FragmentTransaction transaction = manager.beginTransaction();
				transaction.add(fragment, ImportFragment.TAG);
				transaction.commit();
			} // End if if statement
		} // End of if statement
		else if ((requestCode == 1) && (resultCode == RESULT_OK))
		{
			if (resultData != null)
			{
				final ExportFragment fragment = ExportFragment.newInstance(resultData.getData());

				// Start the save fragment.
				FragmentManager manager = getFragmentManager();
				FragmentTransaction transaction = manager.beginTransaction();
				transaction.add(fragment, ExportFragment.TAG);
				transaction.commit();
			} // End if if statement
		} // End of if statement
	} // End of onActivityResult method.

	@Override
	public void onClick(View view)
	{
		startActivity(new Intent(this, DeviceEditActivity.class));
	} // End of onClick method.

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The screen stays on while this activity is in the foreground.
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        this.setContentView(R.layout.activity_device_list);

		final ActionBar actionBar = this.getActionBar();
		if (actionBar != null)
		{
			actionBar.setDisplayHomeAsUpEnabled(true);
		} // End of if statement

		recyclerView = findViewById(R.id.listView);
		ImageView fabImage = findViewById(R.id.fab_add_device);
		// setClipToOutline exists only from API 21.
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			fabImage.setClipToOutline(true);
		} // Material design.

		// Attach the fab controller.
		fabController = new FabScrollListener(fabImage, this);
		recyclerView.addOnScrollListener(fabController);

		// Set click callback.
		fabImage.setOnClickListener(this);

		adapter = new DeviceListAdapter(this);
		adapter.setClickListener(this);

        dataObserver = new DeviceChangeObserver(); // Notify changes.

        touchCallback = new DeviceTouchCallback(adapter, ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0);
        itemTouchHelper = new ItemTouchHelper(touchCallback);
        itemTouchHelper.attachToRecyclerView(recyclerView);

        layoutManager = new CustomLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
		recyclerView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
		recyclerView.setOnItemClickListener(this);
		recyclerView.setMultiChoiceModeListener(choiceModeCallback);

		paused = false; // Not yet paused.
		getLoaderManager().initLoader(0, null, this);

		// Restores a fragment removal that was still waiting when the activity was destroyed;
		// saved under the key "timer".
		if (savedInstanceState != null)
		{
			pendingDismiss = savedInstanceState.getBoolean("timer");
		} // End of if statement
	} // End of onCreate method.

	@Override
	public Loader<List<Device>> onCreateLoader(int id, Bundle args)
	{
		return (new DeviceListLoader(this));
	} // End of onCreateLoader method.

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Without Wi-Fi only the import/export menu is offered.
		if (this.getPackageManager().hasSystemFeature(PackageManager.FEATURE_WIFI))
		{
			// Inflate the menu; this adds items to the action bar if it is present.
			this.getMenuInflater().inflate(R.menu.discovery_menu, menu);
		} // Supports tcp connections.
		else
		{
			this.getMenuInflater().inflate(R.menu.import_export_menu, menu);
		} // Import/export only.

		return true;
	} // End of onCreateOptionsMenu method.

	@Override
	public void onLoaderReset(Loader<List<Device>> loader)
	{
		// Reset the list of items
		adapter.clearItems();
	} // End of onLoaderReset method.

	@SuppressLint("InlinedApi")
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Handle item selection
		switch (item.getItemId())
		{
			case R.id.discovery:
				this.showDiscoveryFragment();
				return true;

			case R.id.import_data:
			{
				Intent intent;

				intent = new Intent(Intent.ACTION_GET_CONTENT);
				intent.addCategory(Intent.CATEGORY_OPENABLE);
				intent.setType("text/plain");
				this.startActivityForResult(intent, 2);
			} // Import data local
			return true;

			case R.id.export_data:
			{
				Intent intent;

				intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
				intent.addCategory(Intent.CATEGORY_OPENABLE);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TITLE, ExportFragment.buildFileName(this));
				this.startActivityForResult(intent, 1);
			} // Export data local.
			return true;

			case R.id.probe:
				this.showProbeFragment();
			return true;

			default:
				return super.onOptionsItemSelected(item);
		} // End of switch statement
	} // End of onOptionsItemSelected method.

	@Override
	protected void onPause()
	{
		super.onPause();
		// The observer is registered only between onResume and onPause, so drag positions are
		// saved only while the activity is resumed.
		paused = true;

		// Unregister device change observer.
        adapter.unregisterObserver(dataObserver);
	} // End of onPause method.

	@Override
	protected void onResume()
	{
		super.onResume();

		// Register device change observer.
        adapter.registerObserver(dataObserver);
		paused = false;
		// Finishes a removal put off by onProbingFinished. The probing fragment is looked for
		// first, and the discovery fragment only when no probing fragment exists.
		if (pendingDismiss)
		{
			pendingDismiss = false;
			Fragment fragment;
			FragmentManager manager = getFragmentManager();

			fragment = manager.findFragmentByTag(ProbingFragment.TAG);
			if (fragment != null)
			{
				manager.beginTransaction().remove(fragment).commit();
			} // Remove the probe fragment.
			else
			{
				fragment = manager.findFragmentByTag(DiscoveryModeFragment.TAG);
				if (fragment != null)
				{
					manager.beginTransaction().remove(fragment).commit();
				} // Remove the discovery fragment.
			} // Otherwise look for the discovery fragment.
		} // Remove the fragment.
	} // End of onResume method.

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putBoolean("timer", pendingDismiss);
	} // End of onSaveInstanceState method.
} // End of DeviceListActivity class.
