/*
 * Drives the warehouse screens under Robolectric: each test opens a screen, clicks views, menu
 * items or list rows, and uses next(...) to follow the activity that screen started. After each
 * action it waits for the asynchronous result, then checks the UI (titles, rows, toasts) and the
 * test server's state read through warehouse(...). The shelf tests also decode the QR JPEGs
 * written to disk and compare them with item URLs built by url(...). The helpers at the end build
 * a new-shelf screen for GROUP_2, enter a unit count and create, and pick the newest shelf in that
 * group.
 */
package com.bralevex.app.warehouse;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.bralevex.app.R;
import com.bralevex.app.profile.QRCodeScannerActivity;
import com.bralevex.app.utils.AppDirectories;
import com.bralevex.app.utils.StorageUtils;
import com.bralevex.app.webservice.warehouse.WarehouseItem;
import com.bralevex.app.webservice.warehouse.WarehouseItemUrl;
import com.bralevex.server.WarehouseEndpoints.Item;
import com.dlazaro66.qrcodereaderview.QrCodeUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

import static com.bralevex.server.WarehouseEndpoints.url;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The warehouse tree, shelves and their QR codes. */
public class WarehouseTreeJobsTest extends WarehouseTestBase {
    /**
     * Group 2 of district 1, house 1. Shelves created by these tests go here, and its QR folder
     * under warehouseDir is 01/001/002.
     */
    private static final String GROUP_2 = url(1, 1, 2);

    /** Overview › district › house › group › shelf › its units. */
    @Test
    public void browseTreeDownToUnits() {
        WarehouseActivity hub = openWarehouse();
        hub.findViewById(R.id.warehouse_overview).performClick();
        Activity level = next(hub);
        // Four taps walk district, house, group and shelf, and the fifth screen is the unit list.
        // Two rows of each list are not items, as rows(units) - 2 counting 3 units shows, so row 1
        // is the first item.
        for (int depth = 0; depth < 4; depth++) {
            // A copy is needed because the lambda below needs an effectively final variable, and
            // level is reassigned on every pass.
            Activity shown = level;
            waitFor(() -> rows(shown) > 2);
            tapRow(shown, 1);
            level = next(shown);
        }
        Activity units = level;
        waitFor(() -> rows(units) > 2);
        assertEquals("Units", units.getTitle().toString());
        assertEquals(3, rows(units) - 2);
        // Row 3 is the third unit of shelf url(1, 1, 1, 1). Its id packs 01, 001, 001, 00001 and
        // 00003, the same widths as the shelf id checked in scanShelf.
        assertEquals("Unit 010010010000100003", rowText(units, 3, R.id.main_content_text));
    }

    /** Overview (districts) › Add › name and address › the list shows the new district. */
    @Test
    public void addDistrict() {
        WareHouseOverviewActivity districts = openOverview();
        int before = rows(districts);
        shadowOf(districts).clickMenuItem(R.id.add_warehouse_item);
        WareHouseItemManagementActivity form = next(districts);
        ((EditText) form.findViewById(R.id.name)).setText("East district");
        ((EditText) form.findViewById(R.id.address)).setText("5 East Road");
        form.findViewById(R.id.create_btn).performClick();
        waitFor(form::isFinishing);
        assertEquals("Added", ShadowToast.getTextOfLatestToast());
        // Finishing the form does not hand its result to the list under Robolectric, so
        // returnResult passes it on. The wait below also needs the list to show the new district.
        returnResult(form, districts);
        waitFor(() -> rows(districts) == before + 1);
        // The new district is expected at index before - 1, just ahead of the list's last row.
        assertEquals("East district", rowText(districts, before - 1, R.id.main_content_text));
        assertEquals("5 East Road", rowText(districts, before - 1, R.id.secondary_content_text));
    }

    /** Overview › long-press a district › Modify › new address, stored by the server. */
    @Test
    public void modifyDistrict() {
        WareHouseOverviewActivity districts = openOverview();
        ListView list = districts.findViewById(R.id.list_view);
        // The listener is called directly with no view. Position 2 is the second district, url(2),
        // which the assert at the end reads back from the server.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 2, 2);
        dialog(AlertDialog.class).getListView().performItemClick(null, 0, 0);
        WareHouseItemManagementActivity form = next(districts);
        assertEquals("South district", text(form, R.id.name));
        ((EditText) form.findViewById(R.id.address)).setText("10 South Road");
        form.findViewById(R.id.create_btn).performClick();
        waitFor(form::isFinishing);
        assertEquals("Modified", ShadowToast.getTextOfLatestToast());
        assertEquals("10 South Road", warehouse(w -> w.items.get(url(2)).warehouseItemAddress));
    }

