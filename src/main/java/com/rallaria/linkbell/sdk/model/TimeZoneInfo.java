/*
 * Time zone picker entry: the picker shows the name, and the offset is kept in minutes, so eight
 * hours is 480.
 */
package com.rallaria.linkbell.sdk.model;

import com.contrarywind.interfaces.IPickerViewData;

public class TimeZoneInfo implements IPickerViewData {
    public String mTimeZoneName;
    public int mOffsetMin;
    public TimeZoneInfo (String name, int offsetMin){
        mTimeZoneName = name;
        mOffsetMin = offsetMin;
    }

    @Override
    public String getPickerViewText() {
        return mTimeZoneName;
    }
}
