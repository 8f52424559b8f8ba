/*
 * Stand-in for the LiveChat in-app chat window, which no registry serves: not the real library;
 * a view built in code that lists the visitor's own messages, kept in memory, and connects to
 * nothing.
 */
package com.livechatinc.inappchat;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * Messages sit in one static list, so every instance and every recreated view shows the same texts
 * until the process ends; the licence and group arguments are stored and never read.
 */
public class ChatWindowSupportFragment extends Fragment {

    private static final ArrayList<String> sMessages = new ArrayList<String>();

    public static ChatWindowSupportFragment newInstance(long licenceId, int groupId) {
        Bundle args = new Bundle();
        args.putLong("licence_id", licenceId);
        args.putInt("group_id", groupId);
        ChatWindowSupportFragment fragment = new ChatWindowSupportFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, sMessages);
        ListView list = new ListView(getActivity());
        list.setAdapter(adapter);
        layout.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        LinearLayout bar = new LinearLayout(getActivity());
        final EditText input = new EditText(getActivity());
        bar.addView(input, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        Button send = new Button(getActivity());
        send.setText("Send");
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (input.getText().length() > 0) {
                    adapter.add(input.getText().toString());
                    input.setText("");
                }
            }
        });
        bar.addView(send);
        layout.addView(bar);
        return layout;
    }
}
