/*
 * Click listeners forward to the activity's show methods; the dialogs' confirm listeners write the
 * entered text into activity.userInfo and mirror it in the row's TextView. Every listener
 * dereferences userInfo with !!, so the screen needs the "account_info" extra or the first edit
 * throws. Nothing is sent to a server here: the changes collect in the one object until
 * UserInfoConfirmListener returns it.
 */
package com.bralevex.app.admin

import android.app.Activity
import android.app.DatePickerDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.DatePicker
import android.widget.EditText
import android.widget.TextView
import com.bralevex.app.ViewIds
import com.bralevex.app.webservice.user.AccountInfo
import com.bralevex.app.widget.LoadingDialog
import java.text.SimpleDateFormat
import java.util.Calendar

// Helpers of EditUserInfoActivity: the lazy initialisers of its fields and its listeners. The
// dialogs change the edited AccountInfo and its row; UserInfoConfirmListener returns it.

/** The account to edit, passed under "account_info". */
class UserInfoInitializer(private val activity: EditUserInfoActivity) : () -> AccountInfo? {
    /**
     * Null when the caller passed no account, which the !! in each listener then turns into an
     * exception.
     */
    override fun invoke(): AccountInfo? = activity.intent.getParcelableExtra("account_info")
}

class UserProgressDialogInitializer(private val activity: EditUserInfoActivity) : () -> LoadingDialog {
    override fun invoke(): LoadingDialog = LoadingDialog.createLoadingDialog(activity)
}

class NameConfirmListener(private val activity: EditUserInfoActivity, private val editText: EditText) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        // The row shows the value read back from the model, so row and returned object match.
        activity.userInfo!!.name = editText.text.toString()
        activity.findViewById<TextView>(ViewIds.nameText).text = activity.userInfo!!.name
    }
}

class PhoneConfirmListener(private val activity: EditUserInfoActivity, private val editText: EditText) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        // Stored as typed, with no format check.
        activity.userInfo!!.phone = editText.text.toString()
        activity.findViewById<TextView>(ViewIds.phoneNumberText).text = activity.userInfo!!.phone
    }
}

class CompanyConfirmListener(private val activity: EditUserInfoActivity, private val editText: EditText) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        activity.userInfo!!.company = editText.text.toString()
        activity.findViewById<TextView>(ViewIds.companyText).text = activity.userInfo!!.company
    }
}

class EmailConfirmListener(private val activity: EditUserInfoActivity, private val editText: EditText) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        activity.userInfo!!.email = editText.text.toString()
        activity.findViewById<TextView>(ViewIds.emailText).text = activity.userInfo!!.email
    }
}

/** Opens the keyboard for the dialog's field. */
open class FocusRunnable(private val activity: Activity, private val editText: EditText) : Runnable {
    override fun run() {
        // showSoftInput acts only on a focused view in a shown window, so this has effect once the
        // dialog is up and the field has focus; flag 0 asks for no special behaviour.
        val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.showSoftInput(editText, 0)
    }
}

/**
 * The four subclasses add no behaviour; each is a FocusRunnable for one dialog's field.
 */
class NameFocusRunnable(activity: EditUserInfoActivity, editText: EditText) : FocusRunnable(activity, editText)

class PhoneFocusRunnable(activity: EditUserInfoActivity, editText: EditText) : FocusRunnable(activity, editText)

class CompanyFocusRunnable(activity: EditUserInfoActivity, editText: EditText) : FocusRunnable(activity, editText)

class EmailFocusRunnable(activity: EditUserInfoActivity, editText: EditText) : FocusRunnable(activity, editText)

/** The chosen index is the role: 0 buyer, 1 seller. */
class RoleListener(private val activity: EditUserInfoActivity, private val roles: Array<String>) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        // which is the clicked item's index and is stored as the role number, so roles must list
        // labels in role order; an index past the array's end would throw.
        activity.userInfo!!.role = which
        activity.findViewById<TextView>(ViewIds.roleText).text = roles[which]
        // Closes the dialog right after the pick, with no separate confirm step.
        dialog.dismiss()
    }
}

/** The dialog offers the R.array.gender entries, so the chosen index is the gender. */
class GenderListener(private val activity: EditUserInfoActivity, private val genderStrings: Array<String>) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        activity.userInfo!!.gender = which
        activity.findViewById<TextView>(ViewIds.genderText).text = genderStrings[which]
        dialog.dismiss()
    }
}

/** Stores local midnight of the picked day, in milliseconds. */
class BirthdayListener(private val activity: EditUserInfoActivity) : DatePickerDialog.OnDateSetListener {
    override fun onDateSet(view: DatePicker?, year: Int, month: Int, dayOfMonth: Int) {
        val calendar = Calendar.getInstance()
        // clear() zeroes every field, including hour, minute, second and millisecond, so
        // timeInMillis is midnight; without it the current time of day would remain. Months are
        // zero-based in both DatePicker and Calendar, e.g. 15 March arrives as month 2.
        calendar.clear()
        calendar.set(year, month, dayOfMonth)
        activity.userInfo!!.birthday = calendar.timeInMillis
        // getDateInstance uses the default locale's default date style, so the shown text varies
        // by locale while birthday keeps the raw milliseconds.
        activity.findViewById<TextView>(ViewIds.birthdayText).text =
                SimpleDateFormat.getDateInstance().format(calendar.time)
    }
}

class NameClickListener(private val activity: EditUserInfoActivity) : View.OnClickListener {
    /**
     * Each click listener only opens the activity's matching dialog; that dialog's own listener
     * does the edit.
     */
    override fun onClick(v: View?) = activity.showNameDialog()
}

class GenderClickListener(private val activity: EditUserInfoActivity) : View.OnClickListener {
    override fun onClick(v: View?) = activity.showGenderDialog()
}

class BirthdayClickListener(private val activity: EditUserInfoActivity) : View.OnClickListener {
    override fun onClick(v: View?) = activity.showBirthdayPicker()
}

class CompanyClickListener(private val activity: EditUserInfoActivity) : View.OnClickListener {
    override fun onClick(v: View?) = activity.showCompanyDialog()
}

class EmailClickListener(private val activity: EditUserInfoActivity) : View.OnClickListener {
    override fun onClick(v: View?) = activity.showEmailDialog()
}

class PhoneClickListener(private val activity: EditUserInfoActivity) : View.OnClickListener {
    override fun onClick(v: View?) = activity.showPhoneDialog()
}

class RoleClickListener(private val activity: EditUserInfoActivity) : View.OnClickListener {
    override fun onClick(v: View?) = activity.showRoleDialog()
}

/** Hands the edited account back to the caller under "account_info" and closes the screen. */
class UserInfoConfirmListener(private val activity: EditUserInfoActivity) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        // The whole edited object is parcelled into the result, so the caller gets every dialog's
        // change at once; nothing was saved earlier.
        activity.setResult(Activity.RESULT_OK, Intent().putExtra("account_info", activity.userInfo))
        activity.finish()
    }
}
