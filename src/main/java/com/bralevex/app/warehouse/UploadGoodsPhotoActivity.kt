/*
 * Collects a feed's code, language, category and text fields, previews five local photos named
 * after the code, and uploads the photos and then the feed details. Picking a language starts an
 * asynchronous category request, which fills categories and feedToken. Picking a category sets
 * categoryId. The upload menu item runs validation, then a confirm dialog, then startUpload, which
 * hands the field values to UploadTask. UploadTask uploads photos 1 to 5 and then the feed with
 * blocking calls on a background thread. Results appear in dialogs posted back through
 * runOnUiThread, and every helper class holds the activity only through a WeakReference.
 */
package com.bralevex.app.warehouse

import android.app.AlertDialog
import android.content.DialogInterface
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.text.Html
import android.text.TextUtils
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import com.facebook.drawee.view.SimpleDraweeView
import com.bralevex.app.R
import com.bralevex.app.ViewIds
import com.bralevex.app.log.LogFormatter
import com.bralevex.app.log.Logger
import com.bralevex.app.utils.FileUtils
import com.bralevex.app.webservice.ApiClient
import com.bralevex.app.webservice.BaseResponse
import com.bralevex.app.webservice.feed.FeedCategory
import com.bralevex.app.webservice.feed.FeedParam
import com.bralevex.app.widget.BaseActivity
import com.bralevex.app.widget.LoadingDialog
import com.bralevex.app.widget.PopupSelectionView
import com.bralevex.phototaker.PhotoPathResolver

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import java.io.File
import java.io.IOException
import java.lang.ref.WeakReference

class UploadGoodsPhotoActivity : BaseActivity() {
    /**
     * Holds the language code sent with the last successful category request ("zh", "en" or null).
     * It is passed to uploadFeed as the token, and validateAndUpload rejects the upload while it
     * is empty or null.
     */
    private var feedToken: String? = null
    /**
     * Id of the chosen category. 0 means none is chosen, and validateAndUpload requires a value
     * above 0, which only the category popup listener sets.
     */
    private var categoryId: Int = 0
    /**
     * Category list from the last successful request. The category popup maps a clicked title back
     * to an entry here.
     */
    private var categories: List<FeedCategory>? = null

    /* 缓存加快 view 访问速度 */
    private var viewCache: HashMap<Int, View?>? = null

