/*
 * Shows a list of row maps as a table: each row is a LinearLayout, horizontal by default, with one
 * TextView per column name, filled from the row map under that name.
 */
package com.mirivio.android.providers;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mirivio.android.tw.R;

import java.util.List;
import java.util.Map;

public class TableDataAdapter extends BaseAdapter {
    private Context context;
    private List<? extends Map<String, String>> tableData;
    private List<String> columnNames;

    public TableDataAdapter(Context context, List<? extends Map<String, String>> data, List<String> columnNames) {
        this.context = context;
        this.tableData = data;
        this.columnNames = columnNames;
    }
    
    @Override
    public int getCount() {
        return tableData.size();
    }
    
    @Override
    public Map<String, String> getItem(int position) {
        return tableData.get(position);
    }
    
    @Override
    public long getItemId(int position) {
        return position;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Map<String, String> dataItem = getItem(position);
        
        // A recycled row keeps its TextViews, so new views are inflated only for columns the
        // reused layout lacks.
        LinearLayout layout = (LinearLayout) convertView;
        if (layout == null) {
            layout = new LinearLayout(context);
        }
        
        int columnCount = columnNames.size();
        for (int idx = 0; idx < columnCount; idx++) {
            TextView viewToUse = (TextView)layout.getChildAt(idx);
            if (viewToUse == null) {
                // Inflating with the layout as root appends the new entry as the last child, which
                // lands at idx because children are filled in order. The entry must be a TextView
                // for the cast.
                View.inflate(context, R.layout.db_table_list_row_entry, layout);
                viewToUse = (TextView)layout.getChildAt(idx);
            }
            String colName = columnNames.get(idx);
            // A column missing from the row map gets null text.
            String data = dataItem.get(colName);
            viewToUse.setText(data);
        }
        
        return layout;
    }
}
