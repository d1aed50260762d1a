/*
 * Paints the current contents of a TextureView onto its own canvas at the origin, with no scaling.
 * Without a texture it draws nothing. Any exception or OutOfMemoryError while copying or drawing
 * the bitmap is swallowed, including a null bitmap reaching drawBitmap, so that frame simply lacks
 * the texture.
 */
package com.lanviza.screenshot;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.view.TextureView;
import android.view.View;

public class TextureOverlayView extends View {

    private TextureView texture;

    public TextureOverlayView(Context context) {
        super(context);
    }

    public void setTexture(TextureView texture) {
        this.texture = texture;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        try {
            if (texture != null) {
                canvas.drawBitmap(
                    texture.getBitmap(),
                    new Matrix(),
                    new Paint()
                );
            }
        }
        catch (OutOfMemoryError ex) {
            // ignore
        }
        catch (Exception ex) {
            // ignore
        }
    }

}
