// Stand-in for Android-PickerView (com.bigkoo.pickerview / com.contrarywind), written from this app's calls.
package com.contrarywind.interfaces;

/** An item that supplies its own label to the picker; other items are shown with toString(). */
public interface IPickerViewData {
    String getPickerViewText();
}
