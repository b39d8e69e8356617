package com.bralevex.app.warehouse;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.bralevex.app.MainActivity;
import com.bralevex.app.R;
import com.bralevex.app.ServerTestBase;
import com.bralevex.app.profile.QRCodeScannerActivity;
import com.bralevex.app.session.AccountSession;
import com.bralevex.app.utils.AppDirectories;
import com.bralevex.app.utils.StorageUtils;
import com.bralevex.phototaker.PhotoPathResolver;
import com.bralevex.server.WarehouseEndpoints;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The warehouse jobs start at Main › Profile tab › Warehouse management, signed in as the seeded
 * warehouse manager; helpers follow the Intents the screens send and hand results back.
 * Real graphics, so the QR JPEGs the app writes can be decoded again.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class WarehouseTestBase extends ServerTestBase {
    /** The Intent each screen built by {@link #next} was started with. */
    private static final Map<Activity, Intent> STARTED_BY = new WeakHashMap<>();

    /**
     * The QR JPEGs and photos these tests write sit on the device's storage, which other areas'
     * tests search for pictures: they go once the test is over.
     */
    @After
    public void deleteWrittenFiles() {
        for (String dir : new String[]{AppDirectories.warehouseDir, AppDirectories.packageDir,
                StorageUtils.rootDir + File.separator + "01", PhotoPathResolver.resolve("UP-17")}) {
            deleteTree(new File(dir));
        }
    }

    private static void deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        file.delete();
    }

    /** Main › Profile tab › Warehouse management (shown once the manager flag has arrived). */
    protected WarehouseActivity openWarehouse() {
        signIn("admin@example.com");
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(AccountSession.INSTANCE::isWarehouseAdmin);
        main.onNavigationItemSelected(new RoboMenuItem(R.id.tab_bar_profile));
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.warehouse_management).performClick();
        return next(main);
    }

    /** Builds the screen the activity started last (with or without a request code). */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T next(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started", intent);
        try {
            Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            T started = (T) Robolectric.buildActivity(cls, intent).setup().get();
            STARTED_BY.put(started, intent);
            return started;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Hands the finished child's result to the screen that started it for result. */
    protected static void returnResult(Activity child, Activity parent) {
        Intent request = STARTED_BY.get(child);
        shadowOf(parent).receiveResult(request, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }

    /** The scanner the activity started reads the code (QRCodeReaderView reports it to its listener). */
    protected static QRCodeScannerActivity scan(Activity from, String text) {
        // the device has a camera (QRCodeReaderView refuses to start without one)
        shadowOf(from.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        QRCodeScannerActivity scanner = next(from);
        scanner.onQRCodeRead(text, null);
        return scanner;
    }

    /** Taps row `position` of the screen's list (row 0 is the spacer header where there is one). */
    protected static void tapRow(Activity activity, int position) {
        ListView list = activity.findViewById(R.id.list_view);
        list.performItemClick(null, position, position);
    }

    protected static int rows(Activity activity) {
        return ((ListView) activity.findViewById(R.id.list_view)).getAdapter().getCount();
    }

    /** The last shown dialog of the given class. */
    protected static <T extends Dialog> T dialog(Class<T> type) {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (type.isInstance(shown.get(i))) {
                return type.cast(shown.get(i));
            }
        }
        throw new AssertionError("no " + type.getSimpleName() + " shown");
    }

    protected interface Read<T> {
        T apply(WarehouseEndpoints warehouse) throws Exception;
    }

    /** Reads or changes the warehouse state of the stub server under its lock. */
    protected static <T> T warehouse(Read<T> read) {
        synchronized (server.state()) {
            try {
                return read.apply(WarehouseEndpoints.of(server.state()));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static String rowText(Activity activity, int position, int id) {
        ListView list = activity.findViewById(R.id.list_view);
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    /** Clicks the row, types into the dialog's field and confirms. */
    protected static void enter(Activity activity, int row, String value) {
        activity.findViewById(row).performClick();
        AlertDialog dialog = dialog(AlertDialog.class);
        find(dialog.getWindow().getDecorView(), EditText.class).setText(value);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks the row and picks entry `which` of the dialog's list. */
    protected static void choose(Activity activity, int row, int which) {
        activity.findViewById(row).performClick();
        AlertDialog dialog = dialog(AlertDialog.class);
        dialog.getListView().performItemClick(null, which, which);
    }
}
