package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * An address or entrance field that offers no text selection menu.
 */
public class NonSelectionCustomEditText extends AppCompatEditText {
    public enum Type {
        ADDRESS,
        ENTRANCE
    }

    private Type m_type = Type.ADDRESS;

    public NonSelectionCustomEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setType(Type type) {
        m_type = type;
    }

    /**
     * Sets the input for the type and turns the selection menu off.
     */
    public void init() {
        setInputType(m_type == Type.ENTRANCE ? InputType.TYPE_CLASS_NUMBER
                : InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        setSingleLine(true);
        setCustomSelectionActionModeCallback(new ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
            }
        });
    }

    /**
     * A touch reaches the field only while it has the focus, so the first one just focuses it.
     */
    public boolean isTouchAllowed() {
        return hasFocus();
    }
}