    /** My shelves › Add › group › 3 units › Create: the shelf and QR JPEGs of it and its units. */
    @Test
    public void createShelfWritesQrJpegs() {
        WarehouseActivity hub = openWarehouse();
        hub.findViewById(R.id.add_unit).performClick();
        MyShelfActivity myShelves = next(hub);
        shadowOf(myShelves).clickMenuItem(R.id.add_warehouse_item);
        SelectShelfGroupActivity groups = next(myShelves);
        waitFor(() -> rows(groups) > 3);
        tapRow(groups, 2);
        returnResult(groups, myShelves);
        ShelfManagementActivity shelf = next(myShelves);
        assertEquals("Group 01001002", text(shelf, R.id.shelf_group_name_text));
        createWithUnits(shelf, 3);

        String shelfUrl = lastShelf();
        // After creating with 3 units, the shelf's related level-5 items on the server must number
        // exactly 3.
        assertEquals(3, (int) warehouse(w -> w.related(shelfUrl, 5).size()));
        WarehouseItemUrl parts = new WarehouseItemUrl(shelfUrl);
        assertEquals(parts.buildId(), text(shelf, R.id.shelf_id_text));
        File groupDir = new File(AppDirectories.warehouseDir, "01/001/002");
        // The shelf's own JPEG sits in the group folder, named S plus the shelf id, and decodes
        // back to the shelf URL.
        assertEquals(shelfUrl, QrCodeUtils.decodeQrCode(new File(groupDir, "S" + parts.buildId() + ".jpg").getPath()));
        // Unit JPEGs go in a subfolder named after the shelf part of the URL, one file per unit.
        File unitDir = new File(groupDir, parts.getShelfPart());
        assertEquals(3, unitDir.list().length);
        // Unit 3's file name is the shelf id plus a five-digit unit number, and it decodes to the
        // five-part unit URL.
        assertEquals(url(1, 1, 2, Integer.parseInt(parts.getShelfPart()), 3),
                QrCodeUtils.decodeQrCode(new File(unitDir, "S" + parts.buildId() + "00003.jpg").getPath()));
    }

    /** A new shelf's unit count lowered › Update: the server and the unit JPEGs follow. */
    @Test
    public void updateUnitCount() {
        ShelfManagementActivity shelf = newShelfScreen();
        createWithUnits(shelf, 3);
        String shelfUrl = lastShelf();
        // The second call on the same screen is the Update. Lowering the count from 3 to 2 must
        // also drop one unit JPEG from the folder.
        createWithUnits(shelf, 2);
        assertEquals(2, (int) warehouse(w -> w.related(shelfUrl, 5).size()));
        File unitDir = new File(AppDirectories.warehouseDir, "01/001/002/" + new WarehouseItemUrl(shelfUrl).getShelfPart());
        assertEquals(2, unitDir.list().length);
    }

    /** After creating, the shelf and unit QR rows open their folders in a chooser. */
    @Test
    public void openQrFolders() {
        ShelfManagementActivity shelf = newShelfScreen();
        createWithUnits(shelf, 2);
        String shelfId = new WarehouseItemUrl(lastShelf()).buildId();
        shelf.findViewById(R.id.shelf_qrcode_container).performClick();
        // Each viewedFolder call takes the next started activity off Robolectric's queue, so the
        // second call below sees the unit container's chooser.
        File groupFolder = new File(viewedFolder(shelf));
        assertTrue(new File(groupFolder, "S" + shelfId + ".jpg").isFile());
        shelf.findViewById(R.id.shelf_unit_qrcode_container).performClick();
        assertEquals(2, new File(viewedFolder(shelf)).list().length);
    }

    /** Scan › a shelf's QR › its group, id and unit count. */
    @Test
    public void scanShelf() {
        WarehouseActivity hub = openWarehouse();
        hub.findViewById(R.id.drop_unit).performClick();
        // Shelf url(1, 1, 1, 1) is the first shelf that browseTreeDownToUnits opens, which is why
        // its unit count is 3 here too.
        ShelfManagementActivity shelf = next(scan(hub, url(1, 1, 1, 1)));
        waitFor(() -> text(shelf, R.id.shelf_group_name_text).length() > 0);
        assertEquals("Group 01001001", text(shelf, R.id.shelf_group_name_text));
        assertEquals("0100100100001", text(shelf, R.id.shelf_id_text));
        assertEquals("3", text(shelf, R.id.shelf_unit_number_text));
    }

    /** A scanned shelf › Delete shelf › confirm: gone from the server with its units. */
    @Test
    public void deleteShelf() {
        signIn("admin@example.com");
        String shelfUrl = warehouse(w -> w.addShelf(GROUP_2, 2));
        // Type 1 with shelf_uri opens the screen as a scan would, unlike type 0 with shelf_group
        // in newShelfScreen.
        Intent scanned = new Intent(app, ShelfManagementActivity.class).putExtra("type", 1).putExtra("shelf_uri", shelfUrl);
        ShelfManagementActivity shelf = Robolectric.buildActivity(ShelfManagementActivity.class, scanned).setup().get();
        waitFor(() -> text(shelf, R.id.shelf_group_name_text).length() > 0);
        shelf.findViewById(R.id.delete_shelf_container).performClick();
        dialog(AlertDialog.class).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(shelf::isFinishing);
        assertEquals("Shelf deleted", ShadowToast.getTextOfLatestToast());
        assertFalse(warehouse(w -> w.items.containsKey(shelfUrl)));
        // Unit 1 of the deleted shelf must be gone as well, not just the shelf item.
        assertFalse(warehouse(w -> w.items.containsKey(url(1, 1, 2, Integer.parseInt(new WarehouseItemUrl(shelfUrl).getShelfPart()), 1))));
    }

