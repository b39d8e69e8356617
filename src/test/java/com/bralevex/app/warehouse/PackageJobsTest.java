/*
 * Walks the warehouse package screens against the stub server. The tests cover creating a package,
 * viewing and editing a scanned one, stocking one into a unit, picking a unit that already holds
 * the same goods, stocking packages out to an order, and showing a package's QR. Each test seeds
 * packages or shelves through warehouse(), then drives the screens with the base helpers. It
 * chains next for each started Intent and uses returnResult to hand results back up the chain.
 * Where a screen waits on the server, the test polls with waitFor. Outcomes are checked both on
 * screen and in server state.
 */
package com.bralevex.app.warehouse;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.EditText;
import android.widget.ImageView;

import com.bralevex.app.R;
import com.bralevex.app.utils.AppDirectories;
import com.bralevex.app.webservice.warehouse.PackageItem;
import com.bralevex.app.webservice.warehouse.WarehouseItem;
import com.bralevex.app.webservice.warehouse.WarehouseItemUrl;
import com.bralevex.server.WarehouseEndpoints.Package;
import com.dlazaro66.qrcodereaderview.QrCodeUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import static com.bralevex.server.WarehouseEndpoints.url;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Packages, stock in and out. */
public class PackageJobsTest extends WarehouseTestBase {

    /** Create package › code, amount, unit, type, colour › Create: stored, its QR JPEG written. */
    @Test
    public void createPackageSavesQr() {
        // openWarehouse signs in as the manager and returns the hub.
        WarehouseActivity hub = openWarehouse();
        hub.findViewById(R.id.create_package).performClick();
        // next builds whatever the hub started; the assignment fixes its type.
        PackageManagementActivity form = next(hub);
        enter(form, R.id.goods_code_container, "W11-CODE");
        enter(form, R.id.goods_number_container, "12");
        // choose picks by list position. Here entry 1 of the unit list is stored as "metre", and
        // entry 1 of the type list is stored as type 2.
        choose(form, R.id.goods_number_unit_container, 1);
        choose(form, R.id.package_type_container, 1);
        enter(form, R.id.goods_color_container, "red");
        form.findViewById(R.id.create_package_btn).performClick();
        // The toast appears only after the server has answered, so the test polls for it.
        waitFor(() -> "Package created".equals(ShadowToast.getTextOfLatestToast()));

        // The package is looked up by its goods code, since the server assigns the id.
        Package stored = warehouse(w -> w.packages.values().stream()
                .filter(p -> p.packageGoodsCode.equals("W11-CODE")).findFirst().get());
        assertEquals(12, stored.packageGoodsAmount);
        assertEquals("metre", stored.packageGoodsUnit);
        assertEquals(2, stored.packageGoodsPackageType);
        // The colour is stored as a JSON object in the attribute text.
        assertEquals("{\"color\":\"red\"}", stored.packageGoodsAttr);
        // The QC uid recorded is the signed-in manager's.
        assertEquals(server.user("admin@example.com").uid(), stored.packageGoodsQcUid);
        // After creating, the form starts a package screen with type 2 and the new id.
        Intent created = shadowOf(form).getNextStartedActivity();
        assertEquals(2, created.getIntExtra("type", 0));
        assertEquals(stored.packageItemId, created.getLongExtra("package_id", 0));
        File jpeg = new File(AppDirectories.packageDir, "P" + stored.packageItemId + ".jpg");
        // The JPEG is named P plus the id, and its text may not be readable at once, so decoding
        // is repeated until it gives the package Uri. Decoding relies on the native graphics the
        // base class enables.
        waitFor(() -> ("lacego://package/" + stored.packageItemId).equals(QrCodeUtils.decodeQrCode(jpeg.getPath())));
    }

