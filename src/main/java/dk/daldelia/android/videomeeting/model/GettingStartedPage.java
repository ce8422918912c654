package dk.daldelia.android.videomeeting.model;

import java.io.Serializable;

/**
 * One page of the video meeting guide: title and text string resources and an image resource.
 */
public class GettingStartedPage implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Resource ids rather than resolved text or images, so the Serializable page holds only three
     * ints.
     */
    private final int title;
    private final int text;
    private final int image;

    public GettingStartedPage(int title, int text, int image) {
        this.title = title;
        this.text = text;
        this.image = image;
    }

    public int getTitle() {
        return title;
    }

    public int getText() {
        return text;
    }

    public int getImage() {
        return image;
    }
}
