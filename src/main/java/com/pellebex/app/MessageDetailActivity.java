/*
 * Shows one message, passed in the intent as the serializable "MESSAGE" extra, with its text and
 * delivered date. For inbox messages (IS_INBOX_MESSAGE) it either turns the message's
 * comma-separated option values into radio buttons, where checking one sends that option at once
 * through replyMessage, or shows an existing reply as a disabled entry. Everything is rebuilt in
 * onResume. A successful reply sets REFRESH_INBOX_MESSAGE_LIST and closes the screen.
 */
package com.pellebex.app;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pellebex.R;
import com.pellebex.app.utils.StringUtil;
import com.pellebex.app.utils.Toaster;
import com.pellebex.core.interfaces.ResponseCallback;
import com.pellebex.core.models.BaseModel;
import com.pellebex.core.models.MessageModel;
import com.pellebex.infra.netio.DataRequest;
import com.pellebex.infra.prefs.PrefsConfig;
import com.pellebex.infra.utils.NetConnections;

import java.util.HashMap;

public class MessageDetailActivity extends BaseActivity {

    private boolean isInboxList = false;
    private MessageModel messageModel;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_detail);

        activity = this;
    }

    @Override
    protected void onResume() {
        disableNavigationToggle();
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // The extras are read on every resume, and the MESSAGE extra must be present because its
        // text is read without a check.
        messageModel = (MessageModel) getIntent().getSerializableExtra("MESSAGE");
        isInboxList = getIntent().getBooleanExtra("IS_INBOX_MESSAGE",false);

        ((TextView)findViewById(R.id.message_text)).setText(messageModel.getText());

        ((TextView)findViewById(R.id.message_date)).setText(StringUtil.getFormattedDateTime(messageModel.getDeliveredDate(), "MMM dd, yyyy | hh:mm a"));

        // Messages opened from outside the inbox hide the whole reply area.
        if (!isInboxList){
            findViewById(R.id.reply_layout).setVisibility(View.GONE);
        }else {

            RadioGroup radioGroup = findViewById(R.id.reply_options_list);
            // Old children are cleared first, so a second onResume does not add the options twice.
            radioGroup.removeAllViews();

            if(messageModel.getReply() == null) {

                // The option string is split on commas. For example, "Yes,No" gives two buttons,
                // "Yes" and "No"; spaces after commas stay in the labels. An empty string gives
                // one button with an empty label.
                String[] list_of_option_value = messageModel.getOptionValue().split(",");
                for (String i : list_of_option_value) {
                    RadioButton radioButton = new RadioButton(activity);
                    radioButton.setText(i);
                    radioButton.setTextColor(getResources().getColor(R.color.black));
                    radioGroup.addView(radioButton);

                    radioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                            // only the newly selected option is sent as reply
                            if (!b) {
                                return;
                            }
                            String value = compoundButton.getText().toString();
                            // The button's own label is sent as the reply text.
                            replyMessage(value);
                        }
                    });
                }
            } else {
                // already answered: show the reply as a disabled entry without radio mark
                RadioButton replyTextView = new RadioButton(activity);
                // With no button drawable the radio circle is hidden. Because it is disabled, the
                // entry cannot be checked and reads as plain text, and the padding makes up for
                // the missing circle.
                replyTextView.setButtonDrawable(null);
                replyTextView.setEnabled(false);
                replyTextView.setTextColor(getResources().getColor(R.color.black));
                replyTextView.setPadding((int) getResources().getDimension(R.dimen._7sdp),0,0,0);
                replyTextView.setText(messageModel.getReply());
                radioGroup.addView(replyTextView);
                // The cast requires the radio group's parent to be a RelativeLayout. The negative
                // margins are set on the params object the group already holds.
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) radioGroup.getLayoutParams();
                params.setMargins(0,(int) getResources().getDimension(R.dimen._minus3sdp),0,(int) getResources().getDimension(R.dimen._minus3sdp));
            }
        }
        super.onResume();
    }

    /**
     * The reply carries the message's Id and the chosen option. When offline, only a toast appears
     * and the option stays checked. Tapping that same option again fires no change, but picking
     * another one sends again.
     */
    private void replyMessage(String value) {

        if (!NetConnections.INSTANCE.isConnected(activity)){
            Toaster.showShortToast(getString(R.string.no_internet_connection));
        } else {

            HashMap<String, Object> postData = new HashMap<>();
            postData.put("Id", messageModel.getId());
            postData.put("VehicleId", new PrefsConfig().getLongValue("VehicleId"));
            postData.put("Text", value);

            final ProgressDialog progressDialog = ZDDriverApplication.Companion.getAppContext().createSpinner(activity);
            progressDialog.show();

            new DataRequest<BaseModel>(activity, DataRequest.RequestType.REPLY_MESSAGE, postData, new ResponseCallback<BaseModel>() {
                @Override
                public void onSuccess(BaseModel baseModel) {
                    // The inbox flag is set so the inbox list reloads to show the new reply.
                    new PrefsConfig().setBooleanValue("REFRESH_INBOX_MESSAGE_LIST", true);
                    progressDialog.dismiss();
                    finish();
                }

                @Override
                public void onFailure(String message, Boolean connectionError) {
                    progressDialog.dismiss();
                    Toaster.showLongToast(message);
                }
            });
        }

    }
}
