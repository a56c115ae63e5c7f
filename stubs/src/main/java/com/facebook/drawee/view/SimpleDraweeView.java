// Stand-in for Fresco's SimpleDraweeView (not used from its AARs here): an ImageView that shows the image its
// controller (or Uri) names, loaded off the main thread.
package com.facebook.drawee.view;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeController;
import com.facebook.drawee.interfaces.DraweeController;

public class SimpleDraweeView extends ImageView {
    private DraweeController controller;

    public SimpleDraweeView(Context context) {
        super(context);
    }

    public SimpleDraweeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SimpleDraweeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public DraweeController getController() {
        return controller;
    }

    public void setController(DraweeController controller) {
        if (this.controller == controller) {
            return;
        }
        if (this.controller instanceof PipelineDraweeController) {
            ((PipelineDraweeController) this.controller).detach();
        }
        this.controller = controller;
        if (controller instanceof PipelineDraweeController) {
            ((PipelineDraweeController) controller).attach(this);
        } else {
            setImageDrawable(null);
        }
    }

    /** Off its window the view lets its controller go, as Fresco's does: an image still loading is not shown. */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (controller instanceof PipelineDraweeController) {
            ((PipelineDraweeController) controller).detach();
        }
    }

    @Override
    public void setImageURI(Uri uri) {
        setController(Fresco.newDraweeControllerBuilder().setUri(uri).build());
    }
}
