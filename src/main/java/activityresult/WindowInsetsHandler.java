/*
 * Adjusts a target view for the top system-bar inset. The constructor reads State styleable
 * attributes from an XML parser: index 0 fills heightOffset and index 1 fills paddingOffset. When
 * index 1 names a layout resource, that layout is inflated and its constraints are cloned into a
 * ConstraintSet held in layout. onApplyWindowInsets adds the inset's top value to these offsets to
 * set the target's height and top padding.
 */
package activityresult;

import android.content.Context;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.constraintlayout.widget.R;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

import java.util.ArrayList;

public final class WindowInsetsHandler implements OnApplyWindowInsetsListener
{
    public Object target;
    public int heightOffset;
    public int paddingOffset;
    public Object layout;

    public WindowInsetsHandler(Context context, XmlResourceParser parser)
    {
        this.target = new ArrayList<>();
        // paddingOffset stays at -1 when no index-1 attribute is present, while heightOffset
        // starts at 0.
        this.paddingOffset = -1;
        TypedArray attributes = context.obtainStyledAttributes(Xml.asAttributeSet(parser), R.styleable.State);
        int indexCount = attributes.getIndexCount();
        for (int i = 0; i < indexCount; i++)
        {
            int index = attributes.getIndex(i);
            if (index == 0)
            {
                this.heightOffset = attributes.getResourceId(index, this.heightOffset);
            }
            else if (index == 1)
            {
                this.paddingOffset = attributes.getResourceId(index, this.paddingOffset);
                String resourceTypeName = context.getResources().getResourceTypeName(this.paddingOffset);
                context.getResources().getResourceName(this.paddingOffset);
                // A referenced layout is inflated so its constraints can be copied.
                if ("layout".equals(resourceTypeName))
                {
                    ConstraintSet constraints = new ConstraintSet();
                    this.layout = constraints;
                    constraints.clone((ConstraintLayout) LayoutInflater.from(context).inflate(this.paddingOffset, null));
                }
            }
        }
        // The TypedArray is recycled only after the loop, since it must not be read once recycled.
        attributes.recycle();
    }

    public WindowInsetsHandler() {}

    @Override
    public final WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets) 
    { 
        // Only the top edge of the system bars is used, and the insets are returned as received.
        final int top = insets.getInsets(WindowInsetsCompat.Type.systemBars()).top;
        // The height is changed only for a non-negative heightOffset; with a top of 24 and a
        // heightOffset of 56 the height becomes 80. setLayoutParams reapplies the params so the
        // new height takes effect.
        if (this.heightOffset >= 0) 
        {
            ((View) this.target).getLayoutParams().height = top + this.heightOffset;
            ((View) this.target).setLayoutParams(((View) this.target).getLayoutParams());
        }
        ((View) this.target).setPadding(((View) this.target).getPaddingLeft(), top + this.paddingOffset, ((View) this.target).getPaddingRight(), ((View) this.target).getPaddingBottom());
        return insets;
    }
}
