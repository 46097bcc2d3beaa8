/*
 * Renders history entries as rows with a timestamp, a name and a value on alternating background
 * colors. A row's bottom separator is shown when the next entry falls on a different day, and its
 * value text is highlighted when it contains the current search text. The value comes from the
 * first field the entry has set, in a fixed order, with a color entry drawn as a swatch. Callers
 * can replace the list, which is copied and refreshed, or cut it down to its first entries.
 */
package com.pelvalin.integratech.controller;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelvalin.integratech.R;
import com.pelvalin.integratech.data.HistoryData;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class HistoryAdapter extends RecyclerView.Adapter<HistoryAdapter.ViewHolder> {

  public static final String HISTORY_TIMESTAMP_FORMAT = "yyyy-MM-dd HH:mm:ss";
  /**
   * Up to two decimals with trailing zeros dropped: 3.14159 prints as 3.14 and 2.0 as 2.
   */
  private static final DecimalFormat decimalFormat = new DecimalFormat("#.##");
  /**
   * Shared by every instance, with the default locale read once when the class loads.
   */
  private static final SimpleDateFormat formatter = new SimpleDateFormat(HISTORY_TIMESTAMP_FORMAT, Locale.getDefault());
  @Nullable
  private String searchText;
  private List<HistoryData> historyDataList;
  private final int colorInk75;

  public HistoryAdapter(@NonNull Context context, @NonNull List<HistoryData> historyList) {
    this.historyDataList = historyList;
    this.colorInk75 = ContextCompat.getColor(context, R.color.ink75);
  }

  @Override
  public int getItemCount() {
    return historyDataList.size();
  }

  @Override
  public void onBindViewHolder(@NonNull final ViewHolder viewholder, final int position) {

    HistoryData historyData = historyDataList.get(position);
    // A null entry leaves the holder showing whatever it last displayed.
    if (historyData == null) {
      return;
    }
    ColorDrawable colorDrawable = getBackground(viewholder.background.getContext(), position);
    viewholder.background.setBackground(colorDrawable);
    viewholder.timestampTextView.setText(formatter.format(historyData.getTimestamp()));
    viewholder.nameTextView.setText(historyData.getName());
    fillValue(historyData, viewholder.valueTextView, colorDrawable);
    // Hidden first since holders are recycled; the last row and a row before a null entry keep it
    // hidden.
    viewholder.separator.setVisibility(View.INVISIBLE);
    if (historyDataList.size() == position + 1) {
      return;
    }
    HistoryData nextData = historyDataList.get(position + 1);
    if (nextData == null) {
      return;
    }
    viewholder.separator.setVisibility(differentDay(historyData.getTimestamp(), nextData.getTimestamp()) ? View.VISIBLE : View.INVISIBLE);
  }

  @NonNull
  @Override
  public HistoryAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
    return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_history_list_item, parent, false));
  }

  public void removeUnusedItems(int unusedItemsCount) {
    // Keeps the first unusedItemsCount items and drops the rest: with 10 items and a count of 4,
    // positions 4 to 9 are reported removed and the list becomes its first 4 entries, as a view on
    // the previous list. A count at or above the size changes nothing.
    if (getItemCount() - unusedItemsCount > 0) {
      notifyItemRangeRemoved(unusedItemsCount, getItemCount() - unusedItemsCount);
      historyDataList = historyDataList.subList(0, unusedItemsCount);
    }
  }

  public void setHistoryDataList(List<HistoryData> historyDataList) {
    // Copied, so later changes to the caller's list do not reach the adapter and the subList above
    // works on the adapter's own list.
    this.historyDataList = new ArrayList<>(historyDataList);
    notifyDataSetChanged();
  }

  /**
   * Takes effect only when rows are next bound; nothing is refreshed here.
   */
  public void setSearchText(@NonNull String searchText) {
    this.searchText = searchText;
  }

  static class ViewHolder extends RecyclerView.ViewHolder {

    private final ConstraintLayout background;
    private final TextView timestampTextView;
    private final TextView nameTextView;
    private final TextView valueTextView;
    private final View separator;

    ViewHolder(View itemView) {
      super(itemView);
      background = itemView.findViewById(R.id.fragment_history_list_background);
      timestampTextView = itemView.findViewById(R.id.fragment_history_list_timestamp);
      nameTextView = itemView.findViewById(R.id.fragment_history_list_name);
      valueTextView = itemView.findViewById(R.id.fragment_history_list_value);
      separator = itemView.findViewById(R.id.fragment_history_list_bottom_border);
    }
  }

  /**
   * Only the day-of-year fields, in the default time zone, are compared; the year is not.
   */
  private boolean differentDay(Date olderDate, Date newerDate) {
    Calendar calOld = Calendar.getInstance();
    calOld.setTime(olderDate);
    Calendar calNew = Calendar.getInstance();
    calNew.setTime(newerDate);
    return Math.abs(calOld.get(Calendar.DAY_OF_YEAR) - calNew.get(Calendar.DAY_OF_YEAR)) != 0;
  }

  private void fillValue(@NonNull final HistoryData historyData, @NonNull final TextView textView, final ColorDrawable colorDrawable) {

    // Background, typeface and text color are restored here because the color branch below
    // overwrites all three and holders are recycled.
    if (!colorDrawable.equals(textView.getBackground())) {
      textView.setBackground(colorDrawable);
    }
    textView.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
    if (colorInk75 != textView.getCurrentTextColor()) {
      textView.setTextColor(colorInk75);
    }
    // Order of precedence: text value, HSV color, float, int, then the string builder; MAX_VALUE
    // marks an unset number, and if nothing applies the previous text stays.
    if (!TextUtils.isEmpty(historyData.getValue())) {
      textView.setText(historyData.getValue() + historyData.getSuffix());
      textView.setGravity(Gravity.CENTER);
    } else if (historyData.getHsv() != null) {
      int color = Color.HSVToColor(historyData.getHsv());
      textView.setBackgroundColor(color);
      textView.setText(String.format("#%06X", (0xFFFFFF & color)));
      // Text is black when the RGB value exceeds 0x7FFFFF, which holds exactly when the red
      // channel is 0x80 or more; pure red, HSV 0,1,1, prints #FF0000 in black.
      textView.setTextColor((0xFFFFFF & color) > 0x7FFFFF ? 0xFF000000 : 0xFFFFFFFF);
      textView.setTypeface(Typeface.DEFAULT_BOLD);
      textView.setGravity(Gravity.CENTER);
    } else if (historyData.getNumberFloat() != Float.MAX_VALUE) {
      textView.setText(decimalFormat.format(historyData.getNumberFloat()) + historyData.getSuffix());
      textView.setGravity(Gravity.CENTER);
    } else if (historyData.getNumberInt() != Integer.MAX_VALUE) {
      textView.setText(historyData.getNumberInt() + historyData.getSuffix());
      textView.setGravity(Gravity.CENTER);
    } else if (historyData.getStringBuilder() != null) {
      textView.setText(historyData.getStringBuilder().toString().trim());
      textView.setGravity(Gravity.CENTER);
    }
    // The search must be at least two characters and is matched case-sensitively; on a match the
    // whole text, not just the matching part, gets a yellow background.
    if (searchText != null && textView.getText().toString().contains(searchText) && !searchText.equals("") && searchText.length() > 1) {
      Spannable spannable = new SpannableString(textView.getText());
      spannable.setSpan(new BackgroundColorSpan(0xffffff00), 0, spannable.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
      textView.setText(spannable);
    }
  }

  @NonNull
  private ColorDrawable getBackground(Context context, int pos) {
    return new ColorDrawable(ContextCompat.getColor(context, pos % 2 == 0 ?
        R.color.fragment_history_list_item_even : R.color.fragment_history_list_item_odd));
  }
}
