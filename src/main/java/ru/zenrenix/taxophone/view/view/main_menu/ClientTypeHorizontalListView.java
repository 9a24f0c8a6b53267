/*
 * Horizontal, scrollable list of client profiles from ClientManager that lets the user switch the
 * current client. getClientInfoList builds every displayed list: a sorted copy of the manager's
 * clients plus, in some family cases, one extra item from ClientInfoFactory. The constructor opens
 * a subscription to client updates that refreshes the list on the main thread until unsubscribe is
 * called. Clicks pass only while selectable is true and are handled after a 100 ms delay. A
 * handled click is either reported to the listener as a special item or becomes a client switch
 * that updates the payment type, crew types and analytics.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;

import analytics.Analytics;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import auth.AuthManager;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfoFactory;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;
import ru.zenrenix.taxophone.view.adapters.ClientTypeAdapter;
import ru.zenrenix.taxophone.view.adapters.CustomLayoutManager;
import ru.zenrenix.taxophone.view.view.base.BaseView;

import clients.ClientManager;

import payment.PaymentManager;

import config.AppConfig;

import crewtypes.CrewTypeManager;

import errors.ErrorHandlers;

public class ClientTypeHorizontalListView extends BaseView {
    public interface ClientTypeListener {
        void onClientChanged();

        void onSpecialSelected();

        void onTouchDown();

        void onTouchUp();
    }

    private RecyclerView recyclerView;
    private ClientTypeAdapter adapter;
    private Disposable subscription;
    private ClientTypeListener listener;
    /**
     * Gates clicks and touches, and also sets the dimmed alpha in setSelectable.
     */
    private boolean selectable;

    public ClientTypeHorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public void unsubscribe() {
        // Calls dispose() and drops the reference only when isDisposed() is false. Otherwise the
        // field is kept.
        if (subscription != null && !subscription.isDisposed()) {
            subscription.dispose();
            subscription = null;
        }
    }

    public void setListener(ClientTypeListener listener) {
        this.listener = listener;
    }

    /**
     * Appends at most one extra item, and only to a non-empty list while a client is selected; the
     * list passed in is changed in place.
     */
    private List<ClientInfo> appendAdditionalItem(List<ClientInfo> list, ClientInfo selectedClient) {
        if (list != null && !list.isEmpty()) {
            if (selectedClient != null) {
                ClientInfo additionalItem = getAdditionalItem();
                if (additionalItem != null) {
                    list.add(additionalItem);
                }
            }
        }
        return list;
    }

    private void updatePaymentOptions(int position, List<ClientInfo> list) {
        // Requires a current client in ClientManager. The item at position supplies the id whose
        // stored payment type, if non-empty, is copied into the shared payment options.
        if (ClientManager.getInstance().getClientInfo() != null) {
            if (list != null && list.size() >= position) {
                ClientInfo clientInfo = list.get(position);
                if (clientInfo == null) {
                    return;
                }

                String paymentByCard = PaymentManager.getInstance().getClientPaymentType(clientInfo.getId());
                if (!TextUtils.isEmpty(paymentByCard)) {
                    PaymentOptions options = PaymentManager.getInstance().getPaymentOptions();
                    if (options != null) {
                        options.setPaymentType(paymentByCard);
                    }
                }
            }
        }
    }

    private void selectClient(int position) {
        ClientManager clientManager = ClientManager.getInstance();
        // Reads a fresh list rather than the one captured at click time.
        ClientInfo selectedClient = (ClientInfo) getClientInfoList().get(position);
        ClientInfo currentClient = ClientManager.getInstance().getClientInfo();
        // Nothing happens when either client is null or the chosen client equals the current one,
        // so tapping the selected item neither reloads nor logs.
        if (selectedClient != null && currentClient != null && !currentClient.equals(selectedClient)) {
            clientManager.setSelectedClient(selectedClient);
            // Crew types are reloaded right after the selected client changes.
            CrewTypeManager.getInstance().reload();
            adapter.notifyDataSetChanged();
            if (AppConfig.getInstance().isArrivalHidden()) {
                AppConfig.getInstance().resetArrivalHidden();
            }
            recyclerView.scrollToPosition(getPositionOfSelectedClientInfo());
            if (listener != null) {
                listener.onClientChanged();
            }
            notifyUserChanged();
        }
    }

    private void notifySpecialSelected() {
        if (listener != null) {
            listener.onSpecialSelected();
        }
    }

    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_client_type_horizontal_list_view, this, true);
        recyclerView = findViewById(R.id.recycler);
        // Order matters: the adapter must exist before setupLayoutManager attaches it, and the
        // subscription starts last so that refresh finds both ready.
        recyclerView.addOnItemTouchListener(getOnItemTouchListener());
        setupAdapter();
        setupLayoutManager();
        subscribeToClientUpdates();
    }

    private void setupLayoutManager() {
        CustomLayoutManager layoutManager = new CustomLayoutManager(getContext(), RecyclerView.HORIZONTAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        // Returning true consumes the touch, so while the list is not selectable it does not
        // scroll.
        recyclerView.setOnTouchListener((v, event) -> isTouchAllowed(v, event));
    }

    private void setupAdapter() {
        adapter = new ClientTypeAdapter();
        adapter.setClients(getClientInfoList());
        adapter.setOnItemClickListener(position -> onItemClick(position));
    }

    private boolean isSpecialItem(int position, List<ClientInfo> list) {
        ClientInfo selectedClient = ClientManager.getInstance().getClientInfo();
        ClientInfo activeClient = ClientManager.getInstance().getActiveClient();
        // The bounds and family checks apply only when there is no active client. Items whose id
        // is -100 or -200 count as special.
        if ((activeClient == null) && ((selectedClient == null) || !selectedClient.isFamilyAllowed() || list == null || list.size() < position)) {
            return false;
        }
        ClientInfo clientInfo = list.get(position);
        if (clientInfo == null) {
            return false;
        }
        return clientInfo.getId() == -100 || clientInfo.getId() == -200;
    }

    private ClientInfo getAdditionalItem() {
        // The primary item takes precedence over the secondary one, and neither is offered while
        // selection is locked.
        if (needsPrimaryAdditionalItem() && !isClientSelectionLocked()) {
            return ClientInfoFactory.createPrimaryItem();
        }
        if (needsSecondaryAdditionalItem() && !isClientSelectionLocked()) {
            return ClientInfoFactory.createSecondaryItem();
        }
        return null;
    }

    private List<ClientInfo> getClientInfoList() {
        List<ClientInfo> clients = ClientManager.getInstance().getClients();
        // A copy is sorted so the manager's own list keeps its order.
        List<ClientInfo> sortedClients = new ArrayList<>(clients);
        ClientInfo selectedClient = ClientManager.getInstance().getClientInfo();
        Collections.sort(sortedClients, ClientManager.getInstance().getComparator());
        return appendAdditionalItem(sortedClients, selectedClient);
    }

    private RecyclerView.SimpleOnItemTouchListener getOnItemTouchListener() {
        return new RecyclerView.SimpleOnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
                int action = e.getAction();
                if (action == MotionEvent.ACTION_DOWN) {
                    if (listener != null) {
                        listener.onTouchDown();
                    }
                } else if (action == MotionEvent.ACTION_UP) {
                    if (listener != null) {
                        listener.onTouchUp();
                    }
                }
                // Down and up events are only reported; the default result leaves the event to the
                // list.
                return super.onInterceptTouchEvent(rv, e);
            }
        };
    }

    /**
     * Linear search by equals. It returns 0 when the list, the selected client or a match is
     * missing, so scrolling falls back to the first item.
     */
    private int getPositionOfSelectedClientInfo() {
        List<ClientInfo> list = getClientInfoList();
        if (list == null) {
            return 0;
        }
        ClientInfo selectedClient = ClientManager.getInstance().getClientInfo();
        if (selectedClient == null) {
            return 0;
        }
        for (int i = 0, size = list.size(); i < size; i++) {
            ClientInfo clientInfo = list.get(i);
            if (clientInfo != null && clientInfo.equals(selectedClient)) {
                return i;
            }
        }
        return 0;
    }

    private boolean needsPrimaryAdditionalItem() {
        ClientInfo selectedClient = ClientManager.getInstance().getClientInfo();
        // A selected client who is a family member, or who is not allowed a family, never gets the
        // primary item. Otherwise the primary item is needed when the selected or the active
        // client may have a family but has none.
        if (selectedClient != null && (selectedClient.isFamilyMember() || !selectedClient.isFamilyAllowed())) {
            return false;
        }
        ClientInfo activeClient = ClientManager.getInstance().getActiveClient();
        return ((selectedClient != null && selectedClient.isFamilyAllowed() && !selectedClient.hasFamily())
                || (activeClient != null && activeClient.isFamilyAllowed() && !activeClient.hasFamily()));
    }

    private boolean needsSecondaryAdditionalItem() {
        ClientInfo selectedClient = ClientManager.getInstance().getClientInfo();
        // Uses the same gate as the primary check. The secondary item is needed when the selected
        // client has a family and is the only client in the manager's unsorted list, or when the
        // active client has a family.
        if (selectedClient != null && (selectedClient.isFamilyMember() || !selectedClient.isFamilyAllowed())) {
            return false;
        }
        List<ClientInfo> list = ClientManager.getInstance().getClients();
        ClientInfo activeClient = ClientManager.getInstance().getActiveClient();
        return ((selectedClient != null
                && selectedClient.isFamilyAllowed()
                && list != null
                && list.size() == 1
                && selectedClient.hasFamily())
                || (activeClient != null
                && activeClient.isFamilyAllowed()
                && activeClient.hasFamily()));
    }

    private boolean isTouchAllowed(View v, MotionEvent event) {
        return !selectable;
    }

    private void handleItemSelected(int position, List<ClientInfo> list) {
        updatePaymentOptions(position, list);
        if (isSpecialItem(position, getClientInfoList())) {
            notifySpecialSelected();
            notifyFamilyOpened();
        } else {
            selectClient(position);
        }
    }

    private void onItemClick(int position) {
        if (selectable) {
            List<ClientInfo> list = getClientInfoList();
            // The list is captured now but handled 100 ms later on the main thread; only
            // updatePaymentOptions uses the captured copy.
            new Handler(Looper.getMainLooper()).postDelayed(() -> handleItemSelected(position, list), 100);
        }
    }

    private void onClientInfoLoaded(ClientInfo clientInfo) throws Exception {
        refresh();
    }

    private static void logError(Throwable throwable) throws Exception {
        ErrorHandlers.getInstance().handle(throwable);
    }

    private void notifyUserChanged() {
        Analytics.getInstance().logEvent("on_user_change", new Bundle());
    }

    private void notifyFamilyOpened() {
        Analytics.getInstance().logEvent("on_family_open", new Bundle());
    }

    private void subscribeToClientUpdates() {
        // Each emission triggers a full refresh on the main thread, and errors go to
        // ErrorHandlers. The returned disposable is released in unsubscribe.
        subscription = ClientManager.getInstance().getClientInfoObservable()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        clientInfo -> onClientInfoLoaded(clientInfo),
                        throwable -> logError(throwable));
    }

    protected boolean isClientSelectionLocked() {
        final ClientInfo selectedClient = ClientManager.getInstance().getClientInfo();
        final PaymentManager paymentManager = PaymentManager.getInstance();
        // Locked when there is no selected client, or when family creation is not allowed and
        // family payment is either disabled or blocked.
        return selectedClient == null
                || (!selectedClient.isFamilyCreationAllowed() && (!paymentManager.isFamilyPaymentEnabled() || paymentManager.isFamilyPaymentBlocked()));
    }

    @Override
    protected void refresh() {
        adapter.setClients(getClientInfoList());
        adapter.notifyDataSetChanged();
        recyclerView.scrollToPosition(getPositionOfSelectedClientInfo());
    }

    public void setSelectable(boolean selectable) {
        this.selectable = selectable;
        // A list that is not selectable is drawn at 55% opacity.
        setAlpha(selectable ? 1f : 0.55f);
    }
}
