package com.lannonor.kandian.model;

/**
 * A short joke (段子) from the getJoke list.
 */
public class JokeInfo2 {
    public static final String type_video = "video";
    public static final String type_text = "text";

    /**
     * type_text, type_video, or another type that carries an image.
     */
    public String type;
    public String text;
    public String top_comments_content;
    public String images;
    public String passtime;
}
