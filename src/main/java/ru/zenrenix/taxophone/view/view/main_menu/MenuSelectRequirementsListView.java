/*
 * Lists the requirement options of a tariff in a RecyclerView and lets each row be changed. List
 * and numeric-list options open a chooser dialog, and date and date-time options open pickers. Two
 * link rows, for the comment and the other passenger's phone, open text dialogs that write to
 * OrderManager's order form. The tariff comes from the updated order in CREATED_ORDER when one is
 * set, otherwise from CrewTypeManager's selected type. bindData reloads the rows on every crew
 * type change while the view is attached. Every value change asks OrderManager for a new cost
 * estimate and then notifies the listener.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.util.AttributeSet;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.function.Consumer;

import crewtypes.CrewTypeManager;
import errors.ErrorHandlers;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import lf.CrewRepository;
import orders.OrderManager;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.ActiveOrder;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.OrderForm;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import ru.zenrenix.taxophone.view.adapters.RequirementsAdapter;
import ru.zenrenix.taxophone.view.adapters.RequirementsAdapter2;

/**
 * The order form's requirements editor: the options of the draft's tariff, each set in its row,
 * a choice from a list or a date picked in a dialog, with the comment and another passenger's
 * phone. The values stay on the draft order, which asks for its price estimate again with them.
 */
public class MenuSelectRequirementsListView extends MainMenuItemView {
    private final RequirementsAdapter2 m_adapter = new RequirementsAdapter2();
    /**
     * clear() disposes the current subscriptions but leaves the composite usable, so a detach
     * followed by a new attach can subscribe again.
     */
    private final CompositeDisposable m_disposables = new CompositeDisposable();
    private Listener m_listener;
    private RequirementsOrder m_workMode = RequirementsOrder.UNCREATED_ORDER;
    private ActiveOrder m_updatedOrder;

    public enum RequirementsOrder { UNCREATED_ORDER, CREATED_ORDER }

    public interface Listener {
        void onRequirementsChanged();
    }

    public MenuSelectRequirementsListView(Context context) {
        this(context, null);
    }

