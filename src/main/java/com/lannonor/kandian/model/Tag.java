package com.lannonor.kandian.model;

import java.io.Serializable;

/**
 * Element type of AdvertInfo.tags.
 */
public class Tag implements Serializable {
}
