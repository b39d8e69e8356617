/*
 * Function objects and listeners bound to one EditFeedInfoActivity. The initialisers supply the
 * activity's feed, loading dialog and request language. CategoriesCallback fills
 * activity.categories and the category popup; the menu listeners copy a picked title into a
 * TextView. FeedConfirmListener then reads the whole form and maps the category title back to an
 * id through activity.categories, so the categories must have loaded first or the category goes
 * out as null. Each request shows or dismisses the shared activity.progressDialog.
 */
package com.bralevex.app.admin

import android.app.Activity
import android.content.DialogInterface
import android.support.v7.widget.PopupMenu
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import com.bralevex.app.R
import com.bralevex.app.ViewIds
import com.bralevex.app.log.LogFormatter
import com.bralevex.app.log.Logger
import com.bralevex.app.webservice.ApiClient
import com.bralevex.app.webservice.BaseResponse
import com.bralevex.app.webservice.feed.Feed
import com.bralevex.app.webservice.feed.FeedCategory
import com.bralevex.app.webservice.feed.FeedParam
import com.bralevex.app.widget.LoadingDialog
import com.bralevex.app.widget.PopupSelectionView
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

// Helpers of EditFeedInfoActivity: the lazy initialisers of its fields and its listeners.

/** The feed to edit, passed under "feed"; a new, empty feed when none is given. */
class FeedInitializer(private val activity: EditFeedInfoActivity) : () -> Feed {
    /**
     * FeedConfirmListener reads fid from this object, so it identifies the edited feed in the
     * upload request.
     */
    override fun invoke(): Feed = activity.intent.getParcelableExtra("feed") ?: Feed()
}

class FeedProgressDialogInitializer(private val activity: EditFeedInfoActivity) : () -> LoadingDialog {
    override fun invoke(): LoadingDialog = LoadingDialog.createLoadingDialog(activity)
}

/** The language the categories are asked in, e.g. "zh" or "en". */
class LocaleInitializer(private val activity: Activity) : () -> String {
    /**
     * language gives the bare code without region, so zh_CN and zh_TW both yield the same value;
     * FeedConfirmListener calls invoke afresh for each upload.
     */
    override fun invoke(): String = activity.resources.configuration.locales[0].language
}

/** Keeps the loaded categories and offers their titles in the category popup. */
class CategoriesCallback(private val activity: EditFeedInfoActivity) : Callback<BaseResponse<List<FeedCategory>>> {
    override fun onResponse(call: Call<BaseResponse<List<FeedCategory>>>, response: Response<BaseResponse<List<FeedCategory>>>) {
        // Dismissed before anything else, so the dialog closes on both the success and the error
        // branch.
        activity.progressDialog.dismiss()
        val body = response.body()
        // HTTP success alone is not enough: the body's own isSuccessful flag and a non-null value
        // must hold too; otherwise categories keeps its previous value and the popup is left
        // unfilled.
        if (response.isSuccessful && body != null && body.isSuccessful && body.value != null) {
            activity.categories = body.value
            // Titles go in the same order as activity.categories; FeedConfirmListener matches them
            // back by title, so two categories with an equal title both resolve to the first one's
            // id.
            activity.findViewById<PopupSelectionView>(ViewIds.feedCategoryPop)
                    .setItems(body.value.map { it.title }.toTypedArray())
        } else {
            Toast.makeText(activity, R.string.operation_failed, Toast.LENGTH_SHORT).show()
            // Records method, URL, status and body or error body of the rejected call.
            Logger.common(LogFormatter.responseToString(response))
        }
    }

    /**
     * Reached when no response arrived, e.g. on a network error; the full stack trace is logged.
     */
    override fun onFailure(call: Call<BaseResponse<List<FeedCategory>>>, t: Throwable) {
        activity.progressDialog.dismiss()
        Toast.makeText(activity, R.string.network_error, Toast.LENGTH_SHORT).show()
        Logger.common(LogFormatter.stackTraceToString(t))
    }
}

class CategoryClickListener(private val activity: EditFeedInfoActivity) : View.OnClickListener {
    override fun onClick(v: View?) {
        activity.findViewById<PopupSelectionView>(ViewIds.feedCategoryPop).collapse()
    }
}

class CategoryMenuListener(private val activity: EditFeedInfoActivity) : PopupMenu.OnMenuItemClickListener {
    override fun onMenuItemClick(item: MenuItem): Boolean {
        // The shown title is the value FeedConfirmListener reads back at confirm time, so the item
        // title itself becomes the submitted category text.
        activity.findViewById<TextView>(ViewIds.feedCategoryText).text = item.title
        return true
    }
}

class TechniqueClickListener(private val activity: EditFeedInfoActivity) : View.OnClickListener {
    override fun onClick(v: View?) {
        activity.findViewById<PopupSelectionView>(ViewIds.feedTechniquePop).collapse()
    }
}

class TechniqueMenuListener(private val activity: EditFeedInfoActivity) : PopupMenu.OnMenuItemClickListener {
    override fun onMenuItemClick(item: MenuItem): Boolean {
        // The technique is sent as this title text, with no id lookup.
        activity.findViewById<TextView>(ViewIds.feedTechniqueText).text = item.title
        return true
    }
}

/**
 * Sends the form as the feed's new data (the category by the id of the chosen title) and closes
 * the screen once the server accepts it.
 */
class FeedConfirmListener(private val activity: EditFeedInfoActivity) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        val categoryTitle = activity.findViewById<TextView>(ViewIds.feedCategoryText).text.toString()
        val param = FeedParam()
        param.id = activity.feed.fid
        param.code = activity.findViewById<EditText>(ViewIds.feedCodeEdit).text.toString()
        param.title = activity.findViewById<EditText>(ViewIds.feedTitleEdit).text.toString()
        // Null when categories never loaded or no title matches, e.g. if the text view still shows
        // text that is not a category title.
        param.category = activity.categories?.firstOrNull { it.title == categoryTitle }?.id
        param.technique = activity.findViewById<TextView>(ViewIds.feedTechniqueText).text.toString()
        param.composition = activity.findViewById<EditText>(ViewIds.feedCompositionEdit).text.toString()
        param.size = activity.findViewById<EditText>(ViewIds.feedSizeEdit).text.toString()

        // Shown before enqueue; each callback branch dismisses it.
        activity.progressDialog.show()
        // Retrofit runs the request off the main thread and calls back on it, so the callbacks may
        // touch views and finish the activity.
        ApiClient.service().uploadFeed(LocaleInitializer(activity).invoke(), param).enqueue(object : Callback<BaseResponse<*>> {
            override fun onResponse(call: Call<BaseResponse<*>>, response: Response<BaseResponse<*>>) {
                activity.progressDialog.dismiss()
                val body = response.body()
                // Only an accepted body finishes with RESULT_OK; any failure leaves the form open
                // with its values for another try.
                if (response.isSuccessful && body != null && body.isSuccessful) {
                    activity.setResult(Activity.RESULT_OK)
                    activity.finish()
                } else {
                    Toast.makeText(activity, R.string.operation_failed, Toast.LENGTH_SHORT).show()
                    Logger.common(LogFormatter.responseToString(response))
                }
            }

            override fun onFailure(call: Call<BaseResponse<*>>, t: Throwable) {
                activity.progressDialog.dismiss()
                Toast.makeText(activity, R.string.network_error, Toast.LENGTH_SHORT).show()
                Logger.common(LogFormatter.stackTraceToString(t))
            }
        })
    }
}
