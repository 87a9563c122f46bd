/*
 * Builds the dialpad grid as image buttons sized to the given width and height.
 * ActivityHelper.DialPad.images holds two drawables per key, the normal one then the pressed one.
 * A tap sends the key's character to the DialpadCallback, and a long press on the "0" key sends
 * "+". Each button stores its position in its tag, and the listeners read that tag to find the
 * key.
 */
package com.dradalix.pbx.ui.adapter;

import android.content.Context;
import android.graphics.drawable.StateListDrawable;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.dradalix.pbx.R;
import com.dradalix.pbx.interfaces.DialpadCallback;
import com.dradalix.pbx.ui.util.ActivityHelper;

public class DialpadAdapter extends BaseAdapter {

    Context context;
    DialpadCallback callback;
    int height;
    int width;

    public DialpadAdapter(Context context, int height, int width, DialpadCallback callback) {
        this.context = context;
        this.height = height;
        this.width = width;
        this.callback = callback;
    }

    @Override
    public int getCount() {
        // Each key uses two image entries, so, for example, 24 entries would give 12 buttons.
        return (ActivityHelper.DialPad.images.length / 2);
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        ImageButton imageButton;

        // Size, scale, background and both listeners are set up only when a button is first
        // created. Because the listeners read the tag when they fire, a recycled button acts as
        // the key it was last bound to.
        if (convertView == null) {
            imageButton = new ImageButton(context);
            imageButton.setLayoutParams(new AbsListView.LayoutParams(width, height));
            imageButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            imageButton.setBackground(ContextCompat.getDrawable(context, R.color.colorPrimary));

            imageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    callback.clickedCharacter(ActivityHelper.DialPad.getCharAt(Integer.parseInt(String.valueOf(imageButton.getTag()))));
                }
            });

            imageButton.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {

                    // The key's character comes from ActivityHelper.DialPad.getCharAt, using the
                    // position parsed back from the tag.
                    if ("0".equals(ActivityHelper.DialPad.getCharAt(Integer.parseInt(String.valueOf(imageButton.getTag()))))) {
                        callback.clickedCharacter("+");
                        // Returning true consumes the long press, so the tap listener does not
                        // also send "0". Keys other than "0" return false and leave the long press
                        // unhandled.
                        return true;
                    }

                    return false;
                }
            });
        } else {
            imageButton = (ImageButton) convertView;
        }

        // A new state drawable is built on every bind. Position p uses entry 2p for the unpressed
        // state and entry 2p+1 for the pressed state, so position 3 uses entries 6 and 7.
        StateListDrawable states = new StateListDrawable();
        states.addState(new int[]{-android.R.attr.state_pressed}, ContextCompat.getDrawable(context, ActivityHelper.DialPad.images[position * 2]));
        states.addState(new int[]{android.R.attr.state_pressed}, ContextCompat.getDrawable(context, ActivityHelper.DialPad.images[(position * 2) + 1]));

        imageButton.setImageDrawable(states);
        // The tag is set after the drawable so that the listeners always see the position this
        // button now shows.
        imageButton.setTag(position);


        return imageButton;
    }
}