    /** Scan › a package's QR › its details › new amount › Update. */
    @Test
    public void viewAndUpdateScannedPackage() {
        // With a null location the package is not in any unit. The colour checked as blue below
        // comes from addPackage, not from this test.
        long id = warehouse(w -> w.addPackage("W12-CODE", 8, null));
        // a unit saved under another language, not in this one's list
        warehouse(w -> w.pkg(id).packageGoodsUnit = "米");
        WarehouseActivity hub = openWarehouse();
        // The hub's drop_unit entry starts the scanner, and scanning the package Uri opens its
        // details.
        hub.findViewById(R.id.drop_unit).performClick();
        PackageManagementActivity pkg = next(scan(hub, "lacego://package/" + id));
        waitFor(() -> text(pkg, R.id.goods_code_text).equals("W12-CODE"));
        assertEquals("8", text(pkg, R.id.goods_number_text));
        assertEquals("blue", text(pkg, R.id.goods_color_text));
        enter(pkg, R.id.goods_number_container, "5");
        pkg.findViewById(R.id.create_package_btn).performClick();
        // The screen finishes once the server has accepted the update.
        waitFor(pkg::isFinishing);
        assertEquals("Package updated", ShadowToast.getTextOfLatestToast());
        assertEquals(5, (int) warehouse(w -> w.pkg(id).packageGoodsAmount));
        // The edit leaves a unit outside this language's list unchanged, rather than replacing it
        // with a list entry.
        assertEquals("米", warehouse(w -> w.pkg(id).packageGoodsUnit));
        // The result Intent carries the updated package back to whoever started the screen.
        assertEquals(5, ((PackageItem) shadowOf(pkg).getResultIntent().getParcelableExtra("package")).packageGoodsAmount);
    }

    /** Stock in › scan a package › Location › group › shelf › free unit: stored there. */
    @Test
    public void stockIn() {
        long id = warehouse(w -> w.addPackage("W13-CODE", 4, null));
        WarehouseActivity hub = openWarehouse();
        hub.findViewById(R.id.stock_in).performClick();
        PackageManagementActivity pkg = next(scan(hub, "lacego://package/" + id));
        waitFor(() -> text(pkg, R.id.goods_code_text).equals("W13-CODE"));
        pkg.findViewById(R.id.goods_location_container).performClick();
        PackageStockInActivity stockIn = next(pkg);
        Activity picker = stockIn;
        // Stock-in opens three pickers in turn, each started by the one before: group, shelf,
        // unit. The loop taps row 1 of each (row 0 is the header) and keeps the picker so its
        // result can go back later.
        Activity[] chain = new Activity[3];
        for (int i = 0; i < 3; i++) {
            Activity list = next(picker);
            // More than two rows means the list has loaded beyond its header.
            waitFor(() -> rows(list) > 2);
            tapRow(list, 1);
            chain[i] = picker = list;
        }
        // Results travel back in reverse: unit to shelf, shelf to group, then group to stock-in,
        // which stores the package.
        returnResult(chain[2], chain[1]);
        returnResult(chain[1], chain[0]);
        returnResult(chain[0], stockIn);
        waitFor(stockIn::isFinishing);
        assertEquals("Package stocked in", ShadowToast.getTextOfLatestToast());
        returnResult(stockIn, pkg);
        String unitUrl = warehouse(w -> w.pkg(id).packageGoodsWarehouseItemUrl);
        // The stored location parses as a WarehouseItemUrl of item type 5, and the package screen
        // shows its built id.
        assertEquals(5, new WarehouseItemUrl(unitUrl).getItemType().value());
        assertEquals(new WarehouseItemUrl(unitUrl).buildId(), text(pkg, R.id.goods_location_text));
    }

    /** The pickers offer the shelf and unit that already hold the package's goods first. */
    @Test
    public void pickUnitSameGoodsFirst() {
        // The group picker is built directly with the package id, skipping the hub and stock-in
        // screens.
        signIn("admin@example.com");
        long id = warehouse(w -> w.addPackage("SK-101", 3, null));
        Intent intent = new Intent(app, SelectShelfGroupActivity.class).putExtra("package_id", id);
        SelectShelfGroupActivity groups = Robolectric.buildActivity(SelectShelfGroupActivity.class, intent).setup().get();
        waitFor(() -> rows(groups) > 2);
        tapRow(groups, 1);
        SelectShelfActivity shelves = next(groups);
        waitFor(() -> rows(shelves) > 2);
        // Row 1, the first after the header, is the shelf that already holds this package's goods.
        assertEquals("Shelf 0100100100001", rowText(shelves, 1, R.id.shelf_name_text));
        tapRow(shelves, 1);
        SelectShelfUnitActivity units = next(shelves);
        waitFor(() -> rows(units) > 2);
        assertEquals("Unit 010010010000100001", rowText(units, 1, R.id.shelf_name_text));
        tapRow(units, 1);
        WarehouseItem unit = shadowOf(units).getResultIntent().getParcelableExtra("unit");
        // The unit returned is the one at url(1, 1, 1, 1, 1), the first offered.
        assertEquals(url(1, 1, 1, 1, 1), unit.warehouseItemUrl);
    }

