/*
 * Fills the sharing view's fields from its inflated layout: a share button, a title, the code with
 * its hint, four value/label text pairs and one further link text. Each lookup searches source by
 * id, casts the result to the stated class and writes it straight into the target field, so those
 * fields must be accessible from this package.
 */
package ru.zenrenix.taxophone.ui.sharing;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import ru.zenrenix.taxophone.R;

public final class SharingView_ViewBinding implements Unbinder {
    /**
     * Leaves every bound field in place; nothing is reset here.
     */
    public void unbind() { }

    /**
     * Lookups run in the order written. If an id is absent or its view has another type, the
     * library throws an exception that names the quoted field, and every field after it stays
     * unassigned.
     */
    public SharingView_ViewBinding(SharingView target, View source) {
        target.shareButton = Utils.findRequiredViewAsType(source, R.id.code_sharing_share, "field 'shareButton'",
                Button.class);
        target.titleTextView = Utils.findRequiredViewAsType(source, R.id.code_sharing_title, "field 'titleTextView'",
                TextView.class);
        target.codeTextView = Utils.findRequiredViewAsType(source, R.id.code_sharing_code, "field 'codeTextView'",
                TextView.class);
        target.codeHintTextView = Utils.findRequiredViewAsType(source, R.id.code_sharing_hint, "field 'codeHintTextView'",
                TextView.class);
        // The four lines follow one pattern, with the value first and then the label, using ids
        // line_1 through line_4.
        target.lineFirstValueTextView = Utils.findRequiredViewAsType(source, R.id.line_1_value, "field 'lineFirstValueTextView'",
                TextView.class);
        target.lineFirstLabelTextView = Utils.findRequiredViewAsType(source, R.id.line_1_label, "field 'lineFirstLabelTextView'",
                TextView.class);
        target.lineSecondValueTextView = Utils.findRequiredViewAsType(source, R.id.line_2_value, "field 'lineSecondValueTextView'",
                TextView.class);
        target.lineSecondLabelTextView = Utils.findRequiredViewAsType(source, R.id.line_2_label, "field 'lineSecondLabelTextView'",
                TextView.class);
        target.lineThirdValueTextView = Utils.findRequiredViewAsType(source, R.id.line_3_value, "field 'lineThirdValueTextView'",
                TextView.class);
        target.lineThirdLabelTextView = Utils.findRequiredViewAsType(source, R.id.line_3_label, "field 'lineThirdLabelTextView'",
                TextView.class);
        target.lineFourValueTextView = Utils.findRequiredViewAsType(source, R.id.line_4_value, "field 'lineFourValueTextView'",
                TextView.class);
        target.lineFourLabelTextView = Utils.findRequiredViewAsType(source, R.id.line_4_label, "field 'lineFourLabelTextView'",
                TextView.class);
        target.sharingMoreTextView = Utils.findRequiredViewAsType(source, R.id.code_sharing_link, "field 'sharingMoreTextView'",
                TextView.class);
    }
}
