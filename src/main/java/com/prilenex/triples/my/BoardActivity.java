/*
 * Fills a list from Intent extras: the type and title go into two text views, then every FAQ entry
 * and every notice found under their keys becomes an inflated row of title, date and content. Both
 * list extras are optional; when both are present the FAQ rows come first.
 */
package com.prilenex.triples.my;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.prilenex.service.utils.LogHelper;
import com.prilenex.triples.R;
import com.prilenex.triples.classmodels.HelpInfo;
import com.prilenex.triples.classmodels.NoticeInfo;

import java.util.ArrayList;

/** Lists the notices or the FAQ that MainActivity hands over: type, title, then each item. */
public class BoardActivity extends AppCompatActivity {
    private final String logTag = "BoardActivity";
    private LinearLayout itemLayout;

    /**
     * The serializable extras come back untyped, so the ArrayList casts are unchecked; a wrong
     * element type fails only when the loop casts that element.
     */
    @Override
    @SuppressWarnings("unchecked")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_activity_board);
        String type = getIntent().getStringExtra("EXTRA_KEY_DATA_BOARD_TYPE");
        LogHelper.log(false, logTag, "onCreate", type);
        ((TextView) findViewById(R.id.main_board_type)).setText(type);
        ((TextView) findViewById(R.id.main_board_title)).setText(getIntent().getStringExtra("EXTRA_KEY_DATA_BOARD_TITLE"));
        itemLayout = findViewById(R.id.main_board_items);

        ArrayList<HelpInfo> helpList = (ArrayList<HelpInfo>) getIntent().getSerializableExtra("EXTRA_KEY_DATA_HELP");
        if (helpList != null) for (HelpInfo item : helpList) addItem(item.getTitle(), item.getDate(), item.getContent());
        ArrayList<NoticeInfo> noticeList = (ArrayList<NoticeInfo>) getIntent().getSerializableExtra("EXTRA_KEY_DATA_NOTICE");
        if (noticeList != null) for (NoticeInfo item : noticeList) addItem(item.getTitle(), item.getDate(), item.getContent());
    }

    private void addItem(String title, String date, String content) {
        // Inflated with the parent for its layout params but attachToRoot false, then added
        // explicitly below.
        View row = getLayoutInflater().inflate(R.layout.main_item_board, itemLayout, false);
        ((TextView) row.findViewById(R.id.main_board_item_title)).setText(title);
        ((TextView) row.findViewById(R.id.main_board_item_date)).setText(date);
        ((TextView) row.findViewById(R.id.main_board_item_content)).setText(content);
        itemLayout.addView(row);
    }
}
