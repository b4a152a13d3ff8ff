// Stand-in for the unserved Android-PickerView library (com.contrarywind.interfaces): only the
// members this app calls.
package com.contrarywind.interfaces;

/**
 * An option that tells an OptionsPickerView the text to show for it.
 */
public interface IPickerViewData {
    String getPickerViewText();
}
