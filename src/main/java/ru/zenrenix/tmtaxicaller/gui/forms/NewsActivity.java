/*
 * Shows news fetched from NewsProvider as a list, with each item's header, creation date and body
 * placed in the row views of the news item layout.
 */
package ru.zenrenix.tmtaxicaller.gui.forms;

import android.os.Bundle;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.zenrenix.tmtaxicaller.R;
import ru.zenrenix.tmtaxicaller.api.ApiWrapper;
import ru.zenrenix.tmtaxicaller.wrap.NewsProvider;

public class NewsActivity extends TaxiCallerActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (!isFinishing()) {
			setContentView(R.layout.activity_news);
			setupList();
		}
	}

	private void setupList() {
		// The list is built inside the callback, so it stays empty until the news arrives; an
		// empty result sets an adapter with no rows.
		NewsProvider.instance(this).get(new NewsProvider.NewsListener() {
			@Override
			public void onNews(List<ApiWrapper.News> allNews) {
				// Keys and view ids pair up by position: header goes to headerText, date to
				// dateText, body to bodyText.
				String[] columns = new String[] { "header", "date", "body" };
				int[] views = new int[] { R.id.headerText, R.id.dateText, R.id.bodyText };
				ListView newsControl = (ListView) findViewById(R.id.newsListView);
				List<Map<String, String>> data = new ArrayList<Map<String, String>>();
				// Creation time is shown as two-digit day and month and a four-digit year, joined
				// by dots, formatted with the device's default locale.
				SimpleDateFormat dateFormatter = new SimpleDateFormat("dd.MM.yyyy");
				for (ApiWrapper.News news : allNews) {
					HashMap<String, String> newsItem = new HashMap<String, String>();
					newsItem.put("header", news.getHeader());
					newsItem.put("date", dateFormatter.format(news.getCreateTime()));
					newsItem.put("body", news.getBody());
					data.add(newsItem);
				}
				SimpleAdapter itemsAdapter = new SimpleAdapter(NewsActivity.this, data, R.layout.list_item_news, columns, views);
				newsControl.setAdapter(itemsAdapter);
			}
		});
	}

	@Override
	protected int getIgnoredMenuItemId() {
		return R.string.menuViewNews;
	}

	@Override
	public boolean isSupportingActivity() {
		return true;
	}

	@Override
	protected int getTitleId() {
		return R.string.title_activity_news;
	}

}
