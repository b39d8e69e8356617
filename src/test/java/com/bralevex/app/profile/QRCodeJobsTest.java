/*
 * Checks the QR code screens from the Profile tab: profileTab signs in and opens the tab, next
 * builds each screen the app starts, and returnResult carries the album pick back to the scanner.
 * Codes are written out as PNG files and decoded with QrCodeUtils, so a test checks what a code
 * actually holds, not just that an image was set. The last test builds the scanner directly and
 * feeds strings to onQRCodeRead, checking the result each kind of link produces.
 */
package com.bralevex.app.profile;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.widget.ImageView;
import android.widget.TextView;

import com.bralevex.app.MainActivity;
import com.bralevex.app.R;
import com.bralevex.app.message.ContactProfileActivity;
import com.dlazaro66.qrcodereaderview.QrCodeUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** My QR code, scanning a code from the album, handing a scanned id back. Real graphics, so the codes can be read. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QRCodeJobsTest extends ProfileTestBase {

    /**
     * Makes the parent directories first because the Pictures folder on external storage may not
     * exist yet. Returns the same file so a caller can pass its path straight to the decoder.
     */
    private static File savePng(Bitmap bitmap, File file) throws IOException {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    @Test
    public void sellerShowsTheirQRCode() throws IOException {
        MainActivity main = profileTab("sales@example.com");
        click(main, R.id.my_qrcode);
        MyQRCodeActivity mine = next(main);
        ImageView code = mine.findViewById(R.id.my_qrcode);
        // The image may be set after setup returns, so the test polls until a drawable is present
        // before reading its bitmap.
        waitFor(() -> code.getDrawable() != null);

        File png = savePng(((BitmapDrawable) code.getDrawable()).getBitmap(), new File(app.getCacheDir(), "mine.png"));
        assertEquals("exampleapp://user/" + server.user("sales@example.com").uid(), QrCodeUtils.decodeQrCode(png.getPath()));
    }

    @Test
    public void scanAUserCodeFromTheAlbumOpensTheContact() throws IOException {
        long sales = server.user("sales@example.com").uid();
        // The picture saved under Pictures is what the album lists; its row is found below by the
        // file name contact.png.
        savePng(QrCodeUtils.createQrCodeBitmap("exampleapp://user/" + sales),
                new File(Environment.getExternalStorageDirectory(), "Pictures/contact.png"));
        MainActivity main = profileTab("customer@example.com");
        // the device has a camera (QRCodeReaderView refuses to start without one)
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        click(main, R.id.scan);
        QRCodeScannerActivity scanner = next(main);

        // next stores the album's Intent on the album activity, which returnResult needs to hand
        // the pick back to the scanner.
        shadowOf(scanner).clickMenuItem(R.id.action_album);
        Activity album = next(scanner);
        assertTrue(tapRow(firstList(album.getWindow().getDecorView()), "contact.png"));
        // returnResult asserts that the album is finishing, so tapping the row must have finished
        // it.
        returnResult(album, scanner);

        waitFor(scanner::isFinishing);
        // The contact screen is read from the scanner's own queue of started activities, not the
        // application's.
        Intent open = shadowOf(scanner).getNextStartedActivity();
        assertEquals(ContactProfileActivity.class.getName(), open.getComponent().getClassName());
        // getLongExtra falls back to 0, so a missing uid extra fails this comparison.
        assertEquals(sales, open.getLongExtra("uid", 0));
        Activity contact = Robolectric.buildActivity(ContactProfileActivity.class, open).setup().get();
        waitFor(() -> "Sam Salesman".equals(((TextView) contact.findViewById(R.id.name)).getText().toString()));
    }

    // Unreached: the Intent a caller wanting the scanned id back would send)
    @Test
    public void scannerStartedForAResultHandsTheScannedIdsBack() {
        signIn("sales@example.com");
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        // With "from" set to 2, the assertions below expect each read to end in a result and a
        // finished scanner rather than a new screen.
        Intent request = new Intent(app, QRCodeScannerActivity.class).putExtra("from", 2);

        // Each read finishes its scanner, so every case builds a fresh activity from the same
        // request.
        QRCodeScannerActivity forUser = Robolectric.buildActivity(QRCodeScannerActivity.class, request).setup().get();
        forUser.onQRCodeRead("exampleapp://user/10002", null);   // what QRCodeReaderView reports
        assertTrue(forUser.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(forUser).getResultCode());
        // The digits after "user/" come back as the long 10002 under "salesman_uid".
        assertEquals(10002L, shadowOf(forUser).getResultIntent().getLongExtra("salesman_uid", 0));

        QRCodeScannerActivity forOrder = Robolectric.buildActivity(QRCodeScannerActivity.class, request).setup().get();
        forOrder.onQRCodeRead("exampleapp://order/42", null);
        assertEquals(42L, shadowOf(forOrder).getResultIntent().getLongExtra("order_id", 0));

        QRCodeScannerActivity forPackage = Robolectric.buildActivity(QRCodeScannerActivity.class, request).setup().get();
        forPackage.onQRCodeRead("lacego://package/7", null);
        // Unlike user and order ids, the package id comes back as the string "7".
        assertEquals("7", shadowOf(forPackage).getResultIntent().getStringExtra("package_id"));

        // ids that are not numbers are rejected, not handed back
        for (String bad : new String[]{"exampleapp://user/abc", "lacego://package/xyz"}) {
            QRCodeScannerActivity rejecting = Robolectric.buildActivity(QRCodeScannerActivity.class, request).setup().get();
            rejecting.onQRCodeRead(bad, null);
            assertTrue(rejecting.isFinishing());
            // A rejected read still finishes the scanner, but with RESULT_CANCELED and an error
            // toast.
            assertEquals(Activity.RESULT_CANCELED, shadowOf(rejecting).getResultCode());
            assertEquals(app.getString(R.string.no_valid_qrcode), ShadowToast.getTextOfLatestToast());
        }
    }
}
