/*
 * Builds and shows a single-selection list dialog over a list of items, configured through chained
 * setters before show is called. Items appear as their String.valueOf text, or through a renderer
 * on a TextView when one is set, in which case the inner adapter supplies the rows. A tap passes
 * the index and item to the consumer and then dismisses the dialog; cancelling runs the cancel
 * callback. Divider drawable and height come from the chosen padding resource combined with
 * padding_height.
 */
package com.prirotia.holyricsgetstream.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.prirotia.holyricsgetstream.R;
import com.prirotia.holyricsgetstream.util.function.BiConsumer;

import java.util.List;

public class ListItemChooser<T> {

    private final Context context;
    private final List<T> items;
    /**
     * Receives the tapped position and the item at that position; when null, a tap only closes the
     * dialog.
     */
    private BiConsumer<Integer, T> consumer;
    private Runnable oncancel;    
    /**
     * String resource id used as the dialog title.
     */
    private int title = R.string.word_select;
    private BiConsumer<TextView, T> renderer;
    /**
     * Divider drawable resource; getPaddingHeight derives the divider height from which of the
     * four known resources it is.
     */
    private int padding_id = R.drawable.divider_padding_1;
    /**
     * Base height added to the per-drawable extra; values below 1 are treated as 1.
     */
    private int padding_height = 1;

    public ListItemChooser(Context context, List<T> items) {
        this.context = context;
        this.items = items;
    }

    public Context getContext() {
        return context;
    }

    /**
     * Returns the same list given to the constructor, as a raw List.
     */
    public List getItems() {
        return items;
    }

    public BiConsumer<Integer, T> getConsumer() {
        return consumer;
    }

    public ListItemChooser<T> setConsumer(BiConsumer<Integer, T> consumer) {
        this.consumer = consumer;
        return this;
    }

    public Runnable getOncancel() {
        return oncancel;
    }

    public ListItemChooser<T> setOncancel(Runnable oncancel) {
        this.oncancel = oncancel;
        return this;
    }

    public int getTitle() {
        return title;
    }

    public ListItemChooser<T> setTitle(int title) {
        this.title = title;
        return this;
    }

    private ListItemChooser<T> setPadding(int padding_id) {
        this.padding_id = padding_id;
        return this;
    }

    public ListItemChooser<T> setRenderer(BiConsumer<TextView, T> renderer) {
        this.renderer = renderer;
        return this;
    }

    public ListItemChooser<T> toPadding1() {
        return setPadding(R.drawable.divider_padding_1);
    }

    public ListItemChooser<T> toPadding2() {
        return setPadding(R.drawable.divider_padding_2);
    }

    public ListItemChooser<T> toPadding4() {
        return setPadding(R.drawable.divider_padding_4);
    }

    public ListItemChooser<T> toPadding8() {
        return setPadding(R.drawable.divider_padding_8);
    }

    public int getPadding_height() {
        return padding_height;
    }

    public ListItemChooser<T> setPadding_height(int padding_height) {
        this.padding_height = padding_height;
        return this;
    }

    public void show() {
        // Nothing is shown unless UtilsUI.validateEmpty returns true for this list.
        if (UtilsUI.validateEmpty(context, items)) {
            DialogInterface.OnClickListener onclick = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, int item) {
                    if (consumer != null) {
                        // The dialog index maps straight onto items, since both the string array
                        // and the adapter keep the list order.
                        consumer.accept(item, items.get(item));
                    }
                    Utils.safeException(new Runnable() {
                        @Override
                        public void run() {
                            dialog.dismiss();
                        }
                    });
                }
            };
            DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (oncancel != null) {
                        oncancel.run();
                    }
                }
            };
            // Used only on the plain setItems path; the renderer path reads items through the
            // adapter instead.
            String[] itemsToString = new String[items.size()];
            for (int i = 0; i < items.size(); i++) {
                itemsToString[i] = String.valueOf(items.get(i));
            }
            AlertDialog dialog;
            AlertDialog.Builder builder = new AlertDialog.Builder(context)
                    .setTitle(title)
                    .setOnCancelListener(cancelListener);
            if (renderer == null) {
                builder.setItems(itemsToString, onclick);
            } else {
                // -1 means no row starts checked.
                builder.setSingleChoiceItems(new ListItemAdapter(), -1, onclick);
            }
            dialog = builder.create();
            ListView listView = dialog.getListView();
            // Failures while styling the divider are ignored, so the dialog still shows.
            try {
                listView.setDivider(context.getResources().getDrawable(padding_id));
                listView.setDividerHeight(Utils.dpToPx(getPaddingHeight(), context));
            } catch (Exception e) {
            }
            dialog.show();
        }
    }

    /**
     * Value handed to Utils.dpToPx: padding_height floored at 1 plus 2, 4, 8 or 16 for padding 1,
     * 2, 4 or 8. For example, toPadding4 with padding_height 3 gives 3 + 8 = 11, and any other id
     * gives 3.
     */
    private int getPaddingHeight() {
        int paddingHeight;
        switch (padding_id) {
            case R.drawable.divider_padding_1:
                paddingHeight = Math.max(padding_height, 1) + 2;
                break;
            case R.drawable.divider_padding_2:
                paddingHeight = Math.max(padding_height, 1) + 4;
                break;
            case R.drawable.divider_padding_4:
                paddingHeight = Math.max(padding_height, 1) + 8;
                break;
            case R.drawable.divider_padding_8:
                paddingHeight = Math.max(padding_height, 1) + 16;
                break;
            default:
                paddingHeight = 3;
                break;
        }
        return paddingHeight;
    }

    /**
     * Supplies rows on the renderer path, reading items, context and renderer from the enclosing
     * chooser.
     */
    public class ListItemAdapter extends BaseAdapter {

        private final LayoutInflater inflater;

        public ListItemAdapter() {
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            T item = items.get(position);
            // Recycled rows are reused; only a missing view inflates item_list_single, whose text1
            // view receives the content.
            if (view == null) {
                view = inflater.inflate(R.layout.item_list_single, null);
            }
            TextView tv = view.findViewById(android.R.id.text1);
            if (renderer != null) {
                // A renderer exception is swallowed, so that row keeps whatever text the view held
                // before.
                try {
                    renderer.accept(tv, item);
                } catch (Exception e) {
                }
            } else {
                tv.setText(String.valueOf(item));
            }
            return view;
        }

    }
}
