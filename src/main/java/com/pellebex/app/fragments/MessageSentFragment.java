/*
 * Shows sent messages for the stored VehicleId in the same layout as the inbox. onCreateView
 * fetches nothing. A fetch runs each time the page becomes visible after its view exists, and on
 * resume only when REFRESH_SENT_MESSAGE_LIST is set, which the fetch consumes. Every sent item
 * gets the read icon.
 */
package com.pellebex.app.fragments;

import android.app.ProgressDialog;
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

@SuppressWarnings("ALL")
public class MessageSentFragment  extends Fragment {
    public static final String ARG_PAGE = "ARG_PAGE";

    private FragmentActivity context;
    private View view;
    private int mPage;
    private ListView messageList;
    /**
     * Holds the spinner of the latest fetch; both callbacks dismiss whatever spinner this field
     * holds when they run.
     */
    private ProgressDialog progressDialog;
    /**
     * Set once the view exists and never cleared in this class, so every later visibility change
     * fetches.
     */
    private boolean isLoaded = false;

    public static MessageSentFragment newInstance(int page) {
        Bundle args = new Bundle();
        args.putInt(ARG_PAGE, page);
        MessageSentFragment fragment = new MessageSentFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPage = getArguments().getInt(ARG_PAGE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reuses the inbox layout, so message_list and no_message_layout refer to the same ids the
        // inbox uses.
        view = inflater.inflate(R.layout.fragment_message_inbox, container, false);
        messageList = view.findViewById(R.id.message_list);
        context = getActivity();
        isLoaded = true;
        return view;
    }

    @Override
    public void onResume() {
        // The flag is removed before fetching, so one set flag gives a single reload even if the
        // fetch then stops for lack of a connection.
        if (new PrefsConfig().getBooleanValue("REFRESH_SENT_MESSAGE_LIST")) {
            new PrefsConfig().remove("REFRESH_SENT_MESSAGE_LIST");
            getMessageList();
        }
        super.onResume();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Unlike the inbox, this refetches each time the page becomes visible, whatever the
        // refresh flag says.
        if (isVisibleToUser) {
            if (isLoaded) {
                getMessageList();
            }
        }
    }

    private void getMessageList() {
        // Offline, it returns before the spinner is created and leaves the current list untouched.
        if (!NetConnections.INSTANCE.isConnected(context)) {
            Toaster.showShortToast(getString(R.string.no_internet_connection));
            return;
        }

        HashMap dataMap = new HashMap();
        dataMap.put("VehicleId", new PrefsConfig().getLongValue("VehicleId"));


        progressDialog = ZDDriverApplication.Companion.getAppContext().createSpinner(context);
        progressDialog.show();

        new DataRequest(context, DataRequest.RequestType.GET_SENT_MESSAGE_LIST, dataMap, new ResponseCallback<MessageResponseModel>() {
            @Override
            public void onSuccess(MessageResponseModel response) {
                if (response.getMessages().size() > 0) {
                    view.findViewById(R.id.no_message_layout).setVisibility(View.INVISIBLE);
                    messageList.setVisibility(View.VISIBLE);
                } else {
                    messageList.setVisibility(View.INVISIBLE);
                    view.findViewById(R.id.no_message_layout).setVisibility(View.VISIBLE);
                }

                ArrayList<MessageModel> items = response.getMessages();
                for (MessageModel item : items) {
                    // Every sent item gets the read icon; no text style is set here, so each model
                    // keeps whatever style it carries.
                    item.setMessageIcon(R.drawable.message_read_icon);
                }

                // false is passed where the inbox passes true, which is the only adapter flag
                // difference between the two lists.
                MessageListAdapter adapter = new MessageListAdapter(context, items, false);
                messageList.setAdapter(adapter);
                progressDialog.dismiss();
            }

            @Override
            public void onFailure(String error, Boolean isServer) {
                Toaster.showLongToast(error);
                progressDialog.dismiss();
            }
        });
    }
}
