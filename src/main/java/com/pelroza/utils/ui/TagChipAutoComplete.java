/*
 * A TokenCompleteTextView that turns typed text into tag chips. defaultObject wraps text as
 * TagChipData, and getViewForObject inflates a chip layout showing that name. A public
 * StringBuilder and a String field are exposed through getters and setters alongside.
 */
package com.pelroza.utils.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelroza.yello.R;
import com.tokenautocomplete.TokenCompleteTextView;

public class TagChipAutoComplete extends TokenCompleteTextView {

    /**
     * Kept from the constructor to obtain the LayoutInflater when chips are drawn.
     */
    Context ctx;

    public TagChipAutoComplete(Context context, AttributeSet attrs) {
        super(context, attrs);
        ctx = context;
    }

    @Override
    protected View getViewForObject(Object object) {

        // Tokens are expected to be TagChipData; any other object type throws ClassCastException
        // here.
        TagChipData item = (TagChipData)object;
        LayoutInflater l = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Passing the parent gives the chip correct layout params, while attachToRoot false leaves
        // adding the view to the base class.
        LinearLayout view = (LinearLayout)l.inflate(R.layout.general_tag_chips2, (ViewGroup)getParent(), false);
        ((TextView)view.findViewById(R.id.b_text)).setText(item.getName());
        return view;
    }

    @Override
    protected Object defaultObject(String name) {

        // Both branches build the same chip, so a comma in name makes no difference.
        if (name.indexOf(',') == -1) {
            return new TagChipData(name);
        } else return new TagChipData(name);

    }


    public StringBuilder getTokenBufferBuilder() {
        return tokenBufferBuilder;
    }

    public void setTokenBufferBuilder(StringBuilder tokenBufferBuilder) {
        this.tokenBufferBuilder = tokenBufferBuilder;
    }

    /**
     * Reads the builder, not the tokenBuffer field that setTokenBuffer assigns.
     */
    public String getTokenBuffer() {
        return getTokenBufferBuilder().toString();
    }

    public void setTokenBuffer(String tokenBuffer) {
        this.tokenBuffer = tokenBuffer;
    }

    public StringBuilder tokenBufferBuilder = new StringBuilder();
    public String tokenBuffer = null;

}
