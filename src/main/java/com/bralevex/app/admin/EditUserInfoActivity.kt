/*
 * Shows a user's account details and lets each editable row open its own editor. onCreate sets the
 * layout, then populateViews fills the account, name, gender, birthday, company, email, phone and
 * role texts from the lazily built userInfo and attaches a click listener to each row. The
 * internal show methods build the editors, so the listener classes in this package can call them.
 * Name, phone, company and email use an AlertDialog around the EditText from createDialogEditText,
 * gender and role use single-choice lists, and birthday uses a date picker. The complete action
 * opens a confirmation whose positive button runs UserInfoConfirmListener. Several steps use !! on
 * userInfo and its gender, birthday and role, so these must be non-null before the screen opens.
 */
package com.bralevex.app.admin

import android.app.DatePickerDialog
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.support.v7.app.AlertDialog
import com.bralevex.app.R
import com.bralevex.app.ViewIds
import com.bralevex.app.webservice.user.AccountInfo
import com.bralevex.app.widget.BaseActivity
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

/**
 * Activity to allow updating user information, e.g. mobile number, email etc.
 */
class EditUserInfoActivity : BaseActivity() {

    /**
     * Built on first read in populateViews; UserInfoInitializer receives this activity. The type
     * is nullable, which is why reads use ?. or !!.
     */
    internal val userInfo by lazy(UserInfoInitializer(this))
    /**
     * populateViews sets only the message of this dialog.
     */
    private val progressDialog by lazy(UserProgressDialogInitializer(this))

    internal fun showNameDialog() {
        val nameEdit = createDialogEditText()
        val builder = AlertDialog.Builder(this)
        builder.setTitle(R.string.name)
        // The EditText is not attached to a window, so rootView is the FrameLayout wrapper from
        // createDialogEditText, and the dialog shows the field with its side margins.
        builder.setView(nameEdit.rootView)
        builder.setNegativeButton(R.string.alert_cancel, null)
        builder.setPositiveButton(R.string.alert_confirm, NameConfirmListener(this, nameEdit))
        builder.show()
        nameEdit.requestFocus()
        // Focus is requested at once, and NameFocusRunnable runs 200 ms later, after show() has
        // begun setting up the dialog window.
        nameEdit.postDelayed(NameFocusRunnable(this, nameEdit), 200)
    }

    internal fun showPhoneDialog() {
        val phoneEdit = createDialogEditText()
        // Show a message dialog asking the user to enter their mobile phone number
        val builder = AlertDialog.Builder(this)
        builder.setTitle(R.string.mobile_phone_number)
        builder.setView(phoneEdit.rootView)
        builder.setNegativeButton(R.string.alert_cancel, null)
        builder.setPositiveButton(R.string.alert_confirm, PhoneConfirmListener(this, phoneEdit))
        builder.show()
        phoneEdit.requestFocus()
        phoneEdit.postDelayed(PhoneFocusRunnable(this, phoneEdit), 200)
    }

    internal fun showRoleDialog() {
        val roles = arrayOf(getString(R.string.role_buyer), getString(R.string.role_seller))
        val roleBuilder = AlertDialog.Builder(this)
        roleBuilder.setTitle(R.string.role)
        // The role is used as the checked index: 0 is buyer and 1 is seller, in the same order as
        // the roles array.
        roleBuilder.setSingleChoiceItems(roles, userInfo!!.role!!, RoleListener(this, roles))
        roleBuilder.show()
    }

    /**
     * Unlike the per-field dialogs, this one applies nothing by itself; only its positive button
     * runs UserInfoConfirmListener, and cancel just dismisses.
     */
    private fun confirmEdit() {
        val builder = AlertDialog.Builder(this)
        builder.setMessage(R.string.edit_user_info_confirm_message)
        builder.setNegativeButton(R.string.alert_cancel, null)
        builder.setPositiveButton(R.string.alert_confirm, UserInfoConfirmListener(this))
        builder.show()
    }

