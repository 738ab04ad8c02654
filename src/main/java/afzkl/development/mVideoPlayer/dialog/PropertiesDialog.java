/*
 * Shows a read-only properties dialog for one video file. The constructor inflates the layout,
 * finds every view and fills them all at once through loadData, so the data is gathered when the
 * dialog is built, not in onCreate. loadData reads the name, folder, size and modification time
 * from the file itself, the duration from the app's video table, and the MIME type from the
 * platform media store through getInfoFromMediaProvider. Any lookup that finds no row leaves a "no
 * info" string in its field. The only button dismisses the dialog in onClick.
 */
package afzkl.development.mVideoPlayer.dialog;

import afzkl.development.mVideoPlayer.database.VideoTable;
import afzkl.development.mVideoPlayer.pro.R;
import afzkl.development.mVideoPlayer.utils.ThumbUtils;
import afzkl.development.mVideoPlayer.utils.VideoFileUtils;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.text.SimpleDateFormat;

public class PropertiesDialog extends AlertDialog implements DialogInterface.OnClickListener {

	private TextView mNameView;
	private TextView mLocationView;
	private TextView mSizeView;
	private TextView mModifiedView;
	private TextView mDurationView;
	private TextView mMimeTypeView;
	private ImageView mThumbnailView;
	private View mDividerView;
	
	/**
	 * Set once in the constructor and then read by both lookups, which query by this exact path
	 * string.
	 */
	private String mFilePath = "";
	private Context mContext;
	private VideoTable mVideoTable;
	
	public PropertiesDialog(Context context, String path) {
		super(context);
		mVideoTable = VideoTable.getInstance(context);
		mFilePath = path;
		mContext = context;
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.dialog_properties, null);
		setView(layout);
		setButton(DialogInterface.BUTTON_POSITIVE, getContext().getString(R.string.button_close), this);
		setTitle(VideoFileUtils.getTitle(mFilePath, false));
		setIcon(android.R.drawable.ic_dialog_info);
		
		//Getting the views
		mNameView = (TextView) layout.findViewById(R.id.dialog_properties_textview_name);
		mLocationView = (TextView) layout.findViewById(R.id.dialog_properties_textview_location);
		mSizeView = (TextView) layout.findViewById(R.id.dialog_properties_textview_size);
		mModifiedView = (TextView) layout.findViewById(R.id.dialog_properties_textview_modified);
		mDurationView = (TextView) layout.findViewById(R.id.dialog_properties_textview_duration);
		mMimeTypeView = (TextView) layout.findViewById(R.id.dialog_properties_textview_type);
		mThumbnailView = (ImageView) layout.findViewById(R.id.dialog_properties_imageview_thumbnail);
		mDividerView = layout.findViewById(R.id.dialog_properties_view_divider);
		
		// Must come after every findViewById above, because loadData writes into each of these
		// fields.
		loadData(mFilePath);
	}

	@Override
	protected void onCreate(Bundle savedInstaceState) {
		super.onCreate(savedInstaceState);

	}
	
	private void loadData(String path){
		File video = new File(path);
		// The no-argument constructor uses the default pattern of the default locale, so the
		// modified date's format follows the device settings.
		SimpleDateFormat sdf = new SimpleDateFormat();
		Cursor c;
		// Loaded before the text fields; a null result hides both the thumbnail and its divider
		// further down.
		Bitmap thumbnail = ThumbUtils.loadVideoThumbnail(mFilePath, getContext().getApplicationContext());
		mNameView.setText(video.getName());
		mLocationView.setText(video.getParent());
		mSizeView.setText(VideoFileUtils.fileSizeToString(video.length()));
		mModifiedView.setText(sdf.format(video.lastModified()));
		// Placeholders are set first, so they stay in place whenever a cursor below is null or
		// empty.
		mDurationView.setText(R.string.dialog_properties_no_info);
		mMimeTypeView.setText(R.string.dialog_properties_no_info);
		c = mVideoTable.queryVideo(mFilePath);
		if(c != null && c.getCount() > 0){
			c.moveToFirst();
			// The stored duration is read as a long and narrowed to int before it is formatted.
			mDurationView.setText(VideoFileUtils.formatDuration((int) c.getLong(c.getColumnIndex("duration"))));
		}
		// The cursor is closed here because the variable is reused for the media store cursor
		// next.
		if(c != null)
			c.close();
		c = getInfoFromMediaProvider();
		if(c != null && c.getCount() > 0){
			c.moveToFirst();
			mMimeTypeView.setText(c.getString(c.getColumnIndex(MediaStore.Video.VideoColumns.MIME_TYPE)));
		}
		if(c != null)
			c.close();
		// Visibility is set in both branches, so the result never depends on what the layout
		// declares.
		if(thumbnail != null){
			mThumbnailView.setImageBitmap(thumbnail);
			mThumbnailView.setVisibility(View.VISIBLE);
			mDividerView.setVisibility(View.VISIBLE);
		}
		else{
			mThumbnailView.setVisibility(View.GONE);
			mDividerView.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Returns a cursor with at least one row, or null when neither volume has a match; the caller
	 * owns it and must close it.
	 */
	private Cursor getInfoFromMediaProvider(){
		String projection[] = {MediaStore.Video.VideoColumns._ID, MediaStore.Video.VideoColumns.DURATION, MediaStore.Video.VideoColumns.MIME_TYPE};
		ContentResolver resolver = mContext.getContentResolver();
		Cursor externalCursor = null;
		Cursor internalCursor = null;
		
		// Matches the DATA column, which holds the file path, against a bound argument, so
		// characters in the path are not read as SQL.
		String where = MediaStore.Video.VideoColumns.DATA + "=?";
		String[] whereArgs = {mFilePath};
		if (resolver != null)
	        externalCursor = resolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection, where , whereArgs, null);
		// The external volume is tried first; an empty external cursor is closed before the
		// internal volume is queried.
		if(externalCursor == null || externalCursor.getCount() <= 0){
			if(externalCursor != null)
				externalCursor.close();
			internalCursor = resolver.query(MediaStore.Video.Media.INTERNAL_CONTENT_URI, projection, where , whereArgs, null);
			if(internalCursor == null || internalCursor.getCount() <= 0){
				if(internalCursor != null)
					internalCursor.close();
				// Null tells loadData that neither store knows the file.
				externalCursor = null;
			}
			else{
				externalCursor = internalCursor;
			}
		}
		return externalCursor;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Only the positive button is registered, so this is the only case that needs handling.
		switch (which) {
		case BUTTON_POSITIVE:
			dialog.dismiss();
			break;
		}
	}

}
