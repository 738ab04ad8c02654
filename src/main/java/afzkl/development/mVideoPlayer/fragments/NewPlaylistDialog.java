/*
 * Dialog fragment that asks for a name for a new playlist and then adds a set of video paths to
 * it. newInstance packs the existing playlist names and the paths into the fragment arguments, and
 * onCreate reads them back together with the playlist table. onCreateDialog builds an alert dialog
 * prefilled with an unused name. A text watcher checks every edit against the existing names,
 * showing a message and disabling OK on a match. Pressing OK hands the typed name and the paths to
 * a background thread that calls insert once per path.
 */
package afzkl.development.mVideoPlayer.fragments;

import afzkl.development.mVideoPlayer.database.PlaylistTable;
import afzkl.development.mVideoPlayer.pro.R;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.apache.commons.lang.ArrayUtils;

public class NewPlaylistDialog extends DialogFragment {

    private PlaylistTable mPlaylistTable;
    private String[] mExistingPlaylists;
    private String[] mVideosToAdd;
    private EditText mInputField;
    private TextView mVerifyText;

    /**
     * Values go through the arguments Bundle so they are still there if the system recreates the
     * fragment; onCreate reads them back under the same two keys.
     */
    public static NewPlaylistDialog newInstance(String[] existingPlaylists, String[] videoPaths) {
        NewPlaylistDialog dialog = new NewPlaylistDialog();
        Bundle args = new Bundle();
        args.putStringArray("existing_playlists", existingPlaylists);
        args.putStringArray("paths", videoPaths);
        dialog.setArguments(args);
        return dialog;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPlaylistTable = PlaylistTable.getInstance(getActivity());
        Bundle args = getArguments();
        // Without arguments both arrays stay null; ArrayUtils.contains treats a null array as
        // holding nothing, so no typed name is then reported as taken.
        if (args != null) {
            mExistingPlaylists = args.getStringArray("existing_playlists");
            mVideosToAdd = args.getStringArray("paths");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.playlists_activity_dialog_title_new_playlist);
        View contentView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_new_playlist, null, false);
        mInputField = (EditText)contentView.findViewById(android.R.id.input);
        mVerifyText = (TextView)contentView.findViewById(android.R.id.message);
        builder.setView(contentView);
        // The default text is set before the text watcher is added below, so it never runs the
        // duplicate check; getDefaultPlaylistName already returns a name absent from the list.
        mInputField.setText(getDefaultPlaylistName());
        builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
            
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The insert runs on another thread, so this click returns at once and does not
                // wait for the rows to be stored.
                addToPlaylist(mInputField.getText().toString(), mVideosToAdd);
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(R.string.button_cancel, null);
        final AlertDialog newPlaylistDialog = builder.create();
        
        // The OK button is looked up inside the callback because an AlertDialog has no buttons
        // until it is shown; before that getButton returns null, hence the null checks.
        mInputField.addTextChangedListener(new TextWatcher() {  
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The match uses equals, so it is exact and case-sensitive: "Mix 1" and "mix 1"
                // count as different names.
                if (ArrayUtils.contains(mExistingPlaylists, s.toString())) {
                    mVerifyText.setVisibility(TextView.VISIBLE);
                    mVerifyText.setText("\"" + s.toString() + "\" " + getString(R.string.playlists_activity_dialog_info_alredy_exists));
                    Button b = newPlaylistDialog.getButton(Dialog.BUTTON_POSITIVE);
                    if (b != null) {
                        b.setEnabled(false);
                    }
                } else {
                    mVerifyText.setVisibility(TextView.GONE);
                    Button b = newPlaylistDialog.getButton(Dialog.BUTTON_POSITIVE);
                    if (b != null) {
                        b.setEnabled(true);
                    }
                }
            }
            
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) { }
            
            @Override
            public void afterTextChanged(Editable s) { }
        });
        
        return newPlaylistDialog;
    }
    
    private void addToPlaylist(final String playlistName, final String[] videoPaths) {
        
        // A new thread is started for each OK press; nothing here reports completion or failure
        // back to the screen.
        new Thread(new Runnable() {
            
            @Override
            public void run() {
                for (String videoPath : videoPaths) {
                    mPlaylistTable.insert(videoPath, playlistName);
                }
            }
        }).start();
    }
    
    /**
     * Appends a counter to the new-playlist title and tries 1, 2, 3 and so on until the result is
     * not in mExistingPlaylists. With existing names "T 1" and "T 2", where T is that title, it
     * builds "T 1", then "T 2", and returns "T 3".
     */
    private String getDefaultPlaylistName() {
        int i = 1;
        String newName = null;
        do {
            newName = getString(R.string.playlists_activity_dialog_title_new_playlist)+ " " + i;
            i++;
        } while (ArrayUtils.contains(mExistingPlaylists, newName));
        return newName;
    }
    
}
