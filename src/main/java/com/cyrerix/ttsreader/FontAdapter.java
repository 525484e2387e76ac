package com.cyrerix.ttsreader;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

/**
 * Font picker adapter where each row shows its label in the font it names. The row label comes
 * from items and the font name from pref_text_type_values at the same position, so both arrays
 * must be in the same order and items no longer than the values.
 */
public class FontAdapter extends ArrayAdapter {
    private final Context context;
    private final CharSequence[] items;

    public FontAdapter(Context context, CharSequence[] items) {
        super(context, R.layout.preference_font_item, items);
        this.context = context;
        this.items = items;
    }

    /**
     * Load a typeface from the assets folder
     * @param typefaceName filename of the font without extension
     */
    public Typeface loadTypeface(String typefaceName){
        // "Default" yields null, meaning the view keeps its own typeface. A font file that fails
        // to load also yields null instead of throwing.
        if(!typefaceName.equals("Default")) {
            try {
                // For example, "Serif" loads "fonts/Serif.ttf" from the assets.
                return Typeface.createFromAsset(getContext().getAssets(), "fonts/" + typefaceName + ".ttf");
            }
            catch(Exception e){
                e.printStackTrace();
            }
        }
        return null;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent){

        // Setup the LayoutInflator.
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Get the layout's main element.
        TextView mainView = (TextView) inflater.inflate(R.layout.preference_font_item, parent, false);

        // Load the new typeface
        String[] values = context.getResources().getStringArray(R.array.pref_text_type_values);
        Typeface typeface = loadTypeface(values[position]);
        if(typeface != null) {
            // Set the typeface to be the custom font.
            mainView.setTypeface(typeface);
        }
        mainView.setTypeface(typeface);
        // Set the text for the view.
        mainView.setText(items[position]);

        return mainView; // return a reference to the TextView for this item
    }

}
