/*
 * Handler callback that passes every message to CalendarView.handleJumpMessage with the captured
 * calendar view and returns that method's result as the handled flag.
 */
package app.share;

import android.os.Handler;
import android.os.Message;

import app.dravaza.CalendarView;

public final class CalendarMessageHandler implements Handler.Callback {

    public final CalendarView calendarView;

    public CalendarMessageHandler(CalendarView calendarView) {
        this.calendarView = calendarView;
    }

    @Override
    public final boolean handleMessage(Message message) {
        return CalendarView.handleJumpMessage(calendarView, message);
    }
}
