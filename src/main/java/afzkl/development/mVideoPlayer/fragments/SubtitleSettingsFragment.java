/*
 * Edits subtitle appearance (font, size, text colour, shadow, border, border thickness, border
 * colour and bottom position) and previews each change on the host player's SubtitleView as it
 * happens. onCreateView builds and wires the widgets, and onActivityCreated then fills fields and
 * widgets from the default SharedPreferences, so loading finds the widgets in place. Every edit is
 * put into one editor kept for the fragment's life, and commit in onPause writes it out. A
 * ViewSwitcher flips between the settings page and a colour picker, and adjustColorForId remembers
 * which colour the picker is editing so that picker drags, OK and Cancel reach the right target.
 */
package afzkl.development.mVideoPlayer.fragments;

import afzkl.development.libmedia.subtitle.SubtitleView;
import afzkl.development.libmedia.subtitle.font.Font;
import afzkl.development.libmedia.subtitle.font.FontSpinnerAdapter;
import afzkl.development.libmedia.subtitle.font.FontUtils;
import afzkl.development.mVideoPlayer.activities.VideoPlayerActivity;
import afzkl.development.mVideoPlayer.pro.R;
import afzkl.development.mVideoPlayer.views.ColorPanelView;
import afzkl.development.mVideoPlayer.views.ColorPickerView;

import android.app.Fragment;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.ViewSwitcher;

