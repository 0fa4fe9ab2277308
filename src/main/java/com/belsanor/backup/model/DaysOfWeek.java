/*
 * Keeps a set of weekdays as a bit mask, where bit 0 is Monday and bit 6 is Sunday, matching the
 * dayOrder table. toText turns the mask into a localized list of day names, nextDay counts the
 * days until the next selected one, and the remaining methods set, copy, test or export the bits.
 */
package com.belsanor.backup.model;

import android.content.Context;

import com.belsanor.backup.pro.R;

import java.text.DateFormatSymbols;
import java.util.Calendar;

public final class DaysOfWeek {

	// Day order
	
    private static int[] dayOrder = new int[] { 
    	Calendar.MONDAY,
    	Calendar.TUESDAY,
    	Calendar.WEDNESDAY,
    	Calendar.THURSDAY, 
    	Calendar.FRIDAY,
    	Calendar.SATURDAY,
    	Calendar.SUNDAY 
    };

    // Fields
    
    private int bits;

    public DaysOfWeek(int bits) {
        this.bits = bits;
    }

    public final String toText(Context context) {
        StringBuilder ret = new StringBuilder();

        if (this.bits == 0) {
            return context.getText(R.string.never).toString();
        } else if (this.bits == 0x7f) {
            return context.getText(R.string.every_day).toString();
        }

        // Count selected days
        int remainingBits = this.bits;
        int count = 0;
        while (remainingBits > 0) {
            if ((remainingBits & 1) == 1) count++;
            remainingBits >>= 1;
        }

        // Short or long form?
        DateFormatSymbols dfs = new DateFormatSymbols();
        // Short names are used when more than one day is listed.
        String[] dayList = (count > 1) ? dfs.getShortWeekdays() : dfs.getWeekdays();

        // Selected days
        for (int i = 0; i < 7; i++) {
        	if ((this.bits & (1 << i)) != 0) {
        		ret.append(dayList[dayOrder[i]]);
        		// Counting down places the separator between names but not after the last; bits
        		// 0b101 give two short names, Monday then Wednesday, joined by day_concat.
        		count -= 1;
        		if (count > 0) {
        			ret.append(context.getText(R.string.day_concat));
        		}
        	}
        }
        return ret.toString();
    }
    
    // Days
    
    private boolean isDaySet(int day) {
    	return (this.bits & (1 << day)) > 0;
    }

    public final void setDay(int day, boolean enabled) {
    	if (enabled) {
    		this.bits |= (1 << day);
    	} else {
    		this.bits &= ~(1 << day);
    	}
    }
    
    public final void copyFrom(DaysOfWeek other) {
        this.bits = other.bits;
    }

    public final int getBits() {
        return this.bits;
    }

    public final boolean[] toArray() {
    	boolean[] ret = new boolean[7];
    	for (int i = 0; i < 7; i++) {
    		ret[i] = isDaySet(i);
    	}
        return ret;
    }

    public final boolean isAnyDaySet() {
        return this.bits != 0;
    }

    /**
     * Returns the number of days from the given day to the next set day,
     * or -1 if no day is set. Bit 0 is Monday, bit 6 is Sunday.
     */
    public final int nextDay(Calendar now) {
    	// No day set
    	if (this.bits == 0) {
            return -1;
        }

        // Find the closest day
        int today = now.get(Calendar.DAY_OF_WEEK);
        // Calendar numbers Sunday 1 through Saturday 7; adding 5 modulo 7 turns Monday 2 into 0,
        // Saturday 7 into 5 and Sunday 1 into 6.
        today = (today + 5) % 7; // 0 is Monday

        int day = 0;
        for (day = 0; day < 7; day++) {
            int index = (today + day) % 7;
            // A set day today returns 0; from Friday (index 4) with only Monday set, indexes 5, 6
            // and 0 are tried and 3 is returned.
            if (isDaySet(index)) {
                break;
            }
        }

        return day;
    }
    
    public final boolean intersects(int days) {
    	int remainingBits = this.bits;
    	while (remainingBits > 0) {
    		// True as soon as one position is set in both masks; 0b0110 against 0b0100 matches on
    		// the second pass, and the loop ends once this mask runs out of set bits.
    		if ((remainingBits & 1) == 1 && (days & 1) == 1) return true;
    		remainingBits >>= 1;
    		days >>= 1;
    	}
    	return false;
    }
}
