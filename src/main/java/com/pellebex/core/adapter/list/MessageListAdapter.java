/*
 * Binds message models to rows that show an icon, the text and the delivery date. A tap starts the
 * detail screen with the message and the inbox flag. An unread inbox message also sends a
 * mark-read request, and the row changes only once the server confirms it.
 */
package com.pellebex.core.adapter.list;

import android.content.Intent;
import android.graphics.Typeface;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pellebex.R;
import com.pellebex.app.MessageDetailActivity;
import com.pellebex.app.utils.StringUtil;
import com.pellebex.core.interfaces.ResponseCallback;
import com.pellebex.core.models.BaseModel;
import com.pellebex.core.models.MessageModel;
import com.pellebex.infra.netio.DataRequest;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Inbox or sent messages. A tap opens the message; an unread inbox message is marked read on the
 * server and shown as read.
 */
public class MessageListAdapter extends BaseAdapter {

    private final FragmentActivity activity;
    private final ArrayList<MessageModel> messageModels;
    /**
     * Sent lists never send read requests; the flag also goes to the detail screen.
     */
    private final boolean isInbox;

    public MessageListAdapter(FragmentActivity activity, ArrayList<MessageModel> messageModels, boolean isInbox) {
        this.activity = activity;
        this.messageModels = messageModels;
        this.isInbox = isInbox;
    }

    @Override
    public int getCount() {
        return messageModels.size();
    }

    @Override
    public MessageModel getItem(int position) {
        return messageModels.get(position);
    }

    @Override
    public long getItemId(int position) {
        return messageModels.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView
                : activity.getLayoutInflater().inflate(R.layout.message_list_item, parent, false);
        final MessageModel messageModel = messageModels.get(position);
        ((ImageView) row.findViewById(R.id.message_icon)).setImageResource(messageModel.getMessageIcon());
        TextView text = row.findViewById(R.id.message_item_text);
        text.setText(messageModel.getText());
        // A null typeface keeps the view's font family and applies only the model's style.
        text.setTypeface(null, messageModel.getTextStyle());
        ((TextView) row.findViewById(R.id.message_item_date)).setText(
                StringUtil.getFormattedDateTime(messageModel.getDeliveredDate(), "MMM dd, yyyy | hh:mm a"));
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The read request and the screen change are not linked: the detail screen opens
                // at once, without waiting for the server.
                if (isInbox && !messageModel.isMessageRead()) {
                    markMessageRead(messageModel);
                }
                Intent intent = new Intent(activity, MessageDetailActivity.class);
                intent.putExtra("MESSAGE", messageModel);
                intent.putExtra("IS_INBOX_MESSAGE", isInbox);
                activity.startActivity(intent);
            }
        });
        return row;
    }

    private void markMessageRead(final MessageModel messageModel) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("Id", messageModel.getId());
        // DataRequest is handed the activity, a request type and the message id, and answers
        // through the callback.
        new DataRequest<>(activity, DataRequest.RequestType.MARK_MESSAGE_READ, params, new ResponseCallback<BaseModel>() {
            @Override
            public void onSuccess(BaseModel data) {
                // The model itself is updated, so the new icon and style take effect on the next
                // redraw and stay with the model.
                messageModel.setMessageRead(true);
                messageModel.setMessageIcon(R.drawable.message_read_icon);
                messageModel.setTextStyle(Typeface.NORMAL);
                // notifyDataSetChanged rebinds every visible row, including the tapped one.
                notifyDataSetChanged();
            }

            @Override
            public void onFailure(String message, Boolean showToast) {
            }
        });
    }
}