public class SubtitleSettingsFragment extends Fragment implements View.OnClickListener,
        SeekBar.OnSeekBarChangeListener, CompoundButton.OnCheckedChangeListener,
        ColorPickerView.OnColorChangedListener {

    SharedPreferences mPreferences;
    /**
     * Opened once in onCreate; puts from all handlers pile up in this editor until onPause commits
     * them.
     */
    SharedPreferences.Editor mPreferenceEditor;

    private static final int SUBTITLE_MAX_SIZE = 50;
    /**
     * The size seek bar's progress is offset by this minimum, so progress 0 means size 12.
     */
    private static final int SUBTITLE_MIN_SIZE = 12;

    /**
     * Id of the swatch whose colour the picker is editing, or -1 when the picker is closed;
     * onColorChanged, OK and Cancel all branch on it.
     */
    int adjustColorForId = -1;

    ViewSwitcher mViewSwitcher;

    String subtitleFont = null;
    String subtitleFontFolder = null;
    Spinner mSelectFont;

    int subtitleSize = 17;
    SeekBar mSubtitleSize;

    int subtitleColor = Color.WHITE;
    ColorPanelView mSubtitleColor;

    boolean subtitleShadow = true;
    CheckBox mShadowEnabled;

    boolean subtitleBorder = true;
    CheckBox mBorderEnabled;
   
    int borderThickness = 40;
    SeekBar mBorderThickness;

    int borderColor = Color.BLACK;
    ColorPanelView mBorderColor;

    int subtitleLocation = 40;
    SeekBar mSubtitleLocation;

    ColorPickerView mColorPickerView;
    Button mOkButton;
    Button mCancelButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        mPreferenceEditor = mPreferences.edit();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        loadPreferences();
    }

    /**
     * Needs the widgets from onCreateView, which is why it runs from onActivityCreated. Fields
     * take stored values or defaults, and the widgets are then set to match.
     */
    private void loadPreferences() {
        subtitleFont = mPreferences.getString("video_player_subtitle_font", null);
        subtitleFontFolder = mPreferences.getString("video_player_font_folder", null);
        // Default size is 17 on mobile layouts and 35 otherwise, as in the player.
        subtitleSize = mPreferences.getInt("video_player_subtitle_size", isMobileLayout() ? 17 : 35);
        subtitleColor = mPreferences.getInt("video_player_subtitle_color", Color.WHITE);
        subtitleShadow = mPreferences.getBoolean("video_player_subtitle_shadow", true);
        subtitleBorder = mPreferences.getBoolean("video_player_subtitle_border", true);
        borderThickness = mPreferences.getInt("video_player_subtitle_border_thickness", 40);
        borderColor = mPreferences.getInt("video_player_subtitle_border_color", Color.BLACK);
        subtitleLocation = mPreferences.getInt("video_player_subtitle_location", 40);

        // A stored size maps back to progress by subtracting the minimum, e.g. 17 gives progress
        // 5.
        mSubtitleSize.setProgress(subtitleSize - SUBTITLE_MIN_SIZE);
        mSubtitleColor.setColor(subtitleColor);
        // setChecked calls onCheckedChanged when the state changes, which puts the same value back
        // and applies it to the subtitle view.
        mShadowEnabled.setChecked(subtitleShadow);
        mBorderEnabled.setChecked(subtitleBorder);
        mBorderThickness.setProgress(borderThickness);
        mBorderColor.setColor(borderColor);
        mSubtitleLocation.setProgress(subtitleLocation);

        // Matches by name against the adapter's fonts; when none matches, position stays -1 and
        // the spinner keeps its current item.
        Font selected = FontUtils.getFontByName(subtitleFont, getActivity(), subtitleFontFolder);

        int position = -1;

        for (int i = 0; i < mSelectFont.getAdapter().getCount(); i++) {
            Font f = (Font) mSelectFont.getAdapter().getItem(i);
            if (f.getName().equals(selected.getName())) {
                position = i;
                break;
            }
        }
        if (position != -1)
            mSelectFont.setSelection(position);
    }

    @Override
    public void onPause() {
        super.onPause();
        // commit writes synchronously, so pending edits are saved each time the panel pauses.
        mPreferenceEditor.commit();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View fragView = inflater.inflate(R.layout.fragment_subtitle_settings, container, false);

        // Swallows all touches on the panel so that they do not reach views underneath.
        fragView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        // Shifts the panel below the action bar; the cast relies on the container giving margin
        // layout params.
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) fragView.getLayoutParams();
        params.topMargin = getActivity().getActionBar().getHeight();
        fragView.setLayoutParams(params);

        mViewSwitcher = (ViewSwitcher) fragView.findViewById(R.id.subtitle_settings_view_switcher);
        mSelectFont = (Spinner) fragView.findViewById(R.id.subtitle_settings_select_font);
        mSubtitleSize = (SeekBar) fragView.findViewById(R.id.subtitle_settings_subtitle_size);
        mSubtitleColor = (ColorPanelView) fragView.findViewById(R.id.subtitle_settings_subtitle_color);
        mShadowEnabled = (CheckBox) fragView.findViewById(R.id.subtitle_settings_shadow_enabled);
        mBorderEnabled = (CheckBox) fragView.findViewById(R.id.subtitle_settings_border_enabled);
        mBorderThickness = (SeekBar) fragView.findViewById(R.id.subtitle_settings_border_thickness);
        mBorderColor = (ColorPanelView) fragView.findViewById(R.id.subtitle_settings_border_color);
        mSubtitleLocation = (SeekBar) fragView.findViewById(R.id.subtitle_settings_subtitle_location);
        mColorPickerView = (ColorPickerView) fragView
                .findViewById(R.id.subtitle_settings_color_picker_view);
        mOkButton = (Button) fragView.findViewById(R.id.subtitle_settings_color_ok_button);
        mCancelButton = (Button) fragView.findViewById(R.id.subtitle_settings_color_cancel_button);

        mSubtitleColor.setMaxWidthDp(100);
        mBorderColor.setMaxWidthDp(100);

        mSubtitleColor.setOnClickListener(this);
        mBorderColor.setOnClickListener(this);
        mOkButton.setOnClickListener(this);
        mCancelButton.setOnClickListener(this);

        // Progress 0 to 62 plus the minimum of 12 gives sizes 12 to 74, e.g. progress 23 is size
        // 35.
        mSubtitleSize.setMax(62);
        mSubtitleSize.setOnSeekBarChangeListener(this);
        mBorderThickness.setMax(100);
        mBorderThickness.setOnSeekBarChangeListener(this);
        // Location is a bottom offset in pixels, so its range runs from 0 to the screen height.
        mSubtitleLocation.setMax(getResources().getDisplayMetrics().heightPixels);
        mSubtitleLocation.setOnSeekBarChangeListener(this);
        mBorderEnabled.setOnCheckedChangeListener(this);
        mShadowEnabled.setOnCheckedChangeListener(this);

        mColorPickerView.setOnColorChangedListener(this);

        // The font list comes from the stored font folder, the same key loadPreferences uses when
        // it resolves the saved font.
        FontSpinnerAdapter adapter = new FontSpinnerAdapter(getActivity(),
                FontUtils.getFontList(getActivity(), mPreferences.getString("video_player_font_folder", null)));

        mSelectFont.setAdapter(adapter);

        // Fires for user picks and also for setSelection in loadPreferences when the position
        // changes; either way the font name is queued for saving and its typeface is shown at
        // once.
        mSelectFont.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Font f = (Font) mSelectFont.getSelectedItem();
                mPreferenceEditor.putString("video_player_subtitle_font", f.getName());
                getSubtitleView().setTypeface(f.getTypeface());
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        return fragView;
    }

    /**
     * Requires the host activity to be a VideoPlayerActivity, since the cast fails otherwise.
     */
    public SubtitleView getSubtitleView() {
        return ((VideoPlayerActivity) getActivity()).getSubtitleView();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.subtitle_settings_subtitle_color:
            adjustColorForId = R.id.subtitle_settings_subtitle_color;
            // Forward switches slide the picker in from the right and return switches use the
            // opposite pair, so both animations are set on every switch.
            mViewSwitcher.setInAnimation(getActivity(), R.anim.in_from_right);
            mViewSwitcher.setOutAnimation(getActivity(), R.anim.out_to_left);
            // Seeds the picker with the saved colour, not the live preview, so each session starts
            // from what OK last stored.
            mColorPickerView.setColor(subtitleColor);
            mViewSwitcher.setDisplayedChild(1);
            break;
        case R.id.subtitle_settings_border_color:
            adjustColorForId = R.id.subtitle_settings_border_color;
            mViewSwitcher.setInAnimation(getActivity(), R.anim.in_from_right);
            mViewSwitcher.setOutAnimation(getActivity(), R.anim.out_to_left);
            mColorPickerView.setColor(borderColor);
            mViewSwitcher.setDisplayedChild(1);
            break;
        case R.id.subtitle_settings_color_cancel_button:
            // Picker drags have already changed the preview through onColorChanged, so Cancel puts
            // the saved colour back on the view.
            if (adjustColorForId == R.id.subtitle_settings_subtitle_color) {
                getSubtitleView().setTextColor(subtitleColor);
            } else if (adjustColorForId == R.id.subtitle_settings_border_color) {
                getSubtitleView().setBorderColor(borderColor);
            }
            adjustColorForId = -1;
            mViewSwitcher.setInAnimation(getActivity(), R.anim.in_from_left);
            mViewSwitcher.setOutAnimation(getActivity(), R.anim.out_to_right);
            mViewSwitcher.setDisplayedChild(0);
            break;
        case R.id.subtitle_settings_color_ok_button:
            if (adjustColorForId == R.id.subtitle_settings_subtitle_color) {
                // OK copies the picker colour to the field, the swatch, the pending preferences
                // and the view, keeping all four in step.
                subtitleColor = mColorPickerView.getColor();
                mSubtitleColor.setColor(subtitleColor);
                mPreferenceEditor.putInt("video_player_subtitle_color", subtitleColor);
                getSubtitleView().setTextColor(subtitleColor);
            } else if (adjustColorForId == R.id.subtitle_settings_border_color) {
                borderColor = mColorPickerView.getColor();
                mBorderColor.setColor(borderColor);
                mPreferenceEditor.putInt("video_player_subtitle_border_color", borderColor);
                getSubtitleView().setBorderColor(borderColor);
            }
            adjustColorForId = -1;
            mViewSwitcher.setInAnimation(getActivity(), R.anim.in_from_left);
            mViewSwitcher.setOutAnimation(getActivity(), R.anim.out_to_right);
            mViewSwitcher.setDisplayedChild(0);
            break;
        }
    }

    /**
     * Reads a resource bool, so the answer follows the device's resource qualifiers.
     */
    private boolean isMobileLayout() {
        return getResources().getBoolean(R.bool.is_mobile_layout);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user drags are handled, so programmatic setProgress calls from loadPreferences do
        // not write the loaded values back.
        if (fromUser) {
            switch (seekBar.getId()) {
            case R.id.subtitle_settings_subtitle_size:
                // Inverse of the load mapping, e.g. progress 5 gives size 17.
                int size = progress + SUBTITLE_MIN_SIZE;
                mPreferenceEditor.putInt("video_player_subtitle_size", size);
                getSubtitleView().setTextSize(size);
                break;
            case R.id.subtitle_settings_border_thickness:
                int thickness = progress;
                mPreferenceEditor.putInt("video_player_subtitle_border_thickness", thickness);
                getSubtitleView().setBorderThickness(thickness);
                break;
            case R.id.subtitle_settings_subtitle_location:
                int location = progress;
                mPreferenceEditor.putInt("video_player_subtitle_location", location);
                getSubtitleView().setLocationBottomPx(location);
                break;
            }
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Keeps the field, the pending preference and the preview in step for each check box.
        switch (buttonView.getId()) {
        case R.id.subtitle_settings_shadow_enabled:
            subtitleShadow = isChecked;
            mPreferenceEditor.putBoolean("video_player_subtitle_shadow", subtitleShadow);
            getSubtitleView().setShadowEnabled(isChecked);
            break;
        case R.id.subtitle_settings_border_enabled:
            subtitleBorder = isChecked;
            mPreferenceEditor.putBoolean("video_player_subtitle_border", subtitleBorder);
            getSubtitleView().setBorderEnabled(subtitleBorder);
            break;
        }
    }

    @Override
    public void onColorChanged(int color) {
        // Preview only: nothing is stored here, and while adjustColorForId is -1 no case matches
        // and the colour is ignored.
        switch (adjustColorForId) {
        case R.id.subtitle_settings_subtitle_color:
            getSubtitleView().setTextColor(color);
            break;
        case R.id.subtitle_settings_border_color:
            getSubtitleView().setBorderColor(color);
            break;
        }
    }
}
