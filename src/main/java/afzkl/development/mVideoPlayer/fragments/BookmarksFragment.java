/*
 * Bookmarks are read once in onCreate into mBookmarks, which the adapter shows directly. Every add
 * or delete changes that list, then save sorts it and rewrites the file before the adapter
 * refreshes, so row indices always match the saved order. The fragment handles clicks from both
 * the add button and each row's delete button, telling them apart by the row's Integer tag. Taps
 * on a row are ignored until a listener is set.
 */
package afzkl.development.mVideoPlayer.fragments;

import afzkl.development.mVideoPlayer.pro.R;
import afzkl.development.mVideoPlayer.utils.VideoFileUtils;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Panel listing the bookmarks of a video (arguments "path" and "position", the position in ms a new
 * bookmark gets). A tap on one tells the listener its position; one can be added with an optional
 * label, and deleted. They are kept beside the video in "<base name>.bookmarks", one a line as
 * "position<TAB>label", in order of position; the file goes when the last bookmark does.
 */
public class BookmarksFragment extends Fragment implements View.OnClickListener,
		AdapterView.OnItemClickListener {

	public interface OnBookmarkSelectedListener {
		void onBookmarkSelected(int position);
	}

	private static class Bookmark {
		int position;
		String label;
	}

	/**
	 * May stay null; row taps then do nothing.
	 */
	private OnBookmarkSelectedListener mListener;
	private String mPath;
	/**
	 * Position in ms that a newly added bookmark gets; fixed for the fragment's lifetime.
	 */
	private int mPosition;
	private ArrayList<Bookmark> mBookmarks = new ArrayList<Bookmark>();
	private BookmarkAdapter mAdapter = new BookmarkAdapter();
	private EditText mLabel;

	public void setOnBookmarkSelectedListener(OnBookmarkSelectedListener listener) {
		mListener = listener;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mPath = getArguments().getString("path");
		mPosition = getArguments().getInt("position");
		// Loading here, before any view exists, lets the adapter already hold the list when
		// onCreateView attaches it.
		load();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View fragView = inflater.inflate(R.layout.fragment_bookmarks, container, false);

		// Consuming every touch stops taps on the panel's empty areas from reaching the views
		// beneath it.
		fragView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) fragView.getLayoutParams();
		// Moves the panel down by the action bar's height so the bar does not cover it.
		params.topMargin = getActivity().getActionBar().getHeight();
		fragView.setLayoutParams(params);

		ListView list = (ListView) fragView.findViewById(android.R.id.list);
		list.setAdapter(mAdapter);
		list.setOnItemClickListener(this);
		((TextView) fragView.findViewById(android.R.id.text1)).setText(getString(R.string.bookmarks_fragment_text_time_position)
				+ " " + VideoFileUtils.formatDuration(mPosition));
		mLabel = (EditText) fragView.findViewById(android.R.id.input);
		fragView.findViewById(android.R.id.button1).setOnClickListener(this);
		return fragView;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (mListener != null) {
			// The list's rows are in mBookmarks order, so the row position indexes the list
			// directly.
			mListener.onBookmarkSelected(mBookmarks.get(position).position);
		}
	}

	/** The add button of the panel, or the delete button of a row (tagged with its index). */
	@Override
	public void onClick(View v) {
		if (v.getTag() instanceof Integer) {
			// Unboxing to int calls remove(int index); passing the Integer would call
			// remove(Object) and match no Bookmark.
			mBookmarks.remove((int) (Integer) v.getTag());
		} else {
			Bookmark b = new Bookmark();
			b.position = mPosition;
			// An empty label is kept as "" and written as "position<TAB>".
			b.label = mLabel.getText().toString().trim();
			mBookmarks.add(b);
			mLabel.setText("");
		}
		// save sorts first, so a new bookmark moves to its place by position before the list
		// redraws.
		save();
		mAdapter.notifyDataSetChanged();
	}

	private void load() {
		mBookmarks.clear();
		// A null file means there is nothing to read and the list stays empty.
		File file = VideoFileUtils.getBookmarkFile(mPath);
		if (file != null) {
			try {
				for (String line : FileUtils.readLines(file, "UTF-8")) {
					// The limit of 2 keeps any further tabs inside the label.
					String[] parts = line.split("\t", 2);
					try {
						Bookmark b = new Bookmark();
						// Lines that are not a number before the tab, blank lines included, throw
						// here and are skipped.
						b.position = Integer.parseInt(parts[0].trim());
						b.label = parts.length > 1 ? parts[1] : "";
						mBookmarks.add(b);
					} catch (NumberFormatException e) {
						// Not a bookmark line.
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		sort();
	}

	private void save() {
		sort();
		// The file sits beside the video, e.g. /v/Film.mkv gives /v/Film.bookmarks.
		File file = new File(new File(mPath).getParentFile(), FilenameUtils.getBaseName(mPath) + ".bookmarks");
		try {
			if (mBookmarks.isEmpty()) {
				// Deletion failing is not reported; it returns false rather than throwing.
				file.delete();
			} else {
				List<String> lines = new ArrayList<String>();
				for (Bookmark b : mBookmarks) {
					lines.add(b.position + "\t" + b.label);
				}
				FileUtils.writeLines(file, "UTF-8", lines);
			}
		} catch (IOException e) {
			// The video's folder cannot be written (or the video is a stream).
			e.printStackTrace();
		}
	}

	private void sort() {
		Collections.sort(mBookmarks, new Comparator<Bookmark>() {
			@Override
			public int compare(Bookmark a, Bookmark b) {
				// Comparing instead of subtracting cannot overflow. Collections.sort is stable, so
				// bookmarks at the same position keep the order they were added in.
				return a.position < b.position ? -1 : (a.position == b.position ? 0 : 1);
			}
		});
	}

	private class BookmarkAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mBookmarks.size();
		}

		@Override
		public Object getItem(int position) {
			return mBookmarks.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_bookmarks, parent, false);
			}
			Bookmark b = mBookmarks.get(position);
			((TextView) convertView.findViewById(android.R.id.text1)).setText(VideoFileUtils.formatDuration(b.position));
			((TextView) convertView.findViewById(android.R.id.text2)).setText(b.label);
			View delete = convertView.findViewById(android.R.id.button1);
			// Tags are refreshed on each bind, because a recycled view may still carry another
			// row's index.
			delete.setTag(position);
			delete.setOnClickListener(BookmarksFragment.this);
			return convertView;
		}
	}
}
