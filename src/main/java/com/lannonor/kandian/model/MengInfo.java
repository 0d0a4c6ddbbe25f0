package com.lannonor.kandian.model;

import java.util.List;

/**
 * A dream lookup result.
 */
public class MengInfo {
    public String title;
    public String des;
    public List<String> list;
}
