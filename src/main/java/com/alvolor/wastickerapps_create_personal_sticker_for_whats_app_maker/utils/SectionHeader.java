/*
 * Holds a date and an item count for a group heading. getDateString formats the date as day number
 * and full month name, e.g. "05 March" in an English locale.
 */
package com.alvolor.wastickerapps_create_personal_sticker_for_whats_app_maker.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class SectionHeader {
    Date date;
    int numberOfItems;

    public SectionHeader(Date date, int numberOfItems) {
        this.date = date;
        this.numberOfItems = numberOfItems;
    }

    public Date getDate() {
        return date;
    }

    public String getDateString() {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd MMMM");
        return simpleDateFormat.format(date);
    }

    public int getNumberOfItems() {
        return numberOfItems;
    }
}