    public MenuSelectRequirementsListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Rows report value changes through the listener. Clicks report either a row position or
        // one of the negative link ids handled in onItemClick.
        m_adapter.setMode(RequirementsAdapter.RequirementsMode.PARAMS);
        m_adapter.setListener(this::onRequirementChanged);
        m_adapter.setOnItemClickListener(this::onItemClick);
        RecyclerView list = new RecyclerView(context);
        list.setLayoutManager(new LinearLayoutManager(context));
        list.setAdapter(m_adapter);
        addView(list, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    public void setListener(Listener listener) {
        m_listener = listener;
    }

    /**
     * CREATED_ORDER shows the options of the live order's tariff, from its draft, without the
     * form's comment and phone rows.
     */
    public void setWorkMode(RequirementsOrder workMode) {
        m_workMode = workMode;
        m_adapter.setOrderType(workMode);
    }

    public void setUpdatedOrder(ActiveOrder updatedOrder) {
        m_updatedOrder = updatedOrder;
    }

    public ActiveOrder getUpdatedOrder() {
        return m_updatedOrder;
    }

    /**
     * Stops the loads of the rows for good.
     */
    public void release() {
        m_disposables.clear();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The adapter gets the composite before any subscription, so the loads it adds there are
        // disposed on detach or release.
        m_adapter.setDisposables(m_disposables);
        // Each crew type change rebuilds the rows. It is observed on the main thread because
        // bindData touches the adapter.
        m_disposables.add(CrewRepository.getInstance().getCrewTypeChanges()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(crewType -> bindData(), ErrorHandlers.getInstance()::handle));
    }

    @Override
    protected void onDetachedFromWindow() {
        m_disposables.clear();
        super.onDetachedFromWindow();
    }

    @Override
    public void setActive(boolean value) {
    }

    /**
     * Shows the options of the draft's tariff.
     */
    @Override
    public void bindData() {
        // The adapter gets its own ArrayList of the repository's requirements. CREATED_ORDER with
        // no updated order falls back to the selected type.
        m_adapter.setRequirements(new ArrayList<>(CrewRepository.getInstance()
                .getRequirements(m_workMode == RequirementsOrder.CREATED_ORDER && m_updatedOrder != null
                        ? m_updatedOrder.getCrewType() : CrewTypeManager.getInstance().getSelectedType())));
        // The whole list was replaced, so a full change notification is used.
        m_adapter.notifyDataSetChanged();
    }

    private void onRequirementChanged(Requirement requirement) {
        // Every change asks for a new estimate first, then notifies the listener if one is set.
        OrderManager.getInstance().sendCostRequest();
        if (m_listener != null) {
            m_listener.onRequirementsChanged();
        }
    }

    private void changed(Requirement requirement) {
        // Dialog edits set the value outside the adapter, so the rows are redrawn before the
        // change is reported.
        m_adapter.notifyDataSetChanged();
        onRequirementChanged(requirement);
    }

    /**
     * Link rows report their ids: -100 the comment, -200 the other passenger's phone.
     */
    private void onItemClick(int position) {
        OrderForm form = OrderManager.getInstance().getOrderForm();
        // The link ids are negative, so they cannot clash with row positions. Any other negative
        // value is ignored.
        if (position == -100) {
            // The comment is written to the order form in every work mode.
            askTexts(R.string.finish_order_comment_hint, new int[] {InputType.TYPE_CLASS_TEXT},
                    new String[] {form.getComment()}, texts -> form.setComment(texts[0]));
        } else if (position == -200) {
            // Two fields, phone and suffix, each typed for its content; both results go to
            // setOtherPhone, and an empty field arrives as null.
            askTexts(R.string.menu_select_other_phone_desc, new int[] {InputType.TYPE_CLASS_PHONE, InputType.TYPE_CLASS_TEXT},
                    new String[] {form.getOtherPhone(), form.getOtherPhoneSuffix()}, texts -> form.setOtherPhone(texts[0], texts[1]));
        } else if (position >= 0) {
            Requirement requirement = m_adapter.getRequirements().get(position);
            // Only list and date types open a dialog; any other value type does nothing on click.
            switch (requirement.getValue().getValueType()) {
                case NUM_LIST:
                case ENUM:
                    choose(requirement);
                    break;
                case DATE:
                case DATE_TIME:
                    pickDate(requirement);
                    break;
                default:
                    break;
            }
        }
    }

    private void choose(Requirement requirement) {
        List<String> items = requirement.getValue().getItems();
        new AlertDialog.Builder(getContext())
                .setTitle(requirement.getName())
                .setItems(items.toArray(new String[0]), (dialog, which) -> {
                    // A NUM_LIST item is stored as a Double, so "2" becomes 2.0; an ENUM item is
                    // stored as the string itself. An item that does not parse as a number throws
                    // NumberFormatException here.
                    boolean number = requirement.getValue().getValueType() == Requirement.ValueType.NUM_LIST;
                    requirement.getValue().setCurrentValue(number ? (Object) Double.parseDouble(items.get(which)) : items.get(which));
                    changed(requirement);
                })
                .show();
    }

    private void pickDate(Requirement requirement) {
        // The pickers start at the current time. A stored value above zero is read as epoch
        // milliseconds and used instead.
        Calendar date = Calendar.getInstance();
        if (requirement.getValue().getNumberValue() > 0) {
            date.setTimeInMillis(requirement.getValue().getNumberValue());
        }
        new DatePickerDialog(getContext(), (picker, year, month, day) -> {
            // Only the day changes here. The time of day is kept from the starting Calendar, and
            // the month is zero-based, as the dialog passes it.
            date.set(year, month, day);
            // DATE stops after the day. DATE_TIME chains a 24-hour time picker and stores only
            // after it.
            if (requirement.getValue().getValueType() == Requirement.ValueType.DATE) {
                setDate(requirement, date);
                return;
            }
            new TimePickerDialog(getContext(), (timePicker, hour, minute) -> {
                // Seconds and milliseconds are not reset, so they carry over from the starting
                // Calendar.
                date.set(Calendar.HOUR_OF_DAY, hour);
                date.set(Calendar.MINUTE, minute);
                setDate(requirement, date);
            }, date.get(Calendar.HOUR_OF_DAY), date.get(Calendar.MINUTE), true).show();
        }, date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH)).show();
    }

    private void setDate(Requirement requirement, Calendar date) {
        requirement.getValue().setCurrentValue(date.getTimeInMillis());
        changed(requirement);
    }

    /**
     * Asks for texts in a dialog, a field each; an empty field gives null.
     */
    private void askTexts(int titleId, int[] inputTypes, String[] values, Consumer<String[]> done) {
        // One EditText is built per input type, so values must be at least as long as inputTypes.
        LinearLayout fields = new LinearLayout(getContext());
        fields.setOrientation(LinearLayout.VERTICAL);
        EditText[] edits = new EditText[inputTypes.length];
        for (int i = 0; i < edits.length; i++) {
            edits[i] = new EditText(getContext());
            edits[i].setInputType(inputTypes[i]);
            edits[i].setText(values[i]);
            fields.addView(edits[i]);
        }
        new AlertDialog.Builder(getContext())
                .setTitle(titleId)
                .setView(fields)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    String[] texts = new String[edits.length];
                    for (int i = 0; i < edits.length; i++) {
                        String text = edits[i].getText().toString().trim();
                        // Text is trimmed, and an empty result becomes null, so "  " is passed on
                        // as null.
                        texts[i] = text.isEmpty() ? null : text;
                    }
                    // done writes the values before changed(null) asks for an estimate, so the
                    // request sees them. changed gets null because no requirement is involved.
                    // Cancel changes nothing.
                    done.accept(texts);
                    changed(null);
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