    /** Stock out › goods code › scan a unit › its package › Add › scan order and salesman › Complete. */
    @Test
    public void stockOut() {
        String shelf = warehouse(w -> w.addShelf(url(1, 1, 2), 1));
        // The unit URL keeps the shelf URL but swaps its last five characters for 00001.
        String unit = shelf.substring(0, shelf.length() - 5) + "00001";
        long id = warehouse(w -> w.addPackage("W15-CODE", 6, unit));
        WarehouseActivity hub = openWarehouse();
        hub.findViewById(R.id.stock_out).performClick();
        MyStockOutActivity stockOut = next(hub);
        ((EditText) stockOut.findViewById(R.id.goods_code_edit)).setText("W15-CODE");
        stockOut.findViewById(R.id.scan_btn).performClick();
        // Returning the scanned unit to stock-out makes it start the search-by-unit screen.
        returnResult(scan(stockOut, unit), stockOut);
        SearchGoodsByUnitActivity found = next(stockOut);
        waitFor(() -> rows(found) > 2);
        assertEquals(String.valueOf(id), rowText(found, 1, R.id.package_id_text));
        tapRow(found, 1);
        PackageManagementActivity pick = next(found);
        // On this screen the button adds the package to the stock-out list rather than creating
        // one.
        pick.findViewById(R.id.create_package_btn).performClick();
        returnResult(pick, found);
        returnResult(found, stockOut);
        // The list holds just the one added package.
        assertEquals(1, rows(stockOut));
        long salesman = server.user("sales@example.com").uid();
        // The order code and then the salesman's code are scanned in turn, and each result goes
        // back to stock-out.
        for (String code : new String[]{"exampleapp://order/77", "exampleapp://user/" + salesman}) {
            stockOut.findViewById(R.id.scan_btn).performClick();
            returnResult(scan(stockOut, code), stockOut);
        }
        shadowOf(stockOut).clickMenuItem(R.id.action_complete);
        waitFor(stockOut::isFinishing);
        assertEquals("Packages stocked out", ShadowToast.getTextOfLatestToast());
        // Stocking out leaves an amount of 0 and clears the location, and the newest outbound
        // record carries order 77.
        assertEquals(0, (int) warehouse(w -> w.pkg(id).packageGoodsAmount));
        assertNull(warehouse(w -> w.pkg(id).packageGoodsWarehouseItemUrl));
        assertEquals(77, (long) warehouse(w -> w.outbound.get(w.outbound.size() - 1).orderId));
    }

    /** A package › its QR row › the QR of lacego://package/<id>. */
    @Test
    public void showPackageQr() throws Exception {
        signIn("admin@example.com");
        long id = warehouse(w -> w.addPackage("W16-CODE", 2, null));
        // Type 1 opens the screen as it opens after a scan.
        Intent scanned = new Intent(app, PackageManagementActivity.class).putExtra("package_id", id).putExtra("type", 1);
        PackageManagementActivity pkg = Robolectric.buildActivity(PackageManagementActivity.class, scanned).setup().get();
        waitFor(() -> text(pkg, R.id.goods_code_text).equals("W16-CODE"));
        pkg.findViewById(R.id.package_qrcode_container).performClick();
        PackageQRCodeViewerActivity viewer = next(pkg);
        assertEquals("Package " + id, viewer.getTitle().toString());
        Bitmap qr = ((BitmapDrawable) ((ImageView) viewer.findViewById(R.id.image)).getDrawable()).getBitmap();
        // The bitmap is written to a temporary PNG because decodeQrCode reads from a path.
        File png = File.createTempFile("package-qr", ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            qr.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        assertEquals("lacego://package/" + id, QrCodeUtils.decodeQrCode(png.getPath()));
        png.delete();
    }
}
