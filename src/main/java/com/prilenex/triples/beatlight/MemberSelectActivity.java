package com.prilenex.triples.beatlight;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.prilenex.service.utils.LogHelper;
import com.prilenex.triples.MainActivity;
import com.prilenex.triples.MainApplication;
import com.prilenex.triples.R;
import com.prilenex.triples.classmodels.ThemeMemberList;

import java.util.ArrayList;

/**
 * Lists the artist's members (MainActivity.memberList) and lights the connected stick in the
 * chosen member's colour.
 */
public class MemberSelectActivity extends AppCompatActivity {
    /**
     * Tag passed to LogHelper for every log line from this screen.
     */
    private final String logTag = "MemberSelectActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.beatlight_activity_member_select);
        setTitle(R.string.beatlight_member_title);

        // memberList is a raw list of the server's members.
        @SuppressWarnings("unchecked")
        ArrayList<ThemeMemberList.Member> members = new ArrayList<>(MainActivity.memberList);
        // Built in the same order as members, so a clicked row's position indexes both lists.
        ArrayList<String> names = new ArrayList<>();
        for (ThemeMemberList.Member member : members) names.add(member.getName());

        ListView memberListView = findViewById(R.id.beatlight_member_list);
        memberListView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        // Indexes the copy taken above, so later changes to MainActivity.memberList cannot shift
        // which member a row maps to.
        memberListView.setOnItemClickListener((parent, view, position, id) -> applyMember(members.get(position)));
    }

    /**
     * Sends an effect colour frame as GameView composes them (command 0x11, two colour steps of
     * 0x0064), with the member colour in both steps.
     */
    private void applyMember(ThemeMemberList.Member member) {
        // Upper-cased so the frame's hex is uniform; colour "ff8800" gives
        // "11000000000000000000FF88000064FF88000064".
        String color = member.getColor().toUpperCase();
        String frame = "11000000000000000000" + color + "0064" + color + "0064";
        LogHelper.log(false, logTag, "applyMember", member.getName() + " " + frame);
        MainApplication.beatSyncServiceManager.sendCommand(frame);
        Toast.makeText(this, getString(R.string.beatlight_member_applied, member.getName()), Toast.LENGTH_SHORT).show();
        // One pick per visit: the screen closes right after sending.
        finish();
    }
}
