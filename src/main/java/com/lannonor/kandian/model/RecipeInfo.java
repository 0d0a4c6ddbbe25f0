package com.lannonor.kandian.model;

import java.io.Serializable;

/**
 * A recipe of the list; passed to the detail screen as the "info" extra.
 */
public class RecipeInfo implements Serializable {
    /**
     * Every field must stay serializable, or passing the "info" extra fails.
     */
    public String recipeId;
    public String title;
    public String gredient;
    public String cover;
    public String message;
}
