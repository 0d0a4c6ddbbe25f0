package com.lannonor.kandian.model;

/**
 * A joke from the juhe joke list.
 */
public class JokeInfo {
    public String content;
    public String updatetime;
    /**
     * Client state of the 笑/哭 toggles.
     */
    public boolean xiao;
    public boolean ku;
}
