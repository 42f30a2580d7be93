package com.zenrotro.belnevia.ui;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.zenrotro.belnevia.R;
import com.zenrotro.belnevia.core.Device;
import com.zenrotro.belnevia.core.DeviceDatabase;

public class DeviceEditActivity extends Activity implements SaveFragment.Listener
{
	private SaveFragment saveFragment = null;
	private Device device = null;

	/**
	 * Edit mode means an existing device came in through the "edit_device" extra; otherwise a new
	 * device is being created.
	 */
	private boolean isEditMode()
	{
		return (device != null);
	} // End of isEditMode method.

	@Override
	public void onResult(DeviceDatabase.SaveResult result, Device device)
	{
		switch (result)
		{
			// Only a successful save closes the screen; a duplicate name or any other result keeps
			// the form open for correction.
			case SUCCESS:
				finish();
			break;

			case DUPLICATED_NAME:
				Toast.makeText(this, R.string.name_exist, Toast.LENGTH_SHORT).show();
			break;

			default:
				Toast.makeText(this, R.string.internal_error, Toast.LENGTH_SHORT).show();
			break;
		} // End of switch statement
	} // End of onResult method.

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.device_edit_activity);

		final ActionBar actionBar = this.getActionBar();
		if (actionBar != null)
		{
			actionBar.setDisplayHomeAsUpEnabled(true);
		} // End of if statement

		saveFragment = (SaveFragment) this.getFragmentManager().findFragmentById(R.id.saveFragment);

		// Process intent
		final Intent data = this.getIntent();
		if ((data != null) && (data.hasExtra("edit_device")))
		{
			device = data.getParcelableExtra("edit_device");
		} // End of if statement

		// Fields are filled only on first creation so a recreated activity keeps what the fragment
		// restored.
		if (savedInstanceState == null)
		{
			if (device != null)
			{
				saveFragment.showLockedName(device.getName());

				// Placeholder values are skipped so the field stays blank instead of showing them.
				// The password is checked against the same placeholder as the MAC.
				if (!device.getIp().equals("255.255.255.255"))
				{
					saveFragment.setIp(device.getIp());
				} // End of if statement

				if (!device.getMac().equals("zz:zz:zz:zz:zz:zz"))
				{
					saveFragment.setMac(device.getMac());
				} // End of if statement

				if (!device.getWolPassword().equals("zz:zz:zz:zz:zz:zz"))
				{
					saveFragment.setPassword(device.getWolPassword());
				} // End of if statement

				saveFragment.setPort(device.getWolPort());

				saveFragment.setApiKey(device.getApiKey());

				saveFragment.setRemoteName(device.getRemoteName());

				if (!device.getBtAddress().equals("zz:zz:zz:zz:zz:zz"))
				{
					saveFragment.setBluetoothAddress(device.getBtAddress());
				} // End of if statement
			} // End of if statement
		} // End of if statement
	} // End of onCreate method.

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		this.getMenuInflater().inflate(R.menu.save_device, menu);
		return true;
	} // End of onCreateOptionsMenu method.

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		final int itemId = item.getItemId();

		if (itemId == R.id.save_device)
		{
			// true asks for a new device, false for an update of the one being edited.
			this.saveFragment.save(!this.isEditMode());
			return true;
		} // End of if statement

		return super.onOptionsItemSelected(item);
	} // End of onOptionsItemSelected method.
} // End of DeviceEditActivity class.
