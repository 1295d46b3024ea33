/*
 * Fetches the inbox messages for the stored VehicleId and shows them in a ListView, with unread
 * ones marked by their icon and bold text. Other code asks for a reload by setting
 * REFRESH_INBOX_MESSAGE_LIST. refreshList consumes that flag on resume, or when the page becomes
 * visible after its view has loaded. Each fetch checks connectivity first, then shows a spinner
 * until either callback runs.
 */
package com.pellebex.app.fragments;

import android.app.ProgressDialog;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.pellebex.R;
import com.pellebex.app.ZDDriverApplication;
import com.pellebex.app.utils.Toaster;
import com.pellebex.core.adapter.list.MessageListAdapter;
import com.pellebex.core.interfaces.ResponseCallback;
import com.pellebex.core.models.MessageModel;
import com.pellebex.core.models.response.MessageResponseModel;
import com.pellebex.infra.netio.DataRequest;
import com.pellebex.infra.prefs.PrefsConfig;
import com.pellebex.infra.utils.NetConnections;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Inbox list. It fetches on each view creation, then again only when the
 * REFRESH_INBOX_MESSAGE_LIST preference flag is set.
 */
@SuppressWarnings("ALL")
public class MessageInboxFragment extends Fragment {
    public static final String ARG_PAGE = "ARG_PAGE";

    private FragmentActivity context;
    private View view;
    private ListView messageList;
    /**
     * Guards setUserVisibleHint, which a pager can call before the view and context exist; true
     * only between a view's creation and its destruction.
     */
    private boolean isLoaded = false;

    public static MessageInboxFragment newInstance(int page) {
        Bundle args = new Bundle();
        args.putInt(ARG_PAGE, page);
        MessageInboxFragment fragment = new MessageInboxFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        isLoaded = false;
        super.onDestroyView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_message_inbox, container, false);
        messageList = view.findViewById(R.id.message_list);
        context = getActivity();

        // isLoaded is cleared when the view is destroyed, so a recreated view fetches the list
        // again.
        if (!isLoaded) {
            getMessageList();
            isLoaded = true;
        }

        return view;
    }

    @Override
    public void onResume() {
        // On resume a refetch happens only if the refresh flag is set; a plain resume reuses the
        // list already shown.
        refreshList();
        super.onResume();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            if (isLoaded) {
                refreshList();
            }
        }
    }

    private void refreshList() {
        if (new PrefsConfig().getBooleanValue("REFRESH_INBOX_MESSAGE_LIST")) {
            // The flag is removed before the request, so one set flag causes exactly one reload
            // attempt, even if the device is offline or the request fails.
            new PrefsConfig().remove("REFRESH_INBOX_MESSAGE_LIST");
            getMessageList();
        }
    }

    public void getMessageList() {
        // Offline, it returns before the spinner is created, so nothing needs dismissing.
        if (!NetConnections.INSTANCE.isConnected(context)) {
            Toaster.showShortToast(getString(R.string.no_internet_connection));
            return;
        }

        HashMap dataMap = new HashMap();
        // VehicleId is the only request parameter.
        dataMap.put("VehicleId", new PrefsConfig().getLongValue("VehicleId"));


        final ProgressDialog spinner = ZDDriverApplication.Companion.getAppContext().createSpinner(context);
        spinner.show();

        new DataRequest(context, DataRequest.RequestType.GET_MESSAGE_LIST, dataMap, new ResponseCallback<MessageResponseModel>() {
            @Override
            public void onSuccess(MessageResponseModel response) {
                // Shows either the list or the empty placeholder and hides the other.
                if (response.getMessages().size() > 0) {
                    view.findViewById(R.id.no_message_layout).setVisibility(View.INVISIBLE);
                    messageList.setVisibility(View.VISIBLE);
                } else {
                    messageList.setVisibility(View.INVISIBLE);
                    view.findViewById(R.id.no_message_layout).setVisibility(View.VISIBLE);
                }

                ArrayList<MessageModel> items = response.getMessages();
                for (MessageModel item : items) {
                    // Marks each model before it reaches the adapter: read gets the read icon and
                    // normal text, unread gets the unread icon and bold text.
                    if (item.isMessageRead()) {
                        item.setMessageIcon(R.drawable.message_read_icon);
                        item.setTextStyle(Typeface.NORMAL);
                    } else {
                        item.setMessageIcon(R.drawable.message_unread_icon);
                        item.setTextStyle(Typeface.BOLD);
                    }
                }


                // A new adapter on each success replaces the whole list; true is the flag that
                // sets this adapter apart from the sent list's.
                MessageListAdapter adapter = new MessageListAdapter(context, items, true);
                messageList.setAdapter(adapter);
                spinner.dismiss();
            }

            @Override
            public void onFailure(String error,Boolean isServer) {
                // On failure the previous list and its visibility stay as they were; the spinner
                // is dismissed on both paths.
                Toaster.showLongToast(error);
                spinner.dismiss();
            }
        });
    }
}
