/*
 * An immutable weekday mask for an alarm. The constructor drops every bit above the seventh, and
 * the queries turn Joda day numbers (1 to 7) into bit positions 0 to 6.
 */
package dev.raltelio.alarm;

import java.util.Set;
import java.util.TreeSet;

import org.joda.time.ReadableDateTime;

/**
 * The days of the week an alarm runs on, as bits: bit 0 is Monday, bit 6 Sunday (Joda day of week
 * minus one). No bit set means no day is chosen.
 */
public final class DaysOfWeek {

    private final int bits;

    public DaysOfWeek() {
        this(0);
    }

    public DaysOfWeek(int bits) {
        // For example, 0x80 keeps no day, and 0xff keeps all seven.
        this.bits = bits & 0x7f;
    }

    public int toBits() {
        return bits;
    }

    /**
     * @return the chosen days, Joda numbering (1 = Monday ... 7 = Sunday)
     */
    public Set<Integer> getDays() {
        Set<Integer> days = new TreeSet<>();
        for (int day = 1; day <= 7; day++) {
            if (isSet(day)) days.add(day);
        }
        return days;
    }

    /**
     * @return days from the given day to the next chosen one; 0 when that day is chosen or no day
     * is chosen
     */
    public int daysUntilNext(ReadableDateTime when) {
        if (bits == 0) return 0;
        int today = when.getDayOfWeek();
        for (int i = 0; i < 7; i++) {
            // For example, today is Saturday (6) and only Monday is set. i=0 checks day 6, i=1
            // checks day 7, and i=2 checks (6-1+2)%7+1 = 1, so the result is 2.
            if (isSet((today - 1 + i) % 7 + 1)) return i;
        }
        return 0;
    }

    public boolean isRepeating() {
        return bits != 0;
    }

    private boolean isSet(int day) {
        return (bits & (1 << (day - 1))) != 0;
    }
}
