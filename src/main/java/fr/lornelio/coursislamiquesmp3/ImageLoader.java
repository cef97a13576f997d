package fr.lornelio.coursislamiquesmp3;

import android.content.res.Resources;
import android.widget.ImageView;

/** Shows a drawable resource in an image view (a screen's background image). */
final class ImageLoader {
    @SuppressWarnings("deprecation")
    static void loadImage(ImageView view, Resources resources, int drawableId) {
        view.setImageDrawable(resources.getDrawable(drawableId));
    }
}
