/*
 * Builds the profile screen from AccountSession. onCreateView wires each menu entry to start its
 * own activity and picks role-specific rows. Role 1 gets the my-customers entry and the QR code
 * icon, while other roles get the delivery address entry, and only warehouse admins see the
 * warehouse entry. onResume refreshes email, name, role label and avatar each time the screen
 * comes back into view.
 */
package com.bralevex.app.profile;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.bralevex.app.R;
import com.bralevex.app.history.HistoryActivity;
import com.bralevex.app.order_v2.MyCustomersActivity;
import com.bralevex.app.session.AccountSession;
import com.bralevex.app.warehouse.WarehouseActivity;

public class ProfileFragment extends Fragment {

    private TextView emailView;
    private TextView nameView;
    private TextView roleView;
    private SimpleDraweeView avatarView;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_profile, null);

        emailView = (TextView) rootView.findViewById(R.id.email);
        nameView = (TextView) rootView.findViewById(R.id.name);
        roleView = (TextView) rootView.findViewById(R.id.role);
        avatarView = (SimpleDraweeView) rootView.findViewById(R.id.avatar);

        // These six entries are wired for every role.
        rootView.findViewById(R.id.my_account).setOnClickListener(this::openMyAccount);
        rootView.findViewById(R.id.invite).setOnClickListener(this::openInvite);
        rootView.findViewById(R.id.scan).setOnClickListener(this::openScan);
        rootView.findViewById(R.id.favorite).setOnClickListener(this::openFavorite);
        rootView.findViewById(R.id.history).setOnClickListener(this::openHistory);
        rootView.findViewById(R.id.settings).setOnClickListener(this::openSettings);

        // The role is read once, when the view is created, so a role change only affects these
        // rows after the view is rebuilt. onResume updates the labels only.
        if (AccountSession.INSTANCE.getRole() == 1) {
            rootView.findViewById(R.id.my_customers).setOnClickListener(this::openMyCustomers);

            rootView.findViewById(R.id.delivery_address).setVisibility(View.GONE);

        } else {
            // The whole container is hidden, not just the clickable entry.
            rootView.findViewById(R.id.my_customers_container).setVisibility(View.GONE);
            rootView.findViewById(R.id.delivery_address).setOnClickListener(this::openDeliveryAddress);
        }

        if (AccountSession.INSTANCE.isWarehouseAdmin()) {
            rootView.findViewById(R.id.warehouse_management).setOnClickListener(this::openWarehouse);

        } else {
            // Users who are not warehouse admins lose the whole warehouse container.
            rootView.findViewById(R.id.warehouse_container).setVisibility(View.GONE);
        }

        ImageView myQrcode = (ImageView) rootView.findViewById(R.id.my_qrcode);
        // The visibility is set in both branches, so the result does not depend on the layout's
        // default.
        if (AccountSession.INSTANCE.getRole() == 1) {
            myQrcode.setVisibility(View.VISIBLE);
            myQrcode.setOnClickListener(this::openMyQrcode);

        } else {
            myQrcode.setVisibility(View.GONE);
        }

        return rootView;
    }

    /**
     * Each open method ignores its View parameter; it only has that parameter to fit
     * View.OnClickListener as a method reference.
     */
    private void openMyAccount(View view) {
        startActivity(new Intent(getContext(), PersonalInfoActivity.class));
    }

    private void openInvite(View view) {
        startActivity(new Intent(getContext(), InviteActivity.class));
    }

    private void openScan(View view) {
        startActivity(new Intent(getContext(), QRCodeScannerActivity.class));
    }

    private void openFavorite(View view) {
        startActivity(new Intent(getContext(), FavoriteActivity.class));
    }

    private void openHistory(View view) {
        startActivity(new Intent(getContext(), HistoryActivity.class));
    }

    private void openSettings(View view) {
        startActivity(new Intent(getContext(), SettingsActivity.class));
    }

    private void openMyCustomers(View view) {
        startActivity(new Intent(getContext(), MyCustomersActivity.class));
    }

    private void openDeliveryAddress(View view) {
        startActivity(new Intent(getContext(), DeliveryAddressActivity.class));
    }

    private void openWarehouse(View view) {
        startActivity(new Intent(getContext(), WarehouseActivity.class));
    }

    private void openMyQrcode(View view) {
        startActivity(new Intent(getContext(), MyQRCodeActivity.class));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshed on every resume, so values changed while another screen was on top appear on
        // return.
        emailView.setText(AccountSession.INSTANCE.getEmail());
        nameView.setText(AccountSession.INSTANCE.getName());

        // No account shows visitor, role 1 shows seller and role 0 shows buyer. Any other role
        // leaves the label as it was.
        if (AccountSession.INSTANCE.hasAccount()) {
            if (AccountSession.INSTANCE.getRole() == 1) {
                roleView.setText(R.string.role_seller);

            } else if (AccountSession.INSTANCE.getRole() == 0) {
                roleView.setText(R.string.role_buyer);
            }

        } else {
            roleView.setText(R.string.role_visitor);
        }

        avatarView.setImageURI(AccountSession.INSTANCE.getAvatar());
    }
}