    /**
     * One loading dialog shared by the category request and UploadTask. Each sets its own message
     * before showing it and dismisses it when its work ends.
     */
    private var progressDialog: LoadingDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_upload_goods_photo)

        supportActionBar?.setDisplayHomeAsUpEnabled( true)

        progressDialog = LoadingDialog.create(this)

        (findCachedView(ViewIds.feedCodeEdit) as EditText).setOnFocusChangeListener { _, hasFocus ->
            // Refresh the previews once the code has been entered
            if (!hasFocus) {
                updatePhotoPreviews()
            }
        }

        (findCachedView(ViewIds.feedCategoryPop) as PopupSelectionView)
                .setOnMenuItemClickListener { item ->
                    val position = categories!!.indexOfFirst { it.title == item.title.toString() }
                    // indexOfFirst picks the first category whose title equals the clicked text,
                    // so when titles are duplicated the earlier entry's id is the one used.
                    val feedCategory = categories!![position]
                    categoryId = feedCategory.id
                    (findCachedView(ViewIds.feedCategoryText) as TextView).text = feedCategory.title
                    // Returning true marks the popup click as handled.
                    true
                }
        (findCachedView(ViewIds.feedCategoryContainer) as RelativeLayout).setOnClickListener {
            (findCachedView(ViewIds.feedCategoryPop) as PopupSelectionView).collapse()
        }

        // The positions in this array decide the request language: loadCategories sends "zh" for
        // entry 0, "en" for entry 1 and null for any later entry.
        val supportedLanguages = resources.getStringArray(R.array.locale)
        (findCachedView(ViewIds.feedLanguagePop) as PopupSelectionView).setItems(supportedLanguages)
        (findCachedView(ViewIds.feedLanguagePop) as PopupSelectionView).setOnMenuItemClickListener { item ->
            val position = supportedLanguages.indexOf(item.title.toString())
            // Each language pick starts a new category request. A successful response replaces
            // categories and the category popup items.
            loadCategories(supportedLanguages[position], supportedLanguages)
            (findCachedView(ViewIds.feedLanguageText) as TextView).text = supportedLanguages[position]
            true
        }
        (findCachedView(ViewIds.feedLanguageContainer) as RelativeLayout).setOnClickListener {
            (findCachedView(ViewIds.feedLanguagePop) as PopupSelectionView).collapse()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_upload, menu)
        // Returning true lets the inflated upload menu be displayed.
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when {
            // The action bar up button enabled in onCreate simply closes the screen.
            item?.itemId == android.R.id.home -> {
                finish()
                true
            }
            item?.itemId == R.id.action_upload -> {
                // The click counts as handled only when validation passes and the confirm dialog
                // opens. Otherwise a toast explains the problem and false is returned.
                validateAndUpload()
            }
            else -> {
                super.onOptionsItemSelected(item)
            }
        }
    }

    /**
     * Requests the category list for the chosen language and, on success, stores it, records the
     * language as feedToken and refills the category popup.
     */
    private fun loadCategories(language: String, supportedLanguages: Array<String>) {
        // The language is matched by position. For example, with entries [A, B, C], picking A
        // sends "zh", B sends "en" and C sends null.
        val lang = when (language) {
            supportedLanguages[0] -> {
                "zh"
            }
            supportedLanguages[1] -> {
                "en"
            }
            else -> {
                null
            }
        }
        progressDialog?.setMessage(getString(R.string.wait_for_a_moment))
        // The dialog is dismissed once categories arrive or the request errors.
        progressDialog?.show()

        // enqueue returns at once, and the Callback runs when the request completes.
        ApiClient.service().categories(lang).enqueue(object : Callback<BaseResponse<List<FeedCategory>>> {
            override fun onFailure(call: Call<BaseResponse<List<FeedCategory>>>?, t: Throwable?) {
                // Failures close the dialog and show the request error
                progressDialog?.dismiss()
                Toast.makeText(this@UploadGoodsPhotoActivity, R.string.common_request_error, Toast.LENGTH_SHORT).show()
            }

            override fun onResponse(call: Call<BaseResponse<List<FeedCategory>>>?, response: Response<BaseResponse<List<FeedCategory>>>) {
                progressDialog?.dismiss()

                if (response.isSuccessful && response.body() != null) {
                    // feedToken changes only here, after a successful response with a body, so a
                    // failed request leaves the earlier value in place.
                    feedToken = lang
                    categories = response.body()!!.value
                    (findCachedView(ViewIds.feedCategoryPop) as PopupSelectionView)
                            .setItems(categories!!.map { it.title }.toTypedArray())
                } else {
                    // Logs the call together with the unsuccessful response or empty body before
                    // showing the generic request error.
                    Logger.common(LogFormatter.format(call, response))
                    runOnUiThread {
                        Toast.makeText(this@UploadGoodsPhotoActivity, R.string.common_request_error, Toast.LENGTH_SHORT).show()
                    }

                }
            }
        })
    }

    /**
     * All five conditions must hold before the photo check: code, technique, composition and size
     * must be non-empty, a category must be chosen, and a language must have loaded. For example,
     * after picking the third language, feedToken is null, so the incomplete-info toast appears
     * even with every field filled.
     */
    private fun validateAndUpload(): Boolean {
        return if (!TextUtils.isEmpty((findCachedView(ViewIds.feedCodeEdit) as EditText).text)
                && categoryId > 0
                && !TextUtils.isEmpty((findCachedView(ViewIds.feedTechniqueEdit) as EditText).text)
                && !TextUtils.isEmpty((findCachedView(ViewIds.feedCompositionEdit) as EditText).text)
                && !TextUtils.isEmpty((findCachedView(ViewIds.feedSizeEdit) as EditText).text)
                && !TextUtils.isEmpty(feedToken)) {
            if (hasAllPhotos()) {
                confirmUpload()
                true
            } else {
                Toast.makeText(this, R.string.warehouse_photo_not_exists, Toast.LENGTH_SHORT).show()
                false
            }
        } else {
            Toast.makeText(this, R.string.warehouse_incomplete_feed_info, Toast.LENGTH_SHORT).show()
            false
        }
    }

    /**
     * The argument order is the contract read by doInBackground: 0 is the code, 1 is the category
     * label from the text view (sent as the feed title), 2 is technique, 3 is composition, 4 is
     * size, 5 is the category id as text and 6 is feedToken.
     */
    private fun startUpload() {
        UploadTask(this).execute(
                (findCachedView(ViewIds.feedCodeEdit) as EditText).text.toString(),
                (findCachedView(ViewIds.feedCategoryText) as TextView).text.toString(),
                (findCachedView(ViewIds.feedTechniqueEdit) as EditText).text.toString(),
                (findCachedView(ViewIds.feedCompositionEdit) as EditText).text.toString(),
                (findCachedView(ViewIds.feedSizeEdit) as EditText).text.toString(),
                categoryId.toString(),
                feedToken
        )
    }

    /**
     * Runs the upload off the main thread with blocking Retrofit calls. Each step reads the weak
     * activity reference again and fails when the activity is gone.
     */
    private class UploadTask(activity: UploadGoodsPhotoActivity) : AsyncTask<String?, String?, Boolean>() {

        private val activityRef = WeakReference<UploadGoodsPhotoActivity>(activity)

        override fun doInBackground(vararg params: String?): Boolean {
            val code = params[0]
            val title = params[1]
            val technique = params[2]
            val composition = params[3]
            val size = params[4]
            // The category id travels as text through execute and is turned back into an Int here;
            // a null value becomes 0.
            val category = params[5]?.toInt() ?: 0
            val token = params[6]

            // Photos go one at a time in order 1 to 5, and the first failure stops the task, so
            // later photos and the feed are never sent. For example, code "A12" shows "A12-1.jpg"
            // through "A12-5.jpg" as progress.
            for (i in 1..5) {
                publishProgress("$code-$i.jpg")
                if (!uploadPhoto(activityRef.get(), code, i)) {
                    return false
                }
            }

            // If the activity is already gone, the message is null and uploadFeed returns false at
            // once.
            publishProgress(activityRef.get()?.getString(R.string.warehouse_feed_info))
            return uploadFeed(activityRef.get(), token, code, title, technique, composition, size, category)
        }

        /**
         * The single progress value, either a photo file name or the feed-info label, is placed
         * into the uploading message format.
         */
        override fun onProgressUpdate(vararg values: String?) {
            val act = activityRef.get()
            if (act != null) {
                act.progressDialog?.setMessage(act.getString(R.string.warehouse_uploading_feed_photo, values[0]))
            }
        }

        /**
         * Runs on the main thread before doInBackground, so the dialog is visible before the first
         * request starts.
         */
        override fun onPreExecute() {
            val act = activityRef.get()
            if (act != null) {
                act.progressDialog?.setMessage(act.getString(R.string.wait_for_uploading))
            }
            act?.progressDialog?.show()
        }

        /**
         * Dismisses the dialog whatever the result, because each helper has already posted its own
         * success or error dialog.
         */
        override fun onPostExecute(result: Boolean?) {
            val act = activityRef.get()
            act?.progressDialog?.dismiss()

            // The activity closes only on full success, from the success dialog's OK button. Any
            // failure leaves it open with the entered data and the error dialog.
        }

        /**
         * Uploads one numbered photo and returns true only when both the HTTP response and the
         * body's own flag report success. Each failure kind posts its own dialog.
         */
        private fun uploadPhoto(activity: UploadGoodsPhotoActivity?, code: String?, index: Int): Boolean {
            if (activity == null) return false

            // The path is built by plain concatenation: resolve(code) followed by
            // "code-index.jpg", with no separator added here. For example, code "A12" with index 3
            // gives resolve("A12") + "A12-3.jpg".
            val uploadFileBody = FileUtils.createFileBody(PhotoPathResolver.resolve(code) + code + "-" + index + ".jpg", "image/jpeg")

            val call = ApiClient.service().uploadPhoto(code, index, uploadFileBody)
            try {
                // execute blocks this background thread until a response arrives or an IOException
                // is thrown.
                val response = call.execute()
                return if (response.isSuccessful && response.body() != null) {
                    // A body that arrives but reports failure shows the server's code and message.
                    // An HTTP failure or empty body falls to the generic failure dialog below.
                    if (response.body()!!.isSuccessful) {
                        true
                    } else {
                        Logger.common(LogFormatter.format(response))
                        // ShowUploadErrorRunnable reads the response body in its constructor, so
                        // the message text is fixed here on the background thread.
                        activity.runOnUiThread(ShowUploadErrorRunnable(activity, response))
                        return false
                    }
                } else {
                    Logger.common(LogFormatter.format(response))
                    activity.runOnUiThread(ShowUploadFailureRunnable(activity))
                    return false
                }
            } catch (e: IOException) {
                e.printStackTrace()
                Logger.common(LogFormatter.format(e))
                // An IOException, such as a dropped connection, gets its own dialog, separate from
                // server-reported failures.
                activity.runOnUiThread(ShowUploadExceptionRunnable(activity))
                return false
            }
        }

        /**
         * Sends the text fields and category id as a FeedParam under the given token. The success
         * and failure handling mirror uploadPhoto.
         */
        private fun uploadFeed(activity: UploadGoodsPhotoActivity?, token: String?, code: String?, title: String?, technique: String?,
                               composition: String?, size: String?, category: Int): Boolean {
            if (activity == null) return false

            val feed = FeedParam()
            feed.code = code
            feed.title = title
            feed.technique = technique
            feed.composition = composition
            feed.size = size
            feed.category = category

            val call = ApiClient.service().uploadFeed(token, feed)
            try {
                val response = call.execute()
                return if (response.isSuccessful && response.body() != null) {
                    if (response.body()!!.isSuccessful) {
                        // This is the only place the success dialog is posted, and that dialog's
                        // OK button finishes the activity.
                        activity.runOnUiThread(ShowFeedSuccessRunnable(activity))
                        return true
                    } else {
                        Logger.common(LogFormatter.format(response))
                        activity.runOnUiThread(ShowFeedErrorRunnable(activity, response))
                        return false
                    }
                } else {
                    Logger.common(LogFormatter.format(response))
                    activity.runOnUiThread(ShowFeedFailureRunnable(activity))
                    return false
                }
            } catch (e: IOException) {
                e.printStackTrace()
                Logger.common(LogFormatter.format(e))
                activity.runOnUiThread(ShowFeedExceptionRunnable(activity))
                return false
            }
        }
    }

    /**
     * Positive-button handler of the confirm dialog. The upload starts only if the activity still
     * exists when the button is pressed.
     */
    private class ConfirmUploadListener: DialogInterface.OnClickListener {

        private val activityRef : WeakReference<UploadGoodsPhotoActivity>

        constructor(activity: UploadGoodsPhotoActivity) {
            activityRef = WeakReference(activity)
        }

        override fun onClick(dialog: DialogInterface?, which: Int) {
            activityRef.get()?.startUpload()
        }
    }

    /**
     * Shows the success message, and pressing OK closes the activity.
     */
    private class ShowFeedSuccessRunnable: Runnable {
        private val activityRef : WeakReference<UploadGoodsPhotoActivity>
        constructor(activity: UploadGoodsPhotoActivity) {
            activityRef = WeakReference(activity)
        }

        override fun run() {
            val act = activityRef.get()
            AlertDialog.Builder(act, R.style.AppTheme_Dialog_Alert)
                    .setMessage(R.string.warehouse_upload_feed_success)
                    .setPositiveButton(R.string.alert_ok_long, DialogInterface.OnClickListener { _, _ ->
                        act?.finish()
                    })
                    .show()
        }
    }

    /**
     * Checks that the photo directory for the entered code holds all five expected files before
     * confirmUpload is offered.
     */
    private fun hasAllPhotos(): Boolean {
        /* validate photos */
        val dir = (findCachedView(ViewIds.feedCodeEdit) as EditText).text
        if (!TextUtils.isEmpty(dir)) {
            val uploadFile = File(PhotoPathResolver.resolve(dir.toString()))

            // The directory must exist and list at least five entries. Any file counts toward that
            // total, so the name check below makes the final decision.
            if (uploadFile.exists() && uploadFile.list().size >= 5) {
                val files = ArrayList<String>(5)

                for (i in 1 .. 5) {
                    files.add("$dir-$i.jpg")
                }

                // For example, code "A12" requires A12-1.jpg through A12-5.jpg in the directory.
                // Extra files are ignored, and a single missing name fails the check.
                for (f in files) {
                    if (!File(uploadFile, f).exists()) {
                        return false
                    }
                }
                return true
            } else {
                return false
            }
        } else {
            return false
        }
    }

    /**
     * Points the five previews at the expected file names whenever the directory exists, without
     * checking each file. When the code is empty or its directory is missing, all five previews
     * are hidden.
     */
    private fun updatePhotoPreviews() {
        /* show the photos taken for the entered code */
        val dir = (findCachedView(ViewIds.feedCodeEdit) as EditText).text
        if (!TextUtils.isEmpty(dir)) {
            val photoRoot = File(PhotoPathResolver.resolve(dir.toString()))

            if (photoRoot.exists()) {
                (findCachedView(ViewIds.feedPhoto1) as SimpleDraweeView).visibility = View.VISIBLE
                (findCachedView(ViewIds.feedPhoto1) as SimpleDraweeView).setImageURI(Uri.fromFile(File(photoRoot, "$dir-1.jpg")), null)
                (findCachedView(ViewIds.feedPhoto2) as SimpleDraweeView).visibility = View.VISIBLE
                (findCachedView(ViewIds.feedPhoto2) as SimpleDraweeView).setImageURI(Uri.fromFile(File(photoRoot, "$dir-2.jpg")), null)
                (findCachedView(ViewIds.feedPhoto3) as SimpleDraweeView).visibility = View.VISIBLE
                (findCachedView(ViewIds.feedPhoto3) as SimpleDraweeView).setImageURI(Uri.fromFile(File(photoRoot, "$dir-3.jpg")), null)
                (findCachedView(ViewIds.feedPhoto4) as SimpleDraweeView).visibility = View.VISIBLE
                (findCachedView(ViewIds.feedPhoto4) as SimpleDraweeView).setImageURI(Uri.fromFile(File(photoRoot, "$dir-4.jpg")), null)
                (findCachedView(ViewIds.feedPhoto5) as SimpleDraweeView).visibility = View.VISIBLE
                (findCachedView(ViewIds.feedPhoto5) as SimpleDraweeView).setImageURI(Uri.fromFile(File(photoRoot, "$dir-5.jpg")), null)
            } else {
                (findCachedView(ViewIds.feedPhoto1) as SimpleDraweeView).visibility = View.GONE
                (findCachedView(ViewIds.feedPhoto2) as SimpleDraweeView).visibility = View.GONE
                (findCachedView(ViewIds.feedPhoto3) as SimpleDraweeView).visibility = View.GONE
                (findCachedView(ViewIds.feedPhoto4) as SimpleDraweeView).visibility = View.GONE
                (findCachedView(ViewIds.feedPhoto5) as SimpleDraweeView).visibility = View.GONE
            }
        } else {
            (findCachedView(ViewIds.feedPhoto1) as SimpleDraweeView).visibility = View.GONE
            (findCachedView(ViewIds.feedPhoto2) as SimpleDraweeView).visibility = View.GONE
            (findCachedView(ViewIds.feedPhoto3) as SimpleDraweeView).visibility = View.GONE
            (findCachedView(ViewIds.feedPhoto4) as SimpleDraweeView).visibility = View.GONE
            (findCachedView(ViewIds.feedPhoto5) as SimpleDraweeView).visibility = View.GONE
        }
    }

    /**
     * Asks for confirmation before uploading. The negative button has no listener, so it only
     * closes the dialog; the upload begins only through ConfirmUploadListener.
     */
    private fun confirmUpload() {
        val builder = android.support.v7.app.AlertDialog.Builder(this)
        builder.setTitle(R.string.upload)
        builder.setMessage(R.string.warehouse_confirm_upload_feed_info)
        builder.setNegativeButton(R.string.alert_no, null)
        builder.setPositiveButton(R.string.alert_yes, ConfirmUploadListener(this))
        builder.show()
    }

    /**
     * Shown when the feed request throws an IOException. It uses the same texts as the photo
     * exception dialog.
     */
    private class ShowFeedExceptionRunnable: Runnable {
        private val activity: WeakReference<UploadGoodsPhotoActivity>
        constructor(activity: UploadGoodsPhotoActivity) {
            this.activity = WeakReference(activity)
        }

        override fun run() {
            AlertDialog.Builder(activity.get(), R.style.AppTheme_Dialog_Alert)
                    .setTitle(com.bralevex.app.R.string.alert_upload_exception_title)
                    .setMessage(com.bralevex.app.R.string.alert_upload_exception_message)
                    .setPositiveButton(com.bralevex.app.R.string.alert_sure, null)
                    .create()
                    .show()
        }
    }

    /**
     * The message is built in the constructor, which runs on the background thread, and the dialog
     * only shows the stored text. The format is "[ code ] " followed by the server message,
     * in red HTML for Html.fromHtml.
     */
    private class ShowFeedErrorRunnable(activity: UploadGoodsPhotoActivity, response: Response<out BaseResponse<*>>)  : Runnable {
        /**
         * Stores the HTML message prepared at construction, so run never touches the response.
         */
        private val messageText: String
        private val activity: WeakReference<UploadGoodsPhotoActivity>
        init {
            this.activity = WeakReference(activity)
            val msg = "[ " + response.body()!!.code + " ] " + response.body()!!.msg
            messageText = "<html><body><font color='#EF5350'>" + msg + "</font></body></html>"
        }

        override fun run() {
            AlertDialog.Builder(activity.get(), R.style.AppTheme_Dialog_Alert)
                    .setTitle(com.bralevex.app.R.string.alert_upload_feed_error_title)
                    .setMessage(Html.fromHtml(messageText))
                    .setPositiveButton(com.bralevex.app.R.string.alert_sure, null)
                    .create()
                    .show()
        }
    }

    /**
     * Shown when the feed request's HTTP response fails or has no body.
     */
    private class ShowFeedFailureRunnable : Runnable {
        private val activity: WeakReference<UploadGoodsPhotoActivity>
        constructor(activity: UploadGoodsPhotoActivity) {
            this.activity = WeakReference(activity)
        }

        override fun run() {
            AlertDialog.Builder(activity.get(), R.style.AppTheme_Dialog_Alert)
                    .setTitle(com.bralevex.app.R.string.alert_upload_feed_failure_title)
                    .setMessage(com.bralevex.app.R.string.alert_upload_feed_failure_message)
                    .setPositiveButton(com.bralevex.app.R.string.alert_sure, null)
                    .create()
                    .show()
        }
    }

    /**
     * Shown when a photo request throws an IOException.
     */
    private class ShowUploadExceptionRunnable : Runnable {
        private val activity: WeakReference<UploadGoodsPhotoActivity>
        constructor(activity: UploadGoodsPhotoActivity) {
            this.activity = WeakReference(activity)
        }

        override fun run() {
            AlertDialog.Builder(activity.get(), R.style.AppTheme_Dialog_Alert)
                    .setTitle(com.bralevex.app.R.string.alert_upload_exception_title)
                    .setMessage(com.bralevex.app.R.string.alert_upload_exception_message)
                    .setPositiveButton(com.bralevex.app.R.string.alert_sure, null)
                    .create()
                    .show()
        }
    }

    /**
     * Same format as the feed error dialog: "[ code ] " then the server message, wrapped in red HTML
     * and built when the runnable is created.
     */
    private class ShowUploadErrorRunnable(activity: UploadGoodsPhotoActivity, response: Response<out BaseResponse<*>>) : Runnable {
        private val messageText: String
        private val activity: WeakReference<UploadGoodsPhotoActivity>
        init {
            this.activity = WeakReference(activity)
            val msg = "[ " + response.body()!!.code + " ] " + response.body()!!.msg
            messageText = "<html><body><font color='#EF5350'>" + msg + "</font></body></html>"
        }

        override fun run() {
            AlertDialog.Builder(activity.get(), R.style.AppTheme_Dialog_Alert)
                    .setTitle(com.bralevex.app.R.string.alert_upload_error_title)
                    .setMessage(Html.fromHtml(messageText))
                    .setPositiveButton(com.bralevex.app.R.string.alert_sure, null)
                    .create()
                    .show()
        }
    }

    /**
     * Shown when a photo request's HTTP response fails or has no body.
     */
    private class ShowUploadFailureRunnable : Runnable {
        private val activity : WeakReference<UploadGoodsPhotoActivity>
        constructor(activity: UploadGoodsPhotoActivity) {
            this.activity = WeakReference(activity)
        }

        override fun run() {
            AlertDialog.Builder(activity.get(), R.style.AppTheme_Dialog_Alert)
                    .setTitle(com.bralevex.app.R.string.alert_upload_failure_title)
                    .setMessage(com.bralevex.app.R.string.alert_upload_failure_message)
                    .setPositiveButton(com.bralevex.app.R.string.alert_sure, null)
                    .create()
                    .show()
        }
    }

    /**
     * The map is created on first use. A view that is found is stored and reused on later calls.
     * An id with no view is stored as null, which reads the same as absent, so it is looked up
     * again on each call.
     */
    fun findCachedView(viewId: Int): View? {
        if (viewCache == null) {
            viewCache = HashMap()
        }

        var cachedView: View? = viewCache!![viewId]

        if (cachedView == null) {
            cachedView = findViewById(viewId)
            viewCache!![viewId] = cachedView
        }

        return cachedView
    }
}
