/*
 * Lets the user browse directories, starting at the shared storage root, and returns the chosen
 * one. The field file holds the current directory. Tapping a row moves into that directory, and
 * Back moves to its parent. Each move replaces the adapter data with a fresh listing from getData.
 * The selected menu item returns the current directory's absolute path as the folder extra with
 * RESULT_OK.
 */
package works.tonny.mobile.common.widget;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.FileFilter;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

import works.tonny.mobile.common.AbstractActivity;
import works.tonny.mobile.common.Log;
import works.tonny.mobile.common.R;
import works.tonny.mobile.common.utils.DateUtils;

public class FolderPickerActivity extends AbstractActivity {

	RecyclerView mRecyclerView;
	private BaseRecyclerAdapter<FolderPickerActivity.Item> mAdapter;
	private File file;
	private File storageDirectory;
	TextView pathView;

	@Override
	protected void create() {
		setContentView(R.layout.activity_folder_picker);
		mRecyclerView = findViewById(R.id.recyclerView);
		pathView = findViewById(R.id.path);
		// Browsing starts at the shared storage's root, which the path line is shown relative to.
		storageDirectory = Environment.getExternalStorageDirectory();
		file = storageDirectory;
		mRecyclerView.setLayoutManager(new LinearLayoutManager(this) {
			@Override
			public RecyclerView.LayoutParams generateDefaultLayoutParams() {
				return new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			}
		});

		(mAdapter = new BaseRecyclerAdapter<FolderPickerActivity.Item>(this, null) {
			@Override
			public int getItemLayoutId(int viewType) {
				return R.layout.item_folderlist;
			}

			@Override
			public void bindData(RecyclerViewHolder holder, int position, FolderPickerActivity.Item item) {
				holder.setText(R.id.list_item_name, item.name);
				holder.setText(R.id.list_item_last_date, item.date);
			}
		}).setOnItemClickListener((view, position) -> {
			// The tapped row's directory becomes the current one and is listed again.
			file = mAdapter.getItem(position).file;
			mAdapter.setData(getData());
		});
		mRecyclerView.setAdapter(mAdapter);
		mAdapter.setData(getData());
	}

	protected List<Item> getData() {
		List<Item> list = new ArrayList<>();
		// create sets file and storageDirectory before the first listing.
		File file = this.file;
		pathView.setText(file.getAbsolutePath());
		Log.info(file);

		boolean hidden = getIntent().getBooleanExtra("hidden", false);
		// The same path id is then set, through activityHelper, to the path relative to the
		// storage root. For example, storage /storage/emulated/0 and current
		// /storage/emulated/0/DCIM give /DCIM, and the root itself gives an empty string.
		activityHelper.setText(R.id.path, StringUtils.substringAfter(file.getAbsolutePath(), storageDirectory.getAbsolutePath()));

		File[] files = file.listFiles(new FileFilter() {
			@Override
			public boolean accept(File pathname) {
				// Only directories are kept; hidden ones appear only when the intent's hidden
				// extra is true.
				return pathname.isDirectory() && (hidden || !pathname.isHidden());
			}
		});

		// listFiles returns null when the path is not a readable directory, which gives an empty
		// listing.
		if (files == null) return list;


		// Every entry here is a directory, so the order comes from the collator comparing names
		// under Chinese locale rules.
		Arrays.sort(files, new Comparator<File>() {
			@Override
			public int compare(File o1, File o2) {
				if (o1.isDirectory() && o2.isFile())
					return -1;
				if (o1.isFile() && o2.isDirectory())
					return 1;
				return Collator.getInstance(Locale.CHINA).compare(o1.getName(), o2.getName());
			}
		});
		for (File f : files) {
			FolderPickerActivity.Item item = new FolderPickerActivity.Item();
			item.name = f.getName();
			item.file = f;
			item.date = DateUtils.toString(new Date(f.lastModified()), "yyyy-MM-dd");
			list.add(item);
		}
		Log.info(list);
		return list;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.folder_picker, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		//noinspection SimplifiableIfStatement
		if (id == R.id.selected) {
			Intent intent = new Intent();
			// The current directory is returned, not a tapped row.
			intent.putExtra("folder", file.getAbsolutePath());
			setResult(Activity.RESULT_OK, intent);
			finish();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back climbs one level, even above the storage root, until the filesystem root "/".
			// There, the default Back handling runs.
			if (!file.getAbsolutePath().equals("") && !file.getAbsolutePath().equals("/")){
				file = file.getParentFile();
				mAdapter.setData(getData());
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	class Item {
		File file;
		String name;
		String date;
	}
}
