package com.lannonor.kandian.model;

/**
 * A news channel, read from article_channel.json or the saved channel lists.
 */
public class ChannelInfo {
    public String channel_name;
    public String channel_id;
    /**
     * Client state: the channel shown now.
     */
    public boolean selected;
}
