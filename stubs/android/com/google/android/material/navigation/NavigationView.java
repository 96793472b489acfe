// Stand-in for com.google.android.material.navigation.NavigationView (the drawer's content).
package com.google.android.material.navigation;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the layout of the {@code app:headerLayout} attribute, then one clickable row per item of
 * the {@code app:menu} attribute. A click on a row calls the listener with that MenuItem.
 * Both attributes are read by name, so this class does not depend on the app's R.
 */
public class NavigationView extends FrameLayout {

    /**
     * Called when a menu row is clicked.
     */
    public interface OnNavigationItemSelectedListener {
        boolean onNavigationItemSelected(MenuItem item);
    }

    private final LinearLayout content;
    private final List<View> headerViews = new ArrayList<>();
    private OnNavigationItemSelectedListener listener;

    public NavigationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (getBackground() == null) {
            setBackgroundColor(Color.WHITE);
        }
        ScrollView scroll = new ScrollView(context);
        content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addView(scroll, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        int headerRes = resourceAttribute(attrs, "headerLayout");
        if (headerRes != 0) {
            View header = LayoutInflater.from(context).inflate(headerRes, content, false);
            content.addView(header);
            headerViews.add(header);
        }
        int menuRes = resourceAttribute(attrs, "menu");
        if (menuRes != 0) {
            PopupMenu popup = new PopupMenu(context, this);
            popup.getMenuInflater().inflate(menuRes, popup.getMenu());
            addRows(popup.getMenu());
        }
    }

    /**
     * @return the header view at that index, or null.
     */
    public View getHeaderView(int index) {
        return index >= 0 && index < headerViews.size() ? headerViews.get(index) : null;
    }

    public void setNavigationItemSelectedListener(OnNavigationItemSelectedListener listener) {
        this.listener = listener;
    }

    private void addRows(Menu menu) {
        for (int i = 0; i < menu.size(); i++) {
            final MenuItem item = menu.getItem(i);
            if (!item.isVisible()) {
                continue;
            }
            TextView row = newRow(item.getTitle());
            row.setClickable(true);
            row.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        listener.onNavigationItemSelected(item);
                    }
                }
            });
            content.addView(row);
        }
    }

    private TextView newRow(CharSequence title) {
        TextView row = new TextView(getContext());
        row.setText(title);
        row.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        row.setPadding(padding, padding, padding, padding);
        return row;
    }

    /**
     * @return the resource id given to the attribute of that name (any namespace), or 0.
     */
    private static int resourceAttribute(AttributeSet attrs, String name) {
        if (attrs == null) {
            return 0;
        }
        for (int i = 0; i < attrs.getAttributeCount(); i++) {
            if (name.equals(attrs.getAttributeName(i))) {
                return attrs.getAttributeResourceValue(i, 0);
            }
        }
        return 0;
    }
}
