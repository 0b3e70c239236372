/*
 * Replaces the spinner's own popup with a single choice dialog. performClick wraps the current
 * spinner adapter so the dialog's list can show its rows, then builds and shows the dialog with
 * the spinner itself as click listener. onClick applies the chosen position and closes the dialog.
 * onDetachedFromWindow closes any dialog still showing when the spinner leaves its window.
 */
package com.syveria.android.worldwebcams;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.DataSetObserver;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ListAdapter;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;

/**
 * A spinner control showing its choices in a single choice dialog, which is
 * made fullscreen when the fullscreen preference is set.
 */
public class WebcamSpinner extends Spinner {

  /** Choice dialog currently shown */
  private AlertDialog dialog;

  /**
   * Constructor used when instantiating control from resource.
   * @param context App context
   * @param attrs XML attributes
   */
  public WebcamSpinner(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  /**
   * Adapter wrapper, letting a spinner adapter be used as the list adapter of
   * the choice dialog.
   */
  private static class SpinnerAdapterWrapper implements ListAdapter, SpinnerAdapter {

    /** Wrapped adapter */
    private SpinnerAdapter adapter;
    /** Adapter seen as a list adapter */
    private ListAdapter listAdapter;

    /**
     * Construct wrapper.
     * @param adapter Spinner adapter to wrap
     */
    public SpinnerAdapterWrapper(SpinnerAdapter adapter) {
      this.adapter = adapter;
      // When the wrapped adapter is not also a ListAdapter, listAdapter stays null and every row
      // counts as enabled.
      if (adapter instanceof ListAdapter)
        listAdapter = (ListAdapter) adapter;
    }

    @Override
    public boolean areAllItemsEnabled() {
      return (listAdapter != null) ? listAdapter.areAllItemsEnabled() : true;
    }

    @Override
    public int getCount() {
      return (adapter == null) ? 0 : adapter.getCount();
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
      return (adapter == null) ? null : adapter.getDropDownView(position, convertView, parent);
    }

    @Override
    public Object getItem(int index) {
      return (adapter == null) ? null : adapter.getItem(index);
    }

    @Override
    public long getItemId(int index) {
      return (adapter == null) ? -1 : adapter.getItemId(index);
    }

    /**
     * All rows share one view type, so the list can reuse any recycled row for any position.
     */
    @Override
    public int getItemViewType(int position) {
      return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      // The dialog list shows the drop-down views, so rows look as they would in the spinner's own
      // drop-down.
      return getDropDownView(position, convertView, parent);
    }

    @Override
    public int getViewTypeCount() {
      return 1;
    }

    @Override
    public boolean hasStableIds() {
      return (adapter != null) && adapter.hasStableIds();
    }

    @Override
    public boolean isEmpty() {
      return getCount() == 0;
    }

    @Override
    public boolean isEnabled(int index) {
      return (listAdapter == null) ? true : listAdapter.isEnabled(index);
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
      // With a null adapter, observers are silently dropped, matching getCount returning 0.
      if (adapter != null)
        adapter.registerDataSetObserver(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
      if (adapter != null)
        adapter.unregisterDataSetObserver(observer);
    }
  }

  @Override
  public void onClick(DialogInterface di, int which) {
    setSelection(which);
    di.dismiss();
    dialog = null;
    // Picking the first item also calls the listener directly, with a null parent and id 0, so it
    // is told of the choice even when the selection did not change.
    if ((which == 0) && (getSelectedItemPosition() == 0)) {
      OnItemSelectedListener listener = getOnItemSelectedListener();
      if (listener != null)
        listener.onItemSelected(null, this, which, 0);
    }
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    // Dismissing here keeps the dialog from staying open after the spinner is gone.
    if (dialog != null && dialog.isShowing()) {
      dialog.dismiss();
      dialog = null;
    }
  }

  @Override
  public boolean performClick() {
    Context context = getContext();
    // A new wrapper is made on each click, so the dialog always reflects the adapter set at that
    // moment.
    SpinnerAdapterWrapper adapter = new SpinnerAdapterWrapper(getAdapter());
    AlertDialog.Builder builder = new AlertDialog.Builder(context);
    CharSequence prompt = getPrompt();
    if (prompt != null)
      builder.setTitle(prompt);
    // The current selection is shown checked, and a tap comes back to onClick above.
    dialog = builder.setSingleChoiceItems(adapter, getSelectedItemPosition(), this).create();
    // When the preference was never set it counts as true, so the dialog opens fullscreen by
    // default.
    if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("preference_fullscreen", true))
      dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
          WindowManager.LayoutParams.FLAG_FULLSCREEN);
    dialog.show();
    return true;
  }
}