    /**
     * Returns the EditText, not its wrapper; callers pass rootView to setView so the FrameLayout
     * and its margins are included.
     */
    private fun createDialogEditText(): EditText {
        val frameLayout = FrameLayout(this)
        val frameParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT)
        frameLayout.layoutParams = frameParams
        val nameEdit = EditText(this)
        val editParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT)
        // The dimension is converted to whole pixels; for example, a 16dp margin on a 2.0-density
        // screen gives 32 px on each side.
        val padLeft = resources.getDimensionPixelSize(R.dimen.activity_horizontal_margin)
        editParams.leftMargin = padLeft
        editParams.rightMargin = padLeft
        nameEdit.layoutParams = editParams
        frameLayout.addView(nameEdit)
        return nameEdit
    }

    private fun populateViews() {
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // Set the message of the progress dialog
        progressDialog.setMessage(getString(R.string.wait_for_a_moment))
        // Account information
        findViewById<TextView>(ViewIds.accountText).text = userInfo?.account
        findViewById<TextView>(ViewIds.nameText).text = userInfo?.name

        val genderStrings = resources.getStringArray(R.array.gender)
        // Gender is an index into R.array.gender, so it must be non-null and within the array's
        // bounds.
        findViewById<TextView>(ViewIds.genderText).text = genderStrings[userInfo!!.gender!!]

        // Birthday is read as epoch milliseconds; 0 or a negative value leaves the birthday text
        // as the layout defines it.
        if (userInfo!!.birthday!! > 0) {
            // Uses the default date style of the device's default locale.
            val dateFormat = SimpleDateFormat.getDateInstance()
            findViewById<TextView>(ViewIds.birthdayText)
                    .text = dateFormat.format(Date(userInfo!!.birthday!!))
        }
        findViewById<TextView>(ViewIds.companyText).text = userInfo?.company

        findViewById<TextView>(ViewIds.emailText).text = userInfo?.email

        findViewById<TextView>(ViewIds.phoneNumberText).text = userInfo?.phone

        // Only 0 shows buyer; null or any other value shows seller.
        findViewById<TextView>(ViewIds.roleText).text =
                getString(if (userInfo?.role == 0) R.string.role_buyer else R.string.role_seller)
        // Set the click listeners
        findViewById<RelativeLayout>(ViewIds.nameContainer).setOnClickListener(
                NameClickListener(this)
        )

        findViewById<FrameLayout>(ViewIds.genderContainer).setOnClickListener(
                GenderClickListener(this)
        )
        findViewById<FrameLayout>(ViewIds.birthdayContainer).setOnClickListener(
                BirthdayClickListener(this)
        )
        findViewById<RelativeLayout>(ViewIds.companyContainer).setOnClickListener(
                CompanyClickListener(this)
        )
        findViewById<FrameLayout>(ViewIds.emailContainer).setOnClickListener(
                EmailClickListener(this)
        )
        findViewById<RelativeLayout>(ViewIds.phoneNumberContainer).setOnClickListener(
                PhoneClickListener(this)
        )
        findViewById<RelativeLayout>(ViewIds.roleContainer).setOnClickListener(
                RoleClickListener(this)
        )
    }

    internal fun showBirthdayPicker() {
        // The picker opens at today's date, not the stored birthday; Calendar.MONTH is zero-based,
        // which DatePickerDialog also expects.
        val calendar = Calendar.getInstance()
        val datePickerDialog = DatePickerDialog(this,
                BirthdayListener(this), calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH))
        datePickerDialog.show()
    }

    internal fun showCompanyDialog() {
        val companyEdit = createDialogEditText()
        // Show a message dialog window to allow the user to update the company
        val builder = AlertDialog.Builder(this)
        builder.setTitle(R.string.company)
        builder.setView(companyEdit.rootView)
        builder.setNegativeButton(R.string.alert_cancel, null)
        builder.setPositiveButton(R.string.alert_confirm, CompanyConfirmListener(this, companyEdit))
        builder.show()
        companyEdit.requestFocus()
        companyEdit.postDelayed(CompanyFocusRunnable(this, companyEdit), 200)
    }

    internal fun showEmailDialog() {
        val emailEdit = createDialogEditText()

        // Show a message dialog asking the user to enter their email address
        val builder = AlertDialog.Builder(this)
        builder.setTitle(R.string.email)
        builder.setView(emailEdit.rootView)
        builder.setNegativeButton(R.string.alert_cancel, null)
        builder.setPositiveButton(R.string.alert_confirm, EmailConfirmListener(this, emailEdit))
        builder.show()
        emailEdit.requestFocus()
        emailEdit.postDelayed(EmailFocusRunnable(this, emailEdit), 200)
    }

    internal fun showGenderDialog() {
        // Show a dialog to allow the user to choose a gender value
        val genderStrings = resources.getStringArray(R.array.gender)
        val genderBuilder = AlertDialog.Builder(this)
        genderBuilder.setTitle(R.string.gender)
        // AccountInfo.gender is the index into R.array.gender (0 and 1), as populateViews reads it.
        val genderValues = arrayOf(genderStrings[0], genderStrings[1])
        genderBuilder.setSingleChoiceItems(genderValues, userInfo!!.gender!!, GenderListener(this, genderStrings))
        genderBuilder.show()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be set before populateViews, because every findViewById there needs
        // these views.
        setContentView(R.layout.activity_edit_user_info)
        populateViews()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_complete, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // Home closes the screen, complete opens the confirmation, and anything else goes to the
        // superclass; the handled cases return true.
        when (item?.itemId) {
            android.R.id.home -> finish()
            R.id.action_complete -> {
                confirmEdit()
            }
            else -> {
                return super.onOptionsItemSelected(item)
            }
        }
        return true
    }

    companion object
}
