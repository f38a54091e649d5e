/*
 * Shows one database table as a list, with the table name taken from the launching intent's
 * extras. Rows for Awards, Countable_Metric and Recommendations come from their own providers, and
 * some of their cells are rewritten in place. Epoch-millisecond cells become date strings, and ID
 * cells get an award name or content title appended. Any other name goes to a generic table dump.
 * The rows and columnNames go to TableDataAdapter, and pause and resume are reported to
 * SessionManager.
 */
package com.mirivio.android.providers;

import android.app.ListActivity;
import android.os.Bundle;

import com.garridex.readerlibrary.util.DateUtil;
import com.mirivio.android.content.Content;
import com.mirivio.android.providers.content.ContentDbProvider;
import com.mirivio.android.providers.content.SaxLiveContentProvider;
import com.mirivio.android.readinglife.awardsengine.AwardType;
import com.mirivio.android.readinglife.awardsengine.AwardsDbProvider;
import com.mirivio.android.readinglife.statsengine.StatsDbProvider;
import com.mirivio.android.tw.R;
import com.mirivio.android.util.SessionManager;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;

public class DebugDbTableListActivity extends ListActivity {
	// table to be displayed is passed in the intent
	private final static String TABLE_NAME_KEY = "TABLE_NAME_KEY";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.db_table_list_layout);

		// If the extra is missing, this is null, none of the named branches match, and the null
		// name goes to debugGetTableData.
		String tableName = getIntent().getStringExtra(TABLE_NAME_KEY);
		// The list is passed empty to the provider call and then handed to the adapter together
		// with the rows.
		List<String> columnNames = new ArrayList<String>();
		List<? extends Map<String, String>> tableData;

		if ("Awards".equals(tableName)) {
			tableData = new AwardsDbProvider(this).getAwardsTableData(columnNames);
			convertLongToDateString(tableData, new String[] {"DateEarned"});
			appendAwardNameToAchievementId(tableData);
		} else if ("Countable_Metric".equals(tableName)) {
			tableData = new StatsDbProvider(this).getCountableMetrics(columnNames);
			convertLongToDateString(tableData, new String[] {"FirstOccurrence", "LastOccurrence"});
			appendTitleToContentId(tableData, "ContentID");
		} else if ("Recommendations".equals(tableName)) {
			tableData = new ContentDbProvider(this).getRecommendationsTableData(columnNames);
			appendTitleToContentId(tableData, "RelatedVolumeID");
		} else {
			tableData = new ContentDbProvider(this).debugGetTableData(tableName, columnNames, null);
		}

		TableDataAdapter listAdapter = new TableDataAdapter(this, tableData, columnNames);
		setListAdapter(listAdapter);
	}

	private void convertLongToDateString(List<? extends Map<String, String>> tableData, String[] columnsToConvert) {
		// One calendar is reused for every cell, because setTimeInMillis fully overwrites its
		// time.
		GregorianCalendar calendar = DateUtil.getDeviceCalendar();

		// the first row is skipped
		for (int r = 1; r < tableData.size(); r++) {
			Map<String, String> row = tableData.get(r);
			for (int c = 0; c < columnsToConvert.length; c++) {
				try {
					String key = columnsToConvert[c];
					// Long.parseLong also throws NumberFormatException on a null cell, so missing
					// or non-numeric cells are left as they are.
					long dateValue = Long.parseLong(row.get(key));
					calendar.setTimeInMillis(dateValue);
					String dateString = DateUtil.getDateString(calendar, false);
					row.put(key, dateString);
				} catch (NumberFormatException e) {
					// ignore, column value is not parseable long
				}
			}
		}
	}

	private void appendAwardNameToAchievementId(List<? extends Map<String, String>> tableData) {
		// The loop starts at 1, as in the other helpers, so row 0 is left unchanged.
		for (int r = 1; r < tableData.size(); r++) {
			Map<String, String> row = tableData.get(r);
			String achievementId = row.get("AchievementID");
			AwardType award = AwardType.fromAchievementId(achievementId);
			row.put("AchievementID", achievementId + " (" + getString(award.getNameId()) + ")");
		}
	}

	private void appendTitleToContentId(List<? extends Map<String, String>> tableData, String columnName) {
		for (int r = 1; r < tableData.size(); r++) {
			Map<String, String> row = tableData.get(r);
			String contentId = row.get(columnName);
			// Null cells are skipped. A content ID that has no local copy becomes, for example,
			// "id (n/a)".
			if (contentId != null) {
				// Only local content is looked up here.
				Content content = SaxLiveContentProvider.getInstance().getLocalContent(contentId);
				String title = (content != null) ? content.getTitle() : "n/a";
				row.put(columnName, contentId + " (" + title + ")");
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		SessionManager.getInstance().trackActivityPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		SessionManager.getInstance().trackActivityResume(this);
	}

}
