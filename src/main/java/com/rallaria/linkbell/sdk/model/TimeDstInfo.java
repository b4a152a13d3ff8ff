/*
 * Picker entry holding three label strings, stored as the constructor receives them under positive
 * one, zero and minus one names.
 */
package com.rallaria.linkbell.sdk.model;

import com.contrarywind.interfaces.IPickerViewData;

public class TimeDstInfo implements IPickerViewData {
    public String mOne;
    public String mZero;
    public String mMinusOne;

    public TimeDstInfo(String ONE, String ZERO, String MINUSONE){
        this.mOne = ONE;
        this.mZero = ZERO;
        this.mMinusOne = MINUSONE;
    }

    @Override
    public String getPickerViewText() {
        return null;
    }
}
