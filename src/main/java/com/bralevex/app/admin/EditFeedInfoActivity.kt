/*
 * Shows an editable form for one feed and submits changes only after the user confirms. onCreate
 * sets the layout, then populateForm copies the lazily built feed's code, title, category,
 * technique, composition and size into the views and wires the category and technique rows to
 * their popups. Its last step shows the progress dialog and requests the categories for the locale
 * asynchronously. Until something assigns categories, confirmEdit only shows a failure toast;
 * after that, the complete action opens a confirmation dialog whose positive button runs
 * FeedConfirmListener.
 */
package com.bralevex.app.admin

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.EditText
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import android.support.v7.app.AlertDialog
import com.bralevex.app.R
import com.bralevex.app.ViewIds
import com.bralevex.app.webservice.ApiClient
import com.bralevex.app.webservice.feed.Feed
import com.bralevex.app.webservice.feed.FeedCategory
import com.bralevex.app.widget.BaseActivity
import com.bralevex.app.widget.PopupSelectionView

/**
 * Activity to allow editing the information about a feed.
 */
class EditFeedInfoActivity : BaseActivity() {

    /**
     * Created on first read, which is inside populateForm after the layout exists; FeedInitializer
     * receives this activity.
     */
    internal val feed by lazy(FeedInitializer(this))

    /**
     * populateForm sets this dialog's message, and loadCategories then shows it, so the message is
     * in place before the dialog first appears.
     */
    internal val progressDialog by lazy(FeedProgressDialogInitializer(this))
    private val locale by lazy(LocaleInitializer(this))

    /**
     * Stays null until it is assigned outside the methods shown here; confirmEdit treats null as
     * "categories not loaded yet".
     */
    internal var categories: List<FeedCategory>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_feed_info)
        populateForm()
    }

    private fun loadCategories() {
        // The dialog is shown before enqueue because the request finishes later on a callback;
        // nothing in this method hides it again.
        progressDialog.show()
        ApiClient.service().categories(locale).enqueue(CategoriesCallback(this))
    }

    private fun populateForm() {
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        progressDialog.setMessage(getString(R.string.wait_for_a_moment))
        findViewById<EditText>(ViewIds.feedCodeEdit).setText(feed.code)
        findViewById<EditText>(ViewIds.feedTitleEdit).setText(feed.title)
        // Category
        val categoryText = findViewById<TextView>(ViewIds.feedCategoryText)
        categoryText.text = feed.category
        findViewById<RelativeLayout>(ViewIds.feedCategoryContainer).setOnClickListener(
                CategoryClickListener(this))
        findViewById<PopupSelectionView>(ViewIds.feedCategoryPop)
                .setOnMenuItemClickListener(CategoryMenuListener(this))
        // Technique
        val techniqueText = findViewById<TextView>(ViewIds.feedTechniqueText)
        techniqueText.text = feed.technique
        findViewById<RelativeLayout>(ViewIds.feedTechniqueContainer)
                .setOnClickListener(TechniqueClickListener(this))
        // Only the technique popup gets a fixed item list from resources here; the category popup
        // gets only a listener.
        findViewById<PopupSelectionView>(ViewIds.feedTechniquePop).setItems(
                resources.getStringArray(R.array.product_technique))
        findViewById<PopupSelectionView>(ViewIds.feedTechniquePop)
                .setOnMenuItemClickListener(TechniqueMenuListener(this))
        findViewById<EditText>(ViewIds.feedCompositionEdit).setText(feed.composition)
        findViewById<EditText>(ViewIds.feedSizeEdit).setText(feed.size)
        // Called last so that every field is already filled when the progress dialog covers the
        // form.
        loadCategories()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_complete, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // Home closes the screen, complete asks for confirmation, and anything else falls back to
        // the superclass; the two handled cases return true.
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

    private fun confirmEdit() {
        // Blocks confirmation while categories is null, for example when the category request has
        // not completed or failed to set it.
        if (categories == null) {
            Toast.makeText(this, R.string.operation_failed, Toast.LENGTH_SHORT).show()
            return
        }
        val builder = AlertDialog.Builder(this)
        builder.setMessage(R.string.edit_feed_info_confirm_message)
        // A null listener makes the cancel button simply dismiss the dialog.
        builder.setNegativeButton(R.string.alert_cancel, null)
        builder.setPositiveButton(R.string.alert_confirm, FeedConfirmListener(this))
        builder.show()
    }

    companion object
}
