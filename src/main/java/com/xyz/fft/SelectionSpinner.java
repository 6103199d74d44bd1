/*
 * Button that shows the chosen item and, when clicked, builds a fresh popup list of items below
 * itself. Subclasses supply the item count, texts, default index and the mapping from index to
 * reported value. Choosing a row moves the highlight, updates selectedIndex and the button text,
 * passes the mapped value to the listener and closes the popup 200 ms later. selectedIndex
 * outlives each popup, so the next one opens scrolled to the same row.
 */
package com.xyz.fft;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import com.yinpinfen.xisagyioeowpt.R;

public abstract class SelectionSpinner extends android.support.v7.widget.AppCompatButton {

    public interface OnSelectionChangedListener {
        void onSelectionChanged(View v, int value);
    }

    private int selectedIndex;
    private OnSelectionChangedListener listener;

    /**
     * Scales by screen density, e.g. 8 dp is 16 px at a density of 2.
     */
    private float dpToPx(float dp) {
        return TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    dp,
                    getContext().getResources().getDisplayMetrics()
                );
    }

    /**
     * Any replacement layout must contain a TextView with id android.R.id.text1, which the popup
     * fills with the item text.
     */
    protected View createItemView(int itemIndex, LayoutInflater inflater, ViewGroup parent) {
        return inflater.inflate(R.layout.waterfall_size_item, parent, false);
    }

    protected abstract CharSequence getValueText(int itemIndex);
    protected abstract CharSequence getItemText(int itemIndex);
    protected int mapIndexToValue(int itemIndex) { return itemIndex; }
    protected abstract int getDefaultIndex();
    protected abstract int getItemCount();

    public OnSelectionChangedListener getOnSelectionChangedListener() {
        return listener;
    }

    public int getSelectedValue() {
        return mapIndexToValue(selectedIndex);
    }

    public void setOnSelectionChangedListener(OnSelectionChangedListener listener) {
        this.listener = listener;
    }

    public SelectionSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);

        // These abstract methods run inside this constructor, before a subclass's own constructor
        // body, so their implementations must not depend on the subclass's instance fields.
        selectedIndex = getDefaultIndex();
        setText(getValueText(selectedIndex));
        setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                LinearLayout ll = new LinearLayout(getContext());
                ll.setOrientation(LinearLayout.VERTICAL);

                // Concatenation turns a missing content description into the text "null".
                String title = "" + getContentDescription();
                TextView tv = (TextView) layoutInflater.inflate(R.layout.spinner_menu_header, ll, false);
                tv.setText(title);
                ll.addView(tv);

                final ScrollView scrollView = new ScrollView(getContext());
                ll.addView(scrollView);

                final PopupWindow pw = new PopupWindow(ll);

                final LinearLayout rows = new LinearLayout(getContext());
                scrollView.addView(rows);
                rows.setOrientation(LinearLayout.VERTICAL);

                for (int i = 0; i < getItemCount(); ++ i) {
                    // Copies the loop index into a final local so the row's click handler can use
                    // it.
                    final int fi = i;
                    View child = createItemView(i, layoutInflater, rows);
                    ((TextView)child.findViewById(android.R.id.text1)).setText(getItemText(i));
                    if (i == selectedIndex) {
                        child.setSelected(true);
                    }
                    child.setOnClickListener(new OnClickListener() {
                        public void onClick(View arg0) {
                            // Row positions match item indices because rows holds only item views,
                            // added in order.
                            rows.getChildAt(selectedIndex).setSelected(false);                      
                            selectedIndex = fi;
                            rows.getChildAt(selectedIndex).setSelected(true);
                            setText(getValueText(selectedIndex));
                            if (listener != null) {
                                listener.onSelectionChanged(SelectionSpinner.this, mapIndexToValue(selectedIndex));
                            }
                            // Waiting 200 ms leaves the new highlight visible briefly before the
                            // popup closes.
                            scrollView.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    pw.dismiss();
                                }
                            }, 200);
                        }
                    });
                    rows.addView(child);
                }

                int padBottom = (int)dpToPx(8.0f);
                rows.setPadding(0, 0, 0, padBottom);

                int maxWidth = (int)dpToPx(100);
                // Room from the button's bottom edge to the bottom of the root view, less a 16 dp
                // margin.
                int maxHeight = v.getRootView().getBottom() - v.getBottom() - (int)dpToPx(16.0f);
                rows.measure(maxWidth, maxHeight);
                tv.measure(maxWidth, maxHeight);
                // Header plus rows, capped by the free space, e.g. 600 px of rows and a 50 px
                // header with 400 px free give 400, and the rows then scroll.
                int h = Math.min(maxHeight, rows.getMeasuredHeight() + tv.getMeasuredHeight());

                pw.setWidth(rows.getMeasuredWidth());
                pw.setHeight(h);
                pw.setBackgroundDrawable(new ColorDrawable(0xFF222222));
                // Together with the background drawable, this lets a touch outside the popup
                // dismiss it.
                pw.setOutsideTouchable(true);
                pw.showAsDropDown(v);

                // Scroll so that the selected row is centred in the popup.
                scrollView.post(new Runnable() {
                    @Override
                    public void run() {
                        View child = rows.getChildAt(selectedIndex);
                        // Posted so it runs after layout, when row positions are known, e.g. a row
                        // spanning 200..260 in a 300 px scroll view scrolls to 230 − 150 = 80.
                        int mid = (child.getTop() + child.getBottom()) / 2 - scrollView.getHeight() / 2;
                        Log.i("SCROLL", "" + mid);
                        scrollView.scrollTo(0, mid);
                    }
                });
            }
        });
    }   
}
