package ru.zenrenix.taxophone.view.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatCheckBox;

/**
 * A setting that is on or off, with its title beside the box.
 */
public class TaxophoneCheckbox extends AppCompatCheckBox {

    public TaxophoneCheckbox(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
