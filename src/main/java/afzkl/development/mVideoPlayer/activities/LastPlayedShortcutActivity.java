/*
 * Serves two launcher roles without showing a screen. When asked to create a shortcut it returns
 * one that points back at itself, and when launched any other way it resumes the most recently
 * played video. Either way it finishes at once in onCreate.
 */
package afzkl.development.mVideoPlayer.activities;

import afzkl.development.mVideoPlayer.database.VideoTable;
import afzkl.development.mVideoPlayer.pro.R;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.widget.Toast;

import java.util.ArrayList;

public class LastPlayedShortcutActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        String action = intent.getAction();
        if (Intent.ACTION_CREATE_SHORTCUT.equals(action)) {
            // Only sets the result, which the caller reads after finish.
            setupShortcut();
        } else {
            resumeLastVideo(this);
        }
        finish();
    }

    /**
     * Static so other screens can resume playback too; returns false and shows a toast when the
     * query finds no video.
     */
    public static boolean resumeLastVideo(Context context) {
        boolean started = true;

        VideoTable table = VideoTable.getInstance(context.getApplicationContext());
        Cursor cursor = table.queryLastPlayedVideo();
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();

            ArrayList<String> pathList = new ArrayList<String>();
            // Only the first row is used: the player gets a one-element path list and starts at
            // that row's resume_position.
            pathList.add(cursor.getString(cursor.getColumnIndex("path")));
            int resume = cursor.getInt(cursor.getColumnIndex("resume_position"));
            Intent play = new Intent(context, VideoPlayerActivity.class);
            play.putExtra(VideoPlayerActivity.INTENT_RESUME_FROM, resume);
            play.putExtra(VideoPlayerActivity.INTENT_VIDEO_PATHS, pathList);
            context.startActivity(play);
        } else {
            Toast.makeText(context, context.getString(R.string.last_played_no_video), Toast.LENGTH_LONG).show();
            started = false;
        }
        // Closed on both branches, including when the cursor is empty.
        if (cursor != null) {
            cursor.close();
        }

        return started;
    }

    private void setupShortcut() {
        Intent shortcutIntent = new Intent(Intent.ACTION_MAIN);
        // The shortcut targets this same class with ACTION_MAIN, so tapping it runs onCreate and
        // takes the resume branch.
        shortcutIntent.setClassName(this, getClass().getName());

        Intent resultIntent = new Intent();
        resultIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
        resultIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.last_played_activity_label));
        Intent.ShortcutIconResource iconResource = Intent.ShortcutIconResource.fromContext(this, R.drawable.ic_resume_last_video);
        resultIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);
        setResult(RESULT_OK, resultIntent);
    }
}
