/*
 * Handles spinner selections by showing the chosen webcam in the player that matches its type. In
 * cast mode it updates the cast layout instead. It then logs view and select analytics and
 * refreshes ads with a keyword built from the webcam name. selectedPosition filters out repeated
 * events for the same row, and ignoreSelection lets a caller suppress exactly one selection.
 * sources is indexed like the spinner rows, and for Custom groups the position just past its end
 * stands for adding a new webcam.
 */
package com.syveria.android.worldwebcams;

import android.view.View;
import android.widget.AdapterView;

import com.syveria.android.worldwebcams.activity.WorldWebcamsActivity;
import com.syveria.android.worldwebcams.ads.AdManager;
import com.syveria.android.worldwebcams.storage.TimeLapseUtils;
import com.syveria.android.worldwebcams.storage.WebcamGroupUtils;
import com.syveria.android.worldwebcams.storage.WebcamStorage;

public class WebcamSelectListener implements AdapterView.OnItemSelectedListener {

    private WebcamView webcamView;
    private String category;
    private String[] sources;
    private boolean castMode;

    /**
     * Position of the last handled selection; -1 makes the first selection always run.
     */
    private int selectedPosition;
    /**
     * One-shot switch: while it is set, the next selectItem call does nothing except clear it.
     */
    private boolean ignoreSelection;

    public WebcamSelectListener(WebcamView webcamView, String[] sources, String category,
                                boolean castMode) {
        this.webcamView = webcamView;
        this.sources = sources;
        this.category = category;
        this.castMode = castMode;
        selectedPosition = -1;
        ignoreSelection = false;
    }

    /**
     * Type 1 goes to the MJPEG view, 2 to the video view, 3 to the YouTube view, 4 to the
     * ExoPlayer view, and any other type is loaded as a page in webcamView. onItemSelected passes
     * smooth as true.
     */
    public void selectItem(int position, boolean smooth) {
        String adKeywords = null;
        WorldWebcamsActivity activity = WorldWebcamsActivity.getInstance();
        if ((activity != null) && !ignoreSelection) {
            // Every player is stopped first, so only the newly chosen source can play.
            activity.stopAllPlayers();

            if ((sources != null) && (position < sources.length)) {
                String src = sources[position];
                int webcamType = WebcamGroupUtils.getWebcamType(category, position);
                // The TimeLapse category is checked before the type and always shows the
                // time-lapse layout with that entry's image files.
                if ("TimeLapse".equals(category)) {
                    View layout = activity.getTimeLapseLayout();
                    TimeLapseView timeLapseView = layout.findViewById(R.id.TimeLapseView);
                    timeLapseView.setBitmaps(TimeLapseUtils.getImageFiles(position));
                    layout.setVisibility(View.VISIBLE);
                } else if (webcamType == 1) {
                    if (!castMode) {
                        activity.getDisplayLayout().setVisibility(View.VISIBLE);
                        activity.getMjpegLayout().setVisibility(View.VISIBLE);
                        MjpegView mjpegView = (MjpegView) activity.getMjpegView();
                        mjpegView.setSource(src);
                    } else {
                        activity.updateCastLayout(false);
                    }
                    // Gives keywords like "travel " followed by the webcam's name, and the same
                    // form is used in every branch that shows a webcam.
                    adKeywords = "travel " + WebcamGroupUtils.getWebcamName(category, position);
                } else if (webcamType == 3) {
                    if (!castMode) {
                        activity.getDisplayLayout().setVisibility(View.VISIBLE);
                        activity.getYouTubeLayout().setVisibility(View.VISIBLE);
                        activity.getYouTubeView().setSource(src);
                    } else {
                        activity.updateCastLayout(false);
                    }
                    adKeywords = "travel " + WebcamGroupUtils.getWebcamName(category, position);
                } else if (webcamType == 4) {
                    if (!castMode) {
                        activity.getDisplayLayout().setVisibility(View.VISIBLE);
                        activity.getExoLayout().setVisibility(View.VISIBLE);
                        activity.getExoPlayerView().setSource(src);
                    } else {
                        activity.updateCastLayout(false);
                    }
                    adKeywords = "travel " + WebcamGroupUtils.getWebcamName(category, position);
                } else if (webcamType == 2) {
                    if (!castMode) {
                        activity.getDisplayLayout().setVisibility(View.VISIBLE);
                        activity.getVideoLayout().setVisibility(View.VISIBLE);
                        WebcamVideoView videoView = (WebcamVideoView) activity.getVideoView();
                        videoView.setSource(src);
                    } else {
                        activity.updateCastLayout(false);
                    }
                    adKeywords = "travel " + WebcamGroupUtils.getWebcamName(category, position);
                } else {
                    // A Custom webcam of type 99 picked with smooth set goes to StreamCheckTask
                    // with the progress layout shown, and the method returns at once. Analytics,
                    // ads and selectedPosition are skipped, so picking the same row again starts
                    // the check again.
                    if (category.startsWith("Custom") &&
                            (webcamType == 99)) {
                        if (smooth) {
                            activity.getDisplayLayout().setVisibility(View.VISIBLE);
                            activity.showProgressLayout(0);
                            StreamCheckTask streamCheckTask =
                                    new StreamCheckTask(category, position);
                            streamCheckTask.execute(src);
                            return;
                        }
                    }
                    if ((sources != null) && (position < sources.length)) {
                    } else {
                        src = null;
                    }

                    // Favorites rows are loaded even with an empty source. Any other empty source
                    // opens the editor filled with the stored entry and still passes src to
                    // loadPage.
                    if ((src != null) && (src.length() > 0) ||
                            "Favorites".equals(category)) {
                        if (!castMode) {
                            activity.getDisplayLayout().setVisibility(View.VISIBLE);
                            webcamView.loadPage(src);
                        } else {
                            activity.updateCastLayout(false);
                        }
                        adKeywords = "travel " + WebcamGroupUtils.getWebcamName(category, position);
                    } else {
                        View layout = activity.getEditLayout();
                        layout.setVisibility(View.VISIBLE);
                        WebcamStorage.loadEditor(category, position, layout);
                        webcamView.loadPage(src);
                    }
                }
                if (castMode) {
                    Analytics.logViewItem("cast", "cast_" + category + "_" + position);
                } else {
                    Analytics.logViewItem("webcam", "webcam_" + category + "_" + position);
                }
                Analytics.logSelectContent("webcam", "webcam_" + category + "_" + position);
            } else if (category.startsWith("Custom")) {
                if ((sources != null) && (position == sources.length)) {
                    View layout = activity.getEditLayout();
                    layout.setVisibility(View.VISIBLE);
                    WebcamStorage.clearEditor(position, layout);
                }
            }
            // adKeywords stays null for the TimeLapse, editor and add-row selections.
            AdManager.refreshAds(activity, adKeywords);

            // Not reached when the Custom stream check returned early.
            selectedPosition = position;
        }
        // Cleared on every call, including skipped ones, which is what makes the suppression last
        // for exactly one call.
        ignoreSelection = false;
    }

    public void setCastMode(boolean castMode) {
        this.castMode = castMode;
    }

    public void setIgnoreSelection(boolean value) {
        this.ignoreSelection = value;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Repeated reports of the row already handled, for example when the spinner re-fires for
        // its current selection, are ignored.
        if (position != selectedPosition) {
            selectItem(position, true);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }
}
