/*
 * Shows a slider bound to the media stream volume through the system AudioManager. When the view
 * is created, the slider's range and position are taken from the stream. Every progress change is
 * written back to the stream, whether or not the user made it. Each time the panel is shown, the
 * slider is set again from the current stream volume, since the volume can change elsewhere while
 * the panel is hidden.
 */
package com.mirivio.android.settings;

import android.content.Context;
import android.media.AudioManager;
import android.view.View;

import com.mirivio.android.tw.R;
import com.mirivio.android.views.AbstractSeekbar;

public class VolumeSettingComponent extends ContentSettingComponentImpl {

    protected SliderSettingView volumeSlider;
    private AudioManager audioManager;
    private AbstractSeekbar volumeSeekbar;

    public VolumeSettingComponent(Context context, SettingController controller, int anchorID) {
        super(context, controller, anchorID, R.drawable.reading_setting_bar_volume, R.drawable.settings_menu_level_list_volume);
        // Fetched once in the constructor and shared by the view setup, the listener and onShow.
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    @Override
    public void onViewCreated(View view) {

        volumeSlider = (SliderSettingView) prepareOption(R.id.setting_volume_slider);

        volumeSeekbar = volumeSlider.getSeekBar();
        // The slider's units are the stream's own volume steps, so a progress value can be passed
        // to setStreamVolume unchanged.
        volumeSeekbar.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        volumeSeekbar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        volumeSeekbar.setOnAbstractSeekbarChangeListener(new AbstractSeekbar.OnAbstractSeekbarChangeListener() {
            @Override
            public void onThumbMoved(AbstractSeekbar seekBar, double differential) {
            }

            @Override
            public void onStopTrackingTouch(AbstractSeekbar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(AbstractSeekbar seekBar) {
            }

            @Override
            public void onProgressChanged(AbstractSeekbar seekBar, int progress, boolean fromUser) {
                // Flags 0 set the volume without asking the system to show its volume UI. fromUser
                // is ignored, so programmatic changes are written as well.
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
            }
        });
    }

    /**
     * Needs onViewCreated to have run first, because volumeSeekbar is assigned there.
     */
    @Override
    public void onShow(SettingComponent previousSetting) {
        super.onShow(previousSetting);

        volumeSeekbar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Override
    public int getLayoutID() {
        return R.layout.setting_volume;
    }

    @Override
    public int getTitleID() {
        return R.string.setting_volume_title;
    }

}
