/*
 * Builds the player settings screen and ties each check box and spinner to one key in the default
 * SharedPreferences. onCreateView must set mMainView and mPreference before any binding, because
 * bindCheck and bindSpinner look their controls up in the inflated view and read and write through
 * that store. Each bind call shows the stored value, or the given default when nothing is stored,
 * and then installs a listener that saves every later change with apply().
 */
package com.bratetix.sdk.video.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Spinner;

import com.bratetix.sdk.fragment.BaseFragment;
import com.bratetix.sdk.web.R;

import java.util.ArrayList;

/**
 * The settings screen. Each control writes its preference at once, under the key and with the
 * type and default its readers use (DownloadHome, VideoView, the controllers and the page's
 * player_info).
 */
public class PlayerPreference extends BaseFragment {

    /**
     * Captured in onCreateView; the spinner adapters need it.
     */
    private Context mContext;
    /**
     * Null until onCreateView runs; every bound control reads and writes through it.
     */
    private SharedPreferences mPreference;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mContext = getContext();
        // This must come before the bind calls, which find their controls in this view.
        mMainView = inflater.inflate(R.layout.settings_layout, container, false);
        mPreference = PreferenceManager.getDefaultSharedPreferences(mContext);
        Resources res = getResources();

        // If the default 10 is not among sort_type_values, bindSpinner adds it as an extra first
        // entry labelled "10".
        bindSpinner(R.id.sort_type, R.string.preference_sort_type_key, R.array.sort_type_names, res.getIntArray(R.array.sort_type_values), 10);
        bindCheck(R.id.sort_order, res.getString(R.string.preference_sort_order_key), true);
        bindCheck(R.id.notify_no_wifi, res.getString(R.string.preference_notify_no_wifi_key), true);
        bindCheck(R.id.resume_play, res.getString(R.string.preference_resume_play_key), res.getBoolean(R.bool.default_force_nscreen));
        // This key is a literal, not a string resource, so it has to be kept equal to its readers
        // by hand.
        bindCheck(R.id.hw_codec, "is_hwcodec", true);
        bindSpinner(R.id.caption_size, R.string.preference_caption_size_key, R.array.caption_size_names, res.getIntArray(R.array.caption_size_values), res.getInteger(R.integer.default_caption_size));
        // Colours are stored as plain ints through getInt and matched against the ints in
        // color_values.
        bindSpinner(R.id.caption_color, R.string.preference_caption_color_key, R.array.color_names, res.getIntArray(R.array.color_values), res.getColor(R.color.default_caption_color));
        bindCheck(R.id.stroke, res.getString(R.string.preference_stroke_key), res.getBoolean(R.bool.default_stroke));
        bindSpinner(R.id.stroke_color, R.string.preference_stroke_color_key, R.array.color_names, res.getIntArray(R.array.color_values), res.getColor(R.color.default_stroke_color));
        bindCheck(R.id.caption_bg_color, res.getString(R.string.preference_caption_bg_color_key), false);
        bindSpinner(R.id.seek_interval, R.string.preference_seek_interval_key, R.array.seek_interval_names, res.getIntArray(R.array.seek_interval_values), 10);
        // The values are fixed in code, so double_tab_names needs at least two labels, or the loop
        // in bindSpinner runs past the end of the labels.
        bindSpinner(R.id.double_tab, R.string.preference_double_tab_key, R.array.double_tab_names, new int[] {0, 1}, 0);

        return mMainView;
    }

    private void bindCheck(int id, final String key, boolean defaultValue) {
        CheckBox check = (CheckBox) mMainView.findViewById(id);
        // The initial state is set before the listener exists, so showing the stored value does
        // not write it back.
        check.setChecked(mPreference.getBoolean(key, defaultValue));
        check.setOnCheckedChangeListener((button, checked) -> mPreference.edit().putBoolean(key, checked).apply());
    }

    /**
     * A stored value that is not among the choices is kept as an extra first choice.
     */
    private void bindSpinner(int id, int keyId, int namesId, int[] values, int defaultValue) {
        // names and choices are parallel lists, so spinner position i always stands for
        // choices.get(i).
        final String key = getResources().getString(keyId);
        final ArrayList<String> names = new ArrayList<String>();
        final ArrayList<Integer> choices = new ArrayList<Integer>();
        String[] labels = getResources().getStringArray(namesId);
        // The loop runs over values.length, so labels must have at least that many entries; any
        // extra labels are ignored.
        for (int i = 0; i < values.length; i++) {
            names.add(labels[i]);
            choices.add(values[i]);
        }
        int current = mPreference.getInt(key, defaultValue);
        // For example, a stored 15 with values {5, 10, 30} gives choices [15, 5, 10, 30] and names
        // ["15", ...labels], so the odd value stays selectable and is not lost.
        if (!choices.contains(current)) {
            names.add(0, String.valueOf(current));
            choices.add(0, current);
        }

        Spinner spinner = (Spinner) mMainView.findViewById(id);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(mContext, android.R.layout.simple_spinner_item, names);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        // indexOf always finds current here, because current was added above when it was missing.
        spinner.setSelection(choices.indexOf(current));
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long rowId) {
                // The captured choices list turns the position back into the stored int; names are
                // never saved.
                mPreference.edit().putInt(key, choices.get(position)).apply();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }
}
