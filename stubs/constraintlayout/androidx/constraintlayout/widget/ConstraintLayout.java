/*
 * Stand-in for androidx.constraintlayout.widget.ConstraintLayout, which the registries reached here
 * don't serve. A plain ViewGroup that lays its children out in one centred row; constraints are not
 * read.
 */
package androidx.constraintlayout.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;

public class ConstraintLayout extends LinearLayout {
    public ConstraintLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
    }
}
