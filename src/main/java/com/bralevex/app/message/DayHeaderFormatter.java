/*
 * Turns a message date into a day-header label: the today string, the yesterday string, or else
 * the locale's medium date format. Unlike the conversation-list formatter, a date from today gets
 * a word and not a clock time.
 */
package com.bralevex.app.message;

import android.content.Context;
import android.text.format.DateFormat;

import com.bralevex.app.R;

import java.util.Date;

public class DayHeaderFormatter implements com.stfalcon.chatkit.utils.DateFormatter.Formatter {
    public DayHeaderFormatter(Context context) {
        this.context = context;
    }
    @Override
    public String format(Date date) {
        if (com.stfalcon.chatkit.utils.DateFormatter.isToday(date)) {
            return context.getString(R.string.message_date_header_today);
        }
        if (com.stfalcon.chatkit.utils.DateFormatter.isYesterday(date)) {
            return context.getString(R.string.message_date_header_yesterday);
        }
        else {
            return DateFormat.getMediumDateFormat(context).format(date);
        }
    }

    private Context context;
}