    /** Scan › a unit's QR: the hub gets the unit back and shows it. */
    @Test
    public void scanUnit() {
        WarehouseActivity hub = openWarehouse();
        hub.findViewById(R.id.drop_unit).performClick();
        QRCodeScannerActivity scanner = scan(hub, url(1, 1, 1, 1, 2));
        assertTrue(scanner.isFinishing());
        // The scanner finishes with the unit as its result, and the hub only toasts it once
        // returnResult delivers that result.
        returnResult(scanner, hub);
        assertEquals("Unit 010010010000100002", ShadowToast.getTextOfLatestToast());
    }

    /** My shelves › a shelf › its QR › Save: the JPEG under the app folder. */
    @Test
    public void saveShelfQr() {
        WarehouseActivity hub = openWarehouse();
        hub.findViewById(R.id.add_unit).performClick();
        MyShelfActivity myShelves = next(hub);
        waitFor(() -> rows(myShelves) > 0);
        // Unlike the tree lists, this list has a shelf at row 0, so any row at all is enough to go
        // on.
        assertEquals("Shelf 0100100100001", rowText(myShelves, 0, R.id.shelf_name_text));
        tapRow(myShelves, 0);
        ShelfQRCodeViewerActivity viewer = next(myShelves);
        waitFor(() -> ((ImageView) viewer.findViewById(R.id.image)).getDrawable() != null);
        shadowOf(viewer).clickMenuItem(R.id.action_save);
        File jpeg = new File(StorageUtils.rootDir, "01/001/001/S00001.jpg");
        // The toast gives the saved file's absolute path. Here the name is S plus the shelf part
        // only, under StorageUtils.rootDir.
        assertEquals(jpeg.getAbsolutePath(), ShadowToast.getTextOfLatestToast());
        assertEquals(url(1, 1, 1, 1), QrCodeUtils.decodeQrCode(jpeg.getPath()));
    }

    private WareHouseOverviewActivity openOverview() {
        WarehouseActivity hub = openWarehouse();
        hub.findViewById(R.id.warehouse_overview).performClick();
        WareHouseOverviewActivity districts = next(hub);
        waitFor(() -> rows(districts) > 2);
        return districts;
    }

    /** ShelfManagementActivity as My shelves opens it for group 01/001/002 (type 0). */
    private ShelfManagementActivity newShelfScreen() {
        signIn("admin@example.com");
        // Granted before the screen is built, since creating a shelf here writes the QR JPEGs that
        // the tests read back from storage.
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Item group = warehouse(w -> w.items.get(GROUP_2));
        // The screen takes the app's WarehouseItem, not the server's Item, so the URL, type and
        // address are copied across by hand.
        WarehouseItem shelfGroup = new WarehouseItem();
        shelfGroup.warehouseItemUrl = group.warehouseItemUrl;
        shelfGroup.warehouseItemType = group.warehouseItemType;
        shelfGroup.warehouseItemAddress = group.warehouseItemAddress;
        Intent intent = new Intent(app, ShelfManagementActivity.class).putExtra("type", 0).putExtra("shelf_group", shelfGroup);
        return Robolectric.buildActivity(ShelfManagementActivity.class, intent).setup().get();
    }

    /** Unit count › n › Create/Update shelf, until the QR codes are written. */
    private static void createWithUnits(ShelfManagementActivity shelf, int units) {
        enter(shelf, R.id.shelf_unit_number_container, String.valueOf(units));
        // The count is recorded before the click, so the wait ends on a toast shown after it. If
        // that toast is not "QR codes saved", for example an error, the assert fails.
        int toasts = ShadowToast.shownToastCount();
        shadowOf(shelf).clickMenuItem(R.id.create_shelf);
        waitFor(() -> ShadowToast.shownToastCount() > toasts);
        assertEquals("QR codes saved", ShadowToast.getTextOfLatestToast());
    }

    private static String lastShelf() {
        List<Item> shelves = warehouse(w -> w.related(GROUP_2, 4));
        // The last shelf in the group's list is taken to be the one just created.
        return shelves.get(shelves.size() - 1).warehouseItemUrl;
    }

    /** The folder of the ACTION_VIEW intent inside the chooser the screen started. */
    private static String viewedFolder(Activity activity) {
        // The chooser must wrap an ACTION_VIEW intent, and the folder is the path of that intent's
        // URI.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        Uri folder = view.getData();
        return folder.getPath();
    }
}
