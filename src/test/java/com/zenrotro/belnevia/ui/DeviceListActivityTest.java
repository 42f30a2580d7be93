/*
 * Exercises the RecyclerView in DeviceListActivity: the order of rows, a tap that opens the
 * editor, drag reordering and multi-select delete. Each test seeds the database, opens the list
 * and waits until the adapter holds as many rows as are stored, because rows load asynchronously.
 * Every write the list starts is followed through to the database. A drag goes through
 * ForegroundService starts that the test runs itself, and a delete goes through a task on
 * AsyncTask's serial executor.
 */
package com.zenrotro.belnevia.ui;

import static com.zenrotro.belnevia.ui.Devices.*;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenrotro.belnevia.R;
import com.zenrotro.belnevia.core.Device;
import com.zenrotro.belnevia.services.ForegroundService;
import com.zenrotro.belnevia.ui.devicelist.DeviceListAdapter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class DeviceListActivityTest {
    private RecyclerView list;

    private DeviceListActivity open() {
        DeviceListActivity activity = start(DeviceListActivity.class, null);
        list = activity.findViewById(R.id.listView);
        // The wait is on the item count and not on the first child, so every stored row is bound
        // before shown() reads the views.
        await(() -> list.getAdapter().getItemCount() == stored().size());
        return activity;
    }

    private String shown() {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Reads the laid-out children in screen order, not the adapter's data.
            b.append(((TextView) list.getChildAt(i).findViewById(R.id.textViewName)).getText()).append(' ');
        }
        return b.toString().trim();
    }

    private View row(int position) {
        // Returns null if the row at that position is not bound, which the count wait in open()
        // guards against.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    @After
    public void tearDown() {
        closeAll();
    }

    @Test
    public void listsStoredDevicesInPositionOrder_andTapOpensEditor() {
        // The devices are stored out of order to show that the list sorts them by position.
        store(device("C", 2), device("A", 0), device("B", 1));
        DeviceListActivity activity = open();
        assertEquals("A B C", shown());

        row(1).performClick();
        Intent edit = shadowOf(activity).getNextStartedActivity();
        assertEquals(DeviceEditActivity.class.getName(), edit.getComponent().getClassName());
        // The tapped row's device reaches the editor as the edit_device extra.
        assertEquals("B", edit.<Device>getParcelableExtra("edit_device").getName());
    }

    @Test
    public void dragAfterDelete_savesPositionsThroughForegroundService_andReopensInDraggedOrder() {
        // Stored positions with a gap, as a delete leaves them.
        store(device("Media-Box", 2), device("Garage-NAS", 3), device("Lab-Server", 4));
        open();
        // The drag's move as ItemTouchHelper hands it to the adapter: Lab-Server above Garage-NAS.
        ((DeviceListAdapter) list.getAdapter()).onItemMove(2, 1);

        Intent started;
        int count = 0;
        // Robolectric records service starts without running them, so each queued start is run
        // here with an increasing start id until none is left.
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            assertEquals(ForegroundService.class.getName(), started.getComponent().getClassName());
            Robolectric.buildService(ForegroundService.class, started).create().startCommand(0, ++count);
        }
        // Moving one row changes all three positions: 2, 3, 4 become Media-Box 0, Lab-Server 1,
        // Garage-NAS 2.
        assertEquals(3, count);
        await(() -> names().equals("Media-Box0 Lab-Server1 Garage-NAS2"));
        // Reopening reads the order back from the database and not from the adapter's in-memory
        // list.
        closeAll();
        open();
        assertEquals("Media-Box Lab-Server Garage-NAS", shown());
    }

    @Test
    public void multiSelectDelete_removesCheckedDevicesThroughTileSaveFragment() {
        store(device("A", 0), device("B", 1), device("C", 2));
        DeviceListActivity activity = open();
        // A long click starts selection with row 0 checked, and plain clicks then toggle rows, so
        // B stays unchecked.
        assertTrue(row(0).performLongClick());
        row(2).performClick();
        assertTrue(row(0).isActivated() && !row(1).isActivated() && row(2).isActivated());

        // the action mode's Delete item in the action bar
        shadowOf(getMainLooper()).idle();
        // Only A and C are checked, so B alone remains and keeps its position 1.
        activity.findViewById(R.id.delete_device).performClick();
        await(() -> names().equals("B1"));
        await(() -> shown().equals("B"));
        // Once the delete is done, the fragment tagged TileSaveFragment.TAG is gone and the list
        // is enabled again.
        assertNull(activity.getFragmentManager().findFragmentByTag(TileSaveFragment.TAG));
        assertTrue(list.isEnabled());
    }

    @Test
    public void deleteEndingAfterTheListIsClosed_isSavedWithoutACrash() throws Exception {
        store(device("A", 0), device("B", 1));
        DeviceListActivity activity = open();
        // The delete task waits behind this one until the list has been closed.
        CountDownLatch closed = new CountDownLatch(1);
        // The serial executor runs one task at a time, so this blocking task holds back the delete
        // queued after it.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                closed.await();
            } catch (InterruptedException ignored) {
            }
        });
        assertTrue(row(0).performLongClick());
        shadowOf(getMainLooper()).idle();
        activity.findViewById(R.id.delete_device).performClick();
        shadowOf(getMainLooper()).idle();
        // The activity is destroyed while its delete is still queued.
        closeAll();
        closed.countDown();
        CountDownLatch deleted = new CountDownLatch(1);
        // A task queued after the delete runs only once the delete has finished, so this latch
        // marks its end.
        AsyncTask.SERIAL_EXECUTOR.execute(deleted::countDown);
        assertTrue(deleted.await(10, TimeUnit.SECONDS));
        shadowOf(getMainLooper()).idle();
        // The delete still reaches the database after its activity is gone.
        assertEquals("B1", names());
    }
}
