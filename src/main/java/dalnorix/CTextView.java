/*
 * Subclass of TextView, built from the activity, that draws exactly as TextView does.
 */
package dalnorix;

import android.graphics.Canvas;
import android.widget.TextView;

public class CTextView extends TextView {
    public CTextView(spActivity spActivity) {
        super(spActivity);
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }


}
